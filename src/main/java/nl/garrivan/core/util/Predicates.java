package nl.garrivan.core.util;

import java.util.Objects;
import java.util.function.Predicate;

/**
 * Common predicates.
 */
public final class Predicates {
	private Predicates() {
	}

	/**
	 * @param <T>
	 *            the tested type
	 * @return a predicate that accepts everything
	 */
	public static <T> Predicate<T> alwaysTrue() {
		return t -> true;
	}

	/**
	 * @param <T>
	 *            the tested type
	 * @return a predicate that accepts everything but null
	 */
	public static <T> Predicate<T> notNull() {
		return Objects::nonNull;
	}
}
