/*
 * Declares one DAO query that selects from NoSuchEntity, a name no entity class here declares.
 */
package nl.garrivan.hibernate.test.baddao;

import java.util.List;

import nl.garrivan.hibernate.NamedQuery;
import nl.garrivan.hibernate.test.entity.Person;

public interface BadDao {
	@NamedQuery(query = "from NoSuchEntity")
	List<Person> broken();
}
