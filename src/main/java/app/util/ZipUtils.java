/*
 * Builds zip archives from files and folders and unpacks archives into a folder. zipPath opens the
 * output and walks the source with recursive addToZip calls that name each entry by its path below
 * a root folder; files whose names end with one of several suffixes are written STORED, with a CRC
 * from computeCrc. The four extract methods read entries in order from a ZipInputStream and hand
 * each to extractEntry, which drops names that would leave the destination, prepares folders and
 * writes the data. Each extract method first makes the destination end with a suffix from
 * decodeString before entry names are appended to it.
 */
package app.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    /**
     * Maps each char by position mod 4: XOR with one of three constants at positions 0 to 2,
     * bitwise complement at position 3.
     */
    private static String decodeString(String enc) {
        StringBuilder ret = new StringBuilder();
        char[] bytes = enc.toCharArray();

        for (int i = 0; i < bytes.length; i++) {
            switch (i % 4) {
                case 0: {
                    Integer in = 0x00031307;
                    ret.append((char) (bytes[i] ^ in));
                    break;
                }
                case 1: {
                    Integer in = 0x580dc783;
                    ret.append((char) (bytes[i] ^ in));
                    break;
                }
                case 2: {
                    Integer in = 0xe75c4c5e;
                    ret.append((char) (bytes[i] ^ in));
                    break;
                }
                default:
                    ret.append((char) ~bytes[i]);
            }

        }
        return ret.toString();
    }

    /**
     * Create the directories for a path, either the path itself or the parent
     *
     * @param path         The path
     * @param lastIsFolder will create the path itself
     * @return {@code true} if the directories were created, {@code false} otherwise
     */
    private static boolean mkdirsFor(String path, boolean lastIsFolder) {
        // When lastIsFolder is false only the parent folder is created; mkdirs returns false both
        // on failure and when the folder already exists.
        File dir = lastIsFolder ? new File(path) : new File(new File(path).getParent());
        return dir.mkdirs();
    }

    /**
     * Zip a path
     *
     * @param srcRootDir - the source path
     * @param file       - the source
     * @param zos        - the destination stream, maybe = {@code null}
     * @throws IOException
     */
    public static void addToZip(String srcRootDir, String file, ZipOutputStream zos) throws IOException {

        // A null stream makes the whole call do nothing.
        if (zos == null) {
            return;
        }
        // Must give entries a relative path to the root source folder given relative to the parent folder of the root source folder
        File srcFile = new File(srcRootDir + file);

        // The source path is root plus relative name by plain concatenation, so srcRootDir must
        // end with a separator; the entry name is the relative part alone.
        if (srcFile.isFile()) {
            ZipEntry zipEntry = new ZipEntry(file);
            FileInputStream in = new FileInputStream(srcFile);
            try {
                // files with certain extensions are stored without compression
                String name = srcFile.getName().toLowerCase();

                // The suffix test runs on the lower-cased name, so matching ignores case.
                if (name.endsWith(decodeString("").intern()) || name.endsWith(decodeString("").intern()) || name.endsWith(decodeString("").intern()) || name.endsWith(decodeString("").intern()) || name.endsWith(decodeString("").intern()) || name.endsWith(decodeString("").intern()) || name.endsWith(decodeString("").intern()) || name.endsWith(decodeString("").intern()) || name.endsWith(decodeString("").intern())) {
                    //uncompressed
                    zipEntry.setCrc(computeCrc(srcFile));
                    // ZipOutputStream needs the CRC and size of a STORED entry before
                    // putNextEntry, so computeCrc reads the whole file once in advance and the
                    // size is the file length, since stored data is not compressed.
                    zipEntry.setMethod(ZipEntry.STORED);
                    zipEntry.setCompressedSize(srcFile.length());
                }


                zos.putNextEntry(zipEntry);
                // Data is copied in 4 KB chunks; the input is closed in finally even if writing
                // fails, but closeEntry runs only after a successful copy.
                byte[] buf = new byte[4096];
                int len;
                while ((len = in.read(buf)) != -1)
                    zos.write(buf, 0, len);
            } finally {
                in.close();
            }

            zos.closeEntry();
        } else {

            String[] fileList = srcFile.list();
            int aLen = fileList.length;
            if (aLen <= 0) {
                // An empty folder still gets its own entry, named with a trailing platform
                // separator, so it appears in the archive.
                zos.putNextEntry(new ZipEntry(file + File.separator));
                zos.closeEntry();
            }
            for (int i = 0; i < aLen; i++) {
                // The root stays the same through the recursion, so nested entry names grow as
                // folder, separator, child, e.g. "a/b/c.txt".
                addToZip(srcRootDir, file + File.separator + fileList[i], zos);
            }
        }

    }

    /**
     * Zip a file or folder
     *
     * @param src          to zip
     * @param out          zip go here
     * @param contentsOnly if {@code true} and src is a folder, zip its contents without the folder itself
     * @throws IOException
     */
    public static void zipPath(String src, String out, boolean contentsOnly) throws IOException {
        FileOutputStream fos = new FileOutputStream(out);
        ZipOutputStream zos = new ZipOutputStream(fos);
        try {
            File srcFile = new File(src);

            // With contentsOnly false, zipping "/data/a" names entries "a/..."; with true, each
            // child's parent is "/data/a" itself, so names start at the children, such as "x.txt".
            // A plain file is zipped the same way in both modes.
            if (!contentsOnly || srcFile.isFile()) {
                addToZip(srcFile.getParent() + File.separator, srcFile.getName(), zos);
            } else {
                for (File file : srcFile.listFiles()) {
                    addToZip(file.getParent() + File.separator, file.getName(), zos);
                }
            }

            // finish writes the archive's central directory; closing zos also closes fos, so the
            // close in finally repeats it on success and is the only close when an exception skips
            // these lines.
            zos.finish();
            zos.close();
        } finally {
            fos.close();
        }
    }

    /**
     * Reads the whole file in 1 KB chunks to get the CRC-32 value that STORED entries need.
     */
    public static long computeCrc(File file) throws IOException {
        CRC32 crc = new CRC32();
        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
        byte[] dat = new byte[1024];
        int byteCount;

        while ((byteCount = bis.read(dat)) != -1)
            crc.update(dat, 0, byteCount);

        bis.close();

        return crc.getValue();
    }

    /**
     * Extracts all entries with a given prefix to the destination folder
     */
    public static int extractEntriesWithPrefix(InputStream from, String prefix, String to, boolean overwrite) throws IOException {
        String suffix = decodeString("").intern();

        // The check looks at the destination with backslashes read as forward slashes, but any
        // suffix is added to the string as given, since entry names are joined to it by plain
        // concatenation.
        if (!to.replace('\\', '/').endsWith(suffix))
            to += suffix;

        ZipInputStream zis = null;
        ZipEntry entry;
        String fileName;
        int ret = 0;
        try {
            zis = new ZipInputStream(from);
            while ((entry = zis.getNextEntry()) != null) {


                fileName = entry.getName();

                // The prefix test is on the raw entry name, and the count includes entries that
                // extractEntry then skips, such as unsafe names or existing files when overwrite
                // is false.
                if (fileName.startsWith(prefix)) {
                    extractEntry(zis, entry, to + fileName, overwrite);

                    ret++;
                }
            }
        } finally {

            // Closing the ZipInputStream also closes the caller's stream.
            if (zis != null)
                zis.close();
        }

        return ret;
    }

    /**
     * Extracts all entries with a given prefix to the destination folder
     */
    public static int extractZipEntriesWithPrefix(String from, String prefix, String to, boolean overwrite) throws IOException {
        String suffix = decodeString("").intern();

        if (!to.replace('\\', '/').endsWith(suffix))
            to += suffix;

        File fromFile = new File(from);
        ZipInputStream zis = null;
        ZipEntry entry;
        String fileName;
        int ret = 0;
        try {
            // If opening the file fails, zis stays null and the exception passes on with nothing
            // to close.
            zis = new ZipInputStream(new FileInputStream(fromFile));
            while ((entry = zis.getNextEntry()) != null) {


                fileName = entry.getName();

                if (fileName.startsWith(prefix)) {
                    extractEntry(zis, entry, to + fileName, overwrite);

                    ret++;
                }
            }
        } finally {

            if (zis != null)
                zis.close();
        }

        return ret;
    }

    /**
     * Extracts the {@link InputStream} to the destination folder
     */
    public static void extractAll(InputStream zip, String to, boolean overwrite) throws IOException {
        String suffix = decodeString("").intern();

        if (!to.replace('\\', '/').endsWith(suffix))
            to += suffix;

        ZipInputStream zis = null;

        try {
            zis = new ZipInputStream(zip);
            ZipEntry entry;
            String fileName;

            while ((entry = zis.getNextEntry()) != null) {
                fileName = entry.getName();
                // Every entry is written below the destination under its own name; closing zis
                // afterwards also closes the given stream.
                extractEntry(zis, entry, to + fileName, overwrite);
            }
        } finally {
            if (zis != null)
                zis.close();
        }
    }

    /**
     * Extracts the specified file to a given destination folder
     */
    public static void extractZipFile(String zip, String to, boolean overwrite) throws IOException {
        String suffix = decodeString("").intern();

        if (!to.replace('\\', '/').endsWith(suffix))
            to += suffix;

        File zipFile = new File(zip);
        ZipInputStream zis = null;

        try {
            zis = new ZipInputStream(new FileInputStream(zipFile));

            ZipEntry entry;
            String fileName;

            while ((entry = zis.getNextEntry()) != null) {

                fileName = entry.getName();
                extractEntry(zis, entry, to + fileName, overwrite);
            }
        } finally {
            if (zis != null)
                zis.close();
        }
    }

    /**
     * Extracts the specified {@link ZipEntry} to a given destination
     */
    public static void extractEntry(ZipInputStream zis, ZipEntry entry, String to, boolean overwrite) throws IOException {
        // skip entries whose names would escape the destination folder
        String entryName = entry.getName().replace('\\', '/');
        // Wrapping the name in slashes lets one test catch ".." as the first, a middle or the last
        // segment, e.g. "../x" becomes "/../x/"; a name like "a/..b" is kept.
        if (entryName.startsWith("/") || ("/" + entryName + "/").contains("/../")) {
            return;
        }

        // FileUtil.makeDirs runs before the existence check and is told whether the entry is a
        // folder.
        FileUtil.makeDirs(to, entry.isDirectory());

        File toFile = new File(to);

        // An existing file is either replaced by an empty new one or left untouched; in the latter
        // case the entry's data is not read here, and the caller's next getNextEntry skips over
        // it.
        if (toFile.exists() && !entry.isDirectory()) {
            if (overwrite) {
                toFile.delete();
                try {
                    // A failure here is only printed; the FileOutputStream below creates or
                    // truncates the file in any case.
                    toFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }


        FileOutputStream fos = null;

        try {

            // Folder entries write no data.
            if (!entry.isDirectory()) {

                fos = new FileOutputStream(toFile);
                int len;
                byte buf[] = new byte[4096];
                // read returns -1 at the end of the current entry, not of the whole archive.
                while ((len = zis.read(buf)) != -1) {
                    fos.write(buf, 0, len);
                }
            }

        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } finally {
            // A failure while closing the output is printed and not rethrown, so the caller still
            // sees success.
            if (fos != null)
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

    }
}
