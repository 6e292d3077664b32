package nl.garrivan.hibernate.daoproxy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * On your DAO method indicate that the query which is create automatically is to have a query-limit.</br>
 * The annotation limits the maximum number of results in the returned {@link java.util.List}.
 *
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Limit {
	/**
	 * Limit as {@link String} ether the 'named parameter' with the limit,<br/>
	 * Or the actual value directly in literal in {@link String} format!<br/>
	 * <i>Note: the {@link String} cannot contain anything <q>other-then-digits</q> when passed raw</i>
	 *
	 * @return {@link String} indicating the raw limit or the name of the parameter
	 */
	String value();

}
