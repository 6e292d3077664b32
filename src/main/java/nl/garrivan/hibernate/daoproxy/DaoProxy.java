/*
 * Builds javassist proxies for DAO interfaces or classes, and sets a DaoProxyImpl handler on each
 * proxy right after it is created so that handler serves the query methods. newInstance wires a
 * handler that runs the named queries on the given IDataTx. validateDaoClass wires a validate-only
 * handler and calls each declared query method once with placeholder arguments, so a broken query
 * definition fails early. defaultValues and defaultValue supply those placeholders.
 */
package nl.garrivan.hibernate.daoproxy;

import com.google.common.base.Defaults;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import javassist.Modifier;
import javassist.util.proxy.Proxy;
import javassist.util.proxy.ProxyFactory;

import nl.garrivan.core.Log;
import nl.garrivan.hibernate.HibernateManager;
import nl.garrivan.hibernate.IDataTx;

import org.slf4j.Logger;

public final class DaoProxy {
	private static final Logger LOG = Log.getLogger();

	private DaoProxy() {
	}

	/**
	 * Instantiate an DaoProxy for a certain class, where each method needs to be configured using either
	 * {@link nl.garrivan.hibernate.NamedQuery}, {@link javax.persistence.NamedQuery} or
	 * {@link org.hibernate.annotations.NamedQuery}.
	 *
	 * @param daoClass
	 *            The DAO interface or class that we want to instantiate.
	 * @param dataTx
	 *            The {@link IDataTx} instance to run queries on.
	 * @return A proxy instance of the given class.
	 */
	public static <T> T newInstance(Class<T> daoClass, IDataTx dataTx) {
		T daoProxy = createProxy(daoClass, dataTx);

		// The handler must be set before any method is called on the proxy; false means queries
		// really run.
		DaoProxyImpl handler = new DaoProxyImpl(daoClass.getName(), dataTx, false);
		((Proxy) daoProxy).setHandler(handler);

		return daoProxy;
	}

	public static <T> void validateDaoClass(Class<T> daoClass, IDataTx dataTx) {
		// Concrete classes are skipped; interfaces carry the abstract modifier, so they are
		// validated.
		if (!Modifier.isAbstract(daoClass.getModifiers())) {
			return;
		}
		T daoProxy = createProxy(daoClass, dataTx);

		DaoProxyImpl handler = new DaoProxyImpl(daoClass.getName(), dataTx, true);
		((Proxy) daoProxy).setHandler(handler);

		for (Method method : daoClass.getDeclaredMethods()) {
			// Static methods, methods without a named query annotation, and void, update or delete
			// queries are left out.
			if (DaoProxyImpl.isQueryMethod(method)) {
				try {
					// validation is done by invoking the method with default argument values
					method.setAccessible(true);
					// setAccessible lets non-public declared methods be invoked too; the
					// validate-only handler still looks up the named query and binds the
					// arguments, but returns defaults instead of results.
					method.invoke(daoProxy, defaultValues(method.getParameterTypes()));
					LOG.debug("Verified {}#{}()", daoClass.getSimpleName(), method.getName());
				} catch (Exception e) {
					throw new HibernateManager.HibernateManagerException("Validation of " + daoClass.getSimpleName()
							+ "." + method.getName() + " failed", e);
				}
			}
		}
	}

	private static <T> T createProxy(Class<T> daoClass, IDataTx dataTx) {
		ProxyFactory factory = new ProxyFactory();

		if (daoClass.isInterface()) {
			factory.setInterfaces(new Class[] { daoClass });
		} else {
			factory.setSuperclass(daoClass);
		}

		// A method named finalize is not routed to the handler.
		factory.setFilter(m -> !"finalize".equals(m.getName())); // skip the finalize() method

		final Object proxy;
		if (daoClass.isInterface()) {
			Class<?> clazz = factory.createClass();
			try {
				Constructor<?> constructor = clazz.getConstructor();
				proxy = constructor.newInstance(); // instantiate with the no-arg constructor
			} catch (ReflectiveOperationException e) {
				throw new IllegalArgumentException("Unable to create DaoProxy instance for " + daoClass, e);
			}
		} else {
			try {
				// A declared constructor taking one IDataTx, or a subtype of it, is preferred;
				// otherwise the no-arg constructor is used.
				if (hasDataTxConstructor(daoClass)) {
					proxy = factory.create(new Class<?>[] { IDataTx.class }, new Object[] { dataTx });
				} else {
					proxy = factory.create(new Class<?>[0], new Object[0]);
				}
			} catch (ReflectiveOperationException e) {
				throw new IllegalArgumentException("Unable to create DaoProxy instance for class " + daoClass, e);
			}
		}
		return daoClass.cast(proxy);
	}

	private static <T> boolean hasDataTxConstructor(Class<T> daoClass) {
		for (Constructor<?> constructor : daoClass.getDeclaredConstructors()) {
			Class<?>[] parameterTypes = constructor.getParameterTypes();
			if (parameterTypes.length == 1 && IDataTx.class.isAssignableFrom(parameterTypes[0])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Gives one placeholder per parameter type, in order; an empty array gives an empty result.
	 */
	public static Object[] defaultValues(Class<?>[] classes) {
		Object[] result = new Object[classes.length];
		for (int i = 0; i < classes.length; i++) {
			result[i] = defaultValue(classes[i]);
		}
		return result;
	}

	public static Object defaultValue(Class<?> type) {
		// Set is tested before Collection because a Set is also a Collection; e.g. List gives
		// emptyList, int[] gives new int[0], long gives 0L, String gives null.
		if (Set.class.isAssignableFrom(type)) {
			return Collections.emptySet();
		}
		if (Collection.class.isAssignableFrom(type)) {
			return Collections.emptyList();
		}
		if (type.isArray()) {
			return Array.newInstance(type.getComponentType(), 0);
		}
		return Defaults.defaultValue(type);
	}
}
