package nl.garrivan.hibernate.schema;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import nl.garrivan.hibernate.ISchemaGenerator;
import nl.garrivan.hibernate.util.ScriptReader;

/**
 * Writes the SQL creation scripts to appropriate files in given root folder with names
 * create_[targetname].sql and drop_[targetname].sql.
 */
public final class ScriptWriter {
    /**
     * Same separator as passed to the ScriptReader below, so the reread matches what was written.
     */
    private static final String NEWLINE = "\n";
    
    private final ISchemaGenerator generator;
    private final Version[] versions;
    private final File sqlRoot;
    private final String createScript;
    private final String dropScript;
    /**
     * The default passes lines through unchanged.
     */
    private IPostProcessor processor = lines -> lines;
    
    /**
     * Creates a new script writer.
     * 
     * @param generator Hibernate generator to create the scripts.
     * @param versions Known version hashes.
     * @param sqlRoot Folder where to write the scripts. This is typically the sql-folder in Eclipse
     *        projects.
     * @param targetname The targetname to use in the filenames, e.g. db or el-db.
     */
    public ScriptWriter(ISchemaGenerator generator, Version[] versions, File sqlRoot, String targetname) {
        this.generator = generator;
        // Copied, so later changes to the caller's array do not affect version numbering. Null
        // means no known versions.
        this.versions = versions == null ? new Version[0] : Arrays.copyOf(versions, versions.length);
        this.sqlRoot = sqlRoot;
        this.createScript = "create_" + targetname + ".sql";
        this.dropScript = "drop_" + targetname + ".sql";
    }
    
    /**
     * Sets a processor that will be called with the script lines before
     * being written to file.
     * If no processor is set, there will be no postprocessing.
     */
    public void setProcessor(IPostProcessor processor) {
        this.processor = Objects.requireNonNull(processor);
    }
    
    /**
     * Writes the scripts to file.
     * 
     * @return The version generated for the create-script; previous version number if that one has
     *         the same hash and incremented version number otherwise.
     *         Caller has to update the array of {@link Version Versions} when the version has not
     *         yet been used.
     * @throws SchemaException in case of errors.
     */
    public Version generateDbScripts() throws SchemaException {
        final File rootFolder;
        try {
            // Resolves relative paths before the writability check and before building the file
            // paths.
            rootFolder = this.sqlRoot.getCanonicalFile();
        }
        catch (IOException e) {
            throw new SchemaException("Can not resolve root folder " + this.sqlRoot.getPath(), e);
        }
        if (!rootFolder.canWrite()) {
            throw new SchemaException("Can not write to root folder " + this.sqlRoot.getPath());
        }
        // Both files are overwritten if present.
        genCreateScript(new File(rootFolder, this.createScript));
        genDropScript(new File(rootFolder, this.dropScript));
        
        // reread creation script to get version
        final ScriptReader scriptReader = new ScriptReader(NEWLINE);
        // Rereads the written file, so the hash covers the post-processed lines. SchemaManager
        // hashes the same file content at startup.
        scriptReader.addFromFile(new File(this.sqlRoot, this.createScript));
        final int schemaHash = scriptReader.calculateHash();
        final int versionByHash = getVersionByHash(schemaHash);
        final int newVersion;
        if (versionByHash == -1) {
            // With versions 1 to 4 known, a new hash gets 5. With no versions the highest is -1,
            // so the result is 0.
            newVersion = getHighestVersion() + 1;
        }
        else {
            newVersion = versionByHash;
        }
        System.out.println(String.format("Created scripts in %s\\ with hashcode %d.",
                rootFolder,
                schemaHash));
        System.err.println("Refresh this folder in Eclipse to have the changes activated.");
        // Always marked not equivalent with the previous version. The caller must add it to the
        // array.
        return new Version(newVersion, schemaHash, false, "generated");
    }
    
    private void genCreateScript(File file) throws SchemaException {
        try {
            final List<String> lines = this.generator.createScript();
            try (FileOutputStream out = new FileOutputStream(file)) {
                writeScript(this.processor.process(lines), out);
            }
        }
        catch (IOException e) {
            throw new SchemaException(e);
        }
    }
    
    private void genDropScript(File file) throws SchemaException {
        try {
            final List<String> lines = this.generator.dropScript();
            try (FileOutputStream out = new FileOutputStream(file)) {
                writeScript(this.processor.process(lines), out);
            }
        }
        catch (IOException e) {
            throw new SchemaException(e);
        }
    }
    
    private static void writeScript(Iterable<String> lines, OutputStream outputStream) throws IOException {
        // Closing this writer also closes the stream. The caller's later close of the stream then
        // has no further effect.
        try (final Writer writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8)) {
            for (final String line : lines) {
                writer.write(line);
                // Each line ends with exactly one terminator. SchemaManager strips that one
                // semicolon again before executing.
                if (!line.endsWith(";")) {
                    writer.write(";");
                }
                writer.write(NEWLINE);
            }
        }
    }
    
    private int getVersionByHash(int hash) {
        for (final Version version : this.versions) {
            if (version.getHash() == hash) {
                return version.getVersion();
            }
        }
        return -1;
    }
    
    private int getHighestVersion() {
        int highestVersion = -1;
        for (final Version version : this.versions) {
            if (version.getVersion() > highestVersion) {
                highestVersion = version.getVersion();
            }
        }
        return highestVersion;
    }
    
    /**
     * Can be used to change created script lines.
     */
    public static interface IPostProcessor {
        /**
         * Processes lines of a script.
         * 
         * @param lines Lines for the script.
         * @return lines to write to script.
         */
        public Iterable<String> process(Iterable<String> lines);
    }
}
