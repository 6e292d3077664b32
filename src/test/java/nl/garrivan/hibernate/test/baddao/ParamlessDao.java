/*
 * The query binds :name, but the method's parameter carries no @Param annotation.
 */
package nl.garrivan.hibernate.test.baddao;

import nl.garrivan.hibernate.NamedQuery;
import nl.garrivan.hibernate.test.entity.Person;

public interface ParamlessDao {
	@NamedQuery(query = "from Person where name = :name")
	Person unnamed(String name);
}
