/*
 * Checks that a HibernateManager can take its connections from an HSQLDB data source found through
 * JNDI instead of from its own JDBC URL. Before each test, the JNDI factory system property points
 * at TestContextFactory, and its static BINDINGS map gets a context entry and the data source
 * under a short and a full name. After each test, both are cleared and log capture on
 * HibernateManager is released. The manager helper builds a config with a dummy URL and the given
 * data source name. The tests expect the URL to be dropped, the real data source URL to be logged
 * at start, and names without jdbc after a context part to be refused.
 */
package nl.garrivan.hibernate.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import javax.naming.Context;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import nl.garrivan.hibernate.DataSession;
import nl.garrivan.hibernate.HibernateManager;
import nl.garrivan.hibernate.HibernateManager.HibernateManagerException;
import nl.garrivan.hibernate.SessionContext;
import nl.garrivan.hibernate.test.entity.Person;
import nl.garrivan.hibernate.util.HibernateUtil;

import org.hsqldb.jdbc.JDBCDataSource;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class JndiTest {

	@BeforeEach
	void bind() {
		// Set as a system property so an InitialContext created without an explicit environment
		// also uses the test factory.
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, TestContextFactory.class.getName());
		JDBCDataSource dataSource = new JDBCDataSource();
		dataSource.setUrl("jdbc:hsqldb:mem:jndi");
		dataSource.setUser("SA");
		// Binding the Context class itself makes TestContextFactory return its own proxy for this
		// name, so the name resolves to a context rather than a value.
		TestContextFactory.BINDINGS.put("java:comp/env", Context.class);
		// Bound under both the short and the full name, so a lookup of "jdbc/test" would succeed;
		// dataSourceNameMustHoldJdbcAfterAContext still expects that name to be refused.
		TestContextFactory.BINDINGS.put("jdbc/test", dataSource);
		TestContextFactory.BINDINGS.put("java:comp/env/jdbc/test", dataSource);
	}

	@AfterEach
	void unbind() {
		System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
		// BINDINGS is a static map, so it must be emptied or its entries would be seen by later
		// tests.
		TestContextFactory.BINDINGS.clear();
		// Undoes the logger changes made by TestDb.capture; for tests that captured nothing it
		// only resets level and additivity.
		TestDb.release(HibernateManager.class);
	}

	private static HibernateManager manager(String dataSourceName) {
		Properties props = TestDb.properties();
		// A URL is set on purpose: the assertion below expects getConfig to report none once a
		// data source name is given.
		props.put("hibernate.connection.url", "jdbc:hsqldb:mem:not-used");
		props.put("hibernate.connection.datasource", dataSourceName);
		// The factory is also passed in the properties, next to the system property set in bind.
		props.put(Context.INITIAL_CONTEXT_FACTORY, TestContextFactory.class.getName());
		return new HibernateManager(props, TestDb.ENTITIES);
	}

	@Test
	void startsThroughJndiDataSource() {
		ListAppender<ILoggingEvent> log = TestDb.capture(HibernateManager.class, Level.INFO);
		HibernateManager manager = manager("java:comp/env/jdbc/test");
		assertNull(manager.getConfig().getProperty("hibernate.connection.url"));
		try {
			SessionContext ctx = manager.start();
			// The logged URL must be the data source's own jdbc:hsqldb:mem:jndi, not the unused
			// one from the properties.
			assertTrue(TestDb.messages(log).stream().anyMatch(m -> m.matches("Connected to HSQL .* at jdbc:hsqldb:mem:jndi\\.")));
			// Saving and counting in two separate dedicated sessions shows the row went through
			// the JNDI data source and was kept.
			DataSession.runInDedicatedSession(ctx, tx -> tx.save(new Person("Ann", 30)));
			Long count = DataSession.callInDedicatedSession(ctx, tx -> HibernateUtil.count(tx, Person.class));
			assertEquals(1L, count);
		} finally {
			manager.stop();
		}
	}

	@Test
	void dataSourceNameMustHoldJdbcAfterAContext() {
		// The first name has no jdbc part after the context; the second has jdbc but no context
		// before it.
		assertThrows(HibernateManagerException.class, () -> manager("java:comp/env/test").start());
		assertThrows(HibernateManagerException.class, () -> manager("jdbc/test").start());
	}
}
