/*
 * Copies one source tree into several target folders at once, as the visitor that run passes to
 * Files.walkFileTree. Each directory is created in every target on the way down and gets the
 * source's times and DOS flags on the way back up; each file is read once and its bytes go to all
 * targets in the same loop. Failures are logged through the Runner and the walk goes on, and
 * copied entries update the shared Statistics.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileSystemException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.DosFileAttributes;

public class RunnerCopyVisitor extends SimpleFileVisitor<Path> {

	public static final String VERSION = "1.02";
	public static final long NANOSTART = System.nanoTime();
	
	private final Runner runner;
	private final Statistics stats;
	/**
	 * Root of the walk; entries are made relative to it, so src\a\b maps to <target>\a\b.
	 */
	private final Path source;
	private final String sNum;
	private final int bufferSize;
	private final Path[] targets;

	@SuppressWarnings({ "unused", "deprecation" })
	private RunnerCopyVisitor() {
		throw new RuntimeException();
	}
	
	public RunnerCopyVisitor(final Runner runner, final Statistics stats, final Path source, final String sNum, final int bufferSize, final Path... targets) {
		this.runner = runner;
		this.stats = stats;
		this.source = source;
		this.sNum = sNum;
		this.bufferSize = bufferSize;
		this.targets = targets;
		// Changes the caller's array in place and creates each new folder: for sNum "2",
		// <target>/<ID> becomes <target>/<ID>/2.
		if (this.sNum != null) {
			for (int targetsIdx = 0; targetsIdx < this.targets.length; targetsIdx++) {
				this.targets[targetsIdx] = this.targets[targetsIdx].resolve(this.sNum);
				try {
					Files.createDirectories(this.targets[targetsIdx]);
				} catch (IOException ioex) {
					this.runner.log('E', true, ioex + ": " + this.targets[targetsIdx]);
				}
			}
		}
	}

	/** Create the directory (without its contents) in each target **/
	@Override
    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
		runner.log('C', true, (Files.isSymbolicLink(dir) ? "PathLink " : "Path ") + dir);
    	stats.sourcePaths.incrementAndGet();
    	for (Path target : targets) {
	    	// For the root itself relativize gives an empty path, so targetDir is the target
	    	// folder, which this copy creates.
	    	Path targetDir = target.resolve(source.relativize(dir));
	        try {
	            // REPLACE_EXISTING replaces an existing empty directory, such as the numbered
	            // folder the constructor made; one with contents raises DirectoryNotEmptyException
	            // instead.
	            Files.copy(dir, targetDir, StandardCopyOption.REPLACE_EXISTING);
	            // Counted per target actually created: three directories and two targets add 6.
	            stats.targetPaths.incrementAndGet();
	        } catch (DirectoryNotEmptyException e) {
	        	runner.log('E', true, "Directory already exists: " + targetDir);
	        } catch (FileSystemException e) {
	        	runner.log('E', true, e.toString());
	        } catch (IOException e) {
	        	runner.log('E', true, e.toString());
	        }
    	}
    	return FileVisitResult.CONTINUE;
    }
	
	/** Copy the directory attributes to each target directory **/
	@Override
	public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
		// Rethrowing ends the walk; run catches and logs it.
		if (exc != null) {
		    throw exc;
		}
		// Capture NIO2 attributes
		Object creationTime = Files.getAttribute(dir, "creationTime");
		Object lastAccessTime = Files.getAttribute(dir, "lastAccessTime");
		Object lastModifiedTime = Files.getAttribute(dir, "lastModifiedTime");
		// Capture DOS attributes
		DosFileAttributes dfa = Files.readAttributes(dir, DosFileAttributes.class);    	
		// Apply to each target
		for (Path target : targets) {
			Path targetFilepath = target.resolve(source.relativize(dir));
			// A directory that preVisitDirectory could not create has nothing to set
			if (Files.notExists(targetFilepath)) {
				continue;
			}
			Files.setAttribute(targetFilepath, "creationTime", creationTime);
	        Files.setAttribute(targetFilepath, "lastAccessTime", lastAccessTime);
	        Files.setAttribute(targetFilepath, "lastModifiedTime", lastModifiedTime);
	        Files.setAttribute(targetFilepath, "dos:archive", dfa.isArchive());
	        Files.setAttribute(targetFilepath, "dos:hidden", dfa.isHidden());
	        Files.setAttribute(targetFilepath, "dos:readonly", dfa.isReadOnly());
	        Files.setAttribute(targetFilepath, "dos:system", dfa.isSystem());
		}
		return FileVisitResult.CONTINUE;
	}

	@Override
	public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
		// Read the source once and write to all targets
		InputStream source = null;
		// Streams left null here, after a failed open, are skipped when writing and closing, and
		// their locations are cleared so that no attributes are set there.
		OutputStream[] targets = new OutputStream[this.targets.length];
		Path[] targetLocations = new Path[this.targets.length];
		try {
			source = Files.newInputStream(file);
		} catch (IOException ioex) {
			// Don't propagate now as source could be a read-lock etc
			runner.log('E', true, ioex.toString());
		}
		for (int targetsIdx = 0; targetsIdx < targets.length; targetsIdx++) {
			targetLocations[targetsIdx] = this.targets[targetsIdx].resolve(this.source.relativize(file));
			try {
				// TRUNCATE_EXISTING makes a file left from an earlier copy get overwritten rather
				// than extended.
				targets[targetsIdx] = Files.newOutputStream(targetLocations[targetsIdx], StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
			} catch (IOException ioex) {
				runner.log('E', true, ioex.toString());
				targetLocations[targetsIdx] = null;
			}
		}
		boolean copied = false;
		if (source != null) {
			try {
				// bufferSize must be positive: a zero-length buffer makes read return 0, so the
				// loop ends before reading anything.
				final byte[] buf = new byte[bufferSize];
				int size;
				long runningSize = 0;
				// Each chunk goes to every open target before the next read, so the source is read
				// once whatever the number of targets.
				while ((size = source.read(buf)) > 0) {
					stats.sourceBytes.addAndGet(size);
					for (OutputStream target : targets) {
						if (target != null) {
							target.write(buf, 0, size);
						}
					}
					runningSize += size;
				}
				// A 1,000-byte file with three targets adds 1,000 to sourceBytes and 3,000 to
				// targetBytes.
				stats.targetBytes.addAndGet(runningSize * targets.length);
				stats.sourceFiles.incrementAndGet();
				stats.targetFiles.addAndGet(targets.length);
				runner.log('C', true, (Files.isSymbolicLink(file) ? "FileLink " : "File ") + file + " (" + String.format("%,d", runningSize) + (runningSize == 1 ? " byte" : " bytes") + ")");
				copied = true;
			} catch (IOException ioex) {
				// Next ones might fail too but that's okay.
				// Always try to close what's open.
				runner.log('E', true, ioex + ": " + file);
			}
			try {
				source.close();
			} catch (IOException ioex) {
				// ignore;
			}
		}
		// Closing runs whether or not the copy worked, so no target stream stays open.
		for (OutputStream target : targets) {
			try {
				if (target != null) {
					target.close();
				}
			} catch (IOException ioex) {
				//ignore;
			}
		}
		// A file that was not copied in full keeps none of the source's attributes
		if (!copied) {
			return FileVisitResult.CONTINUE;
		}
		// Capture NIO2 attributes
		Object creationTime = Files.getAttribute(file, "creationTime");
		Object lastAccessTime = Files.getAttribute(file, "lastAccessTime");
		Object lastModifiedTime = Files.getAttribute(file, "lastModifiedTime");
		// Capture DOS attributes
		DosFileAttributes dfa = Files.readAttributes(file, DosFileAttributes.class);
		// Apply to each target
		for (Path targetFilepath : targetLocations) {
			if (targetFilepath == null) {
				continue;
			}
			Files.setAttribute(targetFilepath, "creationTime", creationTime);
	        Files.setAttribute(targetFilepath, "lastAccessTime", lastAccessTime);
	        Files.setAttribute(targetFilepath, "lastModifiedTime", lastModifiedTime);
	        Files.setAttribute(targetFilepath, "dos:archive", dfa.isArchive());
	        Files.setAttribute(targetFilepath, "dos:hidden", dfa.isHidden());
	        Files.setAttribute(targetFilepath, "dos:readonly", dfa.isReadOnly());
	        Files.setAttribute(targetFilepath, "dos:system", dfa.isSystem());
	    }
		return FileVisitResult.CONTINUE;
	}

	@Override
	public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
		// Logged and skipped so one unreadable entry does not stop the rest of the tree.
		runner.log('E', true, exc.toString());
		return FileVisitResult.CONTINUE;
	}

}
