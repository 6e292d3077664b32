package nl.garrivan.hibernate.audit;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An abstract implementation for logging tables auditing.<br/>
 * Override this class to write the stream to a file or a log server.
 * <p>
 * Hibernate can use the {@link nl.garrivan.hibernate.audit package} functionality to log audit into the system
 * log. <br>
 * To enable audit; implement the log function as you fit most for your project:
 *
 * <ul>
 * <li>Logging to file is typically done using <i>LogBack</i> and variations
 * <li>And/or logging to a Log server using <i>LogBack</i> and variations,
 * <li>And/or posting events to a bus or similar
 * </ul>
 *
 */
public abstract class AbstractAuditLog {

	/**
	 * Current instance to log audit messages to set with {@link AbstractAuditLog#setLogger(AbstractAuditLog)}
	 */
	private static AbstractAuditLog currentLogger = null;

	/**
	 * Enumeration for the 'edit-types' for which we are interested in their audit
	 */
	public enum EOperation {
		/* Creation of an entity. */
		INSERT,

		/* Update of an entity. */
		UPDATE,

		/* Deletion of an entity. */
		DELETE
	}

	/**
	 * A {@link java.lang.annotation.Annotation} to decorate Entities that should not be audited.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.TYPE)
	public @interface NotAuditable {
	}

	/**
	 * Allow subclass to exclude entities depending on the operation ({@link EOperation}) and the entity
	 * {@link Class}
	 *
	 * @param op
	 *            Operation of an entity
	 * @param helpClazz
	 *            {@link Class} Long name should be used to make it unique
	 * @return boolean 'true' if the entity is 'auditable'
	 */
	protected abstract boolean isAuditable(EOperation op, Class<?> helpClazz);

	/**
	 * Crafting the 'string' value of a property state
	 *
	 * @param state
	 *            as {@link Object} holding the state
	 * @return {@link String} with the 'value representation'
	 */
	protected String valueToString(Object state) {
		// null is rendered as the text null, so it cannot be told apart from a value whose
		// toString() gives "null".
		if (state == null) {
			return "null";
		}
		return state.toString();
	}

	/**
	 * Logging the created audit message
	 *
	 * @param op
	 *            Operation type or {@link EOperation}
	 * @param helpClazz
	 *            {@link Class} Long name to be used for logging
	 * @param msg
	 *            {@link String} message to be displayed from the audit
	 */
	protected abstract void log(EOperation op, Class<?> helpClazz, String msg);

	/**
	 * Produces one block such as "a.b.Foo[7]"{ then one tab-indented "name": "old" -> "new"; line
	 * per changed property, then }. The annotation is checked before isAuditable, so a
	 * NotAuditable type never reaches the subclass hook.
	 */
	private void doLog(EOperation op, Class<?> helpClazz, String id, String[] propertyNames, Object[] oldState,
			Object[] newState) {
		if (helpClazz.getAnnotation(NotAuditable.class) != null) {
			return;
		}
		if (!isAuditable(op, helpClazz)) {
			return;
		}
		StringBuilder audit = new StringBuilder();
		audit.append('"').append(helpClazz.getCanonicalName());
		// A null or empty id leaves out the bracketed part.
		if (id != null && id.length() > 0) {
			audit.append('[').append(id).append(']');
		}
		audit.append("\"{\n");
		// oldState (when given) and newState must each hold at least propertyNames.length entries,
		// or indexing throws ArrayIndexOutOfBoundsException. newState must never be null.
		for (int i = 0; i != propertyNames.length; i++) {
			appendPropertyAudit(propertyNames, oldState, newState, audit, i);
		}
		audit.append("}\n");
		log(op, helpClazz, audit.toString());
	}

	private void appendPropertyAudit(String[] propertyNames, Object[] oldState, Object[] newState, StringBuilder audit,
			int i) {
		// A null oldState, as on insert, leaves this null. Every property is then listed with only
		// its new value and no "->".
		String oldValueString = null;
		if (oldState != null) {
			oldValueString = valueToString(oldState[i]);
		}
		String newValueString = valueToString(newState[i]);
		// Values are compared by their string form, so a change of type whose text is the same (1
		// to "1") is not audited. An unchanged null on both sides is skipped too.
		if (oldValueString != null && oldValueString.equals(newValueString)) {
			return;  // in case we're doing an update, and the value didn't change, don't audit
		}
		audit.append("\t\"").append(propertyNames[i]).append("\": ");
		if (oldValueString != null) {
			audit.append("\"");
			audit.append(oldValueString);
			audit.append("\" -> ");
		}
		audit.append("\"");
		audit.append(newValueString);
		audit.append("\";\n");

	}

	/**
	 * Setting the current logger to use (typically done once at startup)
	 *
	 * @param newInstance
	 *            {@link AbstractAuditLog} subclass implementation instance
	 */
	public static void setLogger(AbstractAuditLog newInstance) {
		// One logger is shared by all callers. Setting null turns auditing off, because the static
		// log() skips the call.
		currentLogger = newInstance;
	}

	/**
	 * Getting the current 'active' logger
	 *
	 * @return {@link AbstractAuditLog} subclass implementation instance
	 */
	public static AbstractAuditLog getLogger() {
		return currentLogger;
	}

	/**
	 * Logging actions for any {@link EOperation} type
	 *
	 * @param op
	 *            {@link EOperation} to log audit for
	 * @param helpClazz
	 *            {@link Class} used for prefixing the log messages with
	 * @param id
	 *            {@link String} id to be logged in the message
	 * @param propertyNames
	 *            {@link String} array with the name of the properties
	 * @param oldState
	 *            Object array with the old-state values
	 * @param newState
	 *            Object array with the (new) values
	 */
	public static void log(EOperation op, Class<?> helpClazz, String id, String[] propertyNames, Object[] oldState,
			Object[] newState) {
		// Read once into a local, so the null check and the call use the same instance.
		AbstractAuditLog log = AbstractAuditLog.getLogger();
		if (log != null) {
			log.doLog(op, helpClazz, id, propertyNames, oldState, newState);
		}
	}

}
