/*
 * Reuses FirstDao's query name "same" for a different query.
 */
package nl.garrivan.hibernate.test.dupdao;

import java.util.List;

import nl.garrivan.hibernate.NamedQuery;

public interface SecondDao {
	@NamedQuery(name = "same", query = "from Team")
	List<Object> all();
}
