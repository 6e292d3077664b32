package nl.garrivan.hibernate.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.hibernate.tool.hbm2ddl.MultipleLinesSqlCommandExtractor;

/**
 * Some easy way to read a script and access its content and commands.
 *
 */
public final class ScriptReader {

    /** The Constant CHARSET. */
    private static final Charset CHARSET = StandardCharsets.UTF_8;

    /** The content. */
    private final StringBuilder content = new StringBuilder();

    /** The new line char. */
    private final String newLineChar;

    /**
     * Instantiates a new script reader.
     *
     * @param newLineChar
     *            the new line char
     */
    public ScriptReader(String newLineChar) {
        // The separator is appended literally but split as a regular expression in getCommands, so
        // regex metacharacters in it change how commands split back.
        this.newLineChar = newLineChar;
    }

    /**
     * Adds the commands from a file, if it exists.
     *
     * @param file
     *            the file
     * @return the script reader
     * @throws IllegalArgumentException
     *             if the file cannot be read
     */
    public ScriptReader addFromFile(File file) throws IllegalArgumentException {
        try {
            // A missing file is skipped without error and leaves the content unchanged.
            if (file.exists()) {
                try (InputStream stream = new FileInputStream(file)) {
                    addFromStream(stream);
                }
            }
            return this;
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot load " + file, e);
        }
    }

    /**
     * Adds the commands from a stream.
     *
     * @param stream
     *            the stream
     * @return the script reader
     */
    public ScriptReader addFromStream(InputStream stream) {
        // The stream is decoded as UTF-8 and is not closed here; the caller owns it.
        add(new InputStreamReader(stream, CHARSET));
        return this;
    }

    /**
     * Adds the given commands.
     *
     * @param commands
     *            the commands
     * @return the script reader
     */
    public ScriptReader addFromIterable(Iterable<String> commands) {
        addIterable(commands);
        return this;
    }

    /**
     * Extracts the SQL commands from the reader and adds them.
     *
     * @param reader
     *            the reader
     */
    private void add(Reader reader) {
        MultipleLinesSqlCommandExtractor extractor = new MultipleLinesSqlCommandExtractor();
        addIterable(Arrays.asList(extractor.extractCommands(reader)));
    }

    /**
     * Adds each command as a single line with collapsed whitespace.
     *
     * @param cmds
     *            the commands
     */
    private void addIterable(Iterable<String> cmds) {
        for (String cmd : cmds) {
            // Each command is flattened to one line so getCommands can split the commands apart
            // again. For example, "SELECT a\r\n  FROM t" becomes "SELECT a FROM t". Leading and
            // trailing whitespace is collapsed, not trimmed.
            String line = cmd.replaceAll("\r\n", "\n").replaceAll("\n", " ").replaceAll("\\s+", " ");
            content.append(line).append(newLineChar);
        }
    }

    /**
     * Calculates a hash of the content, ignoring carriage returns.
     *
     * @return the hash
     */
    public int calculateHash() {
        // Commands hold no \r after flattening, so removing \r makes the hash the same for "\n"
        // and "\r\n" separators.
        return content.toString().replaceAll("\r", "").hashCode();
    }

    /**
     * Gets the content.
     *
     * @return the content
     */
    public String getContent() {
        return content.toString();
    }

    /**
     * Gets the commands.
     *
     * @return the commands
     */
    public List<String> getCommands() {
        // split drops the trailing empty string left by the final separator; empty content still
        // yields one empty command.
        return Arrays.asList(getContent().split(newLineChar));
    }

}
