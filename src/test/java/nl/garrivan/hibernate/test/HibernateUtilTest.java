/*
 * Exercises HibernateUtil's query helpers against a manager started for each test with five
 * persons, P10 to P50, aged 10 to 50. The test class itself is registered as a DAO source so that
 * the NamedQuery on byAge is collected. ordered builds an age-ordered query from a where clause,
 * and ages reads the ages back in iteration order.
 */
package nl.garrivan.hibernate.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;

import nl.garrivan.hibernate.DataSession;
import nl.garrivan.hibernate.HibernateManager;
import nl.garrivan.hibernate.IDataTx;
import nl.garrivan.hibernate.NamedQuery;
import nl.garrivan.hibernate.SessionContext;
import nl.garrivan.hibernate.test.entity.Person;
import nl.garrivan.hibernate.util.HibernateUtil;

import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HibernateUtilTest {
	private static final List<Integer> AGES = List.of(10, 20, 30, 40, 50);
	private HibernateManager manager;
	private SessionContext ctx;

	@BeforeEach
	void start() {
		manager = TestDb.manager();
		// The filter admits only this class, whose annotated byAge supplies the named query.
		manager.addDaoPackages(HibernateUtilTest.class::equals, HibernateUtilTest.class.getPackage());
		ctx = manager.start();
		DataSession.runInDedicatedSession(ctx, tx -> AGES.forEach(age -> tx.save(new Person("P" + age, age))));
	}

	@AfterEach
	void stop() {
		manager.stop();
	}

	@NamedQuery(query = "from Person where age = :age")
	private static Person byAge(IDataTx tx, int age) {
		// No query name is given here; the test relies on the call resolving to the query
		// annotated on this method.
		return HibernateUtil.<Person>getNamedQuery(tx).setParameter("age", age).uniqueResult();
	}

	private static TypedQuery<Person> ordered(IDataTx tx, String where) {
		// An empty where clause yields all five rows in age order.
		return tx.getEntityManager().createQuery("from Person " + where + " order by age", Person.class);
	}

	private static List<Integer> ages(Iterable<Person> persons) {
		List<Integer> result = new ArrayList<>();
		persons.forEach(person -> result.add(person.getAge()));
		return result;
	}

	@Test
	void readsAndCounts() {
		DataSession.runInDedicatedSession(ctx, tx -> {
			EntityManager em = tx.getEntityManager();
			Session session = tx.getHibernateSession();
			assertEquals(5, HibernateUtil.all(tx, Person.class).size());
			assertEquals(List.of(50, 40, 30, 20, 10), ages(HibernateUtil.all(tx, Person.class, Order.desc("age"))));
			assertEquals(5L, HibernateUtil.count(tx, Person.class));
			// Ages 40 and 50 exceed 30, giving 2, and only one person is 20.
			assertEquals(2L, HibernateUtil.count(em.createQuery("select count(*) from Person where age > 30", Long.class)));
			assertEquals(1, HibernateUtil.count(session.createCriteria(Person.class).add(Restrictions.eq("age", 20))));
			assertEquals(5, HibernateUtil.query(ordered(tx, "")).size());
			assertEquals(5, HibernateUtil.<Person>criteria(session.createCriteria(Person.class)).size());
			assertEquals(30, byAge(tx, 30).getAge());
		});
	}

	@Test
	void singleRowHelpersHandleNoAndManyRows() {
		DataSession.runInDedicatedSession(ctx, tx -> {
			// queryFirstOrDefault and queryUniqueResult return null when there are no rows, while
			// querySingleResult throws NoResultException. An age above 40 matches only 50.
			assertEquals(10, HibernateUtil.queryFirstOrDefault(ordered(tx, "")).getAge());
			assertNull(HibernateUtil.queryFirstOrDefault(ordered(tx, "where age > 99")));
			assertNull(HibernateUtil.queryUniqueResult(ordered(tx, "where age > 99")));
			assertEquals(50, HibernateUtil.queryUniqueResult(ordered(tx, "where age > 40")).getAge());
			assertEquals(50, HibernateUtil.querySingleResult(ordered(tx, "where age > 40")).getAge());
			assertThrows(NoResultException.class, () -> HibernateUtil.querySingleResult(ordered(tx, "where age > 99")));
			Person person = HibernateUtil.criteriaUniqueResult(
					tx.getHibernateSession().createCriteria(Person.class).add(Restrictions.eq("age", 40)));
			assertEquals(40, person.getAge());
		});
	}

	@Test
	void batchesAndPagesCoverEveryRow() {
		DataSession.runInDedicatedSession(ctx, tx -> {
			TypedQuery<Person> in = ordered(tx, "where age in (:ages)");
			// Five ages in batches of two run as 2, 2 and 1, which together return all five rows.
			assertEquals(5, HibernateUtil.queryInBatches(in, "ages", AGES, 2).size());
			List<Integer> batchSizes = new ArrayList<>();
			// The callback's result decides whether to go on. After the first batch the list holds
			// one size, so it continues; after the second it holds two and stops, so the last
			// batch never runs.
			HibernateUtil.queryInBatches(in, "ages", AGES, 2, batch -> batchSizes.add(batch.size()) && batchSizes.size() < 2);
			assertEquals(List.of(2, 2), batchSizes);

			// The cast lets the update statement go through the TypedQuery-based helper, which
			// returns the total number of updated rows.
			@SuppressWarnings("unchecked")
			TypedQuery<Integer> update = (TypedQuery<Integer>) tx.getHibernateSession()
					.createQuery("update Person set name = 'x' where age in (:ages)");
			// Four ages in batches of three run as 3 and 1, updating 4 rows.
			assertEquals(4, HibernateUtil.updateInBatches(update, "ages", List.of(10, 20, 30, 40), 3));

			// iterate with 2 as its second argument still yields every row in age order, and
			// stream gives the same sequence.
			assertEquals(AGES, ages(HibernateUtil.iterate(ordered(tx, ""), 2)));
			assertEquals(AGES, HibernateUtil.stream(ordered(tx, "")).map(Person::getAge).collect(Collectors.toList()));
		});
	}
}
