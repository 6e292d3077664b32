/*
 * Wraps a Hibernate Session and forwards every call to one inner session, adding timing to a
 * chosen few operations. delete, flush, the Class-based load, merge, the single-argument save,
 * saveOrUpdate and update are each bracketed by DbTiming.start and DbTiming.stop. The stop call
 * gets a label made from the operation name and the entity's simple class name. HQL/JPQL and
 * criteria queries are returned inside TimingQueryWrap, so their later execution can be timed
 * there. Native SQL, stored procedures, legacy Criteria and the load-access builders come back
 * unwrapped. The only state is the inner session, fixed at construction.
 */
package nl.garrivan.hibernate.perf;

import java.io.Serializable;
import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.persistence.EntityGraph;
import javax.persistence.EntityManagerFactory;
import javax.persistence.FlushModeType;
import javax.persistence.LockModeType;
import javax.persistence.StoredProcedureQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaDelete;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.CriteriaUpdate;
import javax.persistence.metamodel.Metamodel;

import nl.garrivan.core.UnsafeCast;

import org.hibernate.CacheMode;
import org.hibernate.Criteria;
import org.hibernate.Filter;
import org.hibernate.FlushMode;
import org.hibernate.IdentifierLoadAccess;
import org.hibernate.LobHelper;
import org.hibernate.LockMode;
import org.hibernate.LockOptions;
import org.hibernate.MultiIdentifierLoadAccess;
import org.hibernate.NaturalIdLoadAccess;
import org.hibernate.ReplicationMode;
import org.hibernate.Session;
import org.hibernate.SessionEventListener;
import org.hibernate.SessionFactory;
import org.hibernate.SharedSessionBuilder;
import org.hibernate.SimpleNaturalIdLoadAccess;
import org.hibernate.Transaction;
import org.hibernate.TypeHelper;
import org.hibernate.graph.RootGraph;
import org.hibernate.jdbc.ReturningWork;
import org.hibernate.jdbc.Work;
import org.hibernate.procedure.ProcedureCall;
import org.hibernate.query.NativeQuery;
import org.hibernate.query.Query;
import org.hibernate.stat.SessionStatistics;

/**
 * Session wrapper that measures the duration of selected database operations with {@link DbTiming}.
 */
public final class TimingSessionWrap implements Session {
    /**
     * The single delegate that every method forwards to; it is final and cannot be null after the
     * constructor, so no method checks it again.
     */
    private final Session innerSession;

    /**
     * Objects.requireNonNull makes a null argument fail here with NullPointerException, instead of
     * at the first delegated call.
     */
    public TimingSessionWrap(Session innerSession) {
        this.innerSession = Objects.requireNonNull(innerSession);
    }

    /**
     * Exposes the delegate; anything called directly on it skips the DbTiming brackets and the
     * TimingQueryWrap wrapping that this class adds.
     */
    public Session getWrappedSession() {
        return innerSession;
    }

    /**
     * The Transaction comes from the inner session, so a flush it triggers on commit runs inside
     * the inner session and never passes through this wrapper's timed flush.
     */
    @Override
    public Transaction beginTransaction() {
        return innerSession.beginTransaction();
    }

    @Override
    public LockRequest buildLockRequest(LockOptions lockOptions) {
        return innerSession.buildLockRequest(lockOptions);
    }

    @Override
    public void cancelQuery() {
        innerSession.cancelQuery();
    }

    @Override
    public void clear() {
        innerSession.clear();
    }

    @Override
    public void close() {
        innerSession.close();
    }

    @Override
    public boolean contains(Object entity) {
        return innerSession.contains(entity);
    }

    /**
     * Legacy Criteria objects from all four createCriteria overloads are returned as the inner
     * session made them, so queries run through them are not timed by this class.
     */
    @Override
    @Deprecated
    public Criteria createCriteria(Class entityClass, String alias) {
        return innerSession.createCriteria(entityClass, alias);
    }

    @Override
    @Deprecated
    public Criteria createCriteria(Class entityClass) {
        return innerSession.createCriteria(entityClass);
    }

    @Override
    @Deprecated
    public Criteria createCriteria(String entityName, String alias) {
        return innerSession.createCriteria(entityName, alias);
    }

    @Override
    @Deprecated
    public Criteria createCriteria(String entityName) {
        return innerSession.createCriteria(entityName);
    }

    /**
     * The inner query passes through UnsafeCast.cast and then into TimingQueryWrap.create, so the
     * caller holds a timing wrapper rather than the inner query object.
     */
    @Override
    public Query<?> createFilter(Object collection, String filter) {
        return TimingQueryWrap.create(UnsafeCast.cast(innerSession.createFilter(collection, filter)));
    }

    /**
     * Wrapped the same way as createFilter; no query name is handed to the wrapper here, unlike
     * getNamedQuery.
     */
    @Override
    public Query<?> createQuery(String queryString) {
        return TimingQueryWrap.create(UnsafeCast.cast(innerSession.createQuery(queryString)));
    }

    /**
     * Native SQL from this legacy method is returned unwrapped, so its execution is not timed
     * here; the same holds for getNamedSQLQuery, createNativeQuery, getNamedNativeQuery and the
     * stored-procedure factories.
     */
    @Override
    @Deprecated
    public NativeQuery<?> createSQLQuery(String sqlString) {
        return innerSession.createSQLQuery(sqlString);
    }

    @Override
    @Deprecated
    public org.hibernate.Query getNamedSQLQuery(String name) {
        return innerSession.getNamedSQLQuery(name);
    }

    /**
     * Uses the one-argument DbTiming.stop, which is given no success flag. stop sits in finally,
     * so it runs even when the inner delete throws. Deleting a Customer instance records "delete
     * (Customer)", with a space before the parenthesis, unlike the load, merge and save labels.
     */
    @Override
    public void delete(Object entity) {
        // start is called before the try, so if start itself throws, finally never calls stop
        // without a matching start.
        DbTiming.start();
        try {
            innerSession.delete(entity);
        } finally {
            DbTiming.stop("delete (" + getClassName(entity) + ")");
        }
    }

    /**
     * The label carries both the given entity name and the object's runtime class; for example,
     * delete("Order", null) records "delete (Order, null)".
     */
    @Override
    public void delete(String entityName, Object object) {
        DbTiming.start();
        try {
            innerSession.delete(entityName, object);
        } finally {
            DbTiming.stop("delete (" + entityName + ", " + getClassName(object) + ")");
        }
    }

    @Override
    public void disableFetchProfile(String name) {
        innerSession.disableFetchProfile(name);
    }

    @Override
    public void disableFilter(String name) {
        innerSession.disableFilter(name);
    }

    @Override
    public Connection disconnect() {
        return innerSession.disconnect();
    }

    /**
     * JDBC work runs on the inner session without timing; doReturningWork below behaves the same.
     */
    @Override
    public void doWork(Work work) {
        innerSession.doWork(work);
    }

    @Override
    public void enableFetchProfile(String name) {
        innerSession.enableFetchProfile(name);
    }

    @Override
    public Filter enableFilter(String name) {
        return innerSession.enableFilter(name);
    }

    @Override
    public void evict(Object entity) {
        innerSession.evict(entity);
    }

    /**
     * Flushing is when the session writes its pending changes to the database. Its duration is
     * recorded under the fixed label "flush()", whatever entities are involved. Like delete, it
     * uses the stop overload without a success flag.
     */
    @Override
    public void flush() {
        DbTiming.start();
        try {
            innerSession.flush();
        } finally {
            DbTiming.stop("flush()");
        }
    }

    /**
     * None of the get, find or getReference overloads are timed; each returns the inner session's
     * result directly.
     */
    @Override
    @Deprecated
    public <T> T get(Class<T> entityClass, Serializable id, LockMode lockMode) {
        return innerSession.get(entityClass, id, lockMode);
    }

    @Override
    public <T> T get(Class<T> entityClass, Serializable id, LockOptions lockOptions) {
        return innerSession.get(entityClass, id, lockOptions);
    }

    @Override
    public <T> T get(Class<T> entityClass, Serializable id) {
        return innerSession.get(entityClass, id);
    }

    @Override
    @Deprecated
    public Object get(String entityName, Serializable id, LockMode lockMode) {
        return innerSession.get(entityName, id, lockMode);
    }

    @Override
    public Object get(String entityName, Serializable id, LockOptions lockOptions) {
        return innerSession.get(entityName, id, lockOptions);
    }

    @Override
    public Object get(String entityName, Serializable id) {
        return innerSession.get(entityName, id);
    }

    @Override
    public CacheMode getCacheMode() {
        return innerSession.getCacheMode();
    }

    @Override
    public LockMode getCurrentLockMode(Object entity) {
        return innerSession.getCurrentLockMode(entity);
    }

    @Override
    public Filter getEnabledFilter(String name) {
        return innerSession.getEnabledFilter(name);
    }

    @Override
    public String getEntityName(Object object) {
        return innerSession.getEntityName(object);
    }

    @Override
    public FlushModeType getFlushMode() {
        return innerSession.getFlushMode();
    }

    @Override
    public Serializable getIdentifier(Object entity) {
        return innerSession.getIdentifier(entity);
    }

    @Override
    public LobHelper getLobHelper() {
        return innerSession.getLobHelper();
    }

    /**
     * Unlike createNamedQuery, this method also passes the query name to the wrapper through
     * setQueryName, so the wrapper receives the name alongside the query.
     */
    @Override
    public Query<?> getNamedQuery(String name) {
        Query<?> namedQuery = innerSession.getNamedQuery(name);
        TimingQueryWrap<?> result = TimingQueryWrap.create(namedQuery);
        result.setQueryName(name);
        return result;
    }

    @Override
    public SessionFactory getSessionFactory() {
        return innerSession.getSessionFactory();
    }

    @Override
    public SessionStatistics getStatistics() {
        return innerSession.getStatistics();
    }

    @Override
    public Transaction getTransaction() {
        return innerSession.getTransaction();
    }

    @Override
    public TypeHelper getTypeHelper() {
        return innerSession.getTypeHelper();
    }

    @Override
    public boolean isConnected() {
        return innerSession.isConnected();
    }

    @Override
    public boolean isDefaultReadOnly() {
        return innerSession.isDefaultReadOnly();
    }

    @Override
    public boolean isDirty() {
        return innerSession.isDirty();
    }

    @Override
    public boolean isFetchProfileEnabled(String name) {
        return innerSession.isFetchProfileEnabled(name);
    }

    @Override
    public boolean isOpen() {
        return innerSession.isOpen();
    }

    @Override
    public boolean isReadOnly(Object entity) {
        return innerSession.isReadOnly(entity);
    }

    @Override
    @Deprecated
    public <T> T load(Class<T> entityClass, Serializable id, LockMode lockMode) {
        return innerSession.load(entityClass, id, lockMode);
    }

    @Override
    public <T> T load(Class<T> entityClass, Serializable id, LockOptions lockOptions) {
        return innerSession.load(entityClass, id, lockOptions);
    }

    /**
     * Only this load overload is timed; load by entity name and load into an existing instance go
     * straight to the inner session. success becomes true only after the inner call returns, so if
     * it throws, finally reports false.
     */
    @Override
    public <T> T load(Class<T> entityClass, Serializable id) {
        DbTiming.start();
        boolean success = false;
        try {
            // Hibernate's load may return an uninitialised proxy, so the measured time can cover
            // no database access at all.
            T result = innerSession.load(entityClass, id);
            success = true;
            return result;
        } finally {
            // A null entityClass is labelled "load(null)" rather than throwing inside finally.
            // Customer.class gives "load(Customer)".
            DbTiming.stop("load(" + (entityClass == null ? "null" : entityClass.getSimpleName()) + ")", success);
        }
    }

    @Override
    public void load(Object entity, Serializable id) {
        innerSession.load(entity, id);
    }

    @Override
    @Deprecated
    public Object load(String entityName, Serializable id, LockMode lockMode) {
        return innerSession.load(entityName, id, lockMode);
    }

    @Override
    public Object load(String entityName, Serializable id, LockOptions lockOptions) {
        return innerSession.load(entityName, id, lockOptions);
    }

    @Override
    public Object load(String entityName, Serializable id) {
        return innerSession.load(entityName, id);
    }

    @Override
    @Deprecated
    public void lock(Object entity, LockMode lockMode) {
        innerSession.lock(entity, lockMode);
    }

    @Override
    @Deprecated
    public void lock(String entityName, Object entity, LockMode lockMode) {
        innerSession.lock(entityName, entity, lockMode);
    }

    /**
     * Follows the same success-flag pattern as load. Merging an Order instance records
     * "merge(Order)", and a null entity records "merge(null)".
     */
    @Override
    public Object merge(Object entity) {
        DbTiming.start();
        boolean success = false;
        try {
            Object result = innerSession.merge(entity);
            success = true;
            return result;
        } finally {
            DbTiming.stop("merge(" + getClassName(entity) + ")", success);
        }
    }

    /**
     * The label joins the entity name and the runtime class; merge("Order", order) with an Order
     * instance gives "merge(Order, Order)".
     */
    @Override
    public Object merge(String entityName, Object object) {
        DbTiming.start();
        boolean success = false;
        try {
            Object result = innerSession.merge(entityName, object);
            success = true;
            return result;
        } finally {
            DbTiming.stop("merge(" + entityName + ", " + getClassName(object) + ")", success);
        }
    }

    /**
     * Both persist overloads are forwarded without timing, unlike save, update and saveOrUpdate.
     */
    @Override
    public void persist(Object entity) {
        innerSession.persist(entity);
    }

    @Override
    public void persist(String entityName, Object object) {
        innerSession.persist(entityName, object);
    }

    @Override
    public void reconnect(Connection connection) {
        innerSession.reconnect(connection);
    }

    @Override
    @Deprecated
    public void refresh(Object entity, LockMode lockMode) {
        innerSession.refresh(entity, lockMode);
    }

    @Override
    public void refresh(Object entity, LockOptions lockOptions) {
        innerSession.refresh(entity, lockOptions);
    }

    @Override
    public void refresh(Object entity) {
        innerSession.refresh(entity);
    }

    @Override
    public void replicate(Object entity, ReplicationMode replicationMode) {
        innerSession.replicate(entity, replicationMode);
    }

    @Override
    public void replicate(String entityName, Object object, ReplicationMode replicationMode) {
        innerSession.replicate(entityName, object, replicationMode);
    }

    /**
     * Timed with the success flag, and only this one-argument save; save(entityName, object) below
     * forwards untimed. The identifier from the inner session is returned unchanged.
     */
    @Override
    public Serializable save(Object entity) {
        DbTiming.start();
        boolean success = false;
        try {
            Serializable result = innerSession.save(entity);
            success = true;
            return result;
        } finally {
            DbTiming.stop("save(" + getClassName(entity) + ")", success);
        }
    }

    @Override
    public Serializable save(String entityName, Object object) {
        return innerSession.save(entityName, object);
    }

    /**
     * There is no return value, so success is set straight after the inner call; an exception
     * leaves it false when stop runs.
     */
    @Override
    public void saveOrUpdate(Object entity) {
        DbTiming.start();
        boolean success = false;
        try {
            innerSession.saveOrUpdate(entity);
            success = true;
        } finally {
            DbTiming.stop("saveOrUpdate(" + getClassName(entity) + ")", success);
        }
    }

    @Override
    public void saveOrUpdate(String entityName, Object object) {
        innerSession.saveOrUpdate(entityName, object);
    }

    @Override
    public void setCacheMode(CacheMode cacheMode) {
        innerSession.setCacheMode(cacheMode);
    }

    @Override
    public void setDefaultReadOnly(boolean defaultReadOnly) {
        innerSession.setDefaultReadOnly(defaultReadOnly);
    }

    @Override
    @Deprecated
    public void setFlushMode(FlushMode flushMode) {
        innerSession.setFlushMode(flushMode);
    }

    @Override
    public void setReadOnly(Object entity, boolean readOnly) {
        innerSession.setReadOnly(entity, readOnly);
    }

    /**
     * Uses the same pattern as saveOrUpdate; the entity-name overload of update further down is
     * not timed.
     */
    @Override
    public void update(Object entity) {
        DbTiming.start();
        boolean success = false;
        try {
            innerSession.update(entity);
            success = true;
        } finally {
            DbTiming.stop("update(" + getClassName(entity) + ")", success);
        }
    }

    /**
     * Builds the class part of each label from the object's runtime class, without the package: an
     * instance of a class named Customer gives "Customer", and null gives "null". A subclass or
     * proxy instance is named by its own class. It must not throw on null because it runs inside
     * finally, where an exception would replace the one from the inner call.
     */
    private static String getClassName(Object object) {
        return object == null ? "null" : object.getClass().getSimpleName();
    }

    @Override
    public void update(String entityName, Object object) {
        innerSession.update(entityName, object);
    }

    @Override
    public String getTenantIdentifier() {
        return innerSession.getTenantIdentifier();
    }

    /**
     * Sessions opened through this builder are not wrapped by this class, so their operations are
     * not timed here.
     */
    @Override
    public SharedSessionBuilder<?> sessionWithOptions() {
        return innerSession.sessionWithOptions();
    }

    @Override
    public void refresh(String entityName, Object object) {
        innerSession.refresh(entityName, object);
    }

    @Override
    public void refresh(String entityName, Object object, LockOptions lockOptions) {
        innerSession.refresh(entityName, object, lockOptions);
    }

    /**
     * Load-access objects from byId, byNaturalId, bySimpleNaturalId and byMultipleIds come
     * straight from the inner session, so loads made through them bypass DbTiming.
     */
    @Override
    public IdentifierLoadAccess<?> byId(String entityName) {
        return innerSession.byId(entityName);
    }

    @Override
    public <T> IdentifierLoadAccess<T> byId(Class<T> entityClass) {
        return innerSession.byId(entityClass);
    }

    @Override
    public NaturalIdLoadAccess<?> byNaturalId(String entityName) {
        return innerSession.byNaturalId(entityName);
    }

    @Override
    public <T> NaturalIdLoadAccess<T> byNaturalId(Class<T> entityClass) {
        return innerSession.byNaturalId(entityClass);
    }

    @Override
    public SimpleNaturalIdLoadAccess<?> bySimpleNaturalId(String entityName) {
        return innerSession.bySimpleNaturalId(entityName);
    }

    @Override
    public <T> SimpleNaturalIdLoadAccess<T> bySimpleNaturalId(Class<T> entityClass) {
        return innerSession.bySimpleNaturalId(entityClass);
    }

    @Override
    public <T> T doReturningWork(ReturningWork<T> work) {
        return innerSession.doReturningWork(work);
    }

    @Override
    public ProcedureCall getNamedProcedureCall(String name) {
        return innerSession.getNamedProcedureCall(name);
    }

    @Override
    public ProcedureCall createStoredProcedureCall(String procedureName) {
        return innerSession.createStoredProcedureCall(procedureName);
    }

    @Override
    public ProcedureCall createStoredProcedureCall(String procedureName, Class... resultClasses) {
        return innerSession.createStoredProcedureCall(procedureName, resultClasses);
    }

    @Override
    public ProcedureCall createStoredProcedureCall(String procedureName, String... resultSetMappings) {
        return innerSession.createStoredProcedureCall(procedureName, resultSetMappings);
    }

    @Override
    public void addEventListeners(SessionEventListener... listeners) {
        innerSession.addEventListeners(listeners);
    }

    @Override
    public Integer getJdbcBatchSize() {
        return innerSession.getJdbcBatchSize();
    }

    @Override
    public void setJdbcBatchSize(Integer jdbcBatchSize) {
        innerSession.setJdbcBatchSize(jdbcBatchSize);
    }

    /**
     * Wrapped like createQuery; unlike getNamedQuery, no query name is set on the wrapper.
     */
    @Override
    public Query<?> createNamedQuery(String name) {
        return TimingQueryWrap.create(UnsafeCast.cast(innerSession.createNamedQuery(name)));
    }

    @Override
    public NativeQuery<?> createNativeQuery(String sqlString) {
        return innerSession.createNativeQuery(sqlString);
    }

    @Override
    public NativeQuery<?> createNativeQuery(String sqlString, String resultSetMapping) {
        return innerSession.createNativeQuery(sqlString, resultSetMapping);
    }

    @Override
    public NativeQuery<?> getNamedNativeQuery(String name) {
        return innerSession.getNamedNativeQuery(name);
    }

    /**
     * JPA remove is forwarded without timing, even though delete above is timed.
     */
    @Override
    public void remove(Object entity) {
        innerSession.remove(entity);
    }

    @Override
    public <T> T find(Class<T> entityClass, Object primaryKey) {
        return innerSession.find(entityClass, primaryKey);
    }

    @Override
    public <T> T find(Class<T> entityClass, Object primaryKey, Map<String, Object> properties) {
        return innerSession.find(entityClass, primaryKey, properties);
    }

    @Override
    public <T> T find(Class<T> entityClass, Object primaryKey, LockModeType lockMode) {
        return innerSession.find(entityClass, primaryKey, lockMode);
    }

    @Override
    public <T> T find(Class<T> entityClass, Object primaryKey, LockModeType lockMode, Map<String, Object> properties) {
        return innerSession.find(entityClass, primaryKey, lockMode, properties);
    }

    @Override
    public <T> T getReference(Class<T> entityClass, Object primaryKey) {
        return innerSession.getReference(entityClass, primaryKey);
    }

    @Override
    public void setFlushMode(FlushModeType flushMode) {
        innerSession.setFlushMode(flushMode);
    }

    @Override
    public void lock(Object entity, LockModeType lockMode) {
        innerSession.lock(entity, lockMode);
    }

    @Override
    public void lock(Object entity, LockModeType lockMode, Map<String, Object> properties) {
        innerSession.lock(entity, lockMode, properties);
    }

    @Override
    public void refresh(Object entity, Map<String, Object> properties) {
        innerSession.refresh(entity, properties);
    }

    @Override
    public void refresh(Object entity, LockModeType lockMode) {
        innerSession.refresh(entity, lockMode);
    }

    @Override
    public void refresh(Object entity, LockModeType lockMode, Map<String, Object> properties) {
        innerSession.refresh(entity, lockMode, properties);
    }

    @Override
    public void detach(Object entity) {
        innerSession.detach(entity);
    }

    @Override
    public LockModeType getLockMode(Object entity) {
        return innerSession.getLockMode(entity);
    }

    @Override
    public void setProperty(String propertyName, Object value) {
        innerSession.setProperty(propertyName, value);
    }

    @Override
    public Map<String, Object> getProperties() {
        return innerSession.getProperties();
    }

    @Override
    public StoredProcedureQuery createNamedStoredProcedureQuery(String name) {
        return innerSession.createNamedStoredProcedureQuery(name);
    }

    @Override
    public StoredProcedureQuery createStoredProcedureQuery(String procedureName) {
        return innerSession.createStoredProcedureQuery(procedureName);
    }

    @Override
    public StoredProcedureQuery createStoredProcedureQuery(String procedureName, Class... resultClasses) {
        return innerSession.createStoredProcedureQuery(procedureName, resultClasses);
    }

    @Override
    public StoredProcedureQuery createStoredProcedureQuery(String procedureName, String... resultSetMappings) {
        return innerSession.createStoredProcedureQuery(procedureName, resultSetMappings);
    }

    @Override
    public void joinTransaction() {
        innerSession.joinTransaction();
    }

    @Override
    public boolean isJoinedToTransaction() {
        return innerSession.isJoinedToTransaction();
    }

    /**
     * The result comes from the inner session; this class does not wrap it.
     */
    @Override
    public <T> T unwrap(Class<T> type) {
        return innerSession.unwrap(type);
    }

    @Override
    public Object getDelegate() {
        return innerSession.getDelegate();
    }

    @Override
    public EntityManagerFactory getEntityManagerFactory() {
        return innerSession.getEntityManagerFactory();
    }

    @Override
    public CriteriaBuilder getCriteriaBuilder() {
        return innerSession.getCriteriaBuilder();
    }

    @Override
    public Metamodel getMetamodel() {
        return innerSession.getMetamodel();
    }

    @Override
    public <T> RootGraph<T> createEntityGraph(Class<T> rootType) {
        return innerSession.createEntityGraph(rootType);
    }

    @Override
    public RootGraph<?> createEntityGraph(String graphName) {
        return innerSession.createEntityGraph(graphName);
    }

    @Override
    public RootGraph<?> getEntityGraph(String graphName) {
        return innerSession.getEntityGraph(graphName);
    }

    @Override
    public <T> List<EntityGraph<? super T>> getEntityGraphs(Class<T> entityClass) {
        return innerSession.getEntityGraphs(entityClass);
    }

    /**
     * Returns the inner session's answer as it is; this class does not wrap it in a
     * TimingSessionWrap.
     */
    @Override
    @Deprecated
    public Session getSession() {
        return innerSession.getSession();
    }

    @Override
    public void setHibernateFlushMode(FlushMode flushMode) {
        innerSession.setHibernateFlushMode(flushMode);
    }

    @Override
    public FlushMode getHibernateFlushMode() {
        return innerSession.getHibernateFlushMode();
    }

    @Override
    public boolean contains(String entityName, Object object) {
        return innerSession.contains(entityName, object);
    }

    @Override
    public <T> MultiIdentifierLoadAccess<T> byMultipleIds(Class<T> entityClass) {
        return innerSession.byMultipleIds(entityClass);
    }

    @Override
    public MultiIdentifierLoadAccess<?> byMultipleIds(String entityName) {
        return innerSession.byMultipleIds(entityName);
    }

    /**
     * Typed queries need no UnsafeCast: the inner Query<T> goes straight into
     * TimingQueryWrap.create and keeps its result type.
     */
    @Override
    public <T> Query<T> createQuery(String queryString, Class<T> resultType) {
        return TimingQueryWrap.create(innerSession.createQuery(queryString, resultType));
    }

    @Override
    public <T> Query<T> createQuery(CriteriaQuery<T> criteriaQuery) {
        return TimingQueryWrap.create(innerSession.createQuery(criteriaQuery));
    }

    /**
     * Criteria update and delete queries pass through UnsafeCast.cast before wrapping, as in
     * createQuery(String).
     */
    @Override
    public Query<?> createQuery(CriteriaUpdate updateQuery) {
        return TimingQueryWrap.create(UnsafeCast.cast(innerSession.createQuery(updateQuery)));
    }

    @Override
    public Query<?> createQuery(CriteriaDelete deleteQuery) {
        return TimingQueryWrap.create(UnsafeCast.cast(innerSession.createQuery(deleteQuery)));
    }

    @Override
    public <T> Query<T> createNamedQuery(String name, Class<T> resultType) {
        return TimingQueryWrap.create(innerSession.createNamedQuery(name, resultType));
    }

    /**
     * A native query with an entity result class is returned unwrapped, so its execution is not
     * timed here.
     */
    @Override
    public NativeQuery<?> createNativeQuery(String sqlString, Class resultClass) {
        return innerSession.createNativeQuery(sqlString, resultClass);
    }

}
