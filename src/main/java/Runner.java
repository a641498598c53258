/*
 * Runs one scheduled copy task: resolves the task's source and target directories, prunes older
 * run folders in each target, then walks every source with a RunnerCopyVisitor that writes into a
 * new timestamped folder under each target. Flagged directories are found by trying candidate
 * drive letters until a check file turns up, and that file's first line is kept in checkFileLine
 * for the next log call. log opens the .log and .err files on first use and shares the Statistics
 * counters with the visitors. The final error count decides whether the mail also carries the
 * error log.
 */
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.TreeSet;

public class Runner implements Runnable {
	
	public static final String VERSION = "1.01";
	public static final long NANOSTART = System.nanoTime();
	
	private final DateTimeFormatter LOGDATEFORMAT = DateTimeFormatter.ofPattern("uuuu-MM-dd.HH:mm:ss.SSS");
	/**
	 * Its fields run from year down to millisecond, so string order of run folder names matches
	 * time order, which pruning relies on.
	 */
	private final DateTimeFormatter LOGFILENAMEID = DateTimeFormatter.ofPattern("uuuuMMdd-HHmmss-SSS");
	private final ScheduledTask sTask;
	private String logFilenameID = null;
	private BufferedWriter logCopiedHandle = null;
	private BufferedWriter logErrorsHandle = null;
	
	ArrayList<Path> sourcePaths = new ArrayList<Path>();
	ArrayList<Path> targetPaths = new ArrayList<Path>();

	/**
	 * Passed to every copy and prune visitor, so their counts all land in one place.
	 */
	Statistics stats = new Statistics();

	/**
	 * First line of the last check file read, or null; readCheckFile resets it first so a line
	 * from an earlier directory is never reported for a later one.
	 */
	private String checkFileLine = null;
	
	@SuppressWarnings({ "unused", "deprecation" })
	private Runner() {
		throw new RuntimeException();
	}
	
	public Runner(final ScheduledTask sTask) {
		this.sTask = sTask;
	}
	
	/**
	 * Returns the first line of checkfile and also stores it in checkFileLine; a missing or
	 * unreadable file gives null.
	 */
	public String readCheckFile(final Path checkfile) {
		checkFileLine = null;
		if (Files.exists(checkfile)) {
			try (RandomAccessFile checkFile = new RandomAccessFile(checkfile.toFile(), "r")) {
				checkFileLine = checkFile.readLine();
				System.out.println(checkFileLine);
				return checkFileLine;
			} catch (IOException e) { }
		}
		return null;
	}
	
	/**
	 * Swaps each drive letter in turn for the path's first character: for X:\data and drives
	 * {'D','E'} it checks D:\data\<checkfile>, then E:\data\<checkfile>. The first hit returns the
	 * directory without the check file name; no hit returns null.
	 */
	public Path checkFinder(final Path originalPath, final String checkfile, final char[] possibleDrives) {
		for (char drive : possibleDrives) {
			Path possiblePath = Paths.get(drive + originalPath.toString().substring(1), checkfile);
			if (Files.exists(possiblePath)) {
				readCheckFile(possiblePath);
				return Paths.get(drive + originalPath.toString().substring(1));
			}
		}
		return null;
	}
	
	/**
	 * Each log file is opened lazily on its first write, so an error log exists only if an error
	 * happened. The recursive header call sees the handle already set, so it does not reopen it.
	 * While a log file cannot be opened, its lines are left out, and an error still counts.
	 */
	public void log(final char type, final boolean showTimestamp, final String... log) {
		// With showTimestamp the prefix is the formatted time plus one space; without it, a single
		// space.
		String prefix = (showTimestamp ? LocalDateTime.now().format(LOGDATEFORMAT) : "") + " ";
		if (type == 'C' && logCopiedHandle == null) {
			try {
				// APPEND with CREATE means a second open under the same ID adds to the file rather
				// than replacing it.
				logCopiedHandle = Files.newBufferedWriter(Paths.get(sTask.logs, logFilenameID + ".log"), StandardOpenOption.APPEND, StandardOpenOption.CREATE);
				log('C', true, "***** TreeCopy v" + VERSION + " transfer log (" + logFilenameID + ".log) *****");
			} catch (IOException e) { System.err.println(e); }
		} else if (type == 'E' && logErrorsHandle == null) {
			try {
				logErrorsHandle = Files.newBufferedWriter(Paths.get(sTask.logs, logFilenameID + ".err"), StandardOpenOption.APPEND, StandardOpenOption.CREATE);
				log('E', true, "***** TreeCopy v" + VERSION + " error log (" + logFilenameID + ".err) *****");
				// The header is not an error, so its count is taken back.
				stats.errorsLogged.decrementAndGet();
			} catch (IOException e) { System.err.println(e); }
		}
		try {
			switch (type) {
				case 'C' :
					for (String item : log) {
						if (item != null && logCopiedHandle != null) {
							logCopiedHandle.write(prefix + item);
							logCopiedHandle.newLine();
							// Later lines of the same call get blanks of the prefix's length, so a
							// multi-line entry lines up under its first line.
							prefix = prefix.replaceAll(".", " ");
						}
					}
					break;
				case 'E' :
					// Each error counts once toward errorsLogged, however many lines it takes;
					// the count decides later which mail is sent.
					stats.errorsLogged.incrementAndGet();
					for (String item : log) {
						if (item != null && logErrorsHandle != null) {
							logErrorsHandle.write(prefix + item);
							logErrorsHandle.newLine();
							prefix = prefix.replaceAll(".", " ");
						}
					}
					break;
			}
		} catch (IOException ioex) { System.err.println(ioex); }
	}
	
	public void run() {
		final LocalDateTime timeStart = LocalDateTime.now();
		// Must come before the first log call, since log builds both file names from this ID.
		logFilenameID = sTask.taskTitle + "." + timeStart.format(LOGFILENAMEID);
		log('C', true, "Commenced copy operation: " + sTask.taskTitle);
		System.out.println("Starting: " + logFilenameID);
		// Construct sources array
		for (int i = 0; i < sTask.sources.length; i++) {
			Path pSource = sTask.sources[i];
			// A flagged source is searched on sTask.sourceDrives by its check file; the error
			// message shows ?: in place of the path's first two characters.
			if (sTask.sourcesQ[i]) {
				Path detectedSource = checkFinder(pSource, sTask.sourceCheck, sTask.sourceDrives);
				if (detectedSource != null) {
					log('C', true, "Source directory: " + detectedSource);
					sourcePaths.add(detectedSource);
					if (checkFileLine != null) {
						log('C', true, "Source identifier: " + checkFileLine);
					}
				} else {
					log('E', true, "Could not locate source directory ?:" + sTask.sources[i].toString().substring(2));
				}
			} else {
				if (Files.isDirectory(pSource)) {
					log('C', true, "Source directory: " + pSource);
					sourcePaths.add(pSource);
					// An unflagged source's check file is optional and only adds an identifier
					// line.
					if (sTask.sourceCheck != null && readCheckFile(Paths.get(pSource.toString(), sTask.sourceCheck)) != null) {
						log('C', true, "Source identifier: " + checkFileLine);
					}
				} else {
					log('E', true, "Could not locate source directory " + pSource);
				}
			}
		}
		// Construct targets array
		for (int i = 0; i < sTask.targets.length; i++) {
			Path pTarget = sTask.targets[i];
			if (sTask.targetsQ[i]) {
				Path detectedTarget = checkFinder(pTarget, sTask.targetCheck, sTask.targetDrives);
				if (detectedTarget != null) {
					log('C', true, "Target directory: " + detectedTarget);
					targetPaths.add(detectedTarget);
					if (checkFileLine != null) {
						log('C', true, "Target identifier: " + checkFileLine);
					}
				} else {
					log('E', true, "Could not find target directory ?:" + sTask.targets[i].toString().substring(2));
				}
			} else {
				if (Files.isDirectory(pTarget)) {
					log('C', true, "Target directory: " + pTarget);
					targetPaths.add(pTarget);
					if (sTask.targetCheck != null && readCheckFile(Paths.get(pTarget.toString(), sTask.targetCheck)) != null) {
						log('C', true, "Target identifier: " + checkFileLine);
					}
				} else {
					log('E', true, "Could not find target directory " + pTarget);
				}
			}
		}
		// Pruning runs before targetPaths are redirected into the new run folder, because it lists
		// the earlier run folders inside each target itself.
		if (sTask.targetCycle > 0) {
			for (final Path target : targetPaths) {
				TreeSet<Path> prevTargets = new TreeSet<Path>();
				try (DirectoryStream<Path> stream = Files.newDirectoryStream(target, sTask.taskTitle + ".*")) {
					for (Path path : stream) {
						if (path.getFileName().toString().compareTo(logFilenameID) < 0) {
							prevTargets.add(path);
						} else {
							// Equal cannot happen but never say never
							log('E', true, "Prune skipped (future target encountered): " + path);
						}
					}
					// Keeps the targetCycle - 1 newest earlier folders so that, with this run's
					// folder, targetCycle copies remain. For targetCycle 3 and five earlier
					// folders, the two newest leave the set and the three oldest are pruned; with
					// two or fewer, nothing is pruned.
					if (sTask.targetCycle > 0 && prevTargets.size() > sTask.targetCycle - 1) {
						for (int i = 1; i < sTask.targetCycle; i++) {
							prevTargets.remove(prevTargets.last());
						}
						for (Path prevTarget : prevTargets) {
							log('C', true, "Prune previous target: " + prevTarget);
							Files.walkFileTree(prevTarget, EnumSet.of(FileVisitOption.FOLLOW_LINKS), Integer.MAX_VALUE, new RunnerPruneVisitor(this, stats));
						}
					}
				} catch (IOException e) {
					log('E', true, "" + e);
				}
			}
		}
		if (sourcePaths.size() > 0) {
			if (targetPaths.size() > 0) {
				// Transferred in a folder named using the timestamp
				for (int targetsParsedIdx = 0; targetsParsedIdx < targetPaths.size(); targetsParsedIdx++) {
					// Every target now points at <target>/<logFilenameID>, which the copy visitor
					// creates when it copies the source root.
					Path currentTargetPath = targetPaths.get(targetsParsedIdx).resolve(logFilenameID);
					targetPaths.set(targetsParsedIdx, currentTargetPath);
				}
				// Multiple sources add a sub-folder (1 .. n)
				boolean appendFolderNumbering = sourcePaths.size() > 1;
				for (int sourcesParsedIdx = 0; sourcesParsedIdx < sourcePaths.size(); sourcesParsedIdx++) {
					Path currentSourcePath = sourcePaths.get(sourcesParsedIdx);
					// With two sources the trees go to <target>/<ID>/1 and <target>/<ID>/2; with
					// one source sNum is null and the tree lands directly in <target>/<ID>.
					String sNum = (appendFolderNumbering) ? "" + (sourcesParsedIdx + 1) : null;
					try {
						// toArray builds a new array for each source, so the visitor appending
						// sNum to its entries leaves targetPaths unchanged for the next source.
						Files.walkFileTree(currentSourcePath, EnumSet.of(FileVisitOption.FOLLOW_LINKS), Integer.MAX_VALUE, new RunnerCopyVisitor(this, stats, currentSourcePath, sNum, sTask.bufferSize, targetPaths.toArray(new Path[]{})));
					} catch (IOException e) {
						log('E', true, "" + e);
					}
				}
			} else {
				log('E', true, "No targets to copy to, operation terminated");
			}
		} else {
			log('E', true, "No sources to copy from, operation terminated");
		}
		String totalTime = TreeCopy.diffDateTime(timeStart, LocalDateTime.now()); 
		log('C', true, "Completed copy operation: " + sTask.taskTitle, "Duration: " + totalTime);
		log('C', true, stats.summary("Final overall statistics"));
		// Closing flushes the buffered writers, so the log files are complete on disk before they
		// are attached to the mail.
		try {
			if (logCopiedHandle != null) {
				logCopiedHandle.close();
			}
		} catch (IOException e) { /* ignore */ }
		try {
			if (logErrorsHandle != null) {
				logErrorsHandle.close();
			}
		} catch (IOException e) { /* ignore */ }
		System.out.println("Finished: " + logFilenameID);
		System.out.println("Total duration: " + totalTime);
		final TransmitMail mail = new TransmitMail(sTask.mail);
		// A run with no errors mails only the transfer log; otherwise the error count goes in the
		// body and the .err file is attached too.
		if (stats.errorsLogged.get() == 0) {
			mail.sendMail(stats.summaryString("Final overall statistics for:  " + logFilenameID), Paths.get(sTask.logs, logFilenameID + ".log"), null);
		} else {
			mail.sendMail(stats.summaryString("Number of errors:  " + stats.errorsLogged.get() + " (see attached error log)\n\nFinal overall statistics for:  " + logFilenameID), Paths.get(sTask.logs, logFilenameID + ".log"), Paths.get(sTask.logs, logFilenameID + ".err"));
		}
	}
}
