/*
 * Tests SchemaManager's version check on a started manager with hbm2ddl off, so each test begins
 * with a database that has no tables. Setup reads the generator's create script into a
 * ScriptReader and keeps its hash. A Version built with this hash matches the current mappings,
 * while hash + 1 stands for a database built from some other script. The check helper wraps a new
 * SchemaManager for the SchemaVersion entity around the given option and versions and runs
 * checkAndUpdateSchemaVersion. The persons helper counts Person rows, which shows whether a check
 * rebuilt the tables: the tests expect rows added before a rebuild to be gone after it.
 */
package nl.garrivan.hibernate.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Properties;

import nl.garrivan.hibernate.DataSession;
import nl.garrivan.hibernate.HibernateManager;
import nl.garrivan.hibernate.ISchemaGenerator;
import nl.garrivan.hibernate.SessionContext;
import nl.garrivan.hibernate.schema.SchemaException;
import nl.garrivan.hibernate.schema.SchemaManager;
import nl.garrivan.hibernate.schema.SchemaManager.EUpdateSchemaOption;
import nl.garrivan.hibernate.schema.Version;
import nl.garrivan.hibernate.test.entity.Person;
import nl.garrivan.hibernate.test.entity.SchemaVersion;
import nl.garrivan.hibernate.util.HibernateUtil;
import nl.garrivan.hibernate.util.ScriptReader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SchemaManagerTest {
	private HibernateManager manager;
	private SessionContext ctx;
	private ISchemaGenerator generator;
	private ScriptReader createScript;
	private int hash;

	@BeforeEach
	void start() throws SchemaException {
		Properties props = TestDb.properties();
		props.put("hibernate.hbm2ddl.auto", "none");
		manager = new HibernateManager(props, TestDb.ENTITIES);
		ctx = manager.start();
		generator = manager.getSchemaGenerator();
		// The same reader is passed to every SchemaManager below as the script to build the schema
		// from, and its hash is what a matching Version must carry.
		createScript = new ScriptReader("\n").addFromIterable(generator.createScript());
		hash = createScript.calculateHash();
	}

	@AfterEach
	void stop() {
		manager.stop();
	}

	/**
	 * A new SchemaManager is built for each call, so nothing carries over between checks except
	 * what is stored in the database.
	 */
	private SchemaVersion check(EUpdateSchemaOption option, Version... versions) throws SchemaException {
		return new SchemaManager<SchemaVersion>(option, SchemaVersion.class, versions, createScript)
				.checkAndUpdateSchemaVersion(generator, ctx);
	}

	private void addPerson() {
		DataSession.runInDedicatedSession(ctx, tx -> tx.save(new Person("Ann", 30)));
	}

	private long persons() {
		return DataSession.callInDedicatedSession(ctx, tx -> HibernateUtil.count(tx, Person.class));
	}

	@Test
	void emptyDatabaseIsBuiltAndStampedThenKept() throws SchemaException {
		Version current = new Version(1, hash, false, "first");
		// On the empty database, updating when needed builds the tables and stores version 1.
		assertEquals(1, check(EUpdateSchemaOption.UPDATE_WHEN_NEEDED, current).getVersion());
		addPerson();
		// A second check with the same version keeps the added person and reports the stored hash
		// unchanged.
		assertEquals(hash, check(EUpdateSchemaOption.UPDATE_WHEN_NEEDED, current).getSchemaHash());
		// A stored version that matches the given one passes even when no update is allowed.
		assertEquals(1, check(EUpdateSchemaOption.UPDATE_NOT_ALLOWED, current).getVersion());
		assertEquals(1, persons());
		// Forcing rebuilds the schema even though it matches, which removes the person.
		check(EUpdateSchemaOption.FORCE_UPDATE, current);
		assertEquals(0, persons());
	}

	@Test
	void nothingIsCheckedOrChangedWhenNotAllowed() {
		Version current = new Version(1, hash, false, "first");
		// With no tables and no update allowed, the check is expected to fail.
		assertThrows(IllegalStateException.class, () -> check(EUpdateSchemaOption.UPDATE_NOT_ALLOWED, current));
		assertThrows(IllegalStateException.class,
				() -> check(EUpdateSchemaOption.UPDATE_WHEN_NEEDED, new Version(1, hash + 1, false, "other")));
		// Neither refused check built any tables, so counting Person rows fails.
		assertThrows(RuntimeException.class, this::persons);
	}

	@Test
	void outdatedDatabaseIsRebuiltUnlessEquivalent() throws SchemaException {
		Version old = new Version(1, hash + 1, false, "old");
		// On the empty database, DO_NOT_VALIDATE returns null.
		assertNull(check(EUpdateSchemaOption.DO_NOT_VALIDATE, old));
		// Builds the tables and stamps version 1 with the current script's hash.
		check(EUpdateSchemaOption.FORCE_UPDATE, new Version(1, hash, false, "old script"));
		// Rewrites the stored hash to hash + 1, so the database now matches version old rather
		// than the current script.
		DataSession.runInDedicatedSession(ctx, tx -> HibernateUtil.<SchemaVersion>all(tx, SchemaVersion.class)
				.get(0).setSchemaHash(hash + 1));
		addPerson();

		// With the third argument true, the step from version 1 to 2 is expected to need no
		// rebuild: the stored version stays 1 and the person survives.
		assertEquals(1, check(EUpdateSchemaOption.UPDATE_NOT_ALLOWED, old, new Version(2, hash, true, "same")).getVersion());
		assertEquals(1, persons());
		// The same step with false needs a rebuild, which UPDATE_NOT_ALLOWED refuses.
		assertThrows(IllegalStateException.class,
				() -> check(EUpdateSchemaOption.UPDATE_NOT_ALLOWED, old, new Version(2, hash, false, "new")));
		// Updating when needed rebuilds to version 2, so the person added earlier is gone.
		assertEquals(2, check(EUpdateSchemaOption.UPDATE_WHEN_NEEDED, old, new Version(2, hash, false, "new")).getVersion());
		assertEquals(0, persons());
	}
}
