/*
 * Reads treecopy.conf into a configuration tree, then reads the command-line switches to choose
 * daemon or foreground mode. For each Copy block it turns each Schedule line into a ScheduledTask
 * and puts it on one shared static DelayQueue. Daemon mode then takes tasks from that queue
 * forever as their delays expire; foreground mode runs the first task with the requested title
 * once. diffDateTime turns the gap between two date-times into readable text.
 */
import com.internationalnetwork.util.conf.ConfigurationDirective;
import com.internationalnetwork.util.conf.ConfigurationResource;
import com.internationalnetwork.util.conf.ContainerRoot;
import com.internationalnetwork.util.conf.Rule;

import java.io.IOException;
import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.DelayQueue;
import java.util.regex.Pattern;

public class TreeCopy {

    /* Constants. */
    public static final String VERSION = "1.01";
    public static final String DESCRIPTION = "TreeCopy v1.01 by Alex Example, in beautiful British Columbia, Canada.\n"
            + "Copyright (C) 2013-2015 Example Software Services, Inc.\n"
            + "All rights reserved.  http://www.software.example/products/treecopy\n";
    /**
     * Wall-clock milliseconds, captured once when the class loads.
     */
    public static final long JAVASTART = System.currentTimeMillis();
    /**
     * Monotonic nanosecond reading taken at class load, for measuring elapsed time.
     */
    public static final long NANOSTART = System.nanoTime();
    private static final String CONF_FILENAME = "treecopy.conf";
    /**
     * Copy and Mail are named blocks whose name may contain only letters, digits, underscore and
     * hyphen; the other directives are only valid inside the block named by their scope.
     * BufferSize must lie between 1 byte and 1 GiB and defaults to 8 MiB. Criteria rows begin with
     * include or exclude.
     */
    private static final ConfigurationResource CONF_RESOURCE = new ConfigurationResource(
            new Rule("<Copy>", "elements=1", "text", "regex=[a-zA-Z0-9_\\-]+"),
            new Rule("Source", "scope=Copy", "elements=1", "path"),
            new Rule("SourceCheck", "scope=Copy", "elements=1..2", "filename", "text", "regex=[a-zA-Z]+", "default=CDEFGHIJKLMNOPQRSTUVWXYZAB"),
            new Rule("BufferSize", "scope=Copy", "elements=1", "number", "range=1..1073741824", "default=8388608"), // 1 byte to 1 GiB (8 MiB default)
            new Rule("Criteria", "scope=Copy", "text", "equal=include", "equal=exclude", "text"),
            new Rule("Target", "scope=Copy", "elements=1", "path"),
            new Rule("TargetCheck", "scope=Copy", "elements=1..2", "filename", "text", "regex=[a-zA-Z]+", "default=CDEFGHIJKLMNOPQRSTUVWXYZAB"),
            new Rule("TargetCycle", "scope=Copy", "elements=1", "number"),
            new Rule("Schedule", "scope=Copy", "elements=2", "text", "number"),
            new Rule("Logs", "scope=Copy", "elements=1", "path", "require=exist"),
            new Rule("<Mail>", "elements=1", "text", "regex=[a-zA-Z0-9_\\-]+"),
            new Rule("From", "scope=Mail", "elements=1", "email"),
            new Rule("To", "scope=Mail", "elements=1", "email"),
            new Rule("Subject", "scope=Mail", "elements=1", "text"),
            new Rule("Host", "scope=Mail", "elements=1", "hostname"),
            new Rule("Port", "scope=Mail", "elements=1", "number", "range=1..65535", "default=25"),
            new Rule("AuthUser", "scope=Mail", "elements=1", "text"),
            new Rule("AuthPass", "scope=Mail", "elements=1", "text"));
    /**
     * Matches either three fields split by -, /, space or dot, each of 1 to 4 digits or 3 to 9
     * letters, or a compact form of four digits, two digits or a month word, and two digits.
     */
    private static final Pattern DATE_PATTERN = Pattern.compile("((\\d{1,4}|[a-zA-Z]{3,9})[-/ .](\\d{1,4}|[a-zA-Z]{3,9})[-/ .](\\d{1,4}|[a-zA-Z]{3,9}))|((\\d{4})(\\d{2}|[a-zA-Z]{3,9})(\\d{2}))");
    /**
     * Month abbreviations in calendar order, so index 0 is Jan and index 11 is Dec.
     */
    private static final String[] MONTHS = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec",};

    /* Runtime flags. */
    private boolean DAEMON = false;
    /**
     * Name of the Copy block to run in the foreground; it stays null until a valid -f switch sets
     * it.
     */
    private String FJOB = null;

    /* Static references. */
    public static final DelayQueue<ScheduledTask> SCHEDULE = new DelayQueue<>();
    /**
     * Set once in main before the constructor runs; the constructor reads it without a null check,
     * so constructing without the load would throw.
     */
    public static ContainerRoot ROOT_CONF;

    /* Static methods. */
    public static void main(String... args) {

        /* Display version information. */
        System.out.println(DESCRIPTION);

        /* Load configuration. */
        try {
            // On a read or parse failure the message is printed and the process exits with status
            // 1.
            ROOT_CONF = CONF_RESOURCE.processStream(CONF_FILENAME);
        } catch (IOException ioe) {
            System.err.println("TreeCopy:  Error reading configuration file.\n" + ioe);
            System.exit(1);
            // System.exit does not return; the throw only marks that this path ends here.
            throw new RuntimeException();
        } catch (ParseException pe) {
            System.err.println("TreeCopy:  Error parsing configuration file.\n" + pe);
            System.exit(1);
            throw new RuntimeException();
        }

        /* Commence processing. */
        new TreeCopy(args);
    }

    /* Constructors. */
    private TreeCopy() {
        // Blocks construction with no arguments; main always passes its args array, so the varargs
        // constructor is the one chosen.
        throw new RuntimeException();
    }

    /**
     * Does all the program's work: it parses the switches, builds the schedule, and then blocks
     * forever or runs one task.
     */
    private TreeCopy(String... args) {

        /* Manage switches. */
        if (args.length > 0) {
            // Switches are handled left to right, so -h exits with status 0 even after valid -d or
            // -f switches. Arguments that match none of the branches are passed over.
            for (String arg : args) {
                if (arg.equals("-?") || arg.equals("-h")) {
                    System.out.println("Usage:    TreeCopy [-<sw> [-<sw>...]]");
                    System.out.println(" Note:    Either -d or -f are required");
                    System.out.println();
                    System.out.println("<Switches>");
                    System.out.println("  d: Daemon mode; runs all \"Copy\" operations as per their schedules");
                    System.out.println("  f: Run the specified \"Copy\" operation in the foreground, then exit");
                    System.out.println("  h: This help information (same as -?)");
                    System.exit(0);
                } else if (arg.startsWith("-d")) {
                    // Any argument starting with -d counts, and giving it a second time exits with
                    // status 1.
                    if (DAEMON) {
                        System.err.println("TreeCopy:  Daemon mode is already enabled");
                        System.exit(1);
                    }
                    if (FJOB != null) {
                        System.err.println("TreeCopy:  This switch is not compatible with Foreground mode");
                        System.exit(1);
                    }
                    DAEMON = true;
                } else if (arg.startsWith("-f")) {
                    if (DAEMON) {
                        System.err.println("TreeCopy:  This switch is not compatible with Daemon mode");
                        System.exit(1);
                    }
                    if (FJOB != null) {
                        System.err.println("TreeCopy:  Only one foreground \"Copy\" operation may be specified");
                        System.exit(1);
                    }
                    // The name follows -f with no space, so "-fNightly" sets FJOB to "Nightly",
                    // while a bare "-f" exits with status 1.
                    if (arg.length() > 2) {
                        FJOB = arg.substring(2);
                    } else {
                        System.err.println("TreeCopy:  Name of \"Copy\" operation not specified");
                        System.exit(1);
                    }
                }
            }
        }

        /* Ensure that we're at least in Daemon or Foreground mode. */
        if (!DAEMON && FJOB == null) {
            System.err.println("TreeCopy:  Neither the -d or -f switch was specified");
            System.exit(1);
        }

        /* Load configuration of every "Copy" operation. */
        for (ConfigurationDirective conf : ROOT_CONF.getBranches("Copy")) {
            String title = conf.getAtom("<Copy>", 0);
            String[] sources = conf.getAtomsCombined("Source");
            String sourceCheck = conf.getAtom("SourceCheck", 0);
            String sourceDrives = conf.getAtom("SourceCheck", 1);
            // The BufferSize range rule keeps the parsed text within int range.
            int bufferSize = Integer.valueOf(conf.getAtom("BufferSize", 0));
            String[][] criteria = conf.getAtoms("Criteria"); // Each row starts with include/exclude
            String[] targets = conf.getAtomsCombined("Target");
            String targetCheck = conf.getAtom("TargetCheck", 0);
            String targetDrives = conf.getAtom("TargetCheck", 1);
            String targetCycle = conf.getAtom("TargetCycle", 0);
            // Each row holds column 0 (text) and column 1 (number), which are passed to the task
            // in that order.
            String[][] schedule = conf.getAtoms("Schedule", 0, 1);
            String logs = conf.getAtom("Logs", 0);
            ConfigurationDirective[] mailConf = conf.getBranches("Mail");

            /* Load schedules into the overall storage. */
            for (String[] timerConf : schedule) {
                // Null rows are skipped, so they produce no task.
                if (timerConf != null) {
                    // Each Schedule line yields its own queue entry, and all entries from one
                    // block share the same configuration arrays. A block with three Schedule lines
                    // therefore adds three entries.
                    SCHEDULE.add(new ScheduledTask(
                            title,
                            timerConf[0], timerConf[1],
                            sources,
                            sourceCheck, sourceDrives,
                            bufferSize,
                            criteria,
                            targets,
                            targetCheck, targetDrives,
                            targetCycle,
                            logs,
                            mailConf));
                }
            }
        }

        /* Run in Foreground or Daemon mode. */
        if (DAEMON) {

            /* Run in Daemon mode. */
            System.out.println("Schedules loaded:  " + SCHEDULE.size());
            // Returning here ends the constructor normally; there is no System.exit call.
            if (SCHEDULE.size() == 0) { // Zero schedules
                System.err.println("TreeCopy:  No schedules found.  Exiting.");
                return;
            }

            /* Main application loop so that we can restart if we're interrupted. */
            System.out.println("Daemon mode started.");
            // The outer loop restarts the inner wait after an interruption, so daemon mode never
            // leaves this loop.
            while (true) {
                try {
                    /* Wait indefinitely for timers to expire. */
                    while (true) {
                        // take blocks until the head's delay has expired. commence runs on this
                        // same thread, so tasks run one after another, never at the same time.
                        SCHEDULE.take().commence(SCHEDULE);
                    }
                } catch (InterruptedException ie) { // Ignored; waiting resumes
                }
            }

        } else if (FJOB != null) {

            /* Run in Foreground mode, and then exit. */
            while (SCHEDULE.size() > 0) {
                // peek returns the head whether or not its delay has expired, so the foreground
                // task runs at once. Entries with other titles are removed until a match is found.
                ScheduledTask task = SCHEDULE.peek();
                if (FJOB.equals(task.getTitle())) {
                    task.commence(SCHEDULE);
                    return; // Have it run once and exit.
                } else {
                    SCHEDULE.remove(task);
                }
            }
            // Reached once the queue is empty with no match, which also happens when the named
            // block has no Schedule lines.
            System.err.println("TreeCopy:  Could not find \"Copy\" operation:  " + FJOB);
        }
    }

    /**
     * Units that come out zero are left out. For a gap of 1 day, 1 hour, 1 minute, 1.5 seconds the
     * result is "1 day, 1 hour, 1 minute, 1 second, 500 milliseconds".
     */
    public static String diffDateTime(LocalDateTime start, LocalDateTime end) {
        long diffD = ChronoUnit.DAYS.between(start, end);
        String diffDtxt = String.format("%,d", diffD);
        // Each unit is the whole count in that unit minus the whole count of the next larger unit
        // converted down. For example, 25 hours minus 1 day times 24 leaves 1 hour.
        long diffH = ChronoUnit.HOURS.between(start, end) - (ChronoUnit.DAYS.between(start, end) * 24L);
        long diffM = ChronoUnit.MINUTES.between(start, end) - (ChronoUnit.HOURS.between(start, end) * 60L);
        long diffS = ChronoUnit.SECONDS.between(start, end) - (ChronoUnit.MINUTES.between(start, end) * 60L);
        long diffu = ChronoUnit.MILLIS.between(start, end) - (ChronoUnit.SECONDS.between(start, end) * 1000L);
        return ((diffD == 0) ? "" : (diffDtxt + " day" + ((diffD == 1L) ? ", " : "s, ")))
                + ((diffH == 0) ? "" : (diffH + " hour" + ((diffH == 1L) ? ", " : "s, ")))
                + ((diffM == 0) ? "" : (diffM + " minute" + ((diffM == 1L) ? ", " : "s, ")))
                + ((diffS == 0) ? "" : (diffS + " second" + ((diffS == 1L) ? ", " : "s, ")))
                + ((diffu == 0) ? "" : (diffu + " millisecond" + ((diffu == 1L) ? "" : "s")));
    }
}
