package nl.garrivan.hibernate.perf.impl;

import nl.garrivan.core.Log;
import nl.garrivan.hibernate.SessionContext;

import org.hibernate.Session;
import org.slf4j.Logger;

/**
 * Listens to HibernateSession scope start and end events and logs a message with the session's duration.
 */
public final class LongSessionLog implements SessionContext.ISessionListener {
	private static final Logger LOG = Log.getLogger();
	/**
	 * Read once at class load. A non-numeric system property makes class initialization fail with
	 * NumberFormatException.
	 */
	private static final long MAX_TX_MILLIS_DEBUG = Long.parseLong(System.getProperty("nl.garrivan.hibernate.max_transaction_millis_for_debug", "100"));
	private static final long MAX_TX_MILLIS_INFO = Long.parseLong(System.getProperty("nl.garrivan.hibernate.max_transaction_millis_for_info", "1000"));
	private static final long MAX_TX_MILLIS_WARN = Long.parseLong(System.getProperty("nl.garrivan.hibernate.max_transaction_millis_for_warn", "100000"));

	/**
	 * Logs the given session's total duration (in milliseconds) if it exceeds one of the threshold values.
	 *
	 * @param sessionId
	 * 		the id of the HibernateSession.
	 * @param durationMs
	 * 		the duration of the HibernateSession's scope (since it was created) in milliseconds.
	 * @param markedAsLong
	 * 		true iff the HibernateSession is marked as long to indicate it is expected to take long.
	 */
	@Override
	public void onAfterCloseSession(long sessionId, long durationMs, boolean markedAsLong) {
		logIfSlow(sessionId, durationMs, markedAsLong);
	}

	/**
	 * Comparisons are strict: at the defaults, exactly 100 ms logs at trace and 1500 ms at info.
	 * Marking a session as long only lowers warn to info; below the warn threshold the mark has no
	 * effect.
	 */
	private static void logIfSlow(long sessionId, long durationMillis, boolean knownLongSession) {
		String msg = "Transaction " + sessionId + " took " + durationMillis + " ms.";
		if (durationMillis > MAX_TX_MILLIS_WARN) {
			if (knownLongSession) {
				LOG.info(msg);
			} else {
				LOG.warn(msg);
			}
		} else if (durationMillis > MAX_TX_MILLIS_INFO) {
			LOG.info(msg);
		} else if (durationMillis > MAX_TX_MILLIS_DEBUG) {
			LOG.debug(msg);
		} else {
			LOG.trace(msg);
		}
	}

	/**
	 * Only the close event carries a duration, so the create and before-close callbacks do
	 * nothing.
	 */
	@Override
	public void onAfterCreateSession(long sessionId, Session hibernateSession) {
	}

	@Override
	public void onBeforeCloseSession(long sessionId, Session hibernateSession) {
	}
}
