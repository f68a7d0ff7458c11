/*
 * Extracts zip archives to a folder, either fully or only entries whose name contains given text,
 * and builds zip archives from files and folders. Every path and entry name is re-decoded between
 * ISO-8859-1 and GB2312 byte views before use. During extraction, each destination is checked with
 * isInsideFolder against the target folder before anything is written. Building walks each source
 * recursively through zipFile into one shared ZipOutputStream that zipFiles opens, closes and, on
 * failure, deletes.
 */
package net.fentalio.vsfa;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import net.fentalio.framework.utils.StreamUtils;

public class VSfaZipControl {

    /**
     * Sizes every copy buffer and buffered stream in this class; each extracted entry or
     * compressed file allocates a fresh buffer of this size.
     */
    private static final int BUFF_SIZE = 1024 * 1024; // 1M Byte

    /**
     * 获取Zip文件内entry列表
     */
    public static Enumeration<?> getEntriesEnumeration(File zipFile) throws IOException {
        // The entries are copied into a list before the archive is closed in finally, so the
        // returned enumeration stays usable after the ZipFile is gone.
        ZipFile zf = new ZipFile(zipFile);
        try {
            return Collections.enumeration(Collections.list(zf.entries()));
        } finally {
            StreamUtils.closeQuietly(zf);
        }
    }

    /**
     * Zip文件内entry的列表
     */
    public static ArrayList<String> getEntriesNames(File zipFile) throws IOException {
        // Opens and closes the archive once via getEntriesEnumeration, then maps each entry
        // through getEntryName in archive order; an archive with no entries gives an empty list.
        ArrayList<String>  entryNames = new ArrayList<String>();
        Enumeration<?> entries = getEntriesEnumeration(zipFile);
        while (entries.hasMoreElements()) {
            ZipEntry entry = ((ZipEntry)entries.nextElement());
            entryNames.add(getEntryName(entry));
        }
        return entryNames;
    }

    /**
     * Zip文件内entry的注释
     */
    public static String getEntryComment(ZipEntry entry) throws UnsupportedEncodingException {
        String comment = entry.getComment();
        // A null comment passes through as null; any other comment gets the same byte conversion
        // as getEntryName.
        return comment == null ? null : new String(comment.getBytes("GB2312"), "8859_1");
    }

    /**
     * Zip文件内entry的名称
     */
    public static String getEntryName(ZipEntry entry) throws UnsupportedEncodingException {
        // Takes the GB2312 bytes of the name and decodes them as ISO-8859-1, so each byte becomes
        // one char; a pure ASCII name comes back unchanged because both encodings map ASCII bytes
        // identically.
        return new String(entry.getName().getBytes("GB2312"), "8859_1");
    }

    /**
     * 解压Zip文件
     *
     * @param zipFile    待解压的zip文件
     * @param folderPath 解压到的目录
     */
    public static void upZipFile(File zipFile, String folderPath) throws IOException {
        File desDir = new File(folderPath);
        if (!desDir.exists()) {
            desDir.mkdirs();
        }
        // Built with the same re-decoding as the destination path below, so the containment check
        // compares two strings transformed the same way.
        File baseDir = new File(new String((folderPath + File.separator).getBytes("8859_1"), "GB2312"));
        ZipFile zf = new ZipFile(zipFile);
        for (Enumeration<?> entries = zf.entries(); entries.hasMoreElements(); ) {
            ZipEntry entry = ((ZipEntry) entries.nextElement());
            InputStream in = zf.getInputStream(entry);
            String str = folderPath + File.separator + entry.getName();

            str = new String(str.getBytes("8859_1"), "GB2312");
            // str.getBytes("GB2312"), "8859_1" 输出
            // str.getBytes("8859_1"), "GB2312" 输入
            File desFile = new File(str);
            // A failing check closes the entry stream and the archive before throwing; entries
            // extracted earlier in the loop stay on disk.
            if (!isInsideFolder(baseDir, desFile)) {
                in.close();
                StreamUtils.closeQuietly(zf);
                throw new IOException("Zip entry is outside of the target folder: " + entry.getName());
            }
            // Directory entries only create the folder and release their stream; nothing is
            // written for them.
            if (entry.isDirectory()) {
                desFile.mkdirs();
                in.close();
                continue;
            }
            // Parent folders are created here because a file entry may come before, or without, an
            // entry for its directory.
            if (!desFile.exists()) {
                File fileParentDir = desFile.getParentFile();
                if (!fileParentDir.exists()) {
                    fileParentDir.mkdirs();
                }
                desFile.createNewFile();
            }
            OutputStream out = null;
            try {
                // FileOutputStream truncates an existing file, so files already in the folder are
                // overwritten.
                out = new FileOutputStream(desFile);
                byte[] buffer = new byte[BUFF_SIZE];
                int realLength = 0;
                while ((realLength = in.read(buffer)) > 0) {
                    out.write(buffer, 0, realLength);
                }
            } catch (IOException e) {
                StreamUtils.closeQuietly(zf);
                throw e;
            } finally {
                in.close();
                if (out != null) {
                    out.close();
                }
            }
        }
        StreamUtils.closeQuietly(zf);
    }

    /**
     * 解压Zip文件内名称包含指定文字的文件至目标文件夹
     *
     * @param zipFile    待解压的zip文件
     * @param folderPath 解压到的目录
     * @param fileName   entry名称需包含的文字
     * @return 返回解压出的文件列表
     */
    public static ArrayList<File> upZipSelectedFile(File zipFile, String folderPath, String fileName) throws IOException {
        // Matching is a case-sensitive substring test on the raw entry name: fileName "report"
        // matches "docs/report.txt" and "old_report.csv". The returned files are in archive order,
        // and the list is empty when nothing matches.
        ArrayList<File> outFileList = new ArrayList<>();
        File desDir = new File(folderPath);
        if (!desDir.exists()) {
            desDir.mkdir();
        }
        File baseDir = new File(new String((folderPath + File.separator).getBytes("8859_1"), "GB2312"));
        ZipFile zf = new ZipFile(zipFile);
        for (Enumeration<?> entries = zf.entries(); entries.hasMoreElements(); ) {
            ZipEntry entry = ((ZipEntry) entries.nextElement());
            // Unmatched entries are skipped before their stream is opened, so they are never read.
            if (!entry.getName().contains(fileName)) {
                continue;
            }
            InputStream in = zf.getInputStream(entry);
            String str = folderPath + File.separator + entry.getName();
            str = new String(str.getBytes("8859_1"), "GB2312");
            // str.getBytes("GB2312"), "8859_1" 输出
            // str.getBytes("8859_1"), "GB2312" 输入
            File desFile = new File(str);
            if (!isInsideFolder(baseDir, desFile)) {
                in.close();
                StreamUtils.closeQuietly(zf);
                throw new IOException("Zip entry is outside of the target folder: " + entry.getName());
            }
            if (!desFile.exists()) {
                File fileParentDir = desFile.getParentFile();
                if (!fileParentDir.exists()) {
                    fileParentDir.mkdirs();
                }
                desFile.createNewFile();
            }
            OutputStream out = null;
            try {
                out = new FileOutputStream(desFile);
                byte[] buffer = new byte[BUFF_SIZE];
                int realLength;
                while ((realLength = in.read(buffer)) > 0) {
                    out.write(buffer, 0, realLength);
                }
            } catch (IOException e) {
                StreamUtils.closeQuietly(zf);
                throw e;
            } finally {
                in.close();
                if (out != null) {
                    out.close();
                }
            }

            // A file is listed only after its copy finished and its streams were closed.
            outFileList.add(desFile);
        }
        StreamUtils.closeQuietly(zf);
        return outFileList;
    }

    /**
     * Both paths are canonicalized, which resolves "." and ".." and symbolic links; the trailing
     * separator keeps a sibling with a shared prefix out. With folder /data/out, entry "../out2/a"
     * becomes /data/out2/a, which lacks the prefix "/data/out/", so the result is false; the
     * folder itself is also false.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String folderPath = folder.getCanonicalPath();
        String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
        return file.getCanonicalPath().startsWith(prefix);
    }

    /**
     * 压缩文件和文件夹
     *
     * @param fileObject
     *            要压缩的文件或文件夹
     * @param targetZipFile
     *            生成的Zip文件
     * @param outZipObject
     *            Zip输出流
     * @param parentName
     *            上级entry名称
     * @throws IOException
     */
    private static void zipFile(File fileObject, File targetZipFile, ZipOutputStream outZipObject, String parentName) throws IOException
    {
        // Recursive step of zipFiles; a missing source is skipped silently.
        if (!fileObject.exists()) {
            return;
        }
        if(fileObject.getName().toLowerCase(Locale.ROOT).endsWith(".zip")){
            //跳过zip文件, 以免递归压缩到正在生成的zip文件自身时使其损坏
            return;
        }
        // Compares absolute paths so the archive being written is skipped even when its name does
        // not end in ".zip".
        if(fileObject.getAbsolutePath().equals(targetZipFile.getAbsolutePath())) {
            return;
        }

        // The separator is added only under a non-blank parent, so top-level sources get bare
        // names; parent "docs" and file "a.txt" give "docs" + File.separator + "a.txt", which uses
        // a backslash on Windows.
        String zipEntryName = parentName + (parentName.trim().length() == 0 ? "" : File.separator) + fileObject.getName();
        zipEntryName = new String(zipEntryName.getBytes("8859_1"), "GB2312"); //处理中文文件名乱码
        // Folders add no entry of their own, so an empty folder leaves nothing in the archive; a
        // null listFiles result is treated as empty.
        if (fileObject.isDirectory()) {
            File[] files = fileObject.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    zipFile(file, targetZipFile, outZipObject, zipEntryName);
                }
            }
        }
        else {
            // The input file is closed in finally even if writing fails; the entry is closed only
            // after a full copy.
            byte[] buffer = new byte[BUFF_SIZE];
            BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(fileObject), BUFF_SIZE);
            try {
                outZipObject.putNextEntry(new ZipEntry(zipEntryName));
                int length;
                while ((length = inputStream.read(buffer)) != -1) {
                    outZipObject.write(buffer, 0, length);
                }
            } finally {
                inputStream.close();
            }
            outZipObject.flush();
            outZipObject.closeEntry();
        }

    }

    /**
     * Each source file or folder is placed at the archive root, and an existing targetZipFile is
     * overwritten. Sources that do not exist are skipped silently.
     */
    public static void zipFiles(Collection<File> srcFiles, File targetZipFile) throws IOException {
        zipFiles(srcFiles, targetZipFile, null);
    }

    public static void zipFiles(Collection<File> srcFiles, File targetZipFile,String comment) throws IOException {
        // The stream is opened before the try, so a failure to open the target throws without
        // deleting anything; an existing target is truncated.
        ZipOutputStream outZipObject = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(targetZipFile), BUFF_SIZE));
        outZipObject.setMethod(ZipOutputStream.DEFLATED);
        outZipObject.setLevel(Deflater.BEST_COMPRESSION);
        try {
            for (File file : srcFiles) {
                zipFile(file, targetZipFile, outZipObject,"");
            }
            // Set before close because the archive comment is written with the central directory
            // when the stream finishes.
            outZipObject.setComment(comment);
            outZipObject.close();
        } catch (IOException e) {
            StreamUtils.closeQuietly(outZipObject);
            targetZipFile.delete();
            throw e;
        }
    }
}
