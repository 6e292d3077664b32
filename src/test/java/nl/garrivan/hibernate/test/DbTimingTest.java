/*
 * Checks DbTiming, which wraps sessions and queries once its logger is at DEBUG and reports each
 * timed call to listeners and to QueryPerfSummary. SlowQueryLog reports failed calls at WARN. The
 * test listener records the text of each ended call, with " failed" appended when the call did not
 * succeed. Listeners and the summary are global, so each test removes its listener, stops the
 * summary and releases the captured loggers afterwards.
 */
package nl.garrivan.hibernate.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.TemporalType;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import nl.garrivan.hibernate.DataSession;
import nl.garrivan.hibernate.perf.DbTiming;
import nl.garrivan.hibernate.perf.TimingQueryWrap;
import nl.garrivan.hibernate.perf.TimingSessionWrap;
import nl.garrivan.hibernate.perf.impl.QueryPerfSummary;
import nl.garrivan.hibernate.perf.impl.SlowQueryLog;
import nl.garrivan.hibernate.test.entity.Person;
import nl.garrivan.hibernate.test.entity.Team;

import org.hibernate.query.Query;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DbTimingTest extends StartedDbTest {
	private final List<String> ended = new ArrayList<>();
	private final DbTiming.IBeginEndListener listener = new DbTiming.IBeginEndListener() {
		@Override
		public void begin() {
		}

		@Override
		public void end(String queryString, boolean success, long elapsedTime) {
			ended.add(queryString + (success ? "" : " failed"));
		}
	};

	@AfterEach
	void release() {
		DbTiming.removeListener(listener);
		QueryPerfSummary.stopCollectingSummary();
		TestDb.release(DbTiming.class);
		TestDb.release(SlowQueryLog.class);
	}

	@Test
	void timedWorkReachesListenersAndSummary() {
		// Before DbTiming's logger is captured at DEBUG, the session is not wrapped; in the next
		// session it is.
		DataSession.runInDedicatedSession(ctx, tx -> assertFalse(tx.getHibernateSession() instanceof TimingSessionWrap));
		TestDb.capture(DbTiming.class, Level.DEBUG);
		// A null listener is accepted without error.
		DbTiming.addListener(null);
		DbTiming.addListener(listener);
		QueryPerfSummary.startCollectingSummary();
		DataSession.runInDedicatedSession(ctx, tx -> {
			assertTrue(tx.getHibernateSession() instanceof TimingSessionWrap);
			tx.save(new Person("Ann", 30));
			// Creating a query records nothing; only executing it does, so the list holds the
			// save, one query and the commit.
			assertTrue(tx.getHibernateSession().createQuery("from Person") instanceof TimingQueryWrap);
			assertEquals(1, tx.getHibernateSession().createQuery("from Person").list().size());
		});
		assertEquals(List.of("save(Person)", "from Person", "commit()"), ended);
		String summary = QueryPerfSummary.summarize();
		// Each text appears in the summary with the number of times it was called.
		assertTrue(summary.contains("(1 times): save(Person)") && summary.contains("(1 times): from Person"), summary);

		DbTiming.removeListener(listener);
		DataSession.runInDedicatedSession(ctx, tx -> tx.save(new Person("Bea", 30)));
		// After the listener is removed, further calls no longer reach it, and the list stays at
		// three.
		assertEquals(3, ended.size());
	}

	@Test
	void chainedQueryCallsStayTimed() {
		TestDb.capture(DbTiming.class, Level.DEBUG);
		DbTiming.addListener(listener);
		DataSession.runInDedicatedSession(ctx, tx -> {
			Query<Person> byName = tx.getHibernateSession().createQuery("from Person where name = :name", Person.class);
			// Binding a parameter through a parameter object, through the parameter metadata or
			// with a temporal type still returns a timed query, so each list call is recorded
			// under its query text.
			byName.setParameter(byName.getParameter("name", String.class), "Ann").list();
			byName.setParameter(byName.getParameterMetadata().<String>getQueryParameter("name"), "Ann").list();
			tx.getHibernateSession().createQuery("from Person where current_date > :day")
					.setParameter("day", new Date(), TemporalType.DATE).list();
			// Opening and closing a result stream counts as one timed execution.
			tx.getHibernateSession().createQuery("from Person").getResultStream().close();
		});
		assertEquals(List.of("from Person where name = :name", "from Person where name = :name",
				"from Person where current_date > :day", "from Person", "commit()"), ended);
	}

	@Test
	void failedCommitIsLoggedAtWarn() {
		TestDb.capture(DbTiming.class, Level.DEBUG);
		ListAppender<ILoggingEvent> slowLog = TestDb.capture(SlowQueryLog.class, Level.WARN);
		DbTiming.addListener(listener);
		assertThrows(RuntimeException.class, () -> DataSession.runInDedicatedSession(ctx, tx -> {
			Person person = new Person("Ann", 30);
			// The team is never saved, so the commit fails. It is recorded as failed and logged at
			// WARN with the FAILED prefix.
			person.setTeam(new Team("unsaved"));
			tx.save(person);
		}));
		assertEquals(List.of("save(Person)", "commit() failed"), ended);
		assertTrue(TestDb.messages(slowLog).get(0).matches("FAILED: Query took \\d+ ms: commit\\(\\)\\."));
		assertEquals(Level.WARN, slowLog.list.get(0).getLevel());
	}

	@Test
	void summaryListsQueriesByTotalTime() {
		QueryPerfSummary.startCollectingSummary();
		// fast totals 10 + 5 = 15 ms over 2 calls and slow 30 ms over 1, so slow comes first. The
		// total is 45 ms, and the call made after stopping is left out.
		QueryPerfSummary.notifyTimedQuery("fast", 10);
		QueryPerfSummary.notifyTimedQuery("slow", 30);
		QueryPerfSummary.notifyTimedQuery("fast", 5);
		QueryPerfSummary.stopCollectingSummary();
		QueryPerfSummary.notifyTimedQuery("ignored", 100);
		String summary = QueryPerfSummary.summarize();
		assertTrue(summary.indexOf("(1 times): slow") < summary.indexOf("(2 times): fast"), summary);
		assertTrue(summary.endsWith("Total query time: 45 ms.") && !summary.contains("ignored"), summary);
	}
}
