package nl.garrivan.hibernate.schema;

import java.util.List;

import org.hibernate.HibernateException;

/**
 * A problem with generating, validating or updating the database schema.
 */
public final class SchemaException extends Exception {
	public SchemaException(final String message) {
		super(message);
	}

	public SchemaException(final Throwable cause) {
		super(cause);
	}

	public SchemaException(final String message, final Throwable cause) {
		super(message, cause);
	}

	/**
	 * @param message
	 *            the message
	 * @param exceptions
	 *            the collected exceptions, added as suppressed exceptions
	 */
	public SchemaException(final String message, final List<HibernateException> exceptions) {
		super(message);
		for (final HibernateException exception : exceptions) {
			addSuppressed(exception);
		}
	}
}
