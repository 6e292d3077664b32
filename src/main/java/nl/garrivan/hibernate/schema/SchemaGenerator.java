/*
 * Produces create, drop and update DDL as lists of SQL strings, and validates the mapped entities
 * against a live database, through Hibernate's schema management tool. Each operation layers its
 * properties, builds fresh execution options and a fresh service registry, builds metadata from
 * the entity classes and settings, runs one tool and destroys the registry. Update and validate
 * run inside the session's own JDBC connection; create uses a provider holding a null connection.
 * One exception handler is shared by all operations and cleared at the start of each, so an
 * operation's errors are only its own if no other operation on this instance starts before they
 * are read.
 */
package nl.garrivan.hibernate.schema;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import nl.garrivan.hibernate.IDataTx;
import nl.garrivan.hibernate.ISchemaGenerator;

import org.hibernate.HibernateException;
import org.hibernate.boot.Metadata;
import org.hibernate.boot.MetadataBuilder;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.cfg.AvailableSettings;
import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.jdbc.connections.spi.ConnectionProvider;
import org.hibernate.jdbc.ReturningWork;
import org.hibernate.jdbc.Work;
import org.hibernate.tool.schema.JdbcMetadaAccessStrategy;
import org.hibernate.tool.schema.SourceType;
import org.hibernate.tool.schema.spi.ExecutionOptions;
import org.hibernate.tool.schema.spi.SchemaCreator;
import org.hibernate.tool.schema.spi.SchemaDropper;
import org.hibernate.tool.schema.spi.SchemaManagementException;
import org.hibernate.tool.schema.spi.SchemaManagementTool;
import org.hibernate.tool.schema.spi.SchemaManagementToolCoordinator;
import org.hibernate.tool.schema.spi.SchemaMigrator;
import org.hibernate.tool.schema.spi.SchemaValidator;
import org.hibernate.tool.schema.spi.ScriptSourceInput;
import org.hibernate.tool.schema.spi.SourceDescriptor;
import org.hibernate.tool.schema.spi.TargetDescriptor;
import org.hibernate.type.BasicType;

/**
 * Generates an SQL database schema creation/drop script.
 */
public final class SchemaGenerator implements ISchemaGenerator {
	/**
	 * Setting key that createScript and dropScript set to false before user properties are
	 * applied, so a user property can still switch it back on.
	 */
	private static final String USE_METADATA_DEFAULTS = "hibernate.temp.use_jdbc_metadata_defaults";
	/**
	 * Reads the entity metadata to determine the schema.
	 */
	private static final SourceDescriptor SOURCE_DESCRIPTOR = new MetadataSourceDescriptor();

	/**
	 * Its properties seed every operation's settings, and its dialect property names the Dialect
	 * class that getDialect instantiates.
	 */
	private final Configuration config;
	/**
	 * Iterated on every metadata build; each class is registered as an annotated entity class.
	 */
	private final Collection<Class<?>> entities;
	/**
	 * Applied last in every operation, so these override the defaults and the operation-specific
	 * values, including the connection provider.
	 */
	private final Properties userProperties = new Properties();
	/**
	 * One handler serves the generator's whole lifetime. It is cleared when an operation builds
	 * its execution options, so each operation reports only its own exceptions.
	 */
	private final CollectingExceptionHandler exceptionHandler;
	/**
	 * Read on every metadata build, not once at construction.
	 */
	private final IGeneratorSettings settings;

	/**
	 * Determines the entities to map in the given configuration.
	 *
	 * @param config
	 * 		the hibernate {@link Configuration} to generate the schema for.
	 * @param settings
	 * 		the naming strategies and basic types to apply.
	 * @param entities
	 * 		the entities that should be mapped.
	 */
	public SchemaGenerator(Configuration config, IGeneratorSettings settings, Collection<Class<?>> entities) {
		this.config = config;
		this.settings = settings;
		this.entities = entities;
		exceptionHandler = new CollectingExceptionHandler();
	}

	@Override
	public void setProperties(Properties properties) {
		// Clearing first makes each call replace the earlier properties instead of merging with
		// them.
		userProperties.clear();
		userProperties.putAll(properties);
	}

	@Override
	public List<String> createScript() throws SchemaException {
		Properties createConfig = getDefaultProperties();
		// Creation runs with a provider whose connection is null; the commands go to the
		// string-list target built below.
		createConfig.put(AvailableSettings.CONNECTION_PROVIDER, new SimpleConnectionProvider(null));
		createConfig.put(USE_METADATA_DEFAULTS, false);
		createConfig.putAll(userProperties);
		StringListScriptTargetOutput result = new StringListScriptTargetOutput();
		TargetDescriptor targetDescriptor = new StringListScriptTargetDescriptor(result);
		// Built before the registry, which clears exceptions left by any earlier operation on this
		// generator.
		ExecutionOptions executionOptions = buildExecutionOptions(createConfig);
		StandardServiceRegistry serviceRegistry = buildServiceRegistry(createConfig);
		try {
			Metadata metadata = buildMetadata(serviceRegistry);
			SchemaManagementTool tool = serviceRegistry.getService(SchemaManagementTool.class);
			SchemaCreator schemaCreator = tool.getSchemaCreator(createConfig);
			schemaCreator.doCreation(metadata, executionOptions, SOURCE_DESCRIPTOR, targetDescriptor);
		} finally {
			// In finally so the registry's services are released even when metadata building or
			// creation throws; handleResult is reached only on normal completion.
			StandardServiceRegistryBuilder.destroy(serviceRegistry);
		}

		// Throws SchemaException instead of returning commands if the handler collected anything
		// during creation.
		return handleResult(result);
	}

	@Override
	public List<String> dropScript() throws SchemaException {
		// Unlike createScript, no connection provider is set here, so unless user properties add
		// one the registry uses what the configuration properties specify.
		Properties dropConfig = getDefaultProperties();
		dropConfig.put(USE_METADATA_DEFAULTS, false);
		dropConfig.putAll(userProperties);
		StringListScriptTargetOutput result = new StringListScriptTargetOutput();
		TargetDescriptor targetDescriptor = new StringListScriptTargetDescriptor(result);
		ExecutionOptions executionOptions = buildExecutionOptions(dropConfig);
		StandardServiceRegistry serviceRegistry = buildServiceRegistry(dropConfig);
		try {
			Metadata metadata = buildMetadata(serviceRegistry);
			SchemaManagementTool tool = serviceRegistry.getService(SchemaManagementTool.class);
			SchemaDropper schemaDropper = tool.getSchemaDropper(dropConfig);
			schemaDropper.doDrop(metadata, executionOptions, SOURCE_DESCRIPTOR, targetDescriptor);
		} finally {
			// Also stops any connection pool the registry built from the configuration.
			StandardServiceRegistryBuilder.destroy(serviceRegistry);
		}

		return handleResult(result);
	}

	@Override
	public List<String> updateScript(IDataTx dataTx) throws SchemaException {
		// doReturningWork hands this callback the session's JDBC connection; the filled output is
		// returned from the work and checked by handleResult afterwards.
		StringListScriptTargetOutput result = dataTx.getHibernateSession().doReturningWork(new ReturningWork<StringListScriptTargetOutput>() {
			@Override
			public StringListScriptTargetOutput execute(Connection connection) throws SQLException {
				Properties updateConfig = getDefaultProperties();
				// Both settings point at the session's connection, so the migrator reads the
				// current database schema through it.
				updateConfig.put(AvailableSettings.HBM2DDL_CONNECTION, connection);
				updateConfig.put(AvailableSettings.CONNECTION_PROVIDER, new SimpleConnectionProvider(connection));
				// Database metadata is looked up table by table rather than in one bulk lookup.
				updateConfig.put(AvailableSettings.HBM2DDL_JDBC_METADATA_EXTRACTOR_STRATEGY, JdbcMetadaAccessStrategy.INDIVIDUALLY);
				updateConfig.putAll(userProperties);
				StringListScriptTargetOutput result = new StringListScriptTargetOutput();
				TargetDescriptor targetDescriptor = new StringListScriptTargetDescriptor(result);
				ExecutionOptions executionOptions = buildExecutionOptions(updateConfig);
				StandardServiceRegistry serviceRegistry = buildServiceRegistry(updateConfig);
				try {
					Metadata metadata = buildMetadata(serviceRegistry);
					SchemaManagementTool tool = serviceRegistry.getService(SchemaManagementTool.class);
					SchemaMigrator schemaMigrator = tool.getSchemaMigrator(updateConfig);
					schemaMigrator.doMigration(metadata, executionOptions, targetDescriptor);
				} finally {
					// Runs whether or not the migration succeeded, leaving the session's
					// connection with auto-commit off before the registry is destroyed.
					connection.setAutoCommit(false);
					StandardServiceRegistryBuilder.destroy(serviceRegistry);
				}

				return result;
			}
		});

		return handleResult(result);
	}

	@Override
	public void validate(final IDataTx dataTx) throws SchemaException {
		// Same connection setup as updateScript, but validation produces no script, so no target
		// is built.
		dataTx.getHibernateSession().doWork(new Work() {
			@Override
			public void execute(Connection connection) throws SQLException {
				Properties props = getDefaultProperties();
				props.put(AvailableSettings.HBM2DDL_CONNECTION, connection);
				props.put(AvailableSettings.CONNECTION_PROVIDER, new SimpleConnectionProvider(connection));
				props.put(AvailableSettings.HBM2DDL_JDBC_METADATA_EXTRACTOR_STRATEGY, JdbcMetadaAccessStrategy.INDIVIDUALLY);
				props.putAll(userProperties);
				ExecutionOptions executionOptions = buildExecutionOptions(props);
				StandardServiceRegistry serviceRegistry = buildServiceRegistry(props);
				try {
					Metadata metadata = buildMetadata(serviceRegistry);
					SchemaManagementTool tool = serviceRegistry.getService(SchemaManagementTool.class);
					SchemaValidator schemaValidator = tool.getSchemaValidator(props);
					// A mismatch between the mapped entities and the database surfaces as
					// SchemaManagementException.
					schemaValidator.doValidation(metadata, executionOptions);
				} catch (SchemaManagementException e) {
					// Collected instead of propagated, so it is reported together with anything
					// the handler gathered, by the check after doWork.
					exceptionHandler.handleException(e);
				} finally {
					connection.setAutoCommit(false);
					StandardServiceRegistryBuilder.destroy(serviceRegistry);
				}
			}
		});

		// Checked after doWork returns, so all collected validation errors become a single
		// SchemaException.
		if (!exceptionHandler.getExceptions().isEmpty()) {
			throw new SchemaException("Error(s) found during validation.", exceptionHandler.getExceptions());
		}
	}

	/**
	 * Later puts win: with FORMAT_SQL false in the configuration this sets it to true, but a user
	 * property of false applied afterwards turns it back off.
	 */
	private Properties getDefaultProperties() {
		Properties props = new Properties();
		props.putAll(config.getProperties());
		// The dialect is put as an instance, replacing whatever dialect value the configuration
		// properties held.
		props.put(AvailableSettings.DIALECT, getDialect(config));
		props.put(AvailableSettings.HBM2DDL_DELIMITER, ";");
		props.put(AvailableSettings.FORMAT_SQL, true);
		return props;
	}

	private static Dialect getDialect(Configuration config) {
		String dialectClassname = config.getProperty(AvailableSettings.DIALECT);
		try {
			// The named class needs an accessible no-argument constructor; a reflective failure
			// such as an unknown class name becomes IllegalArgumentException.
			return Class.forName(dialectClassname).asSubclass(Dialect.class).getDeclaredConstructor().newInstance();
		} catch (final ReflectiveOperationException e) {
			throw new IllegalArgumentException("Cannot instantiate dialect.", e);
		}
	}

	private Metadata buildMetadata(StandardServiceRegistry serviceRegistry) {
		// A new MetadataSources per operation, bound to that operation's registry, so the metadata
		// reflects its settings.
		MetadataSources metadataSources = new MetadataSources(serviceRegistry);
		for (Class<?> annotatedClass : entities) {
			metadataSources.addAnnotatedClass(annotatedClass);
		}

		MetadataBuilder metadataBuilder = metadataSources.getMetadataBuilder();
		metadataBuilder.applyImplicitNamingStrategy(settings.getImplicitNamingStrategy());
		metadataBuilder.applyPhysicalNamingStrategy(settings.getPhysicalNamingStrategy());

		// Each configured basic type is registered before build, so entity attributes can map to
		// it.
		for (BasicType type : settings.getBasicTypes()) {
			metadataBuilder.applyBasicType(type);
		}

		return metadataBuilder.build();
	}

	private static StandardServiceRegistry buildServiceRegistry(final Properties properties) {
		// A new registry per call; every caller destroys it in a finally block.
		StandardServiceRegistryBuilder standardServiceRegistryBuilder = new StandardServiceRegistryBuilder();
		standardServiceRegistryBuilder.applySettings(properties);
		return standardServiceRegistryBuilder.build();
	}

	private ExecutionOptions buildExecutionOptions(Properties hibernateProperties) {
		// Every operation builds its options before it runs, so it starts without the exceptions
		// of an earlier one.
		exceptionHandler.getExceptions().clear();
		// The handler passed here receives the exceptions the tool reports during the operation;
		// handleResult or validate reads them afterwards.
		return SchemaManagementToolCoordinator.buildExecutionOptions(hibernateProperties, exceptionHandler);
	}

	/**
	 * Any exception collected by this operation discards the generated commands.
	 */
	private List<String> handleResult(StringListScriptTargetOutput stringListOutput) throws SchemaException {
		// Holds only what this operation collected, because buildExecutionOptions cleared the list
		// when the operation began.
		List<HibernateException> exceptions = exceptionHandler.getExceptions();
		if (!exceptions.isEmpty()) {
			throw new SchemaException("Error(s) occured generating an script", exceptions);
		}

		// Reached only when no exception was collected; for example, a drop that reported one
		// error returns no commands at all.
		return stringListOutput.getCommands();
	}

	/**
	 * Provides a {@link Connection} to hibernate for the schema generation operations.
	 */
	private static final class SimpleConnectionProvider implements ConnectionProvider {
		/**
		 * Null for createScript; the session's connection for update and validate.
		 */
		private transient final Connection connection;

		private SimpleConnectionProvider(Connection connection) {
			this.connection = connection;
		}

		@Override
		public boolean isUnwrappableAs(Class unwrapType) {
			return false;
		}

		@Override
		public <T> T unwrap(Class<T> unwrapType) {
			// Returns null for every type, consistent with isUnwrappableAs answering false.
			return null;
		}

		@Override
		public Connection getConnection() {
			// Every call returns the same connection, so all of Hibernate's work in an operation
			// shares it.
			return connection;
		}

		/**
		 * Does nothing, so Hibernate releasing the connection never closes the session's
		 * connection.
		 */
		@Override
		public void closeConnection(Connection conn) throws SQLException {
		}

		@Override
		public boolean supportsAggressiveRelease() {
			// Since closeConnection does nothing, a release after each statement leaves the same
			// connection in use.
			return true;
		}
	}

	/**
	 * Describes our {@link Metadata} source for the schema generation operations.
	 */
	private static final class MetadataSourceDescriptor implements SourceDescriptor {
		@Override
		public SourceType getSourceType() {
			// Metadata is the only source, so no script input is needed and getScriptSourceInput
			// returns null.
			return SourceType.METADATA;
		}

		@Override
		public ScriptSourceInput getScriptSourceInput() {
			return null;
		}
	}
}
