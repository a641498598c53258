/*
 * Holds one run's totals as atomic counters, so increments from any thread are kept without locks,
 * and formats them as text for the log and the mail.
 */
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counters of one run, shared by Runner and its visitors.
 */
public class Statistics {

	final AtomicLong sourcePaths = new AtomicLong();
	final AtomicLong sourceFiles = new AtomicLong();
	final AtomicLong sourceBytes = new AtomicLong();
	final AtomicLong targetPaths = new AtomicLong();
	final AtomicLong targetFiles = new AtomicLong();
	final AtomicLong targetBytes = new AtomicLong();
	/**
	 * In the prune visitor, prunedPaths counts deleted directories and prunedFiles counts deleted
	 * files.
	 */
	final AtomicLong prunedPaths = new AtomicLong();
	final AtomicLong prunedFiles = new AtomicLong();
	final AtomicLong prunedBytes = new AtomicLong();
	final AtomicLong errorsLogged = new AtomicLong();

	/** The title, then a line per counter. */
	public String[] summary(final String title) {
		// The format "%,d" groups digits by the default locale; in an English locale 1234567
		// prints as "1,234,567", while small counts such as 4 print unchanged.
		return new String[] { title,
				"Source paths: " + String.format("%,d", sourcePaths.get()),
				"Source files: " + String.format("%,d", sourceFiles.get()),
				"Source bytes: " + String.format("%,d", sourceBytes.get()),
				"Target paths: " + String.format("%,d", targetPaths.get()),
				"Target files: " + String.format("%,d", targetFiles.get()),
				"Target bytes: " + String.format("%,d", targetBytes.get()),
				"Pruned paths: " + String.format("%,d", prunedPaths.get()),
				"Pruned files: " + String.format("%,d", prunedFiles.get()),
				"Pruned bytes: " + String.format("%,d", prunedBytes.get()),
				"Errors logged: " + String.format("%,d", errorsLogged.get()) };
	}

	/** The heading, a blank line and the counters, one a line. */
	public String summaryString(final String heading) {
		String[] lines = summary(heading);
		// With the extra newline, join yields an empty second line: "Nightly" becomes
		// "Nightly\n\nSource paths: 0\n...".
		lines[0] += "\n";
		return String.join("\n", lines);
	}
}
