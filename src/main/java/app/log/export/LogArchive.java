/*
 * Packs app data into one zip file in the cache directory for log export. A caller gets an
 * ArchiveBuilder from create(), which makes the empty zip file at once. Chained add calls then
 * only record file names, paths or database names in the builder's lists, and nothing is read
 * until build(). build() copies each recorded file, then each database, into its own zip entry
 * through writeEntry, logging and skipping any entry that fails. It then removes the preference
 * dumps the builder made itself.
 */
package app.log.export;

import android.content.Context;
import android.preference.PreferenceManager;

import app.bradatec.config.AppContext;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogArchive {
    private static final Logger LOG = LoggerFactory.getLogger(LogArchive.class);
    /**
     * Resolved once when the class loads; build() uses this context, not the contexts given to the
     * add methods, to open private files and find databases.
     */
    private static final Context appContext = AppContext.getContext();

    public static class ArchiveBuilder {
        /**
         * Database names, turned into paths through the app context only when build() runs.
         */
        private final Collection<String> databases = new ArrayList();
        /**
         * Holds two forms: entries starting with "/" are absolute paths, and all others are names
         * inside the private files directory.
         */
        private final Collection<String> files = new ArrayList();
        private final File zipFile;

        private ArchiveBuilder() throws IOException {
            // The zip file exists as soon as the builder does, so build() always returns an
            // existing file even when nothing was written; createTempFile puts its random part
            // between "log" and the timestamp suffix.
            this.zipFile = File.createTempFile("log" , "_" + System.currentTimeMillis() + ".zip", AppContext.getContext().getCacheDir());
        }

        public static ArchiveBuilder create() throws IOException {
            return new ArchiveBuilder();
        }

        public ArchiveBuilder addFile(File file) {
            // Null or missing files are skipped without a log line; only the bare name is stored,
            // so build() opens it from the private files directory.
            if (file != null && file.exists()) {
                this.files.add(file.getName());
            }
            return this;
        }

        /**
         * Paths of files this builder created itself, removed at the end of build().
         */
        private final Collection<String> tempFiles = new ArrayList();

        public ArchiveBuilder addPreferences(Context context) {
            LOG.debug("Adding preferences to zip");
            BufferedOutputStream out = null;
            try {
                // The dump goes to the given context's cache directory and is recorded by its
                // absolute path, so build() takes the absolute-path branch for it.
                File prefsFile = File.createTempFile("prefs_", ".csv", context.getCacheDir());
                out = new BufferedOutputStream(new FileOutputStream(prefsFile));
                Map<String, ?> prefs = PreferenceManager.getDefaultSharedPreferences(context).getAll();
                LOG.debug("Dumping {} prefs to CSV file {}", Integer.valueOf(prefs.size()), prefsFile.getPath());
                for (Map.Entry<String, ?> entry : prefs.entrySet()) {
                    // Each preference becomes one key,value line in UTF-8; values go through
                    // toString() and are not quoted, so a comma or newline in a value adds extra
                    // separators to that line.
                    out.write((((String) entry.getKey()) + "," + entry.getValue().toString() + "\n").getBytes(Charset.forName("UTF-8")));
                }
                this.files.add(prefsFile.getPath());

                // If an IOException occurs before this point, the dump is neither archived nor
                // marked for deletion.
                this.tempFiles.add(prefsFile.getPath());
            } catch (IOException e) {
                // The error is logged and the builder is still returned, so a call chain goes on.
                LOG.error("Cannot create a temporary file for exporting the shared preferences: " + e);
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                    }
                }
            }
            return this;
        }

        public ArchiveBuilder addPrivateFiles(Context context) {
            // list() gives names only; addFile turns each back into a File through
            // getFileStreamPath and then stores the name again.
            String[] fileList = context.getFilesDir().list();
            LOG.debug(".addFiles: " + Arrays.asList(fileList));
            for (String name : fileList) {
                addFile(context.getFileStreamPath(name));
            }
            return this;
        }

        public ArchiveBuilder addDatabase(String databaseName) {
            this.databases.add(databaseName);
            return this;
        }

        public ArchiveBuilder addDatabases(Context context) {
            LOG.debug("Adding databases to zip");
            // Each database the context reports is added by name; whether it can be opened is
            // found out only in build().
            String[] strArr = context.databaseList();
            for (String db : strArr) {
                addDatabase(db);
            }
            return this;
        }

        public File build() {
            // Only files are checked here, so a builder that has databases but no files also skips
            // writing and returns the empty zip file.
            if (this.files.isEmpty()) {
                LOG.warn("Building an empty zip file - no files where added to the builder before");
            } else {
                LOG.debug("will build zip file: " + this.zipFile.getAbsolutePath());
                ZipOutputStream out = null;
                try {
                    out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(this.zipFile)));
                    // Paths starting with "/" are absolute, all others are names in the private files directory
                    for (String path : this.files) {
                        FileInputStream fileInputStream;
                        if (path.startsWith("/")) {
                            LOG.debug("Adding absolute file: {}", path);
                            File f = new File(path);
                            fileInputStream = null;
                            if (f.exists()) {
                                try {
                                    fileInputStream = new FileInputStream(f.getPath());
                                    // The entry takes only the file's bare name, so a second
                                    // absolute file with the same name makes putNextEntry throw a
                                    // ZipException, which is an IOException and is logged below.
                                    writeEntry(out, fileInputStream, f.getName());
                                } catch (IOException e) {
                                    LOG.error("Couldn't add absolute file " + path + " -> " + e);
                                } finally {
                                    try {
                                       fileInputStream.close();
                                    } catch (Exception e) {
                                        LOG.error("Couldn't close input stream for " + path);
                                    }
                                }
                            }
                        } else {
                            LOG.debug("Adding private file: {}", path);
                            fileInputStream = null;
                            try {
                                // The name is resolved against the private files directory of
                                // appContext.
                                fileInputStream = appContext.openFileInput(path);
                                writeEntry(out, fileInputStream, path);
                            } catch (IOException e) {
                                LOG.error("Couldn't add private file " + path + " -> " + e);
                            } finally {
                                try {
                                    fileInputStream.close();
                                } catch (Exception e) {
                                    LOG.error("Couldn't close input stream for " + path);
                                }
                            }
                        }
                    }
                    // Databases come after all files, each stored under its own name as the entry
                    // name.
                    for (String dbName : this.databases) {
                        FileInputStream in = null;
                        try {
                            in = new FileInputStream(appContext.getDatabasePath(dbName));
                            // A database that cannot be opened raises an IOException here, which
                            // is logged, and the loop goes on to the next name.
                            writeEntry(out, in, dbName);
                        } catch (IOException e) {
                            LOG.error("Couldn't add database " + dbName + " -> " + e);
                        } finally {
                            try {
                                in.close();
                            } catch (Exception e) {
                                LOG.error("Couldn't close input stream for " + dbName);
                            }
                        }
                    }
                } catch (IOException e) {
                    // Reached when the zip stream itself cannot be opened; errors in single
                    // entries are caught inside the loops.
                    LOG.error("Couldn't add file: " + this.zipFile.getAbsolutePath() + " -> " + e);
                } finally {
                    if (out != null) {
                        try {
                            // Closing writes the zip's central directory, so the size logged below
                            // is final only after this.
                            out.close();
                        } catch (IOException e) {
                            LOG.error("Couldn't close zip stream");
                        }
                    }
                }
            }
            // The division is integer, so a 1500-byte zip logs as 1 KB and anything under 1024
            // bytes as 0.
            LOG.debug("Log file '{}' ready - size {} KB", this.zipFile, Long.valueOf(this.zipFile.length() / 1024));
            // Runs after the zip is closed, so the preference dump has already been copied in
            // before its file is removed.
            deleteTempFiles();
            return this.zipFile;
        }

        private void deleteTempFiles() {
            LOG.debug("removing all files marked for deletion after zip creation");
            Iterator<String> iterator = this.tempFiles.iterator();
            while (iterator.hasNext()) {
                File f = new File(iterator.next());
                if (f.exists()) {
                    boolean isDeleted = f.delete();
                    LOG.debug(f.getName() + " deleted: " + isDeleted);
                }
            }
        }

        /**
         * Copies one input stream into a new zip entry in chunks of up to 2048 bytes.
         */
        private void writeEntry(ZipOutputStream out, FileInputStream fileInputStream, String name) throws IOException {
            LOG.debug("Adding: " + name);
            byte[] data = new byte[2048];
            BufferedInputStream origin = new BufferedInputStream(fileInputStream, 2048);
            out.putNextEntry(new ZipEntry(name));
            while (true) {
                // read may return fewer bytes than asked for, and only count bytes are written; a
                // 5000-byte file is copied as 2048, 2048 and 904.
                int count = origin.read(data, 0, 2048);
                if (count != -1) {
                    out.write(data, 0, count);
                } else {
                    // Closing the buffered wrapper also closes the stream passed in, so the close
                    // that follows in build() acts on a stream that is already closed.
                    origin.close();
                    out.closeEntry();
                    return;
                }
            }
        }
    }
}
