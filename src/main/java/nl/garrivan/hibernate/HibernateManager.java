package nl.garrivan.hibernate;

import com.google.common.base.Preconditions;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.function.Predicate;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.spi.NamingManager;
import javax.persistence.Entity;
import javax.sql.DataSource;

import nl.garrivan.core.Log;
import nl.garrivan.core.resources.TypeFinder;
import nl.garrivan.core.util.Predicates;
import nl.garrivan.hibernate.daoproxy.DaoProxy;
import nl.garrivan.hibernate.schema.IGeneratorSettings;
import nl.garrivan.hibernate.schema.SchemaGenerator;

import org.hibernate.SessionFactory;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.model.naming.ImplicitNamingStrategy;
import org.hibernate.boot.model.naming.ImplicitNamingStrategyJpaCompliantImpl;
import org.hibernate.boot.model.naming.PhysicalNamingStrategy;
import org.hibernate.boot.model.naming.PhysicalNamingStrategyStandardImpl;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.cfg.Configuration;
import org.hibernate.engine.spi.NamedQueryDefinition;
import org.hibernate.engine.spi.NamedQueryDefinitionBuilder;
import org.hibernate.tool.schema.Action;
import org.slf4j.Logger;

/**
 * Utility class that manages a Hibernate session factory.
 */
public final class HibernateManager {
	/**
	 * Key for optional system property to skip datasource tests.
	 */
	public static final String SKIPDATASOURCETEST_KEY = "nl.garrivan.hibernate.skipdatasourcetest";

	private static final Logger LOG = Log.getLogger();

	/**
	 * Built on the same MetadataSources as mds, so entity classes added to mds are also seen by
	 * config and by the schema generator.
	 */
	private final Configuration config;
	private final MetadataSources mds;
	/**
	 * A set, so a class scanned twice is recorded once. Only classes that gave at least one named
	 * query land here, and each is validated after start.
	 */
	private final Collection<Class<?>> daoClasses = new HashSet<>();

	/**
	 * Null means not started. start() refuses while it is set, addDaoPackages refuses once it is
	 * set, and stop() resets it so start() may run again.
	 */
	private SessionFactory sessionFactory = null;

	/**
	 * These defaults are applied to config in the constructor. The setters update both the field
	 * and config.
	 */
	private ImplicitNamingStrategy implicitNamingStrategy = ImplicitNamingStrategyJpaCompliantImpl.INSTANCE;
	private PhysicalNamingStrategy physicalNamingStrategy = PhysicalNamingStrategyStandardImpl.INSTANCE;

	/**
	 * Hibernate manager exception type used to distinguish some of its issues.
	 */
	public static final class HibernateManagerException extends RuntimeException {
		public HibernateManagerException(final String message) {
			super(message);
		}

		public HibernateManagerException(final String message, final Exception cause) {
			super(message, cause);
		}
	}

	/**
	 * Constructor ignoring any Hibernate configuration file, and using the provided properties.
	 *
	 * @param configProperties
	 *            The database properties.
	 * @param packagesContainingEntities
	 *            Package names containing the entity definitions.
	 */
	public HibernateManager(final Properties configProperties, final String... packagesContainingEntities) {
		// Only classes annotated with the JPA Entity annotation in the given packages are
		// registered.
		this(null, configProperties, findEntityClasses(packagesContainingEntities));
	}

	/**
	 * Constructor optionally reading the given resource name.
	 *
	 * @param hibernateConfigResourceName
	 *            The hibernate configuration file name; may be <code>null</code>.
	 * @param packagesContainingEntities
	 *            Package names containing the entity definitions.
	 */
	public HibernateManager(final String hibernateConfigResourceName, final String... packagesContainingEntities) {
		this(hibernateConfigResourceName, new Properties(), findEntityClasses(packagesContainingEntities));
	}

	/**
	 * Main constructor.
	 *
	 * @param hibernateConfigResourceName
	 *            The Hibernate configuration file name; may be <code>null</code>.
	 * @param configProperties
	 *            Configuration properties.
	 * @param entityClasses
	 *            Set of entity classes that Hibernate will have to manage.
	 */
	public HibernateManager(final String hibernateConfigResourceName,
							final Properties configProperties,
							final Collection<Class<?>> entityClasses) {
		LOG.info("Creating hibernate configuration...");

		mds = new MetadataSources();
		config = new Configuration(mds);

		for (final Class<?> entityClass : entityClasses) {
			mds.addAnnotatedClass(entityClass);
		}

		// Field initializers run before this body, so the default strategies are in place here.
		config.setImplicitNamingStrategy(implicitNamingStrategy);
		config.setPhysicalNamingStrategy(physicalNamingStrategy);

		// Establish a minimum baseline for a config, instead of not setting any HBM2DDL.
		config.setProperty("hibernate.hbm2ddl.auto", Action.VALIDATE.name().toLowerCase());

		// Apply configuration file, if any.
		if (hibernateConfigResourceName != null) {
			// The file is read after the validate default, so it may override it. The given
			// properties are applied after the file, so they override both.
			readConfigurationFile(hibernateConfigResourceName);
		}

		// Copy and apply properties over config properties.
		final Properties hibernateProps = config.getProperties();
		// Properties are merged into config's own set, which start() later hands to the service
		// registry.
		hibernateProps.putAll(configProperties);

		// Support more than one initial content factory model.
		updateJndiClass(hibernateProps);

		// Configure DS or non-production connection manager.
		updateDataSource(hibernateProps);

		LOG.info("Created hibernate configuration");
	}

	/**
	 * With a data source in use, the direct URL and credentials are dropped. Without one, the
	 * datasource key is dropped so only one connection route stays configured.
	 */
	private static void updateDataSource(final Properties hibernateProps) {
		if (useDataSource(hibernateProps)) {
			final String datasourceName = hibernateProps.getProperty("hibernate.connection.datasource");
			LOG.debug("InitialContextFactory found, using data source '{}'.", datasourceName);

			// A data source is specified, so remove the direct connection settings
			hibernateProps.remove("hibernate.connection.password");
			hibernateProps.remove("hibernate.connection.username");
			hibernateProps.remove("hibernate.connection.url");
		} else {
			LOG.info("No initialContextFactory or datasource found. Unless a 3rd party connection pool is configured, "
					+ "the non-production Hibernate connection" + "manager is used.");
			// No data source specified, so remove the property
			hibernateProps.remove("hibernate.connection.datasource");
		}
	}

	/**
	 * @param daoPackages
	 *            Package names containing classes or interfaces with one or more named queries to consider.
	 * @deprecated Use {@link #addDaoPackages(Package...)} instead.
	 */
	@Deprecated
	public void addNamedQueries(final String... daoPackages) {
		// daoPackages is a String array here, so this resolves to the private name-based overload.
		addDaoPackages(Predicates.alwaysTrue(), daoPackages);
	}

	/**
	 * Retrieve the classes with one or more named queries contained in the provided Java packages and add them to the
	 * Hibernate configuration.
	 *
	 * @param daoPackages
	 *            Java packages containing classes or interfaces with one or more named queries to consider.
	 */
	public void addDaoPackages(final Package... daoPackages) {
		addDaoPackages(Predicates.alwaysTrue(), daoPackages);
	}

	/**
	 * Retrieve classes with one or more named queries contained in the provided Java packages and add them to the
	 * Hibernate configuration.
	 *
	 * @param classPredicate
	 *            Predicate class used to select which classes will be added.
	 * @param daoPackages
	 *            Java packages containing classes or interfaces with one or more named queries to consider.
	 */
	public void addDaoPackages(final Predicate<Class<?>> classPredicate,
							   final Package... daoPackages) {
		// Converted to names so that all scanning goes through the private String overload.
		final String[] packageNames = Arrays.asList(daoPackages)
											.stream()
											.map(Package::getName)
											.toArray(String[]::new);
		addDaoPackages(classPredicate, packageNames);
	}

	/**
	 * Starts Hibernate (using {@link StandardServiceRegistryBuilder#StandardServiceRegistryBuilder()}) and creates a
	 * session factory.
	 *
	 * @return A new {@link SessionContext}.
	 */
	public SessionContext start() {
		return start(new StandardServiceRegistryBuilder());
	}

	/**
	 * Starts Hibernate using the provided {@link StandardServiceRegistryBuilder} and creates a session factory.
	 *
	 * @param builder
	 *            Custom {@link StandardServiceRegistryBuilder} to use when starting Hibernate.
	 * @return A new {@link SessionContext}.
	 */
	public SessionContext start(final StandardServiceRegistryBuilder builder) {
		// A second start is refused until stop() has cleared the factory.
		if (sessionFactory != null) {
			throw new IllegalStateException("Cannot start Hibernate twice");
		}

		// Check if we must skip the datasource test
		final boolean skipDatasourceTest = Boolean.getBoolean(SKIPDATASOURCETEST_KEY);

		if (useDataSource(config.getProperties()) && !skipDatasourceTest) {
			validateDataSource(config.getProperty("hibernate.connection.datasource"));
		}

		// Build the session factory, copy configuration properties.
		builder.applySettings(config.getProperties());

		// The static collector list is filled just before the build. It is cleared in finally, so
		// a failed build leaves no queries behind for a later start.
		try {
			// Hand the collected named queries to the collector that contributes them to the metadata.
			for (final NamedQueryDefinition nq : config.getNamedQueries().values()) {
				NamedQueryCollector.addNamedQuery(nq);
			}
			final StandardServiceRegistry standardServiceRegistry = builder.build();
			// Assigned only if the build succeeds. If it throws, sessionFactory stays null,
			// the registry and its connection pool are destroyed, and start() may be retried.
			try {
				sessionFactory = config.buildSessionFactory(standardServiceRegistry);
			} catch (final RuntimeException e) {
				StandardServiceRegistryBuilder.destroy(standardServiceRegistry);
				throw e;
			}
		} finally {
			NamedQueryCollector.clear();
		}

		final SessionContext sessionContext = new SessionContext(sessionFactory);
		// Runs after sessionFactory is set. If validation throws, start() cannot be called again
		// without stop().
		performExtraValidation(sessionContext);
		return sessionContext;
	}

	/**
	 * Closes the Hibernate {@link SessionFactory} and performs any other cleanup.
	 */
	public void stop() {
		if (sessionFactory != null) {
			sessionFactory.close();
			sessionFactory = null;
		}
	}

	/**
	 * @return The current Hibernate {@link Configuration}.
	 */
	public Configuration getConfig() {
		return config;
	}

	public ISchemaGenerator getSchemaGenerator() {
		// Naming strategies and basic types are read by reflection from config, because
		// Configuration does not expose them.
		return getSchemaGenerator(new ReflectedSettings(config));
	}

	/**
	 * @param settings
	 *            Custom settings to use for schema generation.
	 * @return a new schema generator
	 */
	public ISchemaGenerator getSchemaGenerator(final IGeneratorSettings settings) {
		return new SchemaGenerator(config, settings, mds.getAnnotatedClasses());
	}

	/**
	 * @return The DAO classes containing named queries.
	 */
	public Collection<Class<?>> getDaoClasses() {
		// A read-only view, so classes added later still show up in it.
		return Collections.unmodifiableCollection(daoClasses);
	}

	/**
	 * The context class loader resource takes precedence over a file path of the same name. If
	 * neither is found, an IllegalArgumentException is thrown.
	 */
	private void readConfigurationFile(final String hibernateConfigResourceName) {
		// Try loading the resource first
		final URL url = Thread.currentThread().getContextClassLoader().getResource(hibernateConfigResourceName);
		if (url != null) {
			config.configure(url);
		} else {
			final File cfgFile = new File(hibernateConfigResourceName);
			if (cfgFile.exists()) {
				config.configure(cfgFile);
			} else {
				throw new IllegalArgumentException("Unable to locate resource '" + hibernateConfigResourceName + "'");
			}
		}
	}

	/**
	 * A data source is used only if the key exists and either a JNDI initial context factory
	 * builder is installed or hibernate.jndi.class is set.
	 */
	private static boolean useDataSource(final Properties hibernateProps) {
		if (!hibernateProps.containsKey("hibernate.connection.datasource")) {
			// Do not even bother checking other parameters.
			return false;
		}

		// Check if an initial context factory exists
		if (NamingManager.hasInitialContextFactoryBuilder()) {
			return true;
		}
		// Check if a JNDI class is configured
		if (hibernateProps.containsKey("hibernate.jndi.class")) {
			return true;
		}

		return false;
	}

	/**
	 * An explicit hibernate.jndi.class wins. Otherwise the standard JNDI key is copied, if
	 * present.
	 */
	private static void updateJndiClass(final Properties hibernateProps) {
		if (hibernateProps.containsKey("hibernate.jndi.class")) {
			return;
		}
		// Copy the standard JNDI initial context factory key to the Hibernate key.
		final Object initialContextFactory = hibernateProps.get("java.naming.factory.initial");
		if (initialContextFactory != null) {
			hibernateProps.put("hibernate.jndi.class", initialContextFactory);
			LOG.info("Copied value for key 'java.naming.factory.initial' to key 'hibernate.jndi.class'.");
		}
	}

	private static Collection<Class<?>> findEntityClasses(final String... packagesContainingEntities) {
		return TypeFinder.findMatchingClasses(c -> c.isAnnotationPresent(Entity.class),
				packagesContainingEntities);
	}

	private void addDaoPackages(final Predicate<Class<?>> classPredicate,
			final String[] daoPackageNames) {
		// Throws IllegalStateException once started, because queries are handed over only during
		// start().
		Preconditions.checkState(sessionFactory == null, "Cannot add queries once Hibernate is started.");
		final Map<String, NamedQueryDefinition> map = config.getNamedQueries();
		for (final Class<?> clazz : TypeFinder.findMatchingClasses(classPredicate, daoPackageNames)) {
			addNamedQueries(clazz, map);
		}
	}

	private void addNamedQueries(final Class<?> clazz,
								 final Map<String, NamedQueryDefinition> map) {
		try {
			final Map<String, NamedQueryDefinition> classQueries = getNamedQueries(clazz);
			if (!classQueries.isEmpty()) {
				// The check runs before putAll, so a duplicate name throws without adding any of
				// this class's queries.
				checkUniqueNames(map, classQueries);
				map.putAll(classQueries);
				daoClasses.add(clazz);
			}
		} catch (final LinkageError e) {
			if (LOG.isTraceEnabled()) {
				LOG.warn("Error finding named queries in '{}', skipping class.", clazz.getName(), e);
			} else {
				LOG.warn("Error finding named queries in '{}', skipping class: {}.", clazz.getName(), e.getMessage());
			}
		}
	}

	private static void checkUniqueNames(final Map<String, NamedQueryDefinition> map,
										 final Map<String, NamedQueryDefinition> mappedQueries) {
		// Compared against queries from earlier classes, or, from getNamedQueries, against the
		// earlier methods of the same class.
		for (final Map.Entry<String, NamedQueryDefinition> entry : mappedQueries.entrySet()) {
			final String key = entry.getKey();
			if (map.containsKey(key)) {
				final NamedQueryDefinition first = map.get(key);
				throw new HibernateManagerException(
						key + " defined twice, once at " + first.getComment() + ", and again at "
								+ entry.getValue().getComment());
			}
		}
	}

	private static Map<String, NamedQueryDefinition> getNamedQueries(final Class<?> clazz) {
		final Map<String, NamedQueryDefinition> result = new HashMap<>();
		for (final Method method : clazz.getDeclaredMethods()) {
			final NamedQuery namedQuery = method.getAnnotation(NamedQuery.class);
			if (namedQuery != null) {
				// With an empty name, method findAll in class UserDao gives "UserDao.findAll".
				// Overloads with empty names, or equal explicit names in one class, collide and
				// are refused like a name defined in two classes.
				final String queryName = namedQuery.name().isEmpty()
						? clazz.getSimpleName() + "." + method.getName()
						: namedQuery.name();

				// Create an instance of NamedQueryDefinitionBuilder for later use.
				final NamedQueryDefinitionBuilder builder = new NamedQueryDefinitionBuilder();
				builder.setName(queryName);
				builder.setQuery(namedQuery.query());
				builder.setCacheable(false);
				// Gives "pkg.UserDao.findAll()", which is the location shown in duplicate-name
				// errors.
				builder.setComment(clazz.getName() + '.' + method.getName() + "()");
				final NamedQueryDefinition definition = builder.createNamedQueryDefinition();
				checkUniqueNames(result, Collections.singletonMap(queryName, definition));
				result.put(queryName, definition);
			}
		}
		return result;
	}

	private void performExtraValidation(final SessionContext sessionContext) {
		// Runs only if Hibernate's named-query startup check is enabled. All DAO classes are
		// validated in one dedicated session.
		if (sessionContext.getSessionFactory().getSessionFactoryOptions().isNamedQueryStartupCheckingEnabled()) {
			DataSession.runInDedicatedSession(sessionContext, (dataTx) -> {
				// Validate the registered DAO classes.
				for (final Class<?> daoClass : daoClasses) {
					DaoProxy.validateDaoClass(daoClass, dataTx);
				}
			});
		}
	}

	private static void validateDataSource(final String datasourceName) {
		try {
			// Extract the name of the JNDI context and datasource
			final int contextEnd = datasourceName.indexOf("jdbc");
			if (contextEnd < 0) {
				throw new HibernateManagerException("Expected to find 'jdbc' in datasource name '" + datasourceName
						+ "'.");
			}
			if (contextEnd == 0) {
				throw new HibernateManagerException("Datasource name '" + datasourceName + "' should start with 'java:'.");
			}
			final String context = datasourceName.substring(0, contextEnd - 1);
			final String datasource = datasourceName.substring(contextEnd);

			final Context initContext = new InitialContext();
			final Context envContext = (Context) initContext.lookup(context);
			final DataSource ds = (DataSource) envContext.lookup(datasource);

			// Create a connection and validate this connection
			try (Connection connection = ds.getConnection()) {
				final DatabaseMetaData metaData = connection.getMetaData();
				LOG.info("Connected to {} {} at {}.", metaData.getDatabaseProductName(),
						metaData.getDatabaseProductVersion(), metaData.getURL());
			}
		} catch (final NamingException | SQLException e) {
			throw new HibernateManagerException("Error retrieving database information using data source "
					+ datasourceName, e);
		}
	}

	public ImplicitNamingStrategy getImplicitNamingStrategy() {
		return implicitNamingStrategy;
	}

	public void setImplicitNamingStrategy(ImplicitNamingStrategy implicitNamingStrategy) {
		this.implicitNamingStrategy = implicitNamingStrategy;
		config.setImplicitNamingStrategy(implicitNamingStrategy);
	}

	public PhysicalNamingStrategy getPhysicalNamingStrategy() {
		return physicalNamingStrategy;
	}

	public void setPhysicalNamingStrategy(PhysicalNamingStrategy physicalNamingStrategy) {
		this.physicalNamingStrategy = physicalNamingStrategy;
		config.setPhysicalNamingStrategy(physicalNamingStrategy);
	}
}
