/*
 * Before each test, installs an anonymous audit log that records each message as the operation
 * followed by its text and refuses the classes in the refused list. After each test, it clears the
 * global logger again so no later test logs into these lists. The tests fix the audit text: a
 * quoted entity name with its id, then one tab-indented line per property.
 */
package nl.garrivan.hibernate.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import nl.garrivan.hibernate.DataSession;
import nl.garrivan.hibernate.audit.AbstractAuditLog;
import nl.garrivan.hibernate.test.entity.Person;
import nl.garrivan.hibernate.test.entity.Team;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AuditTest extends StartedDbTest {
	private final List<String> logged = new ArrayList<>();
	private final List<Class<?>> refused = new ArrayList<>();

	@BeforeEach
	void setLogger() {
		AbstractAuditLog.setLogger(new AbstractAuditLog() {
			@Override
			protected boolean isAuditable(EOperation op, Class<?> helpClazz) {
				return !refused.contains(helpClazz);
			}

			@Override
			protected void log(EOperation op, Class<?> helpClazz, String msg) {
				logged.add(op + " " + msg);
			}
		});
	}

	@AfterEach
	void release() {
		AbstractAuditLog.setLogger(null);
	}

	@Test
	void insertUpdateAndDeleteAreAudited() {
		Person ann = new Person("Ann", 30);
		DataSession.runInDedicatedSession(ctx, tx -> tx.save(ann));
		DataSession.runInDedicatedSession(ctx, tx -> tx.getEntityManager().find(Person.class, ann.getId()).setName("Bea"));
		DataSession.runInDedicatedSession(ctx, tx -> tx.delete(tx.getEntityManager().find(Person.class, ann.getId())));
		// Insert and delete list every property, while update lists only the changed one as old ->
		// new. The delete shows the name Bea it held after the update.
		String entity = "\"nl.garrivan.hibernate.test.entity.Person[" + ann.getId() + "]\"{\n";
		assertEquals(List.of(
				"INSERT " + entity + "\t\"age\": \"30\";\n\t\"name\": \"Ann\";\n\t\"team\": \"null\";\n}\n",
				"UPDATE " + entity + "\t\"name\": \"Ann\" -> \"Bea\";\n}\n",
				"DELETE " + entity + "\t\"age\": \"30\";\n\t\"name\": \"Bea\";\n\t\"team\": \"null\";\n}\n"), logged);
	}

	@Test
	void notAuditableRefusedAndUnsetLoggersLogNothing() {
		// Team is not in the refused list, yet the test expects this save to log nothing.
		DataSession.runInDedicatedSession(ctx, tx -> tx.save(new Team("Blue")));
		refused.add(Person.class);
		// Person is refused here, so the installed log is asked and declines.
		DataSession.runInDedicatedSession(ctx, tx -> tx.save(new Person("Ann", 30)));
		refused.clear();
		// With the logger unset, the third save must log nothing either.
		AbstractAuditLog.setLogger(null);
		DataSession.runInDedicatedSession(ctx, tx -> tx.save(new Person("Bea", 30)));
		assertTrue(logged.isEmpty(), logged::toString);
	}
}
