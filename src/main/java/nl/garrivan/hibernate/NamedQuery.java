package nl.garrivan.hibernate;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Annotation to define a named query. */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface NamedQuery {
	/**
	 * (optional) name of the query. If this is the empty string the name is the simple name of the declaring class,
	 *            a '.' and the method name. Defaults to the empty string
	 * @return the name of this query
	 */
	String name() default "";

	/**
	 * @return the actual query
	 */
	String query();
}
