/*
 * Checks how TreeCopy starts, seen from outside its process: the help switches, switch mistakes,
 * configuration parse errors with the line they report, and daemon scheduling. Each case starts a
 * fresh process in the test's temporary folder and rewrites treecopy.conf whenever a configuration
 * is given.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starting TreeCopy: its switches, its configuration file and daemon mode. */
class StartTest {

	@TempDir
	Path dir;

	@Test
	void helpPrintsUsage() throws Exception {
		for (String help : new String[] { "-h", "-?" }) {
			// A valid configuration is present, yet help is still expected to exit with 0 and
			// print the usage text.
			Launch run = Launch.run(dir, Launch.copy("Nightly", "Source src"), help);
			assertEquals(0, run.exit());
			assertTrue(run.out().contains("Usage:    TreeCopy"), run.out());
		}
	}

	@Test
	void switchMistakesEndWithTheirMessage() throws Exception {
		String conf = Launch.copy("Nightly", "Source src");
		// In each row, the first element is the expected standard-error text and the rest are the
		// switches; the first row passes none.
		String[][] cases = {
				{ "Neither the -d or -f switch was specified" },
				{ "Name of \"Copy\" operation not specified", "-f" },
				{ "Daemon mode is already enabled", "-d", "-d" },
				{ "not compatible with Daemon mode", "-d", "-fNightly" },
				{ "not compatible with Foreground mode", "-fNightly", "-d" },
				{ "Could not find \"Copy\" operation:  Nope", "-fNope" } };
		for (String[] c : cases) {
			Launch run = Launch.run(dir, conf, Arrays.copyOfRange(c, 1, c.length));
			assertTrue(run.err().contains(c[0]), run.err());
		}
	}

	@Test
	void configurationMistakesEndWithExitOne() throws Exception {
		// Passing a null conf writes no treecopy.conf, so reading the file fails.
		Launch missing = Launch.run(dir, null, "-fNightly");
		assertEquals(1, missing.exit());
		assertTrue(missing.err().contains("Error reading configuration file"), missing.err());
		// Lines count from the Copy header as 1. Launch.copy puts Schedule on 2, Logs on 3 and the
		// first extra line on 4, so a Mail block's From lands on 5. An unclosed block is reported
		// at the file's last line, here 3.
		String[][] cases = {
				{ "Line 4", Launch.copy("Nightly", "Bogus value") },
				{ "Line 4", Launch.copy("Nightly", "Source one two") },
				{ "Line 4", Launch.copy("Nightly", "BufferSize 0") },
				{ "Line 3", Launch.copy("Nightly", "Source src").replace("Logs logs", "Logs nowhere") },
				{ "Line 5", Launch.copy("Nightly", "<Mail Admin>", "From not-an-address", "</Mail>") },
				{ "Line 4", Launch.copy("Nightly", "SourceCheck id.txt D1") },
				{ "Line 4", Launch.copy("Nightly", "Criteria maybe x") },
				{ "Line 3", "<Copy Nightly>\nLogs logs\n<Copy Inner!>\n</Copy>\n" },
				{ "Line 3", "<Copy Nightly>\nLogs logs\nSource src\n" } };
		for (String[] c : cases) {
			Launch run = Launch.run(dir, c[1], "-fNightly");
			assertEquals(1, run.exit(), c[1]);
			assertTrue(run.err().contains("Error parsing configuration file") && run.err().contains(c[0] + ":"), c[1] + run.err());
		}
	}

	@Test
	void daemonRunsEachCopyAtItsScheduleTime() throws Exception {
		// A Copy block with no Schedule line gives zero schedules, and the daemon is expected to
		// report that and end.
		Launch none = Launch.run(dir, "<Copy Nightly>\nLogs logs\nSource src\n</Copy>\n", "-d");
		assertTrue(none.out().contains("Schedules loaded:  0") && none.err().contains("No schedules found"), none.out() + none.err());

		Files.createDirectories(dir.resolve("src"));
		Files.createDirectories(dir.resolve("dst"));
		String soon = LocalTime.now().plusSeconds(3).format(DateTimeFormatter.ofPattern("HH:mm:ss"));
		Process daemon = Launch.start(dir, Launch.copy("Nightly", "Source src", "Target dst").replace("02:00", soon), "-d");
		try {
			// Polls for up to 30 seconds until the scheduled run has written into dst.
			for (int wait = 0; wait < 300 && dir.resolve("dst").toFile().list().length == 0; wait++) {
				Thread.sleep(100);
			}
			// After its run the daemon must still be waiting for the next one.
			assertTrue(daemon.isAlive());
			Launch.only(dir.resolve("dst"), "Nightly.*");
			assertTrue(Files.readString(dir.resolve("out.txt")).contains("Schedules loaded:  1"));
		} finally {
			daemon.destroy();
		}
	}
}
