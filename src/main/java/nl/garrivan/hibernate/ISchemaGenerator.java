package nl.garrivan.hibernate;

import java.util.List;
import java.util.Properties;

import nl.garrivan.hibernate.schema.SchemaException;

/**
 * Generator specific for the Hibernate manager, used to interact with the Hibernate schema generation
 * utilities.
 */
public interface ISchemaGenerator {
	/**
	 * Create an entire database schema, according to the Hibernate object definitions.
	 *
	 * @return A list of SQL statements to execute.
	 * @throws SchemaException
	 *             A problem occurred during schema generation.
	 */
	List<String> createScript() throws SchemaException;

	/**
	 * Create the SQL statements that will modify the old schema to match the schema as defined by the Hibernate object
	 * definitions.
	 *
	 * @param dataTx
	 *            Database transaction.
	 * @return A list of SQL statements to execute.
	 * @throws SchemaException
	 *             A problem occurred during schema generation.
	 */
	List<String> updateScript(IDataTx dataTx) throws SchemaException;

	/**
	 * Drops database schema structure, according to the HB configuration.
	 *
	 * @return A list of SQL statements to execute.
	 */
	List<String> dropScript() throws SchemaException;

	/**
	 * Validates the database schema, use the provided database Tx &amp; HB configuration.
	 *
	 * @param dataTx
	 *            Database transaction.
	 * @throws SchemaException
	 *             A problem occurred during schema generation.
	 */
	void validate(IDataTx dataTx) throws SchemaException;

	/**
	 * Set the generator properties.
	 *
	 * @param properties
	 *            Set the generator properties.
	 */
	void setProperties(final Properties properties);
}
