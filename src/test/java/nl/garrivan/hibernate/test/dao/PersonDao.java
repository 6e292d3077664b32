/*
 * DAO interface covering the result forms the DAO annotations offer. It has plain lists, a limit
 * taken from a parameter or fixed at 2, in-lists from an array and a collection, and single,
 * first-or-null and first-column results. It also has an update returning int, a transaction
 * accessor and a method without any query.
 */
package nl.garrivan.hibernate.test.dao;

import java.util.Collection;
import java.util.List;

import nl.garrivan.hibernate.IDataTx;
import nl.garrivan.hibernate.NamedQuery;
import nl.garrivan.hibernate.daoproxy.FirstColumnResult;
import nl.garrivan.hibernate.daoproxy.FirstOrNullResult;
import nl.garrivan.hibernate.daoproxy.Limit;
import nl.garrivan.hibernate.daoproxy.Param;
import nl.garrivan.hibernate.daoproxy.ReadOnly;
import nl.garrivan.hibernate.daoproxy.SingleResult;
import nl.garrivan.hibernate.test.entity.Person;

public interface PersonDao {
	@NamedQuery(query = "from Person order by age")
	List<Person> all();

	@NamedQuery(query = "from Person where age >= :age order by age")
	@Limit("max")
	List<Person> olderThan(@Param("age") int age, @Param("max") int max);

	@NamedQuery(query = "from Person order by age")
	@Limit("2")
	List<Person> firstTwo();

	/**
	 * The limit is an Integer here, unlike olderThan's int, so a caller can pass null for it.
	 */
	@NamedQuery(query = "from Person where age in (:ages) order by age")
	@Limit("max")
	List<Person> withAges(@Param("ages") int[] ages, @Param("max") Integer max);

	/**
	 * The collection is bound to the in-list, and the single Person return comes without any
	 * result annotation.
	 */
	@NamedQuery(query = "from Person where name in (:names)")
	@ReadOnly
	Person byName(@Param("names") Collection<String> names);

	@NamedQuery(query = "from Person where name = :name")
	@SingleResult
	Person single(@Param("name") String name);

	@NamedQuery(query = "from Person where age > :age order by age")
	@FirstOrNullResult
	Person firstOlder(@Param("age") int age);

	/**
	 * Gives an explicit query name instead of leaving the name to the proxy.
	 */
	@NamedQuery(name = "Person.count", query = "select count(*) from Person")
	@FirstColumnResult
	int count();

	/**
	 * An update statement with no result annotation, declared to return int.
	 */
	@NamedQuery(query = "update Person set age = age + 1 where age < :age")
	int birthday(@Param("age") int age);

	/**
	 * Has no query annotation; it returns the DAO's transaction rather than running a query.
	 */
	IDataTx dataTx();

	List<Person> noQuery();
}
