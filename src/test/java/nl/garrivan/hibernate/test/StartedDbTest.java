package nl.garrivan.hibernate.test;

import nl.garrivan.hibernate.HibernateManager;
import nl.garrivan.hibernate.SessionContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/** Base of the tests that each run on a started manager over a fresh database. */
abstract class StartedDbTest {
	protected HibernateManager manager;
	protected SessionContext ctx;

	@BeforeEach
	void startManager() {
		manager = TestDb.manager();
		ctx = manager.start();
	}

	@AfterEach
	void stopManager() {
		manager.stop();
	}
}
