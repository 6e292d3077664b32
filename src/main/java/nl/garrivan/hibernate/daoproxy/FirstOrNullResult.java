package nl.garrivan.hibernate.daoproxy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * On your DAO method indicate that the result of the built query should be either the first result form the list {@code ResultList} or
 * {@literal null}.<br>
 * Therefore this can be used as alternative for {@link SingleResult}
 *
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface FirstOrNullResult {
}
