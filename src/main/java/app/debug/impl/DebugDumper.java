/*
 * Copies app data out to the root of external storage for inspection. dumpDatabases asks the
 * Context for its database names and runs dumpDatabase on each, which copies that file from the
 * internal databases folder under the same name. dumpLogZip has LogArchive build a temporary zip
 * of databases, private files and preferences, then copies it to external storage as log.zip and
 * deletes the temporary file. Both report the results in a long Toast, and both do the byte copy
 * with FileChannel.transferFrom.
 */
package app.debug.impl;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import app.bradatec.config.AppContext;
import app.debug.hook.DebugHook;
import app.log.export.LogArchive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Call methods from here to dump log specific info to the SD card root for analysis.
 *
 */
public class DebugDumper implements DebugHook {

    private static final Logger LOG = LoggerFactory.getLogger(DebugDumper.class);

    /**
     * This is resolved once, when the class initializes, so AppContext.getContext() must already
     * give a usable context before DebugDumper is first touched.
     */
    private static final String PACKAGE_NAME = AppContext.getContext().getApplicationInfo().packageName;
    /**
     * This path is relative and is resolved against Environment.getDataDirectory(). For example,
     * database "app.db" maps to <dataDir>/data/<package>/databases/app.db.
     */
    private static final String DB_DIR_PREFIX = "data" + File.separatorChar + PACKAGE_NAME + File.separatorChar + "databases" + File.separatorChar;

    /**
     * Returns the absolute path of the copy, or null when storage isn't writable, the source file
     * is missing or the copy throws. Apart from the blank-name check, failures are logged and not
     * thrown.
     */
    public String dumpDatabase(String pDb) {
        if (pDb==null || pDb.trim().length()==0) {
            throw new IllegalArgumentException("Can't dump a DB without a name");
        }
        FileChannel src = null;
        FileChannel dst = null;
        String dbUri = null;
        try {
            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();
            if (sd.canWrite()) {
                String dbPath = DB_DIR_PREFIX + pDb;
                File currentDB = new File(data, dbPath);
                // The copy keeps the database file name at the storage root, so a file already
                // there with that name is overwritten.
                File backupDB = new File(sd, pDb);

                if (currentDB.exists()) {
                    FileInputStream fis = new FileInputStream(currentDB);
                    src = fis.getChannel();
                    FileOutputStream fos = new FileOutputStream(backupDB);
                    dst = fos.getChannel();
                    // Copies src.size() bytes starting at position 0 of the destination.
                    dst.transferFrom(src, 0, src.size());
                    // This is set only after the transfer returns, so any exception leaves the
                    // result null.
                    dbUri = backupDB.getAbsolutePath();
                    LOG.info("{} transferred to {}",dbPath, dbUri);
                }
                else {
                    LOG.warn("Cannot transfer DB '" + currentDB + "' to SD card since it does not exist");
                }
            }
            else {
                LOG.warn("Can't write to SD card");
            }
        }
        catch (Exception e) {
            LOG.error("Exception during transfer of DB file to SD card: " + e);
        }
        finally {
            // The channels are closed whether or not the copy succeeded. Close errors are ignored
            // so they can't replace the outcome already logged.
            if (src != null) { try { src.close(); } catch (IOException ignored) {} }
            if (dst != null) { try { dst.close(); } catch (IOException ignored) {} }
        }
        return dbUri;
    }

    /* (non-Javadoc)
     * @see app.debug.hook.DebugHook#dumpDatabases(android.content.Context)
     */
    @Override
    public void dumpDatabases(Context pContext) {
        LOG.debug("Dumping dbs to SD card");
        StringBuilder toast = new StringBuilder("DBs dumped to: ");
        // Each database adds one line to the toast. A failed copy returns null, which
        // StringBuilder appends as the text "null".
        for (String db : pContext.databaseList()) {
            toast.append(dumpDatabase(db));
            toast.append("\n");

        }
        Toast.makeText(pContext,toast.toString(),Toast.LENGTH_LONG).show();

    }

    /* (non-Javadoc)
     * @see app.debug.hook.DebugHook#dumpLogZip(android.content.Context)
     */
    @Override
    public void dumpLogZip(Context pContext) {
        LOG.debug("Dumping log zip to SD card");
        FileChannel src = null;
        FileChannel dst = null;
        try {
            // The three add steps run before build(), which returns the temporary zip file that is
            // copied and then deleted below.
            LogArchive.ArchiveBuilder archive = LogArchive.ArchiveBuilder.create();
            archive.addDatabases(pContext);
            archive.addPrivateFiles(pContext);
            archive.addPreferences(pContext);
            File tmpZip = archive.build();
            LOG.debug("File created: " + tmpZip.getName());

            File sd = Environment.getExternalStorageDirectory();
            //The toast that will be sent to add the name and location of the file created
            String toast = null;

            //Backup the file to the SD card as log.zip
            File dstFile = new File(sd, "log.zip");
            // If the built file is missing, only a warning toast is produced. Either way the toast
            // is shown and the temporary file is deleted, unless an IOException skips both.
            if (tmpZip.exists()) {
                FileInputStream fis = new FileInputStream(tmpZip);
                src = fis.getChannel();
                FileOutputStream fos = new FileOutputStream(dstFile);
                dst = fos.getChannel();
                LOG.debug("Src: " + src);
                LOG.debug("Dst: " + dst);
                dst.transferFrom(src, 0, src.size());
                String path = dstFile.getAbsolutePath();
                // Locale.US keeps the message format independent of the device locale.
                toast = String.format(Locale.US,"Zip transferred to %s",path);
                LOG.info(toast);
            }
            else {
                toast = "Zip file containing log info was not created - cannot backup to SD";
                LOG.warn(toast);
            }
            Toast.makeText(pContext, toast, Toast.LENGTH_LONG).show();
            tmpZip.delete();
        }
        catch (IOException e) {
            LOG.error("Couldn't dump log zip file to SD card: " + e);
            e.printStackTrace();
        }
        finally {
            if (src != null) { try { src.close(); } catch (IOException ignored) {} }
            if (dst != null) { try { dst.close(); } catch (IOException ignored) {} }
        }
    }

}
