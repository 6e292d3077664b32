/*
 * Wraps a Hibernate query so that each execution call made through the wrapper is bracketed by
 * DbTiming.start() and DbTiming.stop(label). The static create factory wraps an existing query.
 * The optional name given through setQueryName is put in front of the inner query string to build
 * the label passed to stop. Methods that run the query call before, delegate, then call after in a
 * finally block. Configuration setters forward to the inner query and hand back this wrapper, so a
 * fluent chain stays on the timed object, while getters simply forward.
 */
package nl.garrivan.hibernate.perf;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import javax.persistence.FlushModeType;
import javax.persistence.LockModeType;
import javax.persistence.Parameter;
import javax.persistence.TemporalType;

import org.hibernate.CacheMode;
import org.hibernate.FlushMode;
import org.hibernate.LockMode;
import org.hibernate.LockOptions;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.engine.spi.RowSelection;
import org.hibernate.graph.GraphSemantic;
import org.hibernate.graph.RootGraph;
import org.hibernate.query.ParameterMetadata;
import org.hibernate.query.Query;
import org.hibernate.query.QueryParameter;
import org.hibernate.query.QueryProducer;
import org.hibernate.transform.ResultTransformer;
import org.hibernate.type.Type;

/**
 * The wrapper holds no state besides the delegate and an optional label name. Parameters, limits,
 * hints and other query state all live in innerQuery, so a getter reads back whatever the inner
 * query holds.
 */
public final class TimingQueryWrap<R> implements Query<R> {

    /**
     * The delegate that receives every forwarded call; it is fixed at construction, so one wrapper
     * always times the same query object.
     */
    private final Query<R> innerQuery;

    /**
     * Optional prefix for the timing label; it stays null until setQueryName is called, and null
     * means the label is the bare query string.
     */
    private String queryName;

    /**
     * Private so that instances come only from create. innerQuery is stored as given with no null
     * check, so a null here shows up later as a NullPointerException on the first forwarded call.
     */
    private TimingQueryWrap(Query<R> innerQuery) {
        this.innerQuery = innerQuery;
    }

    /**
     * The type argument R carries through, so callers keep the same result type as the wrapped
     * query.
     */
    public static <R> TimingQueryWrap<R> create(Query<R> innerQuery) {
        return new TimingQueryWrap<>(innerQuery);
    }

    /**
     * Can be called at any time, including between executions. after reads this field at the end
     * of each timed call, so the name in force when an execution finishes is the one used; passing
     * null removes the prefix again.
     */
    public void setQueryName(String queryName) {
        this.queryName = queryName;
    }

    /**
     * Static because starting the timer needs nothing from this instance; only the label built in
     * after depends on the wrapper's fields.
     */
    private static void before() {
        DbTiming.start();
    }

    /**
     * Builds the label from the inner query string on every call rather than caching it, then
     * reports it to DbTiming.stop. With queryName "loadOrders" and query string "from Order o",
     * the label is "loadOrders: from Order o"; with queryName null it is just "from Order o".
     */
    private void after() {
        String query = innerQuery.getQueryString();
        if (queryName != null) {
            query = queryName + ": " + query;
        }
        DbTiming.stop(query);
    }

    @Override
    public int executeUpdate() {
        // before runs outside the try, so if starting the timer throws, no matching stop is
        // issued. Once it succeeds, the finally makes stop run whether executeUpdate returns a
        // count or throws, keeping each start paired with exactly one stop.
        before();
        try {
            return innerQuery.executeUpdate();
        } finally {
            after();
        }
    }

    /**
     * Like every setter below, this applies the change to innerQuery first and then, through wrap,
     * returns this wrapper rather than the inner result. A chain such as
     * create(q).setFirstResult(10).setMaxResults(20).list() therefore ends in a timed list call.
     */
    @Override
    public Query<R> setComment(String comment) {
        return wrap(innerQuery.setComment(comment));
    }

    @Override
    public Query<R> setFetchSize(int fetchSize) {
        return wrap(innerQuery.setFetchSize(fetchSize));
    }

    @Override
    public Query<R> setFirstResult(int firstResult) {
        return wrap(innerQuery.setFirstResult(firstResult));
    }

    @Override
    public Query<R> setLockMode(String alias, LockMode lockMode) {
        return wrap(innerQuery.setLockMode(alias, lockMode));
    }

    /**
     * Lock options are stored on innerQuery only, since the wrapper has no field for them, so
     * getLockOptions below reads back what the inner query holds.
     */
    @Override
    public Query<R> setLockOptions(LockOptions lockOptions) {
        return wrap(innerQuery.setLockOptions(lockOptions));
    }

    @Override
    public Query<R> setMaxResults(int maxResults) {
        return wrap(innerQuery.setMaxResults(maxResults));
    }

    /**
     * Binding a parameter is not timed; only the later execution call is measured. Errors thrown
     * by the inner binding reach the caller unchanged, because nothing here catches them.
     */
    @Override
    public Query<R> setParameter(int position, Object value, Type type) {
        return wrap(innerQuery.setParameter(position, value, type));
    }

    @Override
    public Query<R> setParameter(int position, Object value) {
        return wrap(innerQuery.setParameter(position, value));
    }

    @Override
    public Query<R> setParameter(String name, Object value, Type type) {
        return wrap(innerQuery.setParameter(name, value, type));
    }

    @Override
    public Query<R> setParameter(String name, Object value) {
        return wrap(innerQuery.setParameter(name, value));
    }

    @Override
    public Query<R> setParameterList(String name, Collection values, Type type) {
        return wrap(innerQuery.setParameterList(name, values, type));
    }

    @Override
    public Query<R> setParameterList(String name, Collection values) {
        return wrap(innerQuery.setParameterList(name, values));
    }

    @Override
    public Query<R> setParameterList(String name, Object[] values, Type type) {
        return wrap(innerQuery.setParameterList(name, values, type));
    }

    @Override
    public Query<R> setParameterList(String name, Object[] values) {
        return wrap(innerQuery.setParameterList(name, values));
    }

    @Override
    public <P> Query<R> setParameterList(QueryParameter<P> parameter, Collection<P> values) {
        return wrap(innerQuery.setParameterList(parameter, values));
    }

    /**
     * Properties from a map or a bean are bound by the inner query's own matching of names to
     * parameters; the wrapper adds nothing and returns itself.
     */
    @Override
    public Query<R> setProperties(Map map) {
        return wrap(innerQuery.setProperties(map));
    }

    @Override
    public Query<R> setProperties(Object bean) {
        return wrap(innerQuery.setProperties(bean));
    }

    @Override
    public Query<R> setReadOnly(boolean readOnly) {
        return wrap(innerQuery.setReadOnly(readOnly));
    }

    @Override
    public Query<R> addQueryHint(String hint) {
        return wrap(innerQuery.addQueryHint(hint));
    }

    // Returns this wrapper instead of the inner query, so chained calls stay timed
    private Query<R> wrap(org.hibernate.Query<R> _inner) {
        // The argument is never read. It only lets each setter evaluate the inner call as an
        // expression in the same return statement, so the inner setter still runs for its effect
        // on innerQuery before this wrapper is handed back.
        return this;
    }

    @Override
    @Deprecated
    public R uniqueResult() {
        // Timed like the other executing methods: the span covers the inner uniqueResult,
        // including any exception it raises.
        before();
        try {
            return innerQuery.uniqueResult();
        } finally {
            after();
        }
    }

    @Override
    public List<R> getResultList() {
        // The list comes back from the inner call before after runs, so each call reports its
        // label exactly once.
        before();
        try {
            return innerQuery.getResultList();
        } finally {
            after();
        }
    }

    @Override
    public R getSingleResult() {
        // An exception from the inner call, such as the JPA no-result or non-unique-result cases,
        // still passes through the finally block, so the failed attempt is recorded under the same
        // label before it reaches the caller.
        before();
        try {
            return innerQuery.getSingleResult();
        } finally {
            after();
        }
    }

    @Override
    public Stream<R> stream() {
        // The timed span ends when the inner stream() returns the Stream object. Elements the
        // caller pulls later are read after stop has already been called. getResultStream also
        // lands here.
        before();
        try {
            return innerQuery.stream();
        } finally {
            after();
        }
    }

    @Override
    public Optional<R> uniqueResultOptional() {
        // Same pattern as uniqueResult: the Optional is produced inside the timed span whether or
        // not a row was found.
        before();
        try {
            return innerQuery.uniqueResultOptional();
        } finally {
            after();
        }
    }

    /**
     * This getter and the others below are not timed and change nothing; they read straight from
     * innerQuery, which holds every value set through the wrapper.
     */
    @Override
    public int getMaxResults() {
        return innerQuery.getMaxResults();
    }

    @Override
    public int getFirstResult() {
        return innerQuery.getFirstResult();
    }

    @Override
    public Map<String, Object> getHints() {
        return innerQuery.getHints();
    }

    @Override
    public Set<Parameter<?>> getParameters() {
        return innerQuery.getParameters();
    }

    @Override
    public Parameter<?> getParameter(String name) {
        return innerQuery.getParameter(name);
    }

    @Override
    public <T> Parameter<T> getParameter(String name, Class<T> type) {
        return innerQuery.getParameter(name, type);
    }

    @Override
    public Parameter<?> getParameter(int position) {
        return innerQuery.getParameter(position);
    }

    @Override
    public <T> Parameter<T> getParameter(int position, Class<T> type) {
        return innerQuery.getParameter(position, type);
    }

    @Override
    public boolean isBound(Parameter<?> param) {
        return innerQuery.isBound(param);
    }

    @Override
    public <T> T getParameterValue(Parameter<T> param) {
        return innerQuery.getParameterValue(param);
    }

    @Override
    public Object getParameterValue(String name) {
        return innerQuery.getParameterValue(name);
    }

    @Override
    public Object getParameterValue(int position) {
        return innerQuery.getParameterValue(position);
    }

    @Override
    public LockModeType getLockMode() {
        return innerQuery.getLockMode();
    }

    /**
     * Whatever the inner query returns is handed back unchanged, and it is not this wrapper, so
     * calls made on the returned object do not pass through before and after.
     */
    @Override
    public <T> T unwrap(Class<T> cls) {
        return innerQuery.unwrap(cls);
    }

    @Override
    public QueryProducer getProducer() {
        return innerQuery.getProducer();
    }

    @Override
    public RowSelection getQueryOptions() {
        return innerQuery.getQueryOptions();
    }

    /**
     * The temporal overloads stay separate so the compiler picks the inner overload that matches
     * the value type; each passes the TemporalType through unchanged.
     */
    @Override
    public Query<R> setParameter(Parameter<Instant> param, Instant value, TemporalType temporalType) {
        return wrap(innerQuery.setParameter(param, value, temporalType));
    }

    @Override
    public Query<R> setParameter(Parameter<LocalDateTime> param, LocalDateTime value, TemporalType temporalType) {
        return wrap(innerQuery.setParameter(param, value, temporalType));
    }

    @Override
    public Query<R> setParameter(Parameter<ZonedDateTime> param, ZonedDateTime value, TemporalType temporalType) {
        return wrap(innerQuery.setParameter(param, value, temporalType));
    }

    @Override
    public Query<R> setParameter(Parameter<OffsetDateTime> param, OffsetDateTime value, TemporalType temporalType) {
        return wrap(innerQuery.setParameter(param, value, temporalType));
    }

    @Override
    public Query<R> setParameter(String name, Instant value, TemporalType temporalType) {
        return wrap(innerQuery.setParameter(name, value, temporalType));
    }

    @Override
    public Query<R> setParameter(String name, LocalDateTime value, TemporalType temporalType) {
        return wrap(innerQuery.setParameter(name, value, temporalType));
    }

    @Override
    public Query<R> setParameter(String name, ZonedDateTime value, TemporalType temporalType) {
        return wrap(innerQuery.setParameter(name, value, temporalType));
    }

    @Override
    public Query<R> setParameter(String name, OffsetDateTime value, TemporalType temporalType) {
        return wrap(innerQuery.setParameter(name, value, temporalType));
    }

    @Override
    public Query<R> setParameter(int position, Instant value, TemporalType temporalType) {
        return wrap(innerQuery.setParameter(position, value, temporalType));
    }

    @Override
    public Query<R> setParameter(int position, LocalDateTime value, TemporalType temporalType) {
        return wrap(innerQuery.setParameter(position, value, temporalType));
    }

    @Override
    public Query<R> setParameter(int position, ZonedDateTime value, TemporalType temporalType) {
        return wrap(innerQuery.setParameter(position, value, temporalType));
    }

    @Override
    public Query<R> setParameter(int position, OffsetDateTime value, TemporalType temporalType) {
        return wrap(innerQuery.setParameter(position, value, temporalType));
    }

    @Override
    public Query<R> setHint(String hintName, Object value) {
        return wrap(innerQuery.setHint(hintName, value));
    }

    @Override
    public <T> Query<R> setParameter(Parameter<T> param, T value) {
        return wrap(innerQuery.setParameter(param, value));
    }

    @Override
    public Query<R> setParameter(Parameter<Calendar> param, Calendar value, TemporalType temporalType) {
        return wrap(innerQuery.setParameter(param, value, temporalType));
    }

    @Override
    public Query<R> setParameter(Parameter<Date> param, Date value, TemporalType temporalType) {
        return wrap(innerQuery.setParameter(param, value, temporalType));
    }

    @Override
    public Query<R> setParameter(String name, Calendar value, TemporalType temporalType) {
        return wrap(innerQuery.setParameter(name, value, temporalType));
    }

    @Override
    public Query<R> setParameter(String name, Date value, TemporalType temporalType) {
        return wrap(innerQuery.setParameter(name, value, temporalType));
    }

    @Override
    public Query<R> setParameter(int position, Calendar value, TemporalType temporalType) {
        return wrap(innerQuery.setParameter(position, value, temporalType));
    }

    @Override
    public Query<R> setParameter(int position, Date value, TemporalType temporalType) {
        return wrap(innerQuery.setParameter(position, value, temporalType));
    }

    @Override
    public <T> Query<R> setParameter(QueryParameter<T> parameter, T val) {
        return wrap(innerQuery.setParameter(parameter, val));
    }

    @Override
    public <P> Query<R> setParameter(int position, P val, TemporalType temporalType) {
        return wrap(innerQuery.setParameter(position, val, temporalType));
    }

    @Override
    public <P> Query<R> setParameter(QueryParameter<P> parameter, P val, Type type) {
        return wrap(innerQuery.setParameter(parameter, val, type));
    }

    @Override
    public <P> Query<R> setParameter(QueryParameter<P> parameter, P val, TemporalType temporalType) {
        return wrap(innerQuery.setParameter(parameter, val, temporalType));
    }

    @Override
    public <P> Query<R> setParameter(String name, P val, TemporalType temporalType) {
        return wrap(innerQuery.setParameter(name, val, temporalType));
    }

    @Override
    public Query<R> setFlushMode(FlushModeType flushModeType) {
        return wrap(innerQuery.setFlushMode(flushModeType));
    }

    @Override
    public Query<R> setLockMode(LockModeType lockMode) {
        return wrap(innerQuery.setLockMode(lockMode));
    }

    @Override
    public Query<R> setHibernateFlushMode(FlushMode flushMode) {
        return wrap(innerQuery.setHibernateFlushMode(flushMode));
    }

    @Override
    @Deprecated
    public List<R> list() {
        // The deprecated list still counts as an execution and is timed exactly like
        // getResultList, so code using either API reports the same kind of label.
        before();
        try {
            return innerQuery.list();
        } finally {
            after();
        }
    }

    @Override
    @Deprecated
    public String[] getNamedParameters() {
        return innerQuery.getNamedParameters();
    }

    @Override
    @Deprecated
    public String getQueryString() {
        // Returns the inner string without the queryName prefix; the prefix exists only in the
        // label passed to DbTiming.stop.
        return innerQuery.getQueryString();
    }

    @Override
    @Deprecated
    public String[] getReturnAliases() {
        return innerQuery.getReturnAliases();
    }

    @Override
    @Deprecated
    public org.hibernate.type.Type[] getReturnTypes() {
        return innerQuery.getReturnTypes();
    }

    @Override
    @Deprecated
    public LockOptions getLockOptions() {
        return innerQuery.getLockOptions();
    }

    @Override
    @Deprecated
    public boolean isReadOnly() {
        return innerQuery.isReadOnly();
    }

    @Override
    @Deprecated
    public Iterator<R> iterate() {
        // Timed only until the inner call hands back the Iterator; rows fetched while the caller
        // advances it fall outside the span.
        before();
        try {
            return innerQuery.iterate();
        } finally {
            after();
        }
    }

    @Override
    @Deprecated
    public ScrollableResults scroll() {
        // The ScrollableResults is returned to the caller open. The timer stops as soon as the
        // inner scroll returns, not when scrolling finishes or the results are closed.
        before();
        try {
            return innerQuery.scroll();
        } finally {
            after();
        }
    }

    @Override
    @Deprecated
    public ScrollableResults scroll(ScrollMode scrollMode) {
        // Timed the same way as scroll(), with the requested ScrollMode passed straight to the
        // inner query.
        before();
        try {
            return innerQuery.scroll(scrollMode);
        } finally {
            after();
        }
    }

    /**
     * The deprecated typed setters from here on follow the same forward-then-return-this rule: the
     * value is bound on innerQuery, and the returned wrapper keeps the chain timed.
     */
    @Override
    @Deprecated
    public Query<R> setBigDecimal(int position, BigDecimal val) {
        return wrap(innerQuery.setBigDecimal(position, val));
    }

    @Override
    @Deprecated
    public Query<R> setBigDecimal(String name, BigDecimal val) {
        return wrap(innerQuery.setBigDecimal(name, val));
    }

    @Override
    @Deprecated
    public Query<R> setBigInteger(int position, BigInteger val) {
        return wrap(innerQuery.setBigInteger(position, val));
    }

    @Override
    @Deprecated
    public Query<R> setBigInteger(String name, BigInteger val) {
        return wrap(innerQuery.setBigInteger(name, val));
    }

    @Override
    @Deprecated
    public Query<R> setBinary(int position, byte[] val) {
        return wrap(innerQuery.setBinary(position, val));
    }

    @Override
    @Deprecated
    public Query<R> setBinary(String name, byte[] val) {
        return wrap(innerQuery.setBinary(name, val));
    }

    @Override
    @Deprecated
    public Query<R> setBoolean(int position, boolean val) {
        return wrap(innerQuery.setBoolean(position, val));
    }

    @Override
    @Deprecated
    public Query<R> setBoolean(String name, boolean val) {
        return wrap(innerQuery.setBoolean(name, val));
    }

    @Override
    @Deprecated
    public Query<R> setByte(int position, byte val) {
        return wrap(innerQuery.setByte(position, val));
    }

    @Override
    @Deprecated
    public Query<R> setByte(String name, byte val) {
        return wrap(innerQuery.setByte(name, val));
    }

    /**
     * Cache settings are applied to innerQuery only. An execution served from a cache still runs
     * through before and after, so its label is recorded the same way.
     */
    @Override
    @Deprecated
    public Query<R> setCacheMode(CacheMode cacheMode) {
        return wrap(innerQuery.setCacheMode(cacheMode));
    }

    @Override
    @Deprecated
    public Query<R> setCacheRegion(String cacheRegion) {
        return wrap(innerQuery.setCacheRegion(cacheRegion));
    }

    @Override
    @Deprecated
    public Query<R> setCacheable(boolean cacheable) {
        return wrap(innerQuery.setCacheable(cacheable));
    }

    @Override
    @Deprecated
    public Query<R> setCalendar(int position, Calendar calendar) {
        return wrap(innerQuery.setCalendar(position, calendar));
    }

    @Override
    @Deprecated
    public Query<R> setCalendar(String name, Calendar calendar) {
        return wrap(innerQuery.setCalendar(name, calendar));
    }

    @Override
    @Deprecated
    public Query<R> setCalendarDate(int position, Calendar calendar) {
        return wrap(innerQuery.setCalendarDate(position, calendar));
    }

    @Override
    @Deprecated
    public Query<R> setCalendarDate(String name, Calendar calendar) {
        return wrap(innerQuery.setCalendarDate(name, calendar));
    }

    @Override
    @Deprecated
    public Query<R> setCharacter(int position, char val) {
        return wrap(innerQuery.setCharacter(position, val));
    }

    @Override
    @Deprecated
    public Query<R> setCharacter(String name, char val) {
        return wrap(innerQuery.setCharacter(name, val));
    }

    @Override
    @Deprecated
    public Query<R> setDate(int position, Date date) {
        return wrap(innerQuery.setDate(position, date));
    }

    @Override
    @Deprecated
    public Query<R> setDate(String name, Date date) {
        return wrap(innerQuery.setDate(name, date));
    }

    @Override
    @Deprecated
    public Query<R> setDouble(int position, double val) {
        return wrap(innerQuery.setDouble(position, val));
    }

    @Override
    @Deprecated
    public Query<R> setDouble(String name, double val) {
        return wrap(innerQuery.setDouble(name, val));
    }

    @Override
    @Deprecated
    public Query<R> setEntity(int position, Object val) {
        return wrap(innerQuery.setEntity(position, val));
    }

    @Override
    @Deprecated
    public Query<R> setEntity(String name, Object val) {
        return wrap(innerQuery.setEntity(name, val));
    }

    @Override
    @Deprecated
    public Query<R> setFloat(int position, float val) {
        return wrap(innerQuery.setFloat(position, val));
    }

    @Override
    @Deprecated
    public Query<R> setFloat(String name, float val) {
        return wrap(innerQuery.setFloat(name, val));
    }

    @Override
    @Deprecated
    public Query<R> setFlushMode(FlushMode flushMode) {
        return wrap(innerQuery.setFlushMode(flushMode));
    }

    @Override
    @Deprecated
    public Query<R> setInteger(int position, int val) {
        return wrap(innerQuery.setInteger(position, val));
    }

    @Override
    @Deprecated
    public Query<R> setInteger(String name, int val) {
        return wrap(innerQuery.setInteger(name, val));
    }

    @Override
    @Deprecated
    public Query<R> setLocale(int position, Locale locale) {
        return wrap(innerQuery.setLocale(position, locale));
    }

    @Override
    @Deprecated
    public Query<R> setLocale(String name, Locale locale) {
        return wrap(innerQuery.setLocale(name, locale));
    }

    @Override
    @Deprecated
    public Query<R> setLong(int position, long val) {
        return wrap(innerQuery.setLong(position, val));
    }

    @Override
    @Deprecated
    public Query<R> setLong(String name, long val) {
        return wrap(innerQuery.setLong(name, val));
    }

    @Override
    @Deprecated
    public Query<R> setParameters(Object[] values, org.hibernate.type.Type[] types) {
        return wrap(innerQuery.setParameters(values, types));
    }

    /**
     * The transformer is set on innerQuery and used during a later execution, so any work it does
     * inside the inner execution call falls within the measured span.
     */
    @Override
    @Deprecated
    public Query<R> setResultTransformer(ResultTransformer transformer) {
        return wrap(innerQuery.setResultTransformer(transformer));
    }

    @Override
    @Deprecated
    public Query<R> setSerializable(int position, Serializable val) {
        return wrap(innerQuery.setSerializable(position, val));
    }

    @Override
    @Deprecated
    public Query<R> setSerializable(String name, Serializable val) {
        return wrap(innerQuery.setSerializable(name, val));
    }

    @Override
    @Deprecated
    public Query<R> setShort(int position, short val) {
        return wrap(innerQuery.setShort(position, val));
    }

    @Override
    @Deprecated
    public Query<R> setShort(String name, short val) {
        return wrap(innerQuery.setShort(name, val));
    }

    @Override
    @Deprecated
    public Query<R> setString(int position, String val) {
        return wrap(innerQuery.setString(position, val));
    }

    @Override
    @Deprecated
    public Query<R> setString(String name, String val) {
        return wrap(innerQuery.setString(name, val));
    }

    @Override
    @Deprecated
    public Query<R> setText(int position, String val) {
        return wrap(innerQuery.setText(position, val));
    }

    @Override
    @Deprecated
    public Query<R> setText(String name, String val) {
        return wrap(innerQuery.setText(name, val));
    }

    @Override
    @Deprecated
    public Query<R> setTime(int position, Date date) {
        return wrap(innerQuery.setTime(position, date));
    }

    @Override
    @Deprecated
    public Query<R> setTime(String name, Date date) {
        return wrap(innerQuery.setTime(name, date));
    }

    /**
     * The timeout is passed to the inner query. If it fires during an execution, the exception
     * still goes through the finally in that method, so the timed-out attempt is reported.
     */
    @Override
    @Deprecated
    public Query<R> setTimeout(int timeout) {
        return wrap(innerQuery.setTimeout(timeout));
    }

    @Override
    @Deprecated
    public Query<R> setTimestamp(int position, Date date) {
        return wrap(innerQuery.setTimestamp(position, date));
    }

    @Override
    @Deprecated
    public Query<R> setTimestamp(String name, Date date) {
        return wrap(innerQuery.setTimestamp(name, date));
    }

    /**
     * The getters from here down report only inner state; none of them call before or after.
     */
    @Override
    @Deprecated
    public FlushModeType getFlushMode() {
        return innerQuery.getFlushMode();
    }

    @Override
    @Deprecated
    public CacheMode getCacheMode() {
        return innerQuery.getCacheMode();
    }

    @Override
    @Deprecated
    public boolean isCacheable() {
        return innerQuery.isCacheable();
    }

    @Override
    @Deprecated
    public String getCacheRegion() {
        return innerQuery.getCacheRegion();
    }

    @Override
    @Deprecated
    public Integer getTimeout() {
        return innerQuery.getTimeout();
    }

    @Override
    @Deprecated
    public Integer getFetchSize() {
        return innerQuery.getFetchSize();
    }

    @Override
    @Deprecated
    public String getComment() {
        return innerQuery.getComment();
    }

    @Override
    @Deprecated
    public Type determineProperBooleanType(int position, Object value, Type defaultType) {
        return innerQuery.determineProperBooleanType(position, value, defaultType);
    }

    @Override
    @Deprecated
    public Type determineProperBooleanType(String name, Object value, Type defaultType) {
        return innerQuery.determineProperBooleanType(name, value, defaultType);
    }

    @Override
    @Deprecated
    public FlushMode getHibernateFlushMode() {
        return innerQuery.getHibernateFlushMode();
    }

    @Override
    @Deprecated
    public ParameterMetadata getParameterMetadata() {
        return innerQuery.getParameterMetadata();
    }

    /**
     * Entity graphs are forwarded as given. A graph shapes the later timed execution, but applying
     * it is not timed.
     */
    @Override
    public Query<R> applyGraph(RootGraph graph, GraphSemantic semantic) {
        return wrap(innerQuery.applyGraph(graph, semantic));
    }

    @Override
    public Query<R> applyLoadGraph(RootGraph graph) {
        return wrap(innerQuery.applyLoadGraph(graph));
    }

    @Override
    public Query<R> applyFetchGraph(RootGraph graph) {
        return wrap(innerQuery.applyFetchGraph(graph));
    }

    /**
     * The override exists only to route the call through this wrapper, so the same label and the
     * single start-stop pair used by stream apply here too.
     */
    @Override
    public Stream<R> getResultStream() {
        // Runs through stream() so the execution is timed.
        return stream();
    }

    /**
     * Positional list binding mirrors the named forms above. The declared return type is the older
     * org.hibernate.Query, and wrap's Query<R> satisfies it, so the wrapper still comes back.
     */
    @Override
    public org.hibernate.Query<R> setParameterList(int position, Collection values) {
        return wrap(innerQuery.setParameterList(position, values));
    }

    @Override
    public org.hibernate.Query<R> setParameterList(int position, Collection values, Type type) {
        return wrap(innerQuery.setParameterList(position, values, type));
    }

    @Override
    public org.hibernate.Query<R> setParameterList(int position, Object[] values, Type type) {
        return wrap(innerQuery.setParameterList(position, values, type));
    }

    @Override
    public org.hibernate.Query<R> setParameterList(int position, Object[] values) {
        return wrap(innerQuery.setParameterList(position, values));
    }

    @Override
    public Integer getHibernateFirstResult() {
        return innerQuery.getHibernateFirstResult();
    }

    /**
     * Returns the raw org.hibernate.Query type, so a chain continued from here loses the R type
     * argument even though the object is still this wrapper.
     */
    @Override
    public org.hibernate.Query setHibernateFirstResult(int firstResult) {
        return wrap(innerQuery.setHibernateFirstResult(firstResult));
    }

    @Override
    public Integer getHibernateMaxResults() {
        return innerQuery.getHibernateMaxResults();
    }

    /**
     * Same as setHibernateFirstResult: the limit lands on innerQuery, and the wrapper comes back
     * under the raw type.
     */
    @Override
    public org.hibernate.Query setHibernateMaxResults(int maxResults) {
        return wrap(innerQuery.setHibernateMaxResults(maxResults));
    }
}
