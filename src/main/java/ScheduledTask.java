import com.internationalnetwork.util.conf.ConfigurationDirective;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

/**
 * One Schedule line of a Copy operation: the Copy's settings as Runner reads them, and the time of
 * its next run for TreeCopy's DelayQueue.
 */
public class ScheduledTask implements Delayed {

	final String taskTitle;
	final Path[] sources;
	// A path written "?:\dir" has its drive letter found by probing, see Runner.checkFinder
	final boolean[] sourcesQ;
	final String sourceCheck;
	final char[] sourceDrives;
	final int bufferSize;
	final String[][] criteria;
	final Path[] targets;
	final boolean[] targetsQ;
	final String targetCheck;
	final char[] targetDrives;
	final int targetCycle;
	final String logs;
	final ConfigurationDirective[] mail;
	private final long intervalMinutes;
	private LocalDateTime nextRun;

	public ScheduledTask(final String taskTitle, final String time, final String minutes, final String[] sources, final String sourceCheck, final String sourceDrives, final int bufferSize, final String[][] criteria, final String[] targets, final String targetCheck, final String targetDrives, final String targetCycle, final String logs, final ConfigurationDirective[] mail) {
		this.taskTitle = taskTitle;
		this.sourceCheck = sourceCheck;
		this.sourceDrives = sourceDrives.toCharArray();
		this.sourcesQ = new boolean[sources.length];
		this.sources = toPaths(sources, this.sourcesQ, this.sourceDrives);
		this.bufferSize = bufferSize;
		this.criteria = criteria;
		this.targetCheck = targetCheck;
		this.targetDrives = targetDrives.toCharArray();
		this.targetsQ = new boolean[targets.length];
		this.targets = toPaths(targets, this.targetsQ, this.targetDrives);
		// No TargetCycle line gives 0; a value that is not a number throws NumberFormatException
		// here.
		this.targetCycle = (targetCycle == null) ? 0 : Integer.parseInt(targetCycle);
		this.logs = logs;
		this.mail = mail;
		this.intervalMinutes = Long.parseLong(minutes);
		// First run at the next occurrence of the time of day
		LocalDateTime now = LocalDateTime.now();
		// The time may be "HH:mm" or "HH:mm:ss". At 14:30 a time of 02:00 gives 02:00 tomorrow,
		// and a time equal to now also moves to tomorrow.
		nextRun = now.with(LocalTime.parse(time));
		if (!nextRun.isAfter(now)) {
			nextRun = nextRun.plusDays(1);
		}
	}

	/** The "?" of a "?:\dir" path is held as the first drive letter, which any file system accepts. */
	private static Path[] toPaths(final String[] paths, final boolean[] questioned, final char[] drives) {
		Path[] result = new Path[paths.length];
		for (int i = 0; i < paths.length; i++) {
			questioned[i] = paths[i].startsWith("?:");
			// With drives "DEF", "?:/vol/data" becomes "D:/vol/data". An empty drive list makes a
			// "?:" path throw ArrayIndexOutOfBoundsException.
			result[i] = Paths.get(questioned[i] ? drives[0] + paths[i].substring(1) : paths[i]);
		}
		return result;
	}

	public String getTitle() {
		return taskTitle;
	}

	@Override
	public long getDelay(final TimeUnit unit) {
		// This is negative once nextRun has passed, which is when the DelayQueue hands the task
		// out.
		return unit.convert(Duration.between(LocalDateTime.now(), nextRun));
	}

	@Override
	public int compareTo(final Delayed other) {
		return Long.compare(getDelay(TimeUnit.MILLISECONDS), other.getDelay(TimeUnit.MILLISECONDS));
	}

	/** Moves the next run past now by the interval, queues it again and runs this one. */
	public void commence(final DelayQueue<ScheduledTask> queue) {
		LocalDateTime now = LocalDateTime.now();
		// Every missed slot is skipped rather than queued as a catch-up run: with 1440 minutes, a
		// 02:00 run started at 03:10 next runs at 02:00 tomorrow. The interval must be above zero,
		// or this loop never ends.
		while (!nextRun.isAfter(now)) {
			nextRun = nextRun.plusMinutes(intervalMinutes);
		}
		// The task is queued again before the run starts, and the run goes on its own thread, so
		// the next run never waits for this one to finish.
		queue.add(this);
		new Thread(new Runner(this)).start();
	}
}
