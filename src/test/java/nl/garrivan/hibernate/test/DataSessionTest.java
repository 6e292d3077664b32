/*
 * Runs work through the DataSession entry points against the database that StartedDbTest has
 * started. It checks commit, rollback, the warning for nested dedicated sessions and the session
 * listener callbacks. TestDb captures the log output of DataSession and LongSessionLog into list
 * appenders, and each capture is released after the test so levels and appenders do not leak into
 * other tests.
 */
package nl.garrivan.hibernate.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import nl.garrivan.hibernate.DataSession;
import nl.garrivan.hibernate.IDataTx;
import nl.garrivan.hibernate.SessionContext;
import nl.garrivan.hibernate.perf.impl.LongSessionLog;
import nl.garrivan.hibernate.test.entity.Person;
import nl.garrivan.hibernate.util.HibernateUtil;

import org.hibernate.Session;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DataSessionTest extends StartedDbTest {

	@AfterEach
	void release() {
		TestDb.release(DataSession.class);
		TestDb.release(LongSessionLog.class);
	}

	private long count() {
		// Each count runs in a dedicated session of its own, so it sees only committed rows.
		return DataSession.callInDedicatedSession(ctx, tx -> HibernateUtil.count(tx, Person.class));
	}

	private static Person byName(IDataTx tx, String name) {
		return tx.<Person>getNamedQuery("Person.byName").setParameter("name", name).uniqueResult();
	}

	@Test
	void workCommitsThroughEveryEntryPoint() {
		Person ann = new Person("Ann", 30);
		DataSession.runInDedicatedSession(ctx, tx -> tx.save(ann));
		DataSession.runInNestedSession(ctx, tx -> {
			ann.setName("Bea");
			tx.update(ann);
		});
		// The explicit type arguments fix the result type and the exception type the work may
		// throw; with RuntimeException no throws clause is needed, unlike the IOException case
		// below.
		assertEquals(30, (int) DataSession.<Integer, RuntimeException>callInNestedSession(ctx, tx -> byName(tx, "Bea").getAge()));
		DataSession.runInDedicatedSession(ctx, tx -> {
			// Work handed to runInTx and callInTx on the current session runs in the same session,
			// so the callInTx call finds Cid saved just before.
			tx.getSession().runInTx(inner -> inner.save(new Person("Cid", 40)));
			assertEquals("Cid", tx.getSession().callInTx(inner -> byName(inner, "Cid").getName()));
		});
		DataSession.runInDedicatedSession(ctx, tx -> {
			tx.save(new Person("Dan", 50));
			tx.flush();
			tx.delete(tx.getEntityManager().find(Person.class, ann.getId()));
			tx.deleteAndFlush(byName(tx, "Cid"));
		});
		// Ann, by then renamed Bea, and Cid are deleted, so only Dan remains.
		assertEquals(1L, count());
	}

	@Test
	void exceptionRollsBackAndPropagates() {
		IllegalStateException thrown = new IllegalStateException("runtime");
		// The runtime exception reaches the caller as the same instance, and the checked
		// IOException propagates too; both saves are rolled back, so the count is 0.
		assertSame(thrown, assertThrows(IllegalStateException.class, () -> DataSession.runInDedicatedSession(ctx, tx -> {
			tx.save(new Person("Ann", 30));
			throw thrown;
		})));
		assertThrows(IOException.class, () -> DataSession.callInNestedSession(ctx, tx -> {
			tx.save(new Person("Bea", 30));
			throw new IOException("checked");
		}));
		assertEquals(0L, count());
	}

	@Test
	void dedicatedSessionInsideAnotherIsLogged() {
		ListAppender<ILoggingEvent> log = TestDb.capture(DataSession.class, Level.INFO);
		DataSession.runInDedicatedSession(ctx, tx -> DataSession.runInNestedSession(ctx, inner -> {
		}));
		// A nested session inside a dedicated one logs nothing at INFO. Only a dedicated session
		// inside another is reported, together with its nesting depth.
		assertTrue(log.list.isEmpty());
		DataSession.runInDedicatedSession(ctx, tx -> DataSession.runInDedicatedSession(ctx, inner -> {
		}));
		assertTrue(TestDb.messages(log).get(0).startsWith("Detected nested call (1 levels) to runInDedicatedSession!"));
	}

	@Test
	void sessionListenerIsNotified() {
		ListAppender<ILoggingEvent> longSessionLog = TestDb.capture(LongSessionLog.class, Level.TRACE);
		count();
		// Before any custom listener is set, a finished session is logged by LongSessionLog.
		assertTrue(TestDb.messages(longSessionLog).get(0).matches("Transaction \\d+ took \\d+ ms\\."));

		List<String> events = new ArrayList<>();
		ctx.setSessionListener(new SessionContext.ISessionListener() {
			@Override
			public void onAfterCreateSession(long sessionId, Session hibernateSession) {
				events.add("create " + hibernateSession.isOpen());
			}

			@Override
			public void onBeforeCloseSession(long sessionId, Session hibernateSession) {
				events.add("before close " + hibernateSession.isOpen());
			}

			@Override
			public void onAfterCloseSession(long sessionId, long durationMs, boolean markedAsLong) {
				events.add("after close " + markedAsLong);
			}
		});
		DataSession.runInDedicatedSession(ctx, tx -> tx.getSession().markAsLong());
		// Marking a session as long does not by itself open a Hibernate session, so no callbacks
		// fire.
		assertTrue(events.isEmpty(), "a session that never touches hibernate is not reported");
		DataSession.runInDedicatedSession(ctx, tx -> {
			tx.getSession().markAsLong();
			tx.save(new Person("Ann", 30));
		});
		// Callbacks arrive in the order create, before close, after close; the session is still
		// open before closing, and the long mark reaches the last callback.
		assertEquals(List.of("create true", "before close true", "after close true"), events);

		ctx.setSessionListener(null);
		count();
		// With the listener set to null, the extra count adds no event and no LongSessionLog line.
		// So the custom listener replaced the logging one, and null does not bring it back.
		assertEquals(3, events.size());
		assertEquals(1, longSessionLog.list.size());
	}
}
