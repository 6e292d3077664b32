/*
 * Exercises the schema generator that a HibernateManager hands out. It covers create and drop
 * scripts built from the entity mappings alone, script generation that must not leave a connection
 * pool open, and update and validate runs against a live database. CountingProvider wraps
 * Hibernate's driver-manager connection provider and keeps a static count of configured pools
 * minus stopped ones, which the drop-script test reads. The live test first starts a manager with
 * hbm2ddl off, so its database is empty. It then starts a default manager whose create-drop
 * setting builds the schema, and compares the generator's results in the two cases.
 */
package nl.garrivan.hibernate.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import nl.garrivan.hibernate.DataSession;
import nl.garrivan.hibernate.HibernateManager;
import nl.garrivan.hibernate.ISchemaGenerator;
import nl.garrivan.hibernate.SessionContext;
import nl.garrivan.hibernate.schema.SchemaException;

import org.hibernate.engine.jdbc.connections.internal.DriverManagerConnectionProviderImpl;
import org.junit.jupiter.api.Test;

class SchemaGeneratorTest {
	/** Counts the connection pools that are configured and not yet stopped. */
	public static final class CountingProvider extends DriverManagerConnectionProviderImpl {
		/**
		 * Static and shared by every instance: configure adds one and stop takes one off, so zero
		 * after a run means each pool that was configured was also stopped.
		 */
		static final AtomicInteger OPEN = new AtomicInteger();

		@Override
		public void configure(Map configurationValues) {
			OPEN.incrementAndGet();
			super.configure(configurationValues);
		}

		@Override
		public void stop() {
			OPEN.decrementAndGet();
			super.stop();
		}
	}

	/**
	 * Joins the statements with line breaks so a single contains check can search the whole
	 * script.
	 */
	private static String text(List<String> script) {
		return String.join("\n", script);
	}

	@Test
	void createsAndDropsScriptsWithoutDatabase() throws SchemaException {
		// The manager is never started, so these scripts come from the mappings without any
		// database work by the test.
		ISchemaGenerator generator = TestDb.manager().getSchemaGenerator();
		String create = text(generator.createScript());
		assertTrue(create.contains("create table Person"));
		assertTrue(create.contains("foreign key (team_id)"));
		String drop = text(generator.dropScript());
		assertTrue(drop.contains("drop table if exists Person CASCADE"));
		assertFalse(drop.contains("drop constraint"), "the HSQL dialect drops tables without their constraints first");

		Properties schema = new Properties();
		schema.put("hibernate.default_schema", "APP");
		// After the default schema is set, later scripts from the same generator qualify table
		// names with it, as in APP.Person.
		generator.setProperties(schema);
		assertTrue(text(generator.createScript()).contains("create table APP.Person"));
	}

	@Test
	void dropScriptStopsTheConnectionPoolItBuilds() throws SchemaException {
		Properties props = TestDb.properties();
		props.put("hibernate.connection.provider_class", CountingProvider.class.getName());
		// The manager is not started, so any pool counted here was configured by dropScript
		// itself.
		new HibernateManager(props, TestDb.ENTITIES).getSchemaGenerator().dropScript();
		assertEquals(0, CountingProvider.OPEN.get());
	}

	@Test
	void updatesAndValidatesAgainstTheLiveDatabase() throws SchemaException {
		Properties props = TestDb.properties();
		// With hbm2ddl off, start leaves the fresh database without tables, so the update script
		// has tables to create and validation has something to fail on.
		props.put("hibernate.hbm2ddl.auto", "none");
		HibernateManager manager = new HibernateManager(props, TestDb.ENTITIES);
		SessionContext ctx = manager.start();
		try {
			ISchemaGenerator generator = manager.getSchemaGenerator();
			// The method reference receives the dedicated session's transaction, so the update
			// script is computed against the live, empty database.
			List<String> update = DataSession.callInDedicatedSession(ctx, generator::updateScript);
			assertTrue(text(update).contains("create table Person"));
			assertThrows(SchemaException.class,
					() -> DataSession.runInDedicatedSession(ctx, generator::validate));
			// The create script is still produced in full while the database is empty, since it
			// depends only on the mappings.
			assertTrue(text(generator.createScript()).contains("create table Person"));
		} finally {
			manager.stop();
		}
		// Default properties use create-drop and a new database URL, so this start builds the
		// schema; the update script must then be empty and validation must pass.
		HibernateManager synced = TestDb.manager();
		SessionContext syncedCtx = synced.start();
		try {
			ISchemaGenerator generator = synced.getSchemaGenerator();
			assertEquals(List.of(), DataSession.callInDedicatedSession(syncedCtx, generator::updateScript));
			DataSession.runInDedicatedSession(syncedCtx, generator::validate);
		} finally {
			synced.stop();
		}
	}
}
