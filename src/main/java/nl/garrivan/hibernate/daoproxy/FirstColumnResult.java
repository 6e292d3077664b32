package nl.garrivan.hibernate.daoproxy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * On your {@link DaoProxy DAO} method indicate that the query returns exactly one row with one column, whose value
 * is converted to the return type of the method.
 *
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface FirstColumnResult {
}
