package nl.garrivan.core;

import java.util.Collection;

/**
 * Unchecked casts in one place, so callers need no warning suppression.
 */
public final class UnsafeCast {
	private UnsafeCast() {
	}

	/**
	 * @param object
	 *            the object to cast
	 * @param <T>
	 *            the type to cast to; not checked
	 * @return the same object
	 */
	@SuppressWarnings("unchecked")
	public static <T> T cast(final Object object) {
		return (T) object;
	}

	/**
	 * @param collection
	 *            the collection to cast
	 * @param <C>
	 *            the collection type to cast to; the element type is not checked
	 * @return the same collection
	 */
	@SuppressWarnings("unchecked")
	public static <C extends Collection<?>> C castCollection(final Collection<?> collection) {
		return (C) collection;
	}
}
