package nl.garrivan.hibernate.daoproxy;

import com.google.common.base.Defaults;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import javassist.Modifier;
import javassist.util.proxy.MethodHandler;

import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;

import nl.garrivan.core.UnsafeCast;
import nl.garrivan.hibernate.IDataTx;
import nl.garrivan.hibernate.NamedQuery;
import nl.garrivan.hibernate.util.HibernateUtil;

import org.hibernate.query.Query;

class DaoProxyImpl implements MethodHandler {

	private static final List<Class<? extends Number>> ZERO_TYPES;

	static {
		ImmutableList.Builder<Class<? extends Number>> builder = ImmutableList.builder();
		builder.add(int.class);
		builder.add(long.class);
		builder.add(double.class);
		builder.add(byte.class);

		ZERO_TYPES = builder.build();
	}

	private static final Pattern INT_PATTERN = Pattern.compile("[0-9]+");

	private IDataTx dataTx;
	private String className;
	private boolean validateOnly;

	private static final class QueryInfo {

		private final String name;
		private final String hql;

		QueryInfo(String name, String hql) {
			this.name = name;
			this.hql = hql;
		}

		public String getName() {
			return name;
		}

		public String getHql() {
			return hql;
		}
	}

	DaoProxyImpl(String className, IDataTx dataTx, boolean validateOnly) {
		this.className = className;
		this.dataTx = dataTx;
		this.validateOnly = validateOnly;
	}

	@Override
	public Object invoke(Object self, Method method, Method proceed, Object[] args) throws Throwable {
		if (proceed != null) {
			// This method's body is implemented by the super class,
			// so call it (or return a default value when only validating).
			if (validateOnly) {
				return returnDefault(method);
			}
			try {
				return proceed.invoke(self, args);
			} catch (InvocationTargetException e) {
				// Unwrap the exception so callers see the method's own exception, not the
				// reflection wrapper.
				throw e.getCause();
			}
		}

		// If this is an IDataTx method and no arguments,
		// then return IDataTx instance which created this DAO.
		if (method.getReturnType().equals(IDataTx.class) && method.getParameterTypes().length == 0) {
			return dataTx;
		}

		// Otherwise attempt to invoke the query
		QueryInfo queryInfo = getQueryInfo(method);
		if (queryInfo == null) {
			throw new IllegalArgumentException("No NamedQuery annotation found at method " + getMethodName(method));
		}

		return invokeQuery(queryInfo, method, args);
	}

	static boolean isQueryMethod(Method method) {
		if (Modifier.isStatic(method.getModifiers())) {
			return false;
		}
		QueryInfo queryInfo = getQueryInfo(method);
		if (queryInfo == null) {
			return false;
		}
		if (isExecuteQuery(method, queryInfo.getHql())) {
			return false;
		}
		return true;
	}

	private static QueryInfo getQueryInfo(Method method) {
		// The default name, e.g. "UserDao.findAll", is kept only for this package's NamedQuery
		// with an empty name. The Hibernate and JPA annotations always supply their own name.
		String name = method.getDeclaringClass().getSimpleName() + "." + method.getName();
		String hql = null;
		if (method.isAnnotationPresent(NamedQuery.class)) {
			String otherName = method.getAnnotation(NamedQuery.class).name();
			if (!Strings.isNullOrEmpty(otherName)) {
				name = otherName;
			}
			hql = method.getAnnotation(NamedQuery.class).query();
		} else if (method.isAnnotationPresent(org.hibernate.annotations.NamedQuery.class)) {
			name = method.getAnnotation(org.hibernate.annotations.NamedQuery.class).name();
			hql = method.getAnnotation(org.hibernate.annotations.NamedQuery.class).query();
		} else if (method.isAnnotationPresent(javax.persistence.NamedQuery.class)) {
			name = method.getAnnotation(javax.persistence.NamedQuery.class).name();
			hql = method.getAnnotation(javax.persistence.NamedQuery.class).query();
		}
		if (hql == null) {
			return null;
		}

		return new QueryInfo(name, hql);
	}

	private <T> Object invokeQuery(QueryInfo queryInfo, Method method, Object[] args) {
		Query<T> query = dataTx.getNamedQuery(queryInfo.getName());

		// check limit annotation
		String limit = null;
		if (method.isAnnotationPresent(Limit.class)) {
			limit = method.getAnnotation(Limit.class).value();
		}

		// Initialize query with arguments
		for (int index = 0; index < method.getParameterTypes().length; index++) {
			Object arg = index < args.length ? args[index] : null;
			String name = getParameterName(method, index);
			// The @Limit parameter feeds setMaxResults and is never bound as a query parameter.
			if (name.equals(limit)) {
				// skip this parameter: it used as query limit
				continue;
			}
			Class<?> parameterType = method.getParameterTypes()[index];
			if (Collection.class.isAssignableFrom(parameterType)) {
				query.setParameterList(name, (Collection<?>) arg);
			} else if (parameterType.isArray() && parameterType.getComponentType().isPrimitive()) {
				// A primitive array such as int[] is no Object[], so its elements are boxed one by one.
				query.setParameterList(name,
						IntStream.range(0, Array.getLength(arg)).mapToObj(i -> Array.get(arg, i)).toArray());
			} else if (parameterType.isArray()) {
				query.setParameterList(name, (Object[]) arg);
			} else {
				query.setParameter(name, arg);
			}
		}

		if (method.isAnnotationPresent(ReadOnly.class)) {
			query.setReadOnly(true);
		}

		return doInvokeQuery(query, queryInfo.getHql(), method, args);
	}

	private <T> Object doInvokeQuery(Query<T> query, String hql, Method method, Object[] args) {
		Class<T> returnType = UnsafeCast.cast(method.getReturnType());
		// This is true for return types List, Collection, Iterable and Object, so all of these run
		// as list queries. It is tested before isExecuteQuery, so a List-returning update HQL is
		// still listed.
		if (returnType.isAssignableFrom(List.class)) {
			return queryList(method, args, query);
		}

		if (isExecuteQuery(method, hql)) {
			return queryExecute(method, query);
		}

		return queryEntity(method, query, returnType);
	}

	private static boolean isExecuteQuery(Method method, String hql) {
		Class<?> returnType = method.getReturnType();
		if (returnType.equals(void.class)) {
			return true;
		}
		String hqlLowerCase = hql.toLowerCase();
		// The test is case-insensitive but needs the keyword at the very start. Leading whitespace
		// makes the query run as a select.
		if (hqlLowerCase.startsWith("update") || hqlLowerCase.startsWith("delete")) {
			return true;
		}

		return false;
	}

	private Object queryExecute(Method method, Query<?> query) {
		if (validateOnly) {
			return returnDefault(method);
		}
		return query.executeUpdate();
	}

	private <T> T queryEntity(Method method, Query<T> query, Class<T> returnType) {
		if (validateOnly) {
			return returnDefault(method);
		}
		// When several annotations are present, this order decides: SingleResult, then
		// FirstOrNullResult, then FirstColumnResult, then a unique result.
		if (method.isAnnotationPresent(SingleResult.class)) {
			return HibernateUtil.querySingleResult(query);
		}
		if (method.isAnnotationPresent(FirstOrNullResult.class)) {
			return HibernateUtil.queryFirstOrDefault(query);
		}
		if (method.isAnnotationPresent(FirstColumnResult.class)) {
			// try to cast the value to return type (query result can be Integer, return type can be long)
			T result = firstValueInFirstColumn(query.getResultList(), method);
			return UnsafeCast.cast(castValue(returnType, result));
		}
		return HibernateUtil.queryUniqueResult(query);
	}

	private <T> T firstValueInFirstColumn(List<T> results, Method method) {
		if (results.isEmpty()) {
			throw new NoResultException("Query did not return a single result (but no result at all) "
					+ getMethodName(method));
		}
		if (results.size() != 1) {
			throw new NonUniqueResultException("Query returned more than one result at " + getMethodName(method));
		}
		// An Object[] row means the query selected more than one column.
		if (results.get(0) instanceof Object[]) {
			throw new NonUniqueResultException("Query returned more than one column at " + getMethodName(method));
		}
		return results.get(0);
	}

	private <T> List<T> queryList(Method method, Object[] args, Query<T> query) {
		// check limit annotation
		if (method.isAnnotationPresent(Limit.class)) {
			// This runs before the validateOnly check, so validation also proves that the limit
			// resolves.
			query.setMaxResults(determineLimit(method, args));
		}
		if (validateOnly) {
			return returnDefault(method);
		}
		// return the result list
		return query.getResultList();
	}

	private static Object returnZeroOrNull(Class<?> returnType) {
		if (ZERO_TYPES.contains(returnType)) {
			// The zero of the return type itself, such as 0L for long, so unboxing does not fail.
			return Defaults.defaultValue(returnType);
		}

		return null;
	}

	/**
	 * Convert instance of {@link Number} in case of typical number-primitives (which get auto-boxed through the raw
	 * result from {@link Query}
	 *
	 * @param returnType
	 *            {@link Class} with the primitive (int, long, double etc) to be returned
	 * @param returnValue
	 *            {@link Object} return result or value
	 * @return {@link Object} value which is to be returned by the dao
	 */
	private static Object castValue(Class<?> returnType, Object returnValue) {
		// A null result for int, long, double or byte yields 0. Returning null would fail when
		// unboxed for a primitive return. A boolean return still gets null.
		if (returnValue == null) {
			return returnZeroOrNull(returnType);
		}

		// For example, a Long count of 300 becomes 300 for an int return type but 44 for a byte
		// return type, since narrowing truncates.
		if (returnValue instanceof Number) {
			if (returnType.equals(long.class)) {
				return ((Number) returnValue).longValue();
			}
			if (returnType.equals(int.class)) {
				return ((Number) returnValue).intValue();
			}
			if (returnType.equals(byte.class)) {
				return ((Number) returnValue).byteValue();
			}
			if (returnType.equals(double.class)) {
				return ((Number) returnValue).doubleValue();
			}
		} else if (returnType.equals(boolean.class)) {
			return ((Boolean) returnValue).booleanValue();
		}

		// For primitive return types other than the four above and boolean, Class.cast rejects any
		// boxed value with ClassCastException.
		return returnType.cast(returnValue);
	}

	private Integer determineLimit(Method method, Object[] args) {
		String limit = method.getAnnotation(Limit.class).value();

		Integer maxResults = null;

		// A digits-only value such as "25" is a literal limit. Anything else names a @Param
		// argument, which must be a non-null Number. Validation passes null for a boxed Number
		// parameter, so there its type is checked instead. A digit string beyond int range throws
		// NumberFormatException.
		if (!INT_PATTERN.matcher(limit).matches()) {
			for (int index = 0; index < method.getParameterTypes().length; index++) {
				if (getParameterName(method, index).equals(limit)) {
					if (args[index] instanceof Number
							|| validateOnly && Number.class.isAssignableFrom(method.getParameterTypes()[index])) {
						maxResults = args[index] == null ? 0 : ((Number) args[index]).intValue();
						break;
					} else {
						throw new IllegalArgumentException("Unsupported limit type " + method.getParameterTypes()[index]
								+ " at " + getMethodName(method));
					}
				}
			}
		} else {
			maxResults = Integer.parseInt(limit);
		}

		if (maxResults == null) {
			throw new IllegalArgumentException("Invalid argument type " + limit + " for @Limit at "
					+ getMethodName(method));
		}

		return maxResults;
	}

	private String getParameterName(Method method, int index) {
		for (Annotation annotation : method.getParameterAnnotations()[index]) {
			if (Param.class.equals(annotation.annotationType())) {
				return ((Param) annotation).value();
			}
		}
		throw new IllegalArgumentException("Parameter with index " + index + " of method " + getMethodName(method)
				+ " must be annotated with " + Param.class.getName());
	}

	private static <T> T returnDefault(Method method) {
		// In validation a List or any other reference return type yields null.
		return UnsafeCast.cast(Defaults.defaultValue(method.getReturnType()));
	}

	private String getMethodName(Method method) {
		return className + "." + method.getName();
	}
}
