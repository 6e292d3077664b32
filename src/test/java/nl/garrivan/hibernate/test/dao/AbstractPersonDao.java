/*
 * Abstract DAO class that mixes an abstract method carrying a query and first-column annotation
 * with a concrete method that calls it, plus a transaction held from the constructor.
 */
package nl.garrivan.hibernate.test.dao;

import nl.garrivan.hibernate.IDataTx;
import nl.garrivan.hibernate.NamedQuery;
import nl.garrivan.hibernate.daoproxy.FirstColumnResult;
import nl.garrivan.hibernate.daoproxy.Param;

public abstract class AbstractPersonDao {
	private final IDataTx dataTx;

	protected AbstractPersonDao(IDataTx dataTx) {
		this.dataTx = dataTx;
	}

	@NamedQuery(query = "select max(age) from Person where name like :prefix")
	@FirstColumnResult
	public abstract long maxAge(@Param("prefix") String prefix);

	/**
	 * Adds extra to the max age, plus 1000 when no transaction was given: max age 40 and extra 2
	 * give 42, or 1042 without a transaction.
	 */
	public long maxAgePlus(String prefix, long extra) {
		return maxAge(prefix) + extra + (dataTx == null ? 1000 : 0);
	}
}
