package nl.garrivan.hibernate.daoproxy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * On your DAO method indicate that the query to create is to have one-and-only-one result i.e.
 * {@link org.hibernate.query.Query#getSingleResult()}
 *
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface SingleResult {
}
