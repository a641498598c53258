/*
 * Runs the copy job end to end through Launch in a temporary folder. Each test writes source and
 * target folders, runs one named Copy block in the foreground and finds the single copy with
 * Launch.only. It then checks the copied content, times and attributes, along with the log and
 * error-log text.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The copy job, run with -fName. */
class CopyJobTest {

	@TempDir
	Path dir;

	private Path write(final String file, final String text) throws Exception {
		Path path = dir.resolve(file);
		Files.createDirectories(path.getParent());
		return Files.writeString(path, text);
	}

	@Test
	void copiesTwoSourcesIntoTwoTargets() throws Exception {
		Path a = write("src1/a.txt", "one");
		Files.setLastModifiedTime(a, FileTime.fromMillis(1000000000000L));
		// The "dos:hidden" attribute needs a file system with the DOS attribute view; elsewhere
		// setAttribute throws and the test fails.
		Files.setAttribute(a, "dos:hidden", true);
		write("src2/sub/b.txt", "two");
		Files.createDirectories(dir.resolve("dst1"));
		Files.createDirectories(dir.resolve("dst2"));
		// With two Source lines, the assertions below expect each source under a numbered
		// subfolder, "1" and "2", of every copy.
		Launch.run(dir, Launch.copy("Nightly", "Source src1", "Source src2", "Target dst1", "Target dst2"), "-fNightly");
		for (String target : new String[] { "dst1", "dst2" }) {
			Path copy = Launch.only(dir.resolve(target), "Nightly.*");
			assertEquals("one", Files.readString(copy.resolve("1/a.txt")));
			assertEquals("two", Files.readString(copy.resolve("2/sub/b.txt")));
			assertEquals(1000000000000L, Files.getLastModifiedTime(copy.resolve("1/a.txt")).toMillis());
			assertEquals(true, Files.getAttribute(copy.resolve("1/a.txt"), "dos:hidden"));
		}
		String log = Files.readString(Launch.only(dir.resolve("logs"), "Nightly.*.log"));
		// "Target files: 4" is two files written to each of two targets.
		assertTrue(log.contains("File src2/sub/b.txt (3 bytes)") && log.contains("Target files: 4"), log);
		// A run without errors is expected to leave no ".err" file at all.
		assertEquals(0, dir.resolve("logs").toFile().list((d, name) -> name.endsWith(".err")).length);
	}

	@Test
	void probesDriveLettersForTheCheckFile() throws Exception {
		write("E:/vol/data/id.txt", "Backup disk 7\nsecond line");
		write("E:/vol/data/a.txt", "one");
		write("F:/vol/data/a.txt", "wrong drive");
		write("dst/target.id", "Shelf disk");
		// The drive list "DEF" probes D, E and F. Only E holds id.txt, so the expected copy is
		// "one" and not the F tree. The logged identifier is expected to be the first line of the
		// check file.
		Launch.run(dir, Launch.copy("Nightly", "Source ?:/vol/data", "SourceCheck id.txt DEF", "Target dst", "TargetCheck target.id"), "-fNightly");
		assertEquals("one", Files.readString(Launch.only(dir.resolve("dst"), "Nightly.*").resolve("a.txt")));
		String log = Files.readString(Launch.only(dir.resolve("logs"), "Nightly.*.log"));
		assertTrue(log.contains("Source directory: E:/vol/data") && log.contains("Source identifier: Backup disk 7") && log.contains("Target identifier: Shelf disk"), log);
	}

	@Test
	void targetCycleKeepsTheNewestCopies() throws Exception {
		write("src/a.txt", "one");
		// There are three older Nightly copies plus a folder named "Other", each holding
		// sub/old.txt.
		for (String old : new String[] { "Nightly.20200101-000000-000", "Nightly.20200102-000000-000", "Nightly.20200103-000000-000", "Other" }) {
			write("dst/" + old + "/sub/old.txt", "old");
		}
		// With TargetCycle 2, the new copy and the newest old one, 20200103, should remain. That
		// prunes two old folders: 2 folders plus 2 "sub" folders give 4 paths, and 2 files.
		Launch.run(dir, Launch.copy("Nightly", "Source src", "Target dst", "TargetCycle 2"), "-fNightly");
		assertEquals(2, dir.resolve("dst").toFile().list((d, name) -> name.startsWith("Nightly.")).length);
		assertTrue(Files.exists(dir.resolve("dst/Nightly.20200103-000000-000/sub/old.txt")));
		// A folder not named after the Copy block must survive pruning.
		assertTrue(Files.exists(dir.resolve("dst/Other/sub/old.txt")));
		String log = Files.readString(Launch.only(dir.resolve("logs"), "Nightly.*.log"));
		assertTrue(log.contains("Pruned paths: 4") && log.contains("Pruned files: 2"), log);
	}

	@Test
	void missingSourcesAreLoggedAndTheRestCopied() throws Exception {
		write("src/a.txt", "one");
		// The link points at a file that does not exist, so reading through it fails during the
		// copy.
		Files.createSymbolicLink(dir.resolve("src/broken"), dir.resolve("gone.txt"));
		// This sets the source folder's own time, checked below against the copy's top folder.
		Files.setLastModifiedTime(dir.resolve("src"), FileTime.fromMillis(1000000000000L));
		Files.createDirectories(dir.resolve("dst"));
		Launch.run(dir, Launch.copy("Nightly", "Source src", "Source missing", "Target dst"), "-fNightly");
		Path copy = Launch.only(dir.resolve("dst"), "Nightly.*");
		assertEquals("one", Files.readString(copy.resolve("a.txt")));
		assertEquals(1000000000000L, Files.getLastModifiedTime(copy).toMillis());
		String errors = Files.readString(Launch.only(dir.resolve("logs"), "Nightly.*.err"));
		assertTrue(errors.contains("Could not locate source directory missing") && errors.contains("src/broken"), errors);
		// The two logged errors are the missing source and the broken link.
		assertTrue(Files.readString(Launch.only(dir.resolve("logs"), "Nightly.*.log")).contains("Errors logged: 2"));
	}

	@Test
	void runsASecondCopyBlockByItsName() throws Exception {
		write("src/a.txt", "one");
		Files.createDirectories(dir.resolve("dst"));
		// Two blocks share one target; running only "Second" must leave exactly one entry there.
		Launch.run(dir, Launch.copy("First", "Source src", "Target dst") + Launch.copy("Second", "Source src", "Target dst"), "-fSecond");
		assertEquals("one", Files.readString(Launch.only(dir.resolve("dst"), "Second.*").resolve("a.txt")));
		assertEquals(1, dir.resolve("dst").toFile().list().length);
	}
}
