package net.fentalio.framework.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件的复制、移动、删除与文件名处理
 */
public final class FileUtils {
    private FileUtils() {
    }

    public static boolean exists(@Nullable String filePath) {
        return filePath != null && filePath.length() > 0 && new File(filePath).exists();
    }

    /**
     * 扩展名(含点，小写)，如".jpg"；没有扩展名时返回""
     */
    @NonNull
    public static String getExtension(@Nullable File file) {
        return file == null ? "" : getExtension(file.getName());
    }

    @NonNull
    public static String getExtension(@Nullable String fileName) {
        if (fileName == null) {
            return "";
        }
        String name = new File(fileName).getName();
        int index = name.lastIndexOf('.');
        return index < 0 ? "" : name.substring(index).toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * 去掉目录与扩展名后的文件名，如 /a/b/c.jpg 返回 c
     */
    @NonNull
    public static String getFileNameWithoutExtension(@Nullable String filePath) {
        if (filePath == null) {
            return "";
        }
        String name = filePath;
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        if (slash >= 0) {
            name = name.substring(slash + 1);
        }
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    @NonNull
    public static String getFileNameWithoutExtension(@Nullable File file) {
        return file == null ? "" : getFileNameWithoutExtension(file.getName());
    }

    public static void copyFile(@NonNull File srcFile, @NonNull File destFile) throws IOException {
        if (!srcFile.isFile()) {
            throw new IOException("Source '" + srcFile + "' is not a file");
        }
        File parent = destFile.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs() && !parent.isDirectory()) {
            throw new IOException("Cannot create directory " + parent);
        }
        try (InputStream in = new FileInputStream(srcFile); OutputStream out = new FileOutputStream(destFile, false)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        //noinspection ResultOfMethodCallIgnored
        destFile.setLastModified(srcFile.lastModified());
    }

    /**
     * 先尝试重命名，不行再复制后删除源文件
     */
    public static void moveFile(@NonNull File srcFile, @NonNull File destFile) throws IOException {
        if (destFile.exists()) {
            throw new IOException("Destination '" + destFile + "' already exists");
        }
        File parent = destFile.getParentFile();
        if (parent != null && !parent.exists()) {
            //noinspection ResultOfMethodCallIgnored
            parent.mkdirs();
        }
        if (!srcFile.renameTo(destFile)) {
            copyFile(srcFile, destFile);
            if (!srcFile.delete()) {
                //noinspection ResultOfMethodCallIgnored
                destFile.delete();
                throw new IOException("Failed to delete original file '" + srcFile + "' after copy to '" + destFile + "'");
            }
        }
    }

    /**
     * 删除文件或整个目录，失败时抛出IOException
     */
    public static void forceDelete(@NonNull File file) throws IOException {
        if (!file.exists()) {
            throw new IOException("File does not exist: " + file);
        }
        if (!deleteRecursively(file)) {
            throw new IOException("Unable to delete: " + file);
        }
    }

    /**
     * 删除文件或整个目录，不抛出异常；不存在或删除失败时返回false
     */
    public static boolean deleteQuietly(@Nullable File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        try {
            return deleteRecursively(file);
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean deleteQuietly(@Nullable String filePath) {
        return filePath != null && filePath.length() > 0 && deleteQuietly(new File(filePath));
    }

    /**
     * 删除目录下(含子目录)最后修改时间早于days天前的文件，返回删除的个数
     */
    public static int deleteAllOldFile(int days, @Nullable File dir) {
        if (dir == null || !dir.isDirectory()) {
            return 0;
        }
        long deadline = System.currentTimeMillis() - days * 24L * 60 * 60 * 1000;
        int count = 0;
        File[] files = dir.listFiles();
        if (files == null) {
            return 0;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                count += deleteAllOldFile(days, file);
            } else if (file.lastModified() < deadline && file.delete()) {
                count++;
            }
        }
        return count;
    }

    private static boolean deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        return file.delete();
    }
}
