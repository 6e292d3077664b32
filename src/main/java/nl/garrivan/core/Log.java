package nl.garrivan.core;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logger factory.
 */
public final class Log {
	private static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

	private Log() {
	}

	/**
	 * @return the logger named after the class that calls this method.
	 */
	public static Logger getLogger() {
		return LoggerFactory.getLogger(WALKER.getCallerClass());
	}
}
