package nl.garrivan.core.resources;

import com.google.common.reflect.ClassPath;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

/**
 * Finds classes on the class path, in folders and jars alike.
 */
public final class TypeFinder {
	private TypeFinder() {
	}

	/**
	 * @param predicate
	 *            decides which classes are returned
	 * @param packageNames
	 *            the packages to search
	 * @return the classes in the given packages that the predicate accepts
	 */
	public static Collection<Class<?>> findMatchingClasses(final Predicate<Class<?>> predicate,
			final String... packageNames) {
		final ClassPath classPath;
		try {
			classPath = ClassPath.from(Thread.currentThread().getContextClassLoader());
		} catch (final IOException e) {
			throw new UncheckedIOException("Cannot scan the class path", e);
		}
		final List<String> packages = Arrays.asList(packageNames);
		final List<Class<?>> result = new ArrayList<>();
		for (final ClassPath.ClassInfo info : classPath.getAllClasses()) {
			if (packages.contains(info.getPackageName())) {
				final Class<?> clazz = info.load();
				if (predicate.test(clazz)) {
					result.add(clazz);
				}
			}
		}
		return result;
	}
}
