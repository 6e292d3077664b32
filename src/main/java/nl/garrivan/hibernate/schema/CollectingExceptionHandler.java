package nl.garrivan.hibernate.schema;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.tool.schema.spi.CommandAcceptanceException;
import org.hibernate.tool.schema.spi.ExceptionHandler;

/**
 * Collects exceptions that occur during schema generation. The actual handling is done after the generation by checking {@link #getExceptions()}.
 */
class CollectingExceptionHandler implements ExceptionHandler {
	private final List<HibernateException> exceptions = new ArrayList<HibernateException>();

	@Override
	public void handleException(CommandAcceptanceException exception) {
		exceptions.add(exception);
	}

	/**
	 * Not part of ExceptionHandler. It collects exceptions caught outside the schema tool's own
	 * handling, such as validation failures.
	 */
	public void handleException(HibernateException exception) {
		exceptions.add(exception);
	}

	/**
	 * @return the list of exceptions that have occurred.
	 */
	public List<HibernateException> getExceptions() {
		// Returns the live list. SchemaGenerator clears it before each operation.
		return exceptions;
	}
}
