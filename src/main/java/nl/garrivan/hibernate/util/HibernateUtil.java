package nl.garrivan.hibernate.util;

import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

import nl.garrivan.core.UnsafeCast;
import nl.garrivan.hibernate.IDataTx;

import org.hibernate.Criteria;
import org.hibernate.NonUniqueResultException;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.query.Query;

/**
 * Helps you get data from a Hibernate Session, using the Criteria API or
 * queries.
 *
 *
 */
public final class HibernateUtil {

    /** The default Batch size. */
    private static final int BATCH_SIZE = 512;

    private HibernateUtil() {
    }

    /**
     * Fetches all objects from a table.
     *
     * @param <T>
     *            the item type
     * @param dataTx
     *            the UnitOfWork
     * @param clazz
     *            The class from which to select
     * @return All rows from the specified table
     */
    public static <T> List<T> all(IDataTx dataTx, Class<? extends T> clazz) {
        // A single null Order reaches the varargs as a one-element array holding null, which
        // convertHbnToJpa treats as "no ordering".
        return all(dataTx, clazz, null);
    }

    /**
     * Fetches all objects from a table.
     *
     * @param <T>
     *            the item type
     * @param dataTx
     *            the UnitOfWork
     * @param clazz
     *            The class from which to select.
     * @param order
     *            The columns helping to define the order. If this is not
     *            specified, the ordering is not defined.
     * @return All rows from the specified table, in the provided order
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> all(IDataTx dataTx, Class<? extends T> clazz, Order order) {
        // clazz may be a subtype of T, so the query is typed by that subtype; its results are
        // still T, which makes this unchecked cast hold.
        TypedQuery<T> query = (TypedQuery<T>) getAllFromClass(dataTx.getEntityManager(), clazz, order);
        return query.getResultList();
    }

    /**
     * Count all rows.
     *
     * @param dataTx
     *            the UnitOfWork
     * @param type
     *            the type
     * @return The total amount of records available in the class.
     */
    public static Long count(IDataTx dataTx, Class<?> type) {
        return getCountAllFromClass(dataTx.getEntityManager(), type).getSingleResult();
    }

    private static TypedQuery<Long> getCountAllFromClass(EntityManager entityManager, Class<?> type) {
        CriteriaBuilder cb = entityManager.getCriteriaBuilder();
        CriteriaQuery<Long> cq = cb.createQuery(Long.class);
        Root<?> root = cq.from(type);
        cq.select(cb.count(root));
        return entityManager.createQuery(cq);
    }

    /**
     * Creates a query selecting all rows of the given class.
     *
     * @param <T>
     *            the type
     * @param entityManager
     *            the entity manager
     * @param clazz
     *            The class from which to select
     * @param orders
     *            The columns helping to define the order. If this is not
     *            specified, the ordering is not defined.
     * @return The query
     */
    private static <T> TypedQuery<T> getAllFromClass(EntityManager entityManager, Class<T> clazz,
            Order... orders) {
        CriteriaBuilder cb = entityManager.getCriteriaBuilder();
        CriteriaQuery<T> cq = cb.createQuery(clazz);
        Root<T> root = cq.from(clazz);
        cq.select(root);
        cq.orderBy(convertHbnToJpa(cb, root, orders));
        return entityManager.createQuery(cq);
    }

    private static <T> javax.persistence.criteria.Order[] convertHbnToJpa(
            CriteriaBuilder cb,
            Root<T> root,
            Order... orders) {
        // Checking orders[0] covers the null passed by the two-argument all(), which arrives here
        // as [null] rather than as a null array.
        if (orders != null && orders.length != 0 && orders[0] != null) {
            List<javax.persistence.criteria.Order> jpaOrders = new ArrayList<>();
            for (Order order : orders) {
                if (order.isAscending()) {
                    jpaOrders.add(cb.asc(root.get(order.getPropertyName())));
                } else {
                    jpaOrders.add(cb.desc(root.get(order.getPropertyName())));
                }
            }
            return jpaOrders.toArray(new javax.persistence.criteria.Order[jpaOrders.size()]);
        } else {
            // An empty array passed to orderBy leaves the query without any ordering, so row order
            // is up to the database.
            return new javax.persistence.criteria.Order[0];
        }
    }

    /**
     * Convert a query to a list of results.
     *
     * @param <T>
     *            the type
     * @param query
     *            the query
     * @return the list of results (possibly empty)
     */
    public static <T> List<T> query(TypedQuery<T> query) {
        return query.getResultList();
    }

    /**
     * Creates the list of all items from a Criteria.
     *
     * @param <T>
     *            the item type
     * @param criteria
     *            the criteria to execute
     * @return The filled up list. Never null.
     */
    public static <T> List<T> criteria(Criteria criteria) {
        // The element type is not checked here; a mismatch only shows when an element is read as
        // T.
        return UnsafeCast.castCollection(criteria.list());
    }

    /**
     * This will execute a query, fetch up to one result and return that. It
     * will return null if there are no results. The result list will be limited
     * to 1 before executing the query. ALL others results from the query will
     * be ignored.
     *
     * @param <T>
     *            the type
     * @param query
     *            The query
     * @return The value, if one was found.
     */
    public static <T> T queryFirstOrDefault(TypedQuery<T> query) {
        // This changes the caller's query, and the limit stays set if the query is used again.
        query.setMaxResults(1);
        List<T> items = query.getResultList();
        return !items.isEmpty() ? items.get(0) : null;
    }

    /**
     * This will execute a query, fetch only a single result and return that. It
     * will return null if there is no result.
     *
     * @param <T>
     *            the type
     * @param query
     *            The query
     * @return The value, if one was found, else null
     * @throws NonUniqueResultException
     *             if more than one is found
     */
    public static <T> T queryUniqueResult(TypedQuery<T> query) throws NonUniqueResultException {
        try {
            return query.getSingleResult();
        } catch (NoResultException e) {
            return null;
        }
    }

    /**
     * This will execute a criteria, fetch only a single result and return that.
     * It will return null if there is no result.
     *
     * @param <T>
     *            the type
     * @param crit
     *            The criteria
     * @return The value, if one was found, else null
     * @throws NonUniqueResultException
     *             if more than one is found
     */
    public static <T> T criteriaUniqueResult(Criteria crit) throws NonUniqueResultException {
        return UnsafeCast.cast(crit.uniqueResult());
    }

    /**
     * Retrieves a single row.
     *
     * @param <T>
     *            the item type
     * @param query
     *            the query
     * @return The Hibernate object of choice associated with the query. It will
     *         never be null.
     * @throws NoResultException
     *             if the query returned no results
     * @throws NonUniqueResultException
     *             if multiple results were found.
     */
    public static <T> T querySingleResult(TypedQuery<T> query) throws NoResultException, NonUniqueResultException {
        return query.getSingleResult();
    }

    /**
     * Counts the total number of records for the provided query.
     *
     * @param query
     *            the query
     * @return the number
     */
    public static long count(TypedQuery<Long> query) {
        return query.getSingleResult();
    }

    /**
     * Count the total number of records for the provided Criteria.
     *
     * @param criteria
     *            the criteria
     * @return the number
     */
    public static int count(Criteria criteria) {
        // The projection replaces whatever the criteria selected, so the same criteria returns
        // counts if listed again afterwards.
        criteria.setProjection(Projections.rowCount());
        // A row count query yields exactly one row; intValue truncates counts above
        // Integer.MAX_VALUE.
        return ((Number) criteria.list().get(0)).intValue();
    }

    /**
     * This will execute a partitioned query, passing the values to the list
     * parameter in batches.
     *
     * @param <T>
     *            the generic type
     * @param <E>
     *            the element type for the input list
     * @param query
     *            The query to execute
     * @param listParameterName
     *            The name of the query list parameter
     * @param values
     *            The list with items to pass to the query
     * @param batchSize
     *            The amount of items to pass each query execution
     * @param batchProcessor
     *            The processor that handles each batch of results. It should
     *            return false if it doesn't need more batches.
     */
    public static <T, E> void queryInBatches(TypedQuery<T> query, String listParameterName,
            Collection<E> values,
            int batchSize, IBatchProcessor<T> batchProcessor) {
        // Partitions are consecutive and only the last can be short: 1030 values at 512 gives 512,
        // 512 and 6. Empty values run no query, and batchSize must be positive. Equal values
        // placed in different batches can return the same row more than once.
        for (List<E> batch : Iterables.partition(values, batchSize)) {
            query.setParameter(listParameterName, batch);
            // Once the processor returns false, no later batch is queried.
            if (!batchProcessor.process(query.getResultList())) {
                break;
            }
        }
    }

    /**
     * This will execute a partitioned query, passing the values to the list
     * parameter in batches.
     *
     * @param <T>
     *            the entity type
     * @param <E>
     *            the type of values to put inside the list
     * @param query
     *            The query to execute
     * @param listParameterName
     *            The name of the query list parameter
     * @param values
     *            The list with items to pass to the query
     * @param batchSize
     *            The amount of items to pass each query execution
     * @return The complete list of results (possibly empty)
     */
    public static <T, E> List<T> queryInBatches(TypedQuery<T> query, String listParameterName,
            Collection<E> values, int batchSize) {
        final List<T> results = new ArrayList<>();
        // This collector never stops early, so every batch is queried.
        queryInBatches(query, listParameterName, values, batchSize, entries -> {
            results.addAll(entries);
            return true;
        });
        return results;
    }

    /**
     * This will execute a partitioned update, passing the values to the list
     * parameter in batches.
     *
     * @param <T>
     *            the output type
     * @param query
     *            The query to execute
     * @param listParameterName
     *            The name of the query list parameter
     * @param values
     *            The list with items to pass to the query
     * @param batchSize
     *            The amount of items to pass each query execution
     * @return The total amount of updated rows
     */
    public static <T> int updateInBatches(TypedQuery<T> query, String listParameterName,
            Collection<T> values, int batchSize) {
        int updatedRows = 0;
        // Every batch is a separate executeUpdate, and the counts are summed; empty values give 0.
        for (Iterable<T> batch : Iterables.partition(values, batchSize)) {
            query.setParameter(listParameterName, batch);
            updatedRows += query.executeUpdate();
        }
        return updatedRows;
    }

    /**
     * This will iterate over all results without loading all of them into
     * memory by doing paging.
     *
     * @param <T>
     *            the type
     * @param query
     *            The query
     * @return A lazy stream of all found entities
     */
    public static <T> Stream<T> stream(TypedQuery<T> query) {
        // The stream is sequential and pulls pages only as elements are consumed.
        return StreamSupport.stream(iterate(query, BATCH_SIZE).spliterator(), false);
    }

    /**
     * This will iterate over all results without loading all of them into
     * memory by doing paging.
     *
     * @param <T>
     *            the type
     * @param query
     *            The query
     * @param batchSize
     *            The page size
     * @return A lazy iterable of all found entities
     */
    public static <T> Iterable<T> iterate(TypedQuery<T> query, int batchSize) {
        // The page size is stored on the query itself and read back through getMaxResults when the
        // offset advances.
        query.setMaxResults(batchSize);
        return () -> new Iterator<T>() {

            // Each iterator() call keeps its own offset and starts from row 0. All iterators share
            // one query, and setFirstResult is set before every fetch.
            private int startPosition = 0;
            private Iterator<T> iter = null;

            @Override
            public boolean hasNext() {
                return getIterator().hasNext();
            }

            private Iterator<T> getIterator() {
                // A new page is fetched only when the current one is exhausted, and iteration ends
                // on the first empty page. For 1030 rows at 512 the offsets are 0, 512, 1024 and
                // 1536, the last returning nothing. Offset paging needs a stable row order, and
                // rows added or removed between pages shift later offsets.
                if (iter == null || !iter.hasNext()) {
                    query.setFirstResult(startPosition);
                    iter = query.getResultList().iterator();
                    startPosition += query.getMaxResults();
                }
                return iter;
            }

            @Override
            public T next() {
                return getIterator().next();
            }
        };
    }

    /**
     * Handles each batch of results. The next batch is only fetched when the
     * previous batches are processed correctly.
     *
     * @param <T>
     *            the generic type
     *
     */
    public interface IBatchProcessor<T> {

        /**
         * Process the records.
         *
         * @param records
         *            the records
         * @return true if the next batch should be loaded
         */
        boolean process(List<T> records);
    }

    /**
     * Fetches the named query based on the stacktrace of the caller.
     *
     * @param <T>
     *            the generic type
     * @param dataTx
     *            the unit of work
     * @return the named query
     */
    public static <T> Query<T> getNamedQuery(IDataTx dataTx) {
        // Frame 0 is getStackTrace, frame 1 this method and frame 2 the direct caller. The query
        // is therefore named after whoever calls this directly, and a helper or lambda in between
        // changes that name.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // Math.min keeps the index in range when the JVM returns fewer frames.
        int index = Math.min(stackTrace.length - 1, 2);
        String className = stackTrace[index].getClassName();
        int dotPos = className.lastIndexOf('.');
        if (dotPos > -1) {
            // Only the part after the last dot is kept, so a caller com.x.FooDao.findAll looks up
            // "FooDao.findAll"; nested classes keep their "Outer$Inner" form.
            className = className.substring(dotPos + 1);
        }
        String queryName = className + "." + stackTrace[index].getMethodName();
        return dataTx.getNamedQuery(queryName);
    }
}
