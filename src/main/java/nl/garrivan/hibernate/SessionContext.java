package nl.garrivan.hibernate;

import nl.garrivan.hibernate.perf.impl.LongSessionLog;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Holds the Hibernate {@link SessionFactory} created by {@link HibernateManager} and notifies an optional
 * {@link ISessionListener} about the lifetime of Hibernate sessions.
 */
public final class SessionContext {
	private final SessionFactory sessionFactory;
	/** Store an instance of a session listener (or null) */
	private ISessionListener sessionListener = null;

	/**
	 * Constructor.
	 *
	 * @param sessionFactory
	 *            A Hibernate {@link SessionFactory} instance.
	 */
	SessionContext(final SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
		// LongSessionLog is installed by default. Passing null to setSessionListener turns all
		// notifications off.
		this.sessionListener = new LongSessionLog();
	}

	/**
	 * Retrieve the Hibernate session factory created upon calling {@link HibernateManager#start()}.
	 *
	 * @return A Hibernate {@link SessionFactory}.
	 */
	public SessionFactory getSessionFactory() {
		return sessionFactory;
	}

	public void setSessionListener(final ISessionListener sessionListener) {
		this.sessionListener = sessionListener;
	}

	/**
	 * These callbacks are package-private. Each one is forwarded only while a listener is set, so
	 * a null listener is never called.
	 */
	void onAfterCreateSession(final long sessionId, final Session hibernateSession) {
		if (sessionListener != null) {
			sessionListener.onAfterCreateSession(sessionId, hibernateSession);
		}
	}

	void onBeforeCloseSession(final long sessionId, final Session hibernateSession) {
		if (sessionListener != null) {
			sessionListener.onBeforeCloseSession(sessionId, hibernateSession);
		}
	}

	void onAfterCloseSession(final long sessionId, final long durationMs, final boolean markedAsLong) {
		if (sessionListener != null) {
			sessionListener.onAfterCloseSession(sessionId, durationMs, markedAsLong);
		}
	}

	/**
	 * Callback interface for listening to the lifetime of Hibernate sessions.
	 */
	public interface ISessionListener {
		/** Called <b>after</b> creating the session. */
		void onAfterCreateSession(long sessionId, Session hibernateSession);

		/** Called <b>before</b> closing the session. */
		void onBeforeCloseSession(long sessionId, Session hibernateSession);

		/** Called <b>after</b> closing the session. */
		void onAfterCloseSession(long sessionId, long durationMs, boolean markedAsLong);
	}

}
