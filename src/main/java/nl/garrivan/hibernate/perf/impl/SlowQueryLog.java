package nl.garrivan.hibernate.perf.impl;

import nl.garrivan.core.Log;
import nl.garrivan.hibernate.perf.DbTiming;

import org.slf4j.Logger;

/**
 * Listens to query execution events and logs query timings happening slower than predefined threshold values.
 */
public final class SlowQueryLog {
	private static final Logger LOG = Log.getLogger();
	/**
	 * Read once at class load. A non-numeric system property makes class initialization fail with
	 * NumberFormatException.
	 */
	private static final long MAX_QUERY_MILLIS_DEBUG = Long.parseLong(System.getProperty("nl.garrivan.hibernate.max_query_millis_for_debug", "50"));
	private static final long MAX_QUERY_MILLIS_INFO = Long.parseLong(System.getProperty("nl.garrivan.hibernate.max_query_millis_for_info", "500"));
	private static final long MAX_QUERY_MILLIS_WARN = Long.parseLong(System.getProperty("nl.garrivan.hibernate.max_query_millis_for_warn", "10000"));

	/**
	 * Listener that calls {@link #logIfSlow} after the query execution finished.
	 */
	public static final DbTiming.IBeginEndListener LISTENER = new DbTiming.IBeginEndListener() {
		@Override public void begin() {}
		@Override public void end(String queryString, boolean success, long elapsedTime) {
			logIfSlow(queryString, success, elapsedTime);
		}
	};

	private SlowQueryLog() {
	}

	/**
	 * Logs the given query (and its total execution time in milliseconds) if it exceeds one of the threshold values.
	 *
	 * @param queryString
	 * 		the query executed.
	 * @param success
	 * 		whether the query succeeded.
	 * @param durationMillis
	 * 		the time to execute the query in milliseconds.
	 */
	private static void logIfSlow(String queryString, boolean success, long durationMillis) {
		String msg = "Query took " + durationMillis + " ms: " + queryString;
		// A failed query always logs at warn, whatever its duration. Only successful queries are
		// graded by the thresholds.
		if (!success) {
			LOG.warn("FAILED: {}.", msg);
		} else if (durationMillis > MAX_QUERY_MILLIS_WARN) {
			LOG.warn(msg);
		} else if (durationMillis > MAX_QUERY_MILLIS_INFO) {
			LOG.info(msg);
		} else if (durationMillis > MAX_QUERY_MILLIS_DEBUG) {
			LOG.debug(msg);
		} else {
			LOG.trace(msg);
		}
	}
}
