/*
 * A Robolectric test of TransactionLogger that writes a series of short sessions, each being
 * newInstance, open, an optional log line and close. It then checks the files in the download
 * folder and the zip built by getZipLog. The zip is read back entry by entry, with names and
 * timestamps normalised, so its order and contents compare as plain strings.
 */
package com.torritix.myrealvideo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** One log file per session, and the zip of the latest generic and upload logs. */
@RunWith(RobolectricTestRunner.class)
public class TransactionLoggerTest {

    private static void session(String prefix, String line) throws InterruptedException {
        TransactionLogger logger = TransactionLogger.newInstance(prefix);
        logger.open();
        if (line != null) {
            logger.log(line);
        }
        logger.close();
        // Spaces the sessions apart in time so each one is distinct from the next.
        Thread.sleep(5);
    }

    @Test
    public void logsEachSessionToItsFileAndZipsTheLatestTenGenericAndTheUploadLogs() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (int i = 0; i < 11; i++) {
            session(TransactionLogger.GENERIC, "session " + i);
        }
        session(TransactionLogger.GENERIC, null);
        session(TransactionLogger.UPLOAD, "part 1 sent");
        File dir = Utils.getSdStoragePath(RuntimeEnvironment.getApplication(), Environment.DIRECTORY_DOWNLOADS);
        // Thirteen sessions leave 12 files, so the session that logged no line left no file.
        assertEquals(12, dir.listFiles().length);

        List<String> zipped = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(TransactionLogger.getZipLog(false)))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                // Strips the entry name after its last underscore and the bracketed leading
                // timestamp ending in "Z]". For example, a generic entry holding "session 3"
                // becomes "generic_log_session 3\n".
                zipped.add(entry.getName().replaceAll("_[^_]*$", "_") + new String(zip.readAllBytes(),
                        StandardCharsets.UTF_8).replaceAll("^\\[[^]]*Z] ", ""));
            }
        }
        List<String> expected = new ArrayList<>();
        // Expected newest first, sessions 10 down to 1; session 0, the oldest of eleven, falls
        // outside the ten kept.
        for (int i = 10; i > 0; i--) {
            expected.add("generic_log_session " + i + "\n");
        }
        expected.add("upload_part 1 sent\n");
        assertEquals(expected, zipped);
        // getZipLog also leaves the archive as app_log.zip in the same folder.
        assertTrue(new File(dir, "app_log.zip").exists());
    }
}
