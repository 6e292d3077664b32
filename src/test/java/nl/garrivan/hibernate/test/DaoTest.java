/*
 * Checks how HibernateManager collects DAO types from packages and how DaoProxy turns their
 * methods into query calls inside a transaction. Each test builds its own manager from TestDb.
 * Tests that start it stop it in a finally block, so the database is released even when an
 * assertion fails. Packages are handed in whole or through a class filter, which picks single
 * classes out of the package holding the faulty DAOs.
 */
package nl.garrivan.hibernate.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.persistence.NoResultException;

import nl.garrivan.hibernate.DataSession;
import nl.garrivan.hibernate.HibernateManager;
import nl.garrivan.hibernate.HibernateManager.HibernateManagerException;
import nl.garrivan.hibernate.SessionContext;
import nl.garrivan.hibernate.daoproxy.DaoProxy;
import nl.garrivan.hibernate.test.baddao.BadDao;
import nl.garrivan.hibernate.test.baddao.OverloadedDao;
import nl.garrivan.hibernate.test.baddao.ParamlessDao;
import nl.garrivan.hibernate.test.dao.AbstractPersonDao;
import nl.garrivan.hibernate.test.dao.PersonDao;
import nl.garrivan.hibernate.test.dupdao.FirstDao;
import nl.garrivan.hibernate.test.entity.Person;

import org.hibernate.HibernateException;
import org.junit.jupiter.api.Test;

class DaoTest {
	private static final Package DAO = PersonDao.class.getPackage();
	private static final Package BAD_DAO = BadDao.class.getPackage();

	private static List<String> names(List<Person> persons) {
		return persons.stream().map(Person::getName).toList();
	}

	@Test
	void daoProxyRunsNamedQueriesCollectedFromDaoPackages() {
		HibernateManager manager = TestDb.manager();
		manager.addDaoPackages(DAO);
		// Both the interface and the abstract class in the package count as DAO types.
		assertEquals(Set.of(PersonDao.class, AbstractPersonDao.class), Set.copyOf(manager.getDaoClasses()));
		SessionContext ctx = manager.start();
		try {
			DataSession.runInDedicatedSession(ctx, tx -> {
				tx.save(new Person("Ann", 20));
				tx.save(new Person("Bob", 30));
				tx.save(new Person("Cid", 40));
				PersonDao dao = DaoProxy.newInstance(PersonDao.class, tx);
				// With Ann 20, Bob 30 and Cid 40 saved, each expected result follows from those
				// three rows. A lookup without a match returns null, except single, which throws
				// NoResultException. A method without a query throws IllegalArgumentException.
				assertEquals(List.of("Ann", "Bob", "Cid"), names(dao.all()));
				assertEquals(List.of("Ann", "Bob"), names(dao.firstTwo()));
				assertEquals(List.of("Bob"), names(dao.olderThan(25, 1)));
				assertEquals(List.of("Ann"), names(dao.withAges(new int[] { 20, 40 }, 1)));
				assertNull(dao.byName(List.of("Nobody")));
				assertEquals("Cid", dao.single("Cid").getName());
				assertThrows(NoResultException.class, () -> dao.single("Nobody"));
				assertEquals("Bob", dao.firstOlder(25).getName());
				assertNull(dao.firstOlder(40));
				assertEquals(3, dao.count());
				assertEquals(2, dao.birthday(35));
				// The proxy hands back the very transaction it was created with.
				assertSame(tx, dao.dataTx());
				assertThrows(IllegalArgumentException.class, dao::noQuery);

				AbstractPersonDao abstractDao = DaoProxy.newInstance(AbstractPersonDao.class, tx);
				// A maximum over no matching rows comes back as 0 rather than null; maxAgePlus
				// adds its second argument, so 40 + 2 = 42.
				assertEquals(40L, abstractDao.maxAge("%"));
				assertEquals(0L, abstractDao.maxAge("Nobody"));
				assertEquals(42L, abstractDao.maxAgePlus("%", 2));
			});
			// Entities loaded through byName are read-only in the session that loaded them.
			DataSession.runInDedicatedSession(ctx, tx -> assertTrue(tx.getHibernateSession()
					.isReadOnly(DaoProxy.newInstance(PersonDao.class, tx).byName(List.of("Bob")))));
		} finally {
			manager.stop();
		}
	}

	@Test
	void deprecatedAndFilteredPackageScansCollectTheSameWay() {
		HibernateManager manager = TestDb.manager();
		// The older string-based call gathers the same two classes as addDaoPackages.
		manager.addNamedQueries(DAO.getName());
		assertEquals(Set.of(PersonDao.class, AbstractPersonDao.class), Set.copyOf(manager.getDaoClasses()));
		// The filter admits only ParamlessDao from the bad package, which raises the count from 2
		// to 3.
		manager.addDaoPackages(ParamlessDao.class::equals, BAD_DAO);
		assertEquals(3, manager.getDaoClasses().size());
	}

	@Test
	void duplicateNamesAndLateAdditionsAreRefused() {
		HibernateManager manager = TestDb.manager();
		// This package defines a query name twice, and the manager refuses it as soon as the
		// package is added, before any start.
		HibernateManagerException duplicate = assertThrows(HibernateManagerException.class,
				() -> manager.addDaoPackages(FirstDao.class.getPackage()));
		assertTrue(duplicate.getMessage().startsWith("same defined twice"));
		// The overloaded DAO is likewise refused when it is added.
		assertThrows(HibernateManagerException.class, () -> manager.addDaoPackages(OverloadedDao.class::equals, BAD_DAO));
		manager.start();
		try {
			// Once the manager is started, its set of DAOs is fixed, and adding more throws
			// IllegalStateException.
			assertThrows(IllegalStateException.class, () -> manager.addDaoPackages(DAO));
		} finally {
			manager.stop();
		}
	}

	@Test
	void badQueryFailsTheStart() {
		HibernateManager unmapped = TestDb.manager();
		unmapped.addDaoPackages(BadDao.class::equals, BAD_DAO);
		// BadDao is accepted when added; its faulty query only surfaces when start validates it.
		assertThrows(HibernateException.class, unmapped::start);
		HibernateManager paramless = TestDb.manager();
		paramless.addDaoPackages(ParamlessDao.class::equals, BAD_DAO);
		assertEquals("Validation of ParamlessDao.unnamed failed",
				assertThrows(HibernateManagerException.class, paramless::start).getMessage());
		paramless.stop();
	}

	@Test
	void parameterWithoutParamAnnotationThrows() {
		Properties props = TestDb.properties();
		// Switching off the start-time query check lets the manager start, so a parameter without
		// its annotation is only caught when the proxy method runs.
		props.put("hibernate.query.startup_check", "false");
		HibernateManager manager = new HibernateManager(props, TestDb.ENTITIES);
		manager.addDaoPackages(ParamlessDao.class::equals, BAD_DAO);
		SessionContext ctx = manager.start();
		try {
			assertThrows(IllegalArgumentException.class, () -> DataSession.runInDedicatedSession(ctx,
					tx -> DaoProxy.newInstance(ParamlessDao.class, tx).unnamed("Ann")));
		} finally {
			manager.stop();
		}
	}
}
