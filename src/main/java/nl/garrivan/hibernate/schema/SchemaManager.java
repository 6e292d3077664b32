package nl.garrivan.hibernate.schema;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

import nl.garrivan.core.Log;
import nl.garrivan.core.UnsafeCast;
import nl.garrivan.hibernate.DataSession;
import nl.garrivan.hibernate.ISchemaGenerator;
import nl.garrivan.hibernate.SessionContext;
import nl.garrivan.hibernate.util.HibernateUtil;
import nl.garrivan.hibernate.util.ScriptReader;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.slf4j.Logger;

/**
 * Ensures the correct schema version.
 * 
 * @param <T> database class that contains the version number
 */
public final class SchemaManager<T extends ISchemaVersion> {
    /**
     * Update options.
     */
    public static enum EUpdateSchemaOption {
        /**
         * No check must be done, no update must be done.
         */
        DO_NOT_VALIDATE,
        
        /**
         * Automatic updates not allowed, only validation.
         */
        UPDATE_NOT_ALLOWED,
        
        /**
         * Update must happen if generated script version doesn't match with DB version.
         */
        UPDATE_WHEN_NEEDED,
        
        /**
         * Update must always happen.
         */
        FORCE_UPDATE
    }
    
    /**
     * Relative file name, so this default is resolved against the working directory of the
     * process.
     */
    public static final String CREATESCRIPT = "create_db.sql";
    public static final String NEWLINE = "\n";
    private static final Logger LOG = Log.getLogger();
    
    private final EUpdateSchemaOption updateSchemaOption;
    private final Class<? extends T> schemaVersionClass;
    /**
     * Never null: a null array becomes an empty list, so lookups then return -1 or null.
     */
    private final Collection<Version> versions;
    private final ScriptReader createScript;
    
    /**
     * Crates a new schema manager.
     * 
     * @param updateSchemaOption Determines whether DB version w.r.t. scripts will be tried to
     *        repaired.
     * @param schemaVersionClass The JPA entity class representing the (root) version.
     * @param versions The supported versions.
     */
    public SchemaManager(EUpdateSchemaOption updateSchemaOption,
            Class<? extends T> schemaVersionClass,
            Version[] versions) {
        // The create script is read once here, at construction, and not again when the schema is
        // checked.
        this(updateSchemaOption,
                schemaVersionClass,
                versions,
                new ScriptReader(NEWLINE).addFromFile(new File(CREATESCRIPT)));
    }
    
    /**
     * Crates a new schema manager.
     * 
     * @param updateSchemaOption Determines whether DB version w.r.t. scripts will be tried to
     *        repaired.
     * @param schemaVersionClass The JPA entity class representing the (root) version.
     * @param versions The supported versions.
     * @param creationScript The SQL-script to create the schema before updating the version.
     */
    public SchemaManager(EUpdateSchemaOption updateSchemaOption,
            Class<? extends T> schemaVersionClass,
            Version[] versions,
            ScriptReader creationScript) {
        this.updateSchemaOption = updateSchemaOption;
        this.schemaVersionClass = schemaVersionClass;
        // Arrays.asList is backed by the caller's array, so later writes to that array are seen
        // here.
        this.versions = versions == null ? Collections.emptyList() : Arrays.asList(versions);
        this.createScript = creationScript;
    }
    
    /**
     * Returns versionnumber matching given hash, or <code>-1</code> when not found.
     */
    private int getVersionByHash(int hash) {
        // The first match wins. If two versions share a hash, the earlier one in the array
        // decides.
        for (final Version version : this.versions) {
            if (version.getHash() == hash) {
                return version.getVersion();
            }
        }
        // A version numbered -1 cannot be told apart from this result.
        return -1;
    }
    
    /**
     * Returns the {@link Version} with given versionnumber, or <code>null</code> when not found.
     */
    private Version findVersion(int versionNo) {
        for (final Version version : this.versions) {
            if (version.getVersion() == versionNo) {
                return version;
            }
        }
        return null;
    }
    
    /**
     * Checks equivalence of version1 and version2.
     * 
     * @return <code>true</code> if all versions from the exclusive lower to the inclusive higher
     *         version are marked equivalent with previous version, otherwise <code>false</code>.
     */
    private boolean areEquivalent(int version1, int version2) {
        // The range is lower + 1 up to higher, so the argument order does not matter and equal
        // versions are equivalent without any lookup. For 3 and 5, only versions 4 and 5 must
        // carry the flag.
        for (int referenceVersion = Math.min(version1, version2) + 1; referenceVersion <= Math.max(version1,
                version2); referenceVersion++) {
            final Version version = findVersion(referenceVersion);
            // A gap in the numbering breaks the chain, so the versions are then not equivalent.
            if ((version == null) || !version.isEquivalentWithPrevious()) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Makes sure the DB schema is up-to-date, and returns the resulting schema version.
     * The schema is re-created whenever the version doesn't match the expected version (based on
     * the given Version array).
     * 
     * @param schemaGenerator Generator providing the drop script and the validation.
     * @param sessionContext Session context for Hibernate use.
     * @return the current schema version.
     * @throws IllegalStateException when Hibernate validation fails or a new schema cannot be
     *         created.
     * @throws SchemaException when Hibernate error occurs.
     */
    public T checkAndUpdateSchemaVersion(ISchemaGenerator schemaGenerator,
            SessionContext sessionContext)
        throws IllegalStateException,
            SchemaException {
        // Callers must handle null: under this option nothing is read from the database.
        if (this.updateSchemaOption == EUpdateSchemaOption.DO_NOT_VALIDATE) {
            return null;
        }
        
        // The scripts must match a known version before the database is touched. Under every other
        // option an unknown hash aborts.
        final int schemaHash = this.createScript.calculateHash();
        final int currentSchemaVersion = getVersionByHash(schemaHash);
        if (currentSchemaVersion == -1) {
            final String msg = "Current script hash (%d) is not a known version and therefore not valid, aborting.";
            throw new IllegalStateException(String.format(msg, schemaHash));
        }
        LOG.info("Found schema version {} with hash {} in DB scripts.", currentSchemaVersion, schemaHash);
        // Null covers both a missing version row and a failed read.
        final T sv = getSchemaVersion(sessionContext);
        if (sv == null) {
            if (this.updateSchemaOption == EUpdateSchemaOption.UPDATE_NOT_ALLOWED) {
                throw new IllegalStateException("No schema found in DB and updating not allowed, aborting.");
            }
            LOG.info("No schema version found, DB will be removed and reconstructed.");
        }
        else {
            LOG.info("Found schema version {} with hash {} in database.",
                    sv.getVersion(),
                    sv.getSchemaHash());
            final int existingSchemaVersion = getVersionByHash(sv.getSchemaHash());
            // An unknown database hash counts as not equivalent. It falls through to the
            // abort-or-recreate decision.
            if ((existingSchemaVersion != -1) && areEquivalent(existingSchemaVersion,
                    currentSchemaVersion)) {
                logEquivalentVersions(currentSchemaVersion, existingSchemaVersion);
                // FORCE_UPDATE skips this early return and recreates the schema even when it is
                // equivalent.
                if (this.updateSchemaOption != EUpdateSchemaOption.FORCE_UPDATE) {
                    checkEntitiesWithDb(sessionContext, schemaGenerator);
                    return sv;
                }
            }
            if (this.updateSchemaOption == EUpdateSchemaOption.UPDATE_NOT_ALLOWED) {
                final String msg = "Incorrect database schema version found; cannot start as update is not allowed.";
                throw new IllegalStateException(msg);
            }
        }
        // Only reached with UPDATE_WHEN_NEEDED or FORCE_UPDATE. The database is dropped and
        // rebuilt, so its data is lost.
        return updateDatabase(schemaGenerator, sessionContext, schemaHash, currentSchemaVersion);
    }
    
    private static void logEquivalentVersions(int currentSchemaVersion, int existingSchemaVersion) {
        if (existingSchemaVersion == currentSchemaVersion) {
            LOG.info("Schema from DB seems in sync with DB creation scripts.");
        }
        else {
            LOG.info("Schema from DB seems equivalent with DB creation scripts.");
        }
    }
    
    /**
     * Runs hibernate validation.
     * 
     * @throws IllegalStateException when validation fails.
     */
    private static void checkEntitiesWithDb(SessionContext sessionContext, ISchemaGenerator schemaGenerator) {
        try {
            // Runs in a session of its own. A SchemaException becomes an IllegalStateException.
            DataSession.runInDedicatedSession(sessionContext, dataTx -> {
                dataTx.getSession().markAsLong();
                schemaGenerator.validate(dataTx);
            });
        }
        catch (SchemaException e) {
            throw new IllegalStateException("Hibernate validation failed, fix DB schema in files.", e);
        }
    }
    
    private T updateDatabase(ISchemaGenerator schemaGenerator,
            SessionContext sessionContext,
            int schemaHash,
            int currentSchemaVersion)
        throws SchemaException {
        // The row is built before dropping. If the class cannot be instantiated, nothing has been
        // dropped yet.
        final T schemaVersion = SchemaManager.<T> newInstance(this.schemaVersionClass);
        schemaVersion.setVersion(currentSchemaVersion);
        schemaVersion.setSchemaHash(schemaHash);
        /*
         * Remove complete DB
         * This will not harm, as it is the DB without version or with old version (which also
         * has to be recreated).
         */
        LOG.info("Dropping current database...");
        // Errors are tolerated because drop statements for objects that do not exist fail. They
        // are only logged.
        executeScript(sessionContext, schemaGenerator.dropScript(), true);
        
        LOG.info("Executing schema generation script...");
        // Every create statement must succeed. The first failing line aborts with
        // IllegalStateException.
        executeScript(sessionContext, this.createScript.getCommands(), false);
        
        // Runs after the create script, so the version table exists.
        updateSchemaVersion(sessionContext, schemaVersion);
        
        // validate
        checkEntitiesWithDb(sessionContext, schemaGenerator);
        LOG.info("Done.");
        return schemaVersion;
    }
    
    /**
     * Deletes every existing row before saving, so the later unique-result read finds a single
     * row.
     */
    private void updateSchemaVersion(SessionContext sessionContext, final T schemaVersion) {
        DataSession.runInDedicatedSession(sessionContext, dataTx -> {
            for (final T oldVersion : HibernateUtil.all(dataTx, this.schemaVersionClass)) {
                dataTx.delete(oldVersion);
            }
            dataTx.save(schemaVersion);
        });
    }
    
    private T getSchemaVersion(SessionContext sessionContext) {
        // Unchecked cast needed because the criteria API takes Class<T>, not Class<? extends T>.
        final Class<T> clazz = UnsafeCast.cast(this.schemaVersionClass);
        try {
            return DataSession.callInDedicatedSession(sessionContext, dataTx -> {
                final EntityManager em = dataTx.getEntityManager();
                final CriteriaBuilder cb = em.getCriteriaBuilder();
                final CriteriaQuery<T> q = cb.createQuery(clazz);
                final Root<T> root = q.from(clazz);
                q.select(root);
                final TypedQuery<T> tq = em.createQuery(q);
                return HibernateUtil.queryUniqueResult(tq);
            });
        }
        catch (RuntimeException e) {
            // DB may not yet contain version info
            LOG.debug("Could not read schema version.", e);
            // Any runtime failure, such as a missing table, counts as "no version". Under the
            // update options this leads to a rebuild.
            return null;
        }
    }
    
    private static void executeScript(SessionContext sessionContext,
            Iterable<String> scriptLines,
            boolean allowErrors) {
        DataSession.runInDedicatedSession(sessionContext, dataTx -> {
            dataTx.getSession().markAsLong();
            final Session session = dataTx.getHibernateSession();
            // Counts every line, blank ones included, from 0, so logged numbers match positions in
            // the script.
            int i = 0;
            for (String line : scriptLines) {
                try {
                    String lineQuery = line.trim();
                    LOG.trace("Executing line {}: {}", i, lineQuery);
                    // Each line is executed as one complete statement. Only one trailing semicolon
                    // is stripped before it goes to the native query.
                    if (lineQuery.endsWith(";")) {
                        lineQuery = lineQuery.substring(0, lineQuery.length() - 1);
                    }
                    // Blank lines are skipped but still counted.
                    if (!lineQuery.isEmpty()) {
                        session.createNativeQuery(lineQuery).executeUpdate();
                    }
                }
                catch (HibernateException e) {
                    final String msg = "Error executing line " + i + ": " + line;
                    LOG.error(msg);
                    // Only HibernateException is tolerated. Other exceptions propagate even when
                    // errors are allowed.
                    if (!allowErrors) {
                        throw new IllegalStateException(msg, e);
                    }
                }
                ++i;
            }
        });
    }
    
    /**
     * Creates an instance of <code>clazz</code> by using reflection and a constructor
     * without arguments.
     * This also works for non-public constructors.
     * 
     * @throws IllegalStateException when no instance can be created.
     */
    private static <T> T newInstance(Class<? extends T> clazz) {
        try {
            final Constructor<? extends T> constructor = clazz.getDeclaredConstructor();
            // Lets non-public no-argument constructors be used as well.
            constructor.setAccessible(true);
            return constructor.newInstance();
        }
        catch (ReflectiveOperationException | IllegalArgumentException e) {
            throw new IllegalStateException("Cannot instantiate: " + clazz + ", no constructor without arguments.",
                    e);
        }
        catch (SecurityException e) {
            throw new IllegalStateException("Cannot access: " + clazz, e);
        }
    }
}
