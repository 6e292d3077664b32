/*
 * Shared test setup built on a static counter and logback's classic logger. The properties method
 * yields an HSQLDB in-memory config whose URL gets a new number on each call, so every manager
 * built from it gets its own database. The manager method wraps those properties with the entity
 * package name. The capture, release and messages methods work as a pair around a test: capture
 * routes a class's log to a list, messages reads it back, and release restores the logger.
 */
package nl.garrivan.hibernate.test;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import nl.garrivan.hibernate.HibernateManager;
import nl.garrivan.hibernate.dialect.HsqlHbnAdjustedDialect;

import org.slf4j.LoggerFactory;

/** Shared set-up: a fresh in-memory HSQLDB for each manager, and log capture. */
public final class TestDb {
	/**
	 * Package name passed to every HibernateManager built in these tests.
	 */
	public static final String ENTITIES = "nl.garrivan.hibernate.test.entity";
	/**
	 * Starts at zero, so the first call of properties uses db1, the next db2, and so on.
	 */
	private static final AtomicInteger COUNTER = new AtomicInteger();

	private TestDb() {
	}

	public static Properties properties() {
		Properties props = new Properties();
		props.put("hibernate.connection.driver_class", "org.hsqldb.jdbc.JDBCDriver");
		props.put("hibernate.connection.url", "jdbc:hsqldb:mem:db" + COUNTER.incrementAndGet());
		props.put("hibernate.connection.username", "SA");
		props.put("hibernate.connection.password", "");
		props.put("hibernate.dialect", HsqlHbnAdjustedDialect.class.getName());
		// With create-drop, starting a manager builds the tables; tests that need an empty
		// database override this with none.
		props.put("hibernate.hbm2ddl.auto", "create-drop");
		return props;
	}

	public static HibernateManager manager() {
		return new HibernateManager(properties(), ENTITIES);
	}

	/** Captures what the logger of the given class logs from the given level on, until {@link #release}. */
	public static ListAppender<ILoggingEvent> capture(Class<?> clazz, Level level) {
		Logger logger = (Logger) LoggerFactory.getLogger(clazz);
		// The level is set explicitly and additivity is turned off, so events from this level up
		// are delivered and go only to the list, not to appenders of parent loggers.
		logger.setLevel(level);
		logger.setAdditive(false);
		ListAppender<ILoggingEvent> appender = new ListAppender<>();
		// A ListAppender keeps events only once it has been started.
		appender.start();
		logger.addAppender(appender);
		return appender;
	}

	public static void release(Class<?> clazz) {
		Logger logger = (Logger) LoggerFactory.getLogger(clazz);
		// A null level makes the logger inherit its parent's level again.
		logger.setLevel(null);
		logger.setAdditive(true);
		// Removes and stops every appender on this logger, including those added by earlier
		// capture calls.
		logger.detachAndStopAllAppenders();
	}

	public static List<String> messages(ListAppender<ILoggingEvent> appender) {
		// Formatted messages have their arguments filled in, so tests can match the final text.
		return appender.list.stream().map(ILoggingEvent::getFormattedMessage).toList();
	}
}
