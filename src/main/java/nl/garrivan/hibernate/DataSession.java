package nl.garrivan.hibernate;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import javax.persistence.PersistenceException;

import nl.garrivan.core.Log;
import nl.garrivan.hibernate.perf.DbTiming;
import nl.garrivan.hibernate.perf.TimingSessionWrap;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.slf4j.Logger;

/**
 * All data access is facilitated through a {@link DataSession}. A {@link DataSession} is associated with a
 * {@link SessionFactory} and wraps a hibernate {@link Session}. A {@link DataSession} can be used only by a single
 * thread and has synchronization mechanisims in place to safeguard against multi-threaded use.
 * <p>
 * A {@link DataSession} corresponds to a connection to the database. Acquiring a {@link DataSession} therefore is an
 * expensive operation. This is why Hibernate recommends to create 1 {@link SessionFactory} and let this {@link SessionFactory}
 * create and reuse {@link DataSession}'s within rather tight boundaries under which only a few queries are exeuted. The
 * queries within the {@link DataSession} should as much as possible be prepared in advance to reduce the number of database
 * roundtrips.
 * <p>
 * A {@link DataTx} wraps a hibernate {@link Transaction} and caches a reference to it. A {@link DataTx} also is not
 * thread-safe. It can only be used by the thread that is running the {@link DataTx}. All queries and DB operations
 * happen within the {@link DataTx}.
 * <p>
 * Use {@link #runInDedicatedSession()}, {@link #runInNestedSession()}, {@link #callInDedicatedSession()} or {@link #callInNestedSession()}
 * methods for acquiring and closing {@link DataSession}'s and {@link DataTx}'s in one go. Use of these methods is
 * the only way to go in case the {@link DataSession} is only used for a single {@link DataTx}.
 *
 */
public final class DataSession implements IDataSession {
    public static final String LOG_THRESHOLD_KEY = DataSession.class.getName() + ".RECURSION_LOG_THRESHOLD";
    private static final Logger LOG = Log.getLogger();
    private static final AtomicLong SESSION_ID_GENERATOR = new AtomicLong();
    /**
     * Per-thread nesting state. It is removed when the outermost level ends, so pooled threads do
     * not keep a stale counter.
     */
    private static final ThreadLocal<RecursionCounter> RECURSION_COUNTER = ThreadLocal.withInitial(RecursionCounter::new);
    /**
     * Read once when the class loads. The default of 0 logs every dedicated session opened inside
     * another one, and every nested session opened with no enclosing session.
     */
    private static final int LOG_THRESHOLD = Integer.getInteger(LOG_THRESHOLD_KEY, /*warn about any recusrion!*/ 0);
    /**
     * An outside component that sets up custom phases and callbacks when creating/closing {@link DataSession}'s.
     */
    private final SessionContext sessionContext;
    /** Unique number for the data session **/
    private final long sessionId;
    /**
     * Started only when the hibernate session is opened, so the reported duration covers the
     * session's life, not the wait before first use.
     */
    private final Stopwatch stopwatch = Stopwatch.createUnstarted();
    private boolean markedAsLong = false;
    /**
     * The hibernate session, only created once a {@link DataTx#getHibernateSession()} is executed.
     */
    private Session hibernateSession;

    private DataSession(final SessionContext sessionContext) {
        this.sessionContext = Preconditions.checkNotNull(sessionContext, "No HibernateContext supplied to data session.");
        // Ids start at 0 and are unique only within this JVM run.
        this.sessionId = SESSION_ID_GENERATOR.getAndIncrement();
    }

    /**
     * Start a new {@link DataSession} that does not use a reused session. In particular, do not pass along enclosing
     * {@link DataSessions}.
     *
     */
    public static <E extends Exception> void runInDedicatedSession(final SessionContext sessionContext, final IRunnableWithException<E> runnable) throws E {
        inTx(sessionContext, asCallable(runnable), false);
    }

    /**
     * Start a new {@link DataSession} that does not use a reused session. In particular, do not pass along enclosing
     * {@link DataSessions}.
     *
     */
    public static <E extends Exception> void runInNestedSession(final SessionContext sessionContext, final IRunnableWithException<E> runnable) throws E {
        inTx(sessionContext, asCallable(runnable), true);
    }

    /**
     * Start a new {@link DataSession} with a new hibernate session. In particular, do not pass along enclosing
     * {@link DataSessions}.
     *
     */
    public static <T, E extends Exception> T callInDedicatedSession(final SessionContext sessionContext, final ICallableWithException<T, E> callable) throws E {
        return inTx(sessionContext, callable, false);
    }

    /**
     * Start a new {@link DataSession} with a new hibernate session. In particular, do not pass along enclosing
     * {@link DataSessions}.
     *
     */
    public static <T, E extends Exception> T callInNestedSession(final SessionContext sessionContext, final ICallableWithException<T, E> callable) throws E {
        return inTx(sessionContext, callable, true);
    }

    private static <T, E extends Exception> T inTx(final SessionContext sessionContext, final ICallableWithException<T, E> callable, final boolean nested)
            throws E {
        // The inner inTx commits or rolls back in its finally block before close runs. This means
        // close only finds an active transaction if that step failed.
        try (final DataSession dataSession = new DataSession(sessionContext)) {
            // The description is only built if a rollback has to be logged.
            return dataSession.inTx(callable, callable::toString,nested);
        }
    }

    private static <T, E extends Exception> ICallableWithException<T, E> asCallable(final IRunnableWithException<E> runnable) {
        return new ICallableWithException<T, E>() {
            @Override
            public T call(final IDataTx dataTx) throws E {
                runnable.execute(dataTx);
                // Runnables have no result, so the run variants always return null.
                return null;
            }

            @Override
            public String toString() {
                // Delegated so that rollback log lines name the runnable, not this adapter.
                return runnable.toString();
            }
        };
    }

    @Override
    public synchronized Session getHibernateSession() {
        // The connection is opened lazily. A session that never touches hibernate opens no
        // connection and fires no session callbacks.
        if (hibernateSession == null) {
            hibernateSession = openSession();
            stopwatch.start();
            sessionContext.onAfterCreateSession(sessionId, hibernateSession);
        }
        return hibernateSession;
    }

    /** Create and open a session from the {@link SessionFactory} **/
    Session openSession() {
        final SessionFactory sessionFactory = sessionContext.getSessionFactory();
        if (sessionFactory == null) {
            throw new IllegalStateException(getClass().getName() + " has no session factory defined.");
        }

        if (DbTiming.isEnabled()) {
            return new TimingSessionWrap(sessionFactory.openSession());
        }
        return sessionFactory.openSession();
    }

    @Override
    public void markAsLong() {
        // Only read in close, where it is passed to onAfterCloseSession.
        markedAsLong = true;
    }

    @Override
    public synchronized void close() {
        // Nothing was opened, so onBeforeCloseSession and onAfterCloseSession are not called
        // either.
        if (hibernateSession == null) {
            return;
        }
        try {
            // Stopped before the close callbacks, so the reported duration excludes
            // onBeforeCloseSession and the close itself.
            if (stopwatch.isRunning()) {
                stopwatch.stop();
            }
            sessionContext.onBeforeCloseSession(sessionId, hibernateSession);
            // An active transaction here means neither commit nor rollback finished it. It is
            // rolled back instead of being left to the close.
            if (hibernateSession.getTransaction().isActive()) {
                LOG.error("Must not close a session with an active transaction");
                rollback();
            }
        } catch (final HibernateException e) {
            // HibernateExceptions are logged and swallowed so the session is still closed. Other
            // exceptions propagate after both finally blocks.
            LOG.error("Error in Hibernate transaction.", e);
        } finally {
            try {
                hibernateSession.close();
            } finally {
                // The nested finally makes onAfterCloseSession run even when close throws.
                long durationMs = stopwatch.elapsed(TimeUnit.MILLISECONDS);
                sessionContext.onAfterCloseSession(sessionId, durationMs, markedAsLong);
            }
        }
    }

    private void rollback() {
        try {
            hibernateSession.getTransaction().rollback();
        } catch (IllegalStateException | PersistenceException e) {
            LOG.error("Error rolling back tx", e);
        }
    }

    @Override
    public <E extends Exception> void runInTx(final IRunnableWithException<E> runnable) throws E {
        inTx(asCallable(runnable), runnable::toString, false);
    }

    @Override
    public <T, E extends Exception> T callInTx(final ICallableWithException<T, E> callable) throws E {
        return inTx(callable, callable::toString, false);
    }

    /**
     * Run in a transaction and commit/rollback as appropriate.
     */
    private <T, E extends Exception> T inTx(final ICallableWithException<T, E> callable, Supplier<String> description,
            final boolean nestingExpected) throws E {
        final RecursionCounter recursionCounter = RECURSION_COUNTER.get();
        recursionCounter.incrementNesting(nestingExpected);
        final DataTx dataTx = new DataTx(this);
        // Set only after a normal return. Any Throwable, including an Error, leads to a rollback.
        boolean success = false;
        try {
            final T result = callable.call(dataTx);
            success = true;
            return result;
        } finally {
            // Decremented before commit, so the counter stays balanced even if commit throws.
            if (recursionCounter.decrement(nestingExpected) == 0) {
                RECURSION_COUNTER.remove();
            }
            if (success) {
                dataTx.commit();
            } else {
                // Rollback failures are logged inside DataTx.rollback, so the exception thrown by
                // the callable is the one that propagates.
                dataTx.rollback();
                LOG.debug("Rolled back transaction {}.", description.get());
            }
        }
    }

    /**
     * level is the current depth. threshold counts how many open levels expected nesting. For
     * example, dedicated then nested gives level 2 and threshold 1, and nothing is logged.
     * Dedicated inside dedicated reaches level 1 with threshold 0, and 1 - 0 > 0 logs.
     */
    private static final class RecursionCounter {
        private int level = 0;
        private int threshold = 0;

        void incrementNesting(final boolean nestingExpected) {
            incrementThreshold(nestingExpected);
            validateAndIncrementLevel();
        }

        int decrement(final boolean nestingExpected) {
            // Lowered only when a nested level ends, as only those raised it.
            if (nestingExpected && threshold > 0) {
                threshold--;
            }
            return --level;
        }

        private void incrementThreshold(final boolean nestedExpected) {
            if (nestedExpected) {
                threshold++;
            }

            // A nested call at top level gives threshold 1 and level 0, so 1 - 0 > 0 logs.
            if (threshold - level > LOG_THRESHOLD) {
                logWithStacktrace("Detected non-nested call to runInNestedSession!");
            }
        }

        private void validateAndIncrementLevel() {
            if ((level - threshold) > LOG_THRESHOLD) {
                logWithStacktrace("Detected nested call (" + level + " levels) to runInDedicatedSession!");
            }
            ++level;
        }

        private static void logWithStacktrace(final String msg) {
            final StringBuilder sb = new StringBuilder();
            final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            // Index 3 skips getStackTrace, this helper and the check method that called it.
            for (int i = 3; i < stackTrace.length; ++i) {
                sb.append("\n\t").append(stackTrace[i]);
            }
            LOG.info("{}{}", msg, sb);
        }
    }
}
