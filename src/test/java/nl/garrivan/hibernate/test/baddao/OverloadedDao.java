/*
 * Two DAO methods share the name find, differing only in parameter type, each with its own query
 * and parameter.
 */
package nl.garrivan.hibernate.test.baddao;

import nl.garrivan.hibernate.NamedQuery;
import nl.garrivan.hibernate.daoproxy.Param;
import nl.garrivan.hibernate.test.entity.Person;

public interface OverloadedDao {
	@NamedQuery(query = "from Person where name = :name")
	Person find(@Param("name") String name);

	@NamedQuery(query = "from Person where age = :age")
	Person find(@Param("age") int age);
}
