/*
 * Deletes a folder tree from the bottom up: each file is removed when it is visited, and each
 * directory once all its entries have been handled, so it should be empty by then. Every callback
 * returns CONTINUE. A failure is logged through the runner and the walk goes on with the rest of
 * the tree. The shared counters grow only after a delete succeeds.
 */
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Deletes a previous target folder: each file as it is visited, each directory after its
 * contents. Failures are logged and the walk goes on.
 */
public class RunnerPruneVisitor extends SimpleFileVisitor<Path> {

	private final Runner runner;
	private final Statistics stats;

	public RunnerPruneVisitor(final Runner runner, final Statistics stats) {
		this.runner = runner;
		this.stats = stats;
	}

	@Override
	public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
		try {
			Files.delete(file);
			stats.prunedFiles.incrementAndGet();
			// The size comes from the attributes read at visit time, so the bytes are added only
			// for a file whose delete went through.
			stats.prunedBytes.addAndGet(attrs.size());
		} catch (IOException ioex) {
			runner.log('E', true, ioex.toString());
		}
		return FileVisitResult.CONTINUE;
	}

	@Override
	public FileVisitResult postVisitDirectory(Path dir, IOException exc) {
		// A non-null exc means the directory's listing ended early; the delete is still tried, and
		// it fails while any entries remain.
		if (exc != null) {
			runner.log('E', true, exc.toString());
		}
		try {
			Files.delete(dir);
			stats.prunedPaths.incrementAndGet();
		} catch (IOException ioex) {
			runner.log('E', true, ioex.toString());
		}
		return FileVisitResult.CONTINUE;
	}

	@Override
	public FileVisitResult visitFileFailed(Path file, IOException exc) {
		// A file whose attributes could not be read is logged and left in place.
		runner.log('E', true, exc.toString());
		return FileVisitResult.CONTINUE;
	}
}
