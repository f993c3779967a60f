/*
 * Checks the FS file helpers on a temporary folder: creating and removing directory trees, writing
 * and copying files, appending one file to another, copying an app asset out, and reading into a
 * fixed char buffer. Each test goes by the helpers' boolean or count results and by the file
 * contents.
 */
package ru.valvaza.capsutils.filesystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FSTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Reads a whole file as UTF-8 for comparison.
     */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void createsAndDeletesADirectoryTree() throws Exception {
        File dir = new File(tmp.getRoot(), "a/b");
        assertTrue(FS.createDir(dir));
        // Creating a directory that already exists still returns true.
        assertTrue(FS.createDir(dir.getPath()));
        assertTrue(FS.writeFile(new File(dir, "f.txt"), "x".getBytes()));

        File top = new File(tmp.getRoot(), "a");
        // A non-empty tree is removed; a path that is already gone returns true, while a plain
        // file returns false.
        assertTrue(FS.deleteDir(top));
        assertFalse(top.exists());
        assertTrue(FS.deleteDir(top.getPath()));
        assertFalse(FS.deleteDir(tmp.newFile("plain")));
    }

    @Test
    public void copiesAndMergesFiles() throws Exception {
        File src = tmp.newFile("src");
        assertTrue(FS.writeFile(src, new StringBuilder("part")));
        File copy = new File(tmp.getRoot(), "copy");
        FS.writeFile(copy, "old text".getBytes());
        // Copying over an existing file replaces its text, so old text becomes part.
        assertTrue(FS.copyFile(src, copy));
        assertEquals("part", read(copy));

        File merged = new File(tmp.getRoot(), "merged");
        // mergeFiles appends and creates the target on the first call, so two merges of part give
        // partpart.
        FS.mergeFiles(merged, src);
        FS.mergeFiles(merged, src);
        assertEquals("partpart", read(merged));
        // A missing source makes copyFile return false.
        assertFalse(FS.copyFile(new File(tmp.getRoot(), "missing"), copy));
    }

    @Test
    public void copiesAnAssetOfTheApp() throws Exception {
        File out = new File(tmp.getRoot(), "version.info");
        // version.info is an asset of the app under test; a name that is not among its assets
        // returns false.
        assertTrue(FS.copyAssetsFile(RuntimeEnvironment.getApplication(), "version.info", out));
        assertTrue(read(out).contains("StoreVerCode=203"));
        assertFalse(FS.copyAssetsFile(RuntimeEnvironment.getApplication(), "none.info", out));
    }

    @Test
    public void readsAtMostTheBufferInOneCall() throws Exception {
        File file = tmp.newFile("data");
        FS.writeFile(file, "abcdef".getBytes());
        char[] data = new char[4];
        // readFile fills at most data.length chars: six bytes into a four-char buffer return 4
        // with abcd, and an empty file returns 0.
        assertEquals(4, FS.readFile(file, data));
        assertArrayEquals("abcd".toCharArray(), data);
        assertEquals(0, FS.readFile(tmp.newFile("empty"), new char[4]));
    }
}
