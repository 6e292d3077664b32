/*
 * Tests ScriptWriter and ScriptReader. ScriptWriter writes create and drop scripts for the test
 * entities into a temporary folder and returns a version for the written create script;
 * ScriptReader turns a script into commands and a hash. Each writer gets a processor that appends
 * the END statement to the generated lines, so the tests can see processed output reach the file.
 * The reader test feeds the same two commands as a stream with CRLF line endings, as a file and as
 * a list, and expects equal commands and hashes from all three.
 */
package nl.garrivan.hibernate.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.Iterables;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import nl.garrivan.hibernate.schema.SchemaException;
import nl.garrivan.hibernate.schema.ScriptWriter;
import nl.garrivan.hibernate.schema.Version;
import nl.garrivan.hibernate.util.ScriptReader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScriptFilesTest {
	/**
	 * Appended last by every writer's processor; it must appear in the file followed by ";\n".
	 */
	private static final String END = "insert into SchemaVersion values (0, 0)";

	@TempDir
	Path folder;

	private ScriptWriter writer(Version... versions) {
		// The name "db" gives the file names create_db.sql and drop_db.sql.
		ScriptWriter writer = new ScriptWriter(TestDb.manager().getSchemaGenerator(), versions, folder.toFile(), "db");
		// The processor receives the generated lines and returns them with END added at the end.
		writer.setProcessor(lines -> Iterables.concat(lines, List.of(END)));
		return writer;
	}

	@Test
	void writesScriptFilesAndNumbersTheirVersion() throws Exception {
		// The only known version, 3, carries hash 1, which the new script does not match, so a new
		// version numbered 4 is expected.
		Version version = writer(new Version(3, 1, false, "old")).generateDbScripts();

		String create = Files.readString(folder.resolve("create_db.sql"));
		assertTrue(create.contains("create table Person") && create.endsWith(END + ";\n"));
		assertTrue(Files.readString(folder.resolve("drop_db.sql")).contains("drop table if exists Person"));
		assertEquals(4, version.getVersion());
		// The returned hash equals a reader's hash of the written file, which includes the
		// appended END line.
		assertEquals(new ScriptReader("\n").addFromFile(folder.resolve("create_db.sql").toFile()).calculateHash(),
				version.getHash());

		// A known version whose hash matches the written script is reused, so 7 is returned
		// instead of a new number after 9.
		Version known = new Version(7, version.getHash(), false, "known");
		assertEquals(7, writer(new Version(9, 1, false, "old"), known).generateDbScripts().getVersion());
		// A null version array is accepted and yields version 0.
		assertEquals(0, writer((Version[]) null).generateDbScripts().getVersion());
	}

	@Test
	void unwritableFolderIsRefused() {
		// The "missing" subfolder is never created, so writing into it must fail with a
		// SchemaException.
		ScriptWriter writer = new ScriptWriter(TestDb.manager().getSchemaGenerator(), new Version[0],
				new File(folder.toFile(), "missing"), "db");
		assertThrows(SchemaException.class, writer::generateDbScripts);
	}

	@Test
	void readerGivesTheSameCommandsAndHashFromEverySource() throws Exception {
		// Uses CRLF endings and a command split over two lines with indentation; the file copy
		// gets LF endings only.
		String script = "create table A (\r\n  id int);\r\ninsert into A values (1);\n";
		Path file = Files.writeString(folder.resolve("a.sql"), script.replace("\r\n", "\n"));
		ScriptReader fromStream = new ScriptReader("\n")
				.addFromStream(new ByteArrayInputStream(script.getBytes(StandardCharsets.UTF_8)));
		ScriptReader fromFile = new ScriptReader("\n").addFromFile(file.toFile());
		ScriptReader fromList = new ScriptReader("\n").addFromIterable(List.of("create table A (\n  id int)",
				"insert into A values (1)"));

		// Trailing semicolons are dropped, and the line break plus indentation inside a command
		// collapse to one space: "(\r\n  id int)" becomes "( id int)".
		assertEquals(List.of("create table A ( id int)", "insert into A values (1)"), fromStream.getCommands());
		assertEquals(fromStream.calculateHash(), fromFile.calculateHash());
		// The list entries carry no semicolons but still hash the same as the stream, so the hash
		// depends only on the commands.
		assertEquals(fromStream.calculateHash(), fromList.calculateHash());
		assertNotEquals(fromStream.calculateHash(), new ScriptReader("\n").addFromIterable(List.of("drop table A"))
				.calculateHash());
	}
}
