/*
 * Runs the copy job against a GreenMail SMTP server on a free port and reads back what it
 * received. Every configuration holds two Mail blocks, Admin and Owner, so a finished run is
 * expected to send two messages, one per block, each carrying the run summary.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

/** The summary mail that ends each run, sent to GreenMail on a free local port. */
class MailTest {

	@RegisterExtension
	static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

	@TempDir
	Path dir;

	private String confWithSources(final String... sources) throws Exception {
		Files.createDirectories(dir.resolve("src"));
		Files.writeString(dir.resolve("src/a.txt"), "one");
		Files.createDirectories(dir.resolve("dst"));
		// The two %s slots take the block name and the recipient's local part. Subject is quoted
		// because its value holds a space.
		String mail = "<Mail %s>\nFrom treecopy@localhost\nTo %s@localhost\nSubject \"Nightly copy\"\nHost localhost\nPort " + greenMail.getSmtp().getPort() + "\n</Mail>";
		return Launch.copy("Nightly", "Target dst", String.join("\n", sources), String.format(mail, "Admin", "admin"), String.format(mail, "Owner", "owner"));
	}

	private MimeMessage[] runWithSources(final String... sources) throws Exception {
		Launch.run(dir, confWithSources(sources), "-fNightly");
		return greenMail.getReceivedMessages();
	}

	@Test
	void cleanRunMailsTheSummaryWithTheLog() throws Exception {
		MimeMessage[] messages = runWithSources("Source src");
		// Two messages arrive, one for each Mail block.
		assertEquals(2, messages.length);
		for (MimeMessage message : messages) {
			String whole = GreenMailUtil.getWholeMessage(message);
			assertEquals("Nightly copy", message.getSubject());
			assertTrue(whole.contains("Final overall statistics for:  Nightly.") && whole.contains("File src/a.txt (3 bytes)"), whole);
			// A clean run must attach no error log.
			assertFalse(whole.contains(".err"), whole);
		}
	}

	@Test
	void runWithAnErrorMailsTheCountAndTheErrorLog() throws Exception {
		MimeMessage[] messages = runWithSources("Source src", "Source missing");
		// One missing source is expected to show as an error count of 1, with its message included
		// in the mail.
		String whole = GreenMailUtil.getWholeMessage(messages[0]);
		assertTrue(whole.contains("Number of errors:  1 (see attached error log)") && whole.contains("Could not locate source directory missing"), whole);
	}

	@Test
	void daemonRunWhoseLogsFolderIsGoneStillCopiesAndMails() throws Exception {
		// The time three seconds from now replaces 02:00 on the Schedule line, so the daemon's
		// first run starts almost at once.
		String soon = LocalTime.now().plusSeconds(3).format(DateTimeFormatter.ofPattern("HH:mm:ss"));
		Process daemon = Launch.start(dir, confWithSources("Source src").replace("02:00", soon), "-d");
		try {
			// Polls for up to 100 × 100 ms, or 10 seconds, until the daemon reports it has
			// started.
			for (int wait = 0; wait < 100 && !Files.readString(dir.resolve("out.txt")).contains("Daemon mode started"); wait++) {
				Thread.sleep(100);
			}
			// Files.delete removes only an empty folder, so the logs folder is gone before the
			// scheduled run begins.
			Files.delete(dir.resolve("logs"));
			// Waits up to 30 seconds for both messages.
			assertTrue(greenMail.waitForIncomingEmail(30000, 2));
			String whole = GreenMailUtil.getWholeMessage(greenMail.getReceivedMessages()[0]);
			assertTrue(whole.contains("Target files: 1"), whole);
			Launch.only(dir.resolve("dst"), "Nightly.*");
		} finally {
			// The daemon does not exit by itself, so it is stopped here.
			daemon.destroy();
		}
	}
}
