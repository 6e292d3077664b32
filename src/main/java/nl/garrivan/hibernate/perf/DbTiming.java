/*
 * Times possibly nested database tasks per thread and reports each result to registered listeners.
 * start notifies every listener's begin, then pushes and starts a fresh stopwatch; stop pops the
 * most recent one and passes the query string, success flag and elapsed milliseconds to every
 * listener's end. The listener list is static state shared by all threads, guarded by the class
 * lock. Each stop must follow a start on the same thread.
 */
package nl.garrivan.hibernate.perf;

import com.google.common.base.Stopwatch;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.TimeUnit;

import nl.garrivan.core.Log;
import nl.garrivan.core.collection.FilteredList;
import nl.garrivan.core.util.Predicates;
import nl.garrivan.hibernate.perf.impl.QueryPerfSummary;
import nl.garrivan.hibernate.perf.impl.SlowQueryLog;

import org.slf4j.Logger;

/**
 * (Nested) timing of timed db tasks.
 */
public final class DbTiming {
    private static final Logger LOG = Log.getLogger();
    /**
     * Per-thread stacks keep threads apart and pair nested starts and stops innermost first.
     */
    private static final ThreadLocal<Deque<Stopwatch>> TLS = ThreadLocal.withInitial(ArrayDeque::new);
    private static final List<IBeginEndListener> LISTENERS = FilteredList
            .create(Predicates.notNull(), SlowQueryLog.LISTENER, QueryPerfSummary.LISTENER);

    private DbTiming() {
    }

    public static void start() {
        // Listeners run before the stopwatch starts, so their begin work is not timed.
        begin();
        Deque<Stopwatch> stack = TLS.get();
        Stopwatch sw = Stopwatch.createUnstarted();
        stack.push(sw);
        sw.start();
    }

    public static void stop(String queryString) {
        stop(queryString, true);
    }

    public static void stop(String queryString, boolean success) {
        Deque<Stopwatch> stack = TLS.get();
        // Turns an unbalanced stop on this thread into a clear error instead of a failed pop.
        if (stack.isEmpty()) {
            throw new IllegalStateException("stop() called without start()");
        }
        Stopwatch sw = stack.pop();
        sw.stop();
        // Elapsed time is truncated to whole milliseconds.
        end(queryString, success, sw.elapsed(TimeUnit.MILLISECONDS));
    }

    public static synchronized void addListener(IBeginEndListener listener) {
        LISTENERS.add(listener);
    }

    public static synchronized void removeListener(IBeginEndListener listener) {
        LISTENERS.remove(listener);
    }

    private static synchronized void begin() {
        for (IBeginEndListener listener : LISTENERS) {
            listener.begin();
        }
    }

    private static synchronized void end(String queryString, boolean success, long elapsedTime) {
        for (IBeginEndListener listener : LISTENERS) {
            listener.end(queryString, success, elapsedTime);
        }
    }


    /**
     * Reflects only this class's debug log level; start and stop do not check it.
     */
    public static boolean isEnabled() {
        return LOG.isDebugEnabled();
    }

    /**
     * Listener to db timing event. This listener must be invoked by event pairs: {@link #begin()} must always be
     * followed by an event to {@link #end(String, boolean, long)}.
     */
    public interface IBeginEndListener {
        void begin();

        void end(String queryString, boolean success, long elapsedTime);
    }
}
