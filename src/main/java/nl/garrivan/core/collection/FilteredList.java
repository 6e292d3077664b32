package nl.garrivan.core.collection;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * A modifiable list that holds only the elements its predicate accepts; other elements are not added.
 *
 * @param <E>
 *            the element type
 */
public final class FilteredList<E> extends AbstractList<E> {
	private final Predicate<? super E> predicate;
	private final List<E> items = new ArrayList<>();

	private FilteredList(final Predicate<? super E> predicate) {
		this.predicate = predicate;
	}

	/**
	 * @param predicate
	 *            decides which elements the list holds
	 * @param items
	 *            the initial elements, of which the accepted ones are added
	 * @param <E>
	 *            the element type
	 * @return a new list
	 */
	@SafeVarargs
	public static <E> FilteredList<E> create(final Predicate<? super E> predicate, final E... items) {
		final FilteredList<E> result = new FilteredList<>(predicate);
		for (final E item : items) {
			result.add(item);
		}
		return result;
	}

	@Override
	public boolean add(final E element) {
		if (!predicate.test(element)) {
			return false;
		}
		return items.add(element);
	}

	@Override
	public void add(final int index, final E element) {
		if (predicate.test(element)) {
			items.add(index, element);
		}
	}

	@Override
	public E remove(final int index) {
		return items.remove(index);
	}

	@Override
	public E get(final int index) {
		return items.get(index);
	}

	@Override
	public int size() {
		return items.size();
	}
}
