package nl.garrivan.hibernate.daoproxy;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation used at method parameters in your {@link DaoProxy DAO} to resolve 'named-parameters' that can be used in a
 * query to a named query.
 *
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Param {
	/**
	 * The value of the method parameter annotation.<br/>
	 * This value has to be unique
	 *
	 * @return {@link String} with the 'parameter'
	 */
	String value();
}
