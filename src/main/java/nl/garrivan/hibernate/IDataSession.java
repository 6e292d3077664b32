package nl.garrivan.hibernate;

import java.io.Closeable;

import org.hibernate.HibernateException;
import org.hibernate.Session;

/**
 * Interface for a datasession backed by a Hibernate session.
 */
public interface IDataSession extends Closeable {
	/**
	 * @return hibernate session backing this datasession
	 */
	Session getHibernateSession();

	/**
	 * Close this datasession and its hibernate session.
	 */
	@Override
	void close() throws HibernateException;

	/**
	 * Marks this DataSession as 'long'.
	 */
	void markAsLong();

	/**
	 * Runs a piece of code in the transaction of this session.
	 *
	 * @param runnable
	 *            the piece of code to run
	 * @param <E>
	 *            exception type thrown by the code to run (may be {@link RuntimeException})
	 */
	<E extends Exception> void runInTx(IRunnableWithException<E> runnable) throws E;

	/**
	 * Calls a function inside the transaction and returns the result.
	 *
	 * @param callable
	 *            the piece of code to run
	 * @param <T>
	 *            result type of the code to run
	 * @param <E>
	 *            exception type thrown by the code to run (may be {@link RuntimeException})
	 * @return result
	 */
	<T, E extends Exception> T callInTx(ICallableWithException<T, E> callable) throws E;

	/**
	 * Code that can be run in a transaction and throws an exception.
	 */
	@FunctionalInterface
	interface IRunnableWithException<E extends Exception> {
		/**
		 * @param dataTx
		 *            data transaction to run the code in
		 */
		void execute(final IDataTx dataTx) throws E;
	}

	/**
	 * Code that can be run in a transaction and does ''not'' throw an exception.
	 */
	@FunctionalInterface
	interface IRunnable extends IRunnableWithException<RuntimeException> {
		/**
		 * @param dataTx
		 *            data transaction to run the code in
		 */
		@Override
		void execute(final IDataTx dataTx);
	}

	/**
	 * Code that returns a result and can be run in a transaction, and throws an exception.
	 */
	@FunctionalInterface
	interface ICallableWithException<T, E extends Exception> {
		/**
		 * @param dataTx
		 *            data transaction to run the code in
		 */
		T call(final IDataTx dataTx) throws E;
	}

	/**
	 * Code that returns a result and can be run in a transaction, and does ''not'' throw an exception.
	 */
	@FunctionalInterface
	interface ICallable<T> extends ICallableWithException<T, RuntimeException> {
		/**
		 * @param dataTx
		 *            data transaction to run the code in
		 */
		@Override
		T call(final IDataTx dataTx);
	}
}
