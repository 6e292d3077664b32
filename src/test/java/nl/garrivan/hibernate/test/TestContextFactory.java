/*
 * Implements an InitialContextFactory whose context is a dynamic proxy for the Context interface.
 * Lookups are answered from the static BINDINGS map, keyed by the name's text. Only lookup,
 * getNameParser and close are handled; any other Context method throws
 * UnsupportedOperationException.
 */
package nl.garrivan.hibernate.test;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.spi.InitialContextFactory;

/** Stands in for an application server's JNDI: a context that looks names up in {@link #BINDINGS}. */
public final class TestContextFactory implements InitialContextFactory {
	/**
	 * Shared by every context this factory creates; tests fill it before use and clear it
	 * afterwards.
	 */
	public static final Map<String, Object> BINDINGS = new HashMap<>();

	@Override
	public Context getInitialContext(Hashtable<?, ?> environment) {
		return (Context) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Context.class },
				(proxy, method, args) -> switch (method.getName()) {
				case "lookup" -> {
					// The argument can be a String or a Name, so its toString text is used as the
					// key.
					Object bound = BINDINGS.get(args[0].toString());
					if (bound == null) {
						throw new NameNotFoundException(args[0].toString());
					}
					// The Context class works as a marker: looking it up returns the proxy itself,
					// so a lookup of a context name yields a context.
					yield bound == Context.class ? proxy : bound;
				}
				// Names are parsed as composite names.
				case "getNameParser" -> (NameParser) CompositeName::new;
				// Closing has nothing to release.
				case "close" -> null;
				default -> throw new UnsupportedOperationException(method.getName());
				});
	}
}
