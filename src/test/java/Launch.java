import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs TreeCopy as the README starts it: its own process, in a working folder holding its
 * treecopy.conf.
 */
record Launch(int exit, String out, String err) {

	/** A Copy block with the lines every test needs, logging to the folder "logs". */
	static String copy(final String name, final String... lines) {
		// Schedule 02:00 1440 runs daily at 02:00; daemon tests replace "02:00" with a time
		// seconds ahead. Extra lines are tab-indented, which the parser trims.
		return "<Copy " + name + ">\n\tSchedule 02:00 1440\n\tLogs logs\n\t" + String.join("\n\t", lines) + "\n</Copy>\n";
	}

	static Process start(final Path dir, final String conf, final String... args) throws IOException {
		// This is made before every start because the Logs value must exist; a missing logs folder
		// is a parse error.
		Files.createDirectories(dir.resolve("logs"));
		// Null writes no file, for the missing-configuration case.
		if (conf != null) {
			Files.writeString(dir.resolve("treecopy.conf"), conf);
		}
		// The child uses the same Java and class path as the tests, so TreeCopy and the stubs
		// load. The working folder makes relative paths in the configuration resolve under dir.
		List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"), "TreeCopy"));
		command.addAll(List.of(args));
		// Output goes to files rather than pipes, so the child never blocks on a full pipe, and
		// daemon tests can poll out.txt while it runs.
		return new ProcessBuilder(command).directory(dir.toFile()).redirectOutput(dir.resolve("out.txt").toFile()).redirectError(dir.resolve("err.txt").toFile()).start();
	}

	static Launch run(final Path dir, final String conf, final String... args) throws Exception {
		Process process = start(dir, conf, args);
		assertTrue(process.waitFor(60, TimeUnit.SECONDS), "TreeCopy did not end");
		return new Launch(process.exitValue(), Files.readString(dir.resolve("out.txt")), Files.readString(dir.resolve("err.txt")));
	}

	/** The one entry of the folder whose name matches the glob. */
	static Path only(final Path dir, final String glob) throws IOException {
		List<Path> found = new ArrayList<>();
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, glob)) {
			stream.forEach(found::add);
		}
		// This fails, listing what was found, unless exactly one entry matches.
		assertEquals(1, found.size(), glob + " in " + dir + ": " + found);
		return found.get(0);
	}
}
