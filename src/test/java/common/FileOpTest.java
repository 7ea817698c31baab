/*
 * Checks that FileOp.findFilesIncludeText returns the names of the files in a folder that declare
 * one of the given groups through $scenario->group, in either quote style. A group "ab" matches
 * neither "a" nor "b", and _bootstrap.php is left out even though it declares "a".
 */
package common;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileOpTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void findsTheFilesThatDeclareAGroupInEitherQuotes() throws IOException {
		write("ACept.php", "$scenario->group('a');");
		write("BCept.php", "echo 1;\n$scenario->group(\"b\");");
		write("CCept.php", "$scenario->group('ab');");
		write("_bootstrap.php", "$scenario->group('a');");
		Object[] found = FileOp.findFilesIncludeText(tmp.getRoot().getPath(), new String[] {"a", "b"});
		// Sorted, because the order of the results is not fixed.
		Arrays.sort(found);
		assertArrayEquals(new Object[] {"ACept.php", "BCept.php"}, found);
	}

	private void write(String name, String content) throws IOException {
		Files.writeString(new File(tmp.getRoot(), name).toPath(), "<?php\n" + content + "\n");
	}
}
