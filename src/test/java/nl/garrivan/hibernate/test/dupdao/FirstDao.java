/*
 * Declares a query named "same", a name SecondDao also uses.
 */
package nl.garrivan.hibernate.test.dupdao;

import java.util.List;

import nl.garrivan.hibernate.NamedQuery;

public interface FirstDao {
	@NamedQuery(name = "same", query = "from Person")
	List<Object> all();
}
