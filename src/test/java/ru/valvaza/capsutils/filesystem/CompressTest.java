/*
 * Checks that Compress.zip packs each FileInfo under its own name or its rename, deletes the
 * source files, and leaves an archive holding their bytes.
 */
package ru.valvaza.capsutils.filesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class CompressTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void zipsFilesUnderTheirNamesOrRenamesAndConsumesThem() throws Exception {
        File log = tmp.newFile("log.txt");
        FS.writeFile(log, "log".getBytes());
        File data = tmp.newFile("data.bin");
        FS.writeFile(data, "data".getBytes());
        FileInfo renamed = new FileInfo(data).setRename("renamed.bin");
        // The four bytes written are reported as 4 before zipping.
        assertEquals(Integer.valueOf(4), renamed.getSizeParentFile());

        File archive = new File(tmp.getRoot(), "out.zip");
        assertTrue(new Compress().zip(new ArrayList<>(Arrays.asList(new FileInfo(log), renamed)), archive));

        // Both source files are gone once zip has returned true.
        assertFalse(log.exists());
        assertFalse(data.exists());
        try (ZipFile zip = new ZipFile(archive)) {
            assertEquals(2, zip.size());
            // Entries are looked up by name: log.txt keeps its file name, while data.bin is stored
            // as renamed.bin, and each entry holds the bytes that were written.
            assertEquals("log", new String(zip.getInputStream(zip.getEntry("log.txt")).readAllBytes(), StandardCharsets.UTF_8));
            assertEquals("data", new String(zip.getInputStream(zip.getEntry("renamed.bin")).readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
