/*
 * Round-trips files through ZipUtils. It zips a folder and extracts it, keeps or replaces existing
 * files by a flag, and extracts only entries under a prefix. It also checks that entries climbing
 * out of the target are not written, that a damaged entry fails, and that computeCrc matches
 * CRC32.
 */
package app.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes text at a path under the temporary root, creating parent folders first.
     */
    private File write(String path, String text) throws Exception {
        File f = new File(tmp.getRoot(), path);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
        return f;
    }

    private String read(File dir, String path) throws Exception {
        return Files.readString(new File(dir, path).toPath());
    }

    @Test
    public void zipPathThenExtractGivesBackTheFiles() throws Exception {
        write("src/a.txt", "alpha");
        write("src/sub/deep/b.png", "beta");
        String zip = tmp.getRoot() + "/out.zip";
        // Entries are stored relative to src, so a.txt lands straight under the target.
        ZipUtils.zipPath(tmp.getRoot() + "/src", zip, true);

        File out = new File(tmp.getRoot(), "x/y");
        // The target x/y does not exist and is created by the extraction.
        ZipUtils.extractZipFile(zip, out + "/", false);
        assertEquals("alpha", read(out, "a.txt"));
        assertEquals("beta", read(out, "sub/deep/b.png"));

        write("x/y/a.txt", "kept");
        // With the flag false, an existing a.txt is left as it is.
        ZipUtils.extractZipFile(zip, out + "/", false);
        assertEquals("kept", read(out, "a.txt"));
        ZipUtils.extractZipFile(zip, out + "/", true);
        assertEquals("alpha", read(out, "a.txt"));
    }

    @Test
    public void prefixedEntriesOnlyAndNoClimbingOut() throws Exception {
        File zip = tmp.newFile("p.zip");
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
            // The last name leads out of the target folder.
            for (String name : new String[] {"keep/1.txt", "keep/2.txt", "other/3.txt", "../evil.txt"}) {
                zos.putNextEntry(new ZipEntry(name));
                zos.write(name.getBytes());
                zos.closeEntry();
            }
        }
        File out = tmp.newFolder("out");
        // Two entries start with keep/, and they keep their full names under out.
        assertEquals(2, ZipUtils.extractZipEntriesWithPrefix(zip.getPath(), "keep/", out + "/", false));
        assertEquals("keep/2.txt", read(out, "keep/2.txt"));
        assertFalse(new File(out, "other").exists());
        ZipUtils.extractZipFile(zip.getPath(), out + "/", false);
        assertEquals("other/3.txt", read(out, "other/3.txt"));
        // out is inside the temporary root, so the parent-relative entry would land at the root's
        // evil.txt if it were written.
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
    }

    @Test
    public void readErrorInAnEntryIsThrownNotCounted() throws Exception {
        write("src/a.txt", "hello archive");
        File zip = new File(tmp.getRoot(), "bad.zip");
        ZipUtils.zipPath(tmp.getRoot() + "/src", zip.getPath(), true);
        byte[] bytes = Files.readAllBytes(zip.toPath());
        // ISO_8859_1 maps each byte to one char, so a char index found here is also the byte
        // offset. The text must therefore appear literally, with the entry stored uncompressed.
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        bytes[text.indexOf("hello archive")] = 'j'; // the stored data no longer matches its CRC
        Files.write(zip.toPath(), bytes);
        String out = tmp.newFolder("out") + "/";
        // An empty prefix takes every entry, and the bad CRC surfaces as a ZipException rather
        // than a lower count.
        assertThrows(ZipException.class, () -> ZipUtils.extractZipEntriesWithPrefix(zip.getPath(), "", out, false));
    }

    @Test
    public void computeCrcMatchesCrc32() throws Exception {
        byte[] data = new byte[5000];
        // Multiplying by 31 and keeping the low byte gives varied data across all 5000 bytes.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 31);
        File f = tmp.newFile();
        Files.write(f.toPath(), data);
        CRC32 crc = new CRC32();
        crc.update(data);
        assertEquals(crc.getValue(), ZipUtils.computeCrc(f));
    }
}
