/*
 * Starts and stops HibernateManager instances built from TestDb defaults, from a config resource,
 * and from an explicit entity list with a custom naming strategy, and checks that each can save
 * and read back a Person.
 */
package nl.garrivan.hibernate.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import nl.garrivan.core.resources.TypeFinder;
import nl.garrivan.hibernate.DataSession;
import nl.garrivan.hibernate.HibernateManager;
import nl.garrivan.hibernate.SessionContext;
import nl.garrivan.hibernate.test.entity.Person;
import nl.garrivan.hibernate.test.entity.Team;

import org.hibernate.boot.model.naming.Identifier;
import org.hibernate.boot.model.naming.PhysicalNamingStrategyStandardImpl;
import org.hibernate.dialect.HSQLDialect;
import org.hibernate.engine.jdbc.env.spi.JdbcEnvironment;
import org.junit.jupiter.api.Test;

class HibernateManagerTest {

	private static String saveAndReadBack(SessionContext ctx) {
		// The name is read back in a second session, so it comes from the database rather than
		// from the session that saved it.
		Long id = DataSession.callInDedicatedSession(ctx, tx -> (Long) tx.save(new Person("Ann", 30)));
		return DataSession.callInDedicatedSession(ctx, tx -> tx.getHibernateSession().get(Person.class, id).getName());
	}

	@Test
	void startsOnScannedEntitiesRefusesSecondStartAndRestartsAfterStop() {
		HibernateManager manager = TestDb.manager();
		try {
			assertEquals("Ann", saveAndReadBack(manager.start()));
			// A started manager refuses a second start; after stop it can start again and serve a
			// fresh save.
			assertThrows(IllegalStateException.class, manager::start);
			manager.stop();
			assertEquals("Ann", saveAndReadBack(manager.start()));
		} finally {
			manager.stop();
		}
	}

	@Test
	void scanningFindsClassesInJars() {
		// HSQLDialect is loaded from the Hibernate jar, so this shows the scan covers jars and not
		// only folders.
		assertTrue(TypeFinder.findMatchingClasses(HSQLDialect.class::equals, "org.hibernate.dialect")
				.contains(HSQLDialect.class));
	}

	@Test
	void readsConfigResourceAndRefusesUnknownName() {
		HibernateManager manager = new HibernateManager("test.cfg.xml", TestDb.ENTITIES);
		try {
			assertEquals("jdbc:hsqldb:mem:cfgfile", manager.getConfig().getProperty("hibernate.connection.url"));
			assertEquals("Ann", saveAndReadBack(manager.start()));
		} finally {
			manager.stop();
		}
		// A config resource that cannot be found is refused already in the constructor.
		assertThrows(IllegalArgumentException.class, () -> new HibernateManager("no-such.cfg.xml", TestDb.ENTITIES));
	}

	@Test
	void takesEntityClassesAndAppliesNamingStrategy() throws Exception {
		HibernateManager manager = new HibernateManager(null, TestDb.properties(), List.of(Person.class, Team.class));
		// The strategy prefixes each table name with T_, so Person maps to T_Person in the
		// generated script and at run time.
		manager.setPhysicalNamingStrategy(new PhysicalNamingStrategyStandardImpl() {
			@Override
			public Identifier toPhysicalTableName(Identifier name, JdbcEnvironment context) {
				return Identifier.toIdentifier("T_" + name.getText());
			}
		});
		assertTrue(String.join("\n", manager.getSchemaGenerator().createScript()).contains("create table T_Person"));
		try {
			assertEquals("Ann", saveAndReadBack(manager.start()));
		} finally {
			manager.stop();
		}
	}
}
