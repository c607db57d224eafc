/*
 * Wipes the app's private data, then gets file logging working again. clearAppData walks the
 * directory above the cache dir and deletes and recreates each entry, except preserved names and
 * the database directory. In the database directory it deletes only files not named like android
 * or androidx packages. It then calls restartLogging. That recreates the missing files of the root
 * logback logger's rolling file appenders and restarts those appenders.
 */
package app.bradatec.config;

import android.content.Context;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.rolling.RollingFileAppender;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheCleaner {
    private static final Logger log = LoggerFactory.getLogger(CacheCleaner.class);
    /**
     * Entry names in the data root that are skipped entirely, matched by exact name.
     */
    private static final List preservedDirs = Arrays.asList("lib");
    private static final FilenameFilter databaseFilter = new CacheFileFilter();

    public static void clearAppData(Context context) {
        File cacheDir = context.getCacheDir();
        log.info("Cache dir: " + cacheDir.getAbsolutePath());
        // Taking the parent of any database name's path gives the database directory, even when no
        // database exists yet.
        final File databaseDir = context.getDatabasePath("noDb").getParentFile();
        log.info("Database dir: {}", databaseDir);
        // The cache dir's parent is used as the data root, so the cache dir and all its siblings
        // are cleared.
        File appDataDir = new File(cacheDir.getParent());
        if (appDataDir.exists()) {
            // clear any application-wide data (including databases)
            for (String name : appDataDir.list()) {
                if (preservedDirs.contains(name)) {
                    log.debug("Not clearing (blacklisted) {}", name);
                    continue;
                }
                File entry = new File(appDataDir, name);
                if (!databaseDir.equals(entry)) {
                    // Each other entry is removed with its contents and then recreated as an empty
                    // directory, so later writes into it still find the directory.
                    CacheCleaner.deleteRecursive(entry);
                    boolean created = entry.mkdirs();
                    log.info("************ File {} DELETED (recreated: {})***************",
                            entry.getAbsolutePath(), created);
                } else {
                    // Only delete databases of non-Android internal packages (android.* and androidx.*)
                    log.debug("Handling databases");
                    // For example, with app.db and androidx.work.workdb present, only app.db is
                    // deleted.
                    File[] files = databaseDir.listFiles(databaseFilter);
                    for (File file : files) {
                        boolean deleted = file.delete();
                        log.info("************ Database {} DELETED: {}***************",
                                file.getAbsolutePath(), deleted);
                    }
                }
            }
        }
        // Runs even when the data root did not exist, since appender files may still be missing.
        restartLogging(context);
    }

    @SuppressWarnings("unchecked")
    private static void restartLogging(Context context) {
        //check for any configured RollingFileAppenders and recreate their log files if deleted

        Logger root = LoggerFactory.getLogger(ch.qos.logback.classic.Logger.ROOT_LOGGER_NAME);
        ch.qos.logback.classic.Logger logger = (ch.qos.logback.classic.Logger) root;
        for (Iterator<Appender<ILoggingEvent>> i = logger.iteratorForAppenders(); i.hasNext(); ) {
            Appender<ILoggingEvent> appender = i.next();
            if (RollingFileAppender.class.isAssignableFrom(appender.getClass())) {
                RollingFileAppender<ILoggingEvent> rfa = (RollingFileAppender<ILoggingEvent>) appender;
                // The appender's configured file name is resolved against the files dir before
                // checking whether it exists.
                File file = new File(context.getFilesDir(), rfa.getFile());
                if (!file.exists()) {
                    // mkdirs returns false when the directories already exist; the result is only
                    // logged.
                    boolean dirsCreated = file.getParentFile().mkdirs();
                    log.debug("restartLogging: Created dir {} -> {}", file.getParent(), dirsCreated);
                    try {
                        boolean created = file.createNewFile();
                        System.out.println("Recreating log file for RollingFileAppender: " + file.getAbsolutePath()
                                + " -> " + created);
                        // Stopping and then starting the appender makes it open the newly created
                        // file.
                        rfa.stop();
                        rfa.start();
                        log.warn("RollingFileAppender restarted");
                    } catch (IOException e) {
                        log.error("Couldn't restart logging: {} could not be created", file);
                    }
                }
            }
        }
    }

    /**
     * Helper function for recursively deleting data
     *
     * @param dir The directory/file to delete first
     * @return <code>True</code> on successful deletion of the file, <code>False</code> if errors occurred
     */
    private static boolean deleteRecursive(File dir) {
        // Children are deleted depth first, and the first failure stops the walk with false,
        // leaving the rest in place.
        if (null != dir && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++)
                if (!deleteRecursive(new File(dir, children[i])))
                    return false;
        }
        // For a plain file this is the only step; a directory is removed only after all its
        // children are gone.
        return dir.delete();
    }

    // File filter applied to database when clearing the caches
    private static class CacheFileFilter implements FilenameFilter {
        private static final Logger log = LoggerFactory.getLogger(CacheFileFilter.class);
        /**
         * Matches names that begin with android. or androidx., such as androidx.room.db; a name
         * like app.db does not match.
         */
        private static final Pattern androidPackagePattern = Pattern.compile("android[x]?\\..*");

        @Override
        public boolean accept(File dir, String filename) {
            // Accepted files get deleted, so a match means keep, hence the negation.
            boolean accepted = !androidPackagePattern.matcher(filename).matches();
            log.trace("accept: {}/{} -> {}", dir.getAbsolutePath(), filename, accepted);
            return accepted;
        }
    }
}
