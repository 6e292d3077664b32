package nl.garrivan.hibernate;

import java.io.Serializable;

import javax.persistence.EntityManager;

import org.hibernate.Session;
import org.hibernate.query.Query;

/**
 * Data transaction interface.
 */
public interface IDataTx {
	/**
	 * @return Hibernate {@link Session}.
	 */
	Session getHibernateSession();

	/**
	 * @return JPA {@link EntityManager}.
	 */
	EntityManager getEntityManager();

	/**
	 * @param namedQuery
	 *            name of the query
	 * @param <T> result type of the query.
	 * @return Hibernate {@link Query}.
	 */
	<T> Query<T> getNamedQuery(String namedQuery);

	/**
	 * @param <D> A data session type that extends {@link IDataSession}.
	 * @return The associated {@link IDataSession}.
	 */
	<D extends IDataSession> D getSession();

	/**
	 * Delete an entry in the database (requires a commit or flush to be effective).
	 *
	 * @param obj
	 *            entity to delete
	 */
	void delete(final Object obj);

	/**
	 * Flushes all statements to the database.
	 */
	void flush();

	/**
	 * Delete an entry in the database and flush.
	 *
	 * @see IDataTx#delete(Object)
	 * @see IDataTx#flush()
	 * @param obj
	 *            entity to delete
	 */
	void deleteAndFlush(final Object obj);

	/**
	 * Persists an object, and returns its identifier. See Hibernate Session.save.
	 *
	 * @param obj
	 *            object to save.
	 * @return returns id of the saved object.
	 */
	Serializable save(final Object obj);

	/**
	 * Update an existing object in the database.
	 *
	 * @param object
	 *            updatable object
	 */
	void update(final Object object);
}
