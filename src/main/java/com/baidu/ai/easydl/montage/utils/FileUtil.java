package com.baidu.ai.easydl.montage.utils;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * 拼接任务目录下的文件读写
 */
public class FileUtil {

    public static boolean makeDir(String dirPath) {
        File dir = new File(dirPath);
        return dir.isDirectory() || dir.mkdirs();
    }

    public static void createFile(String filePath) throws IOException {
        File file = new File(filePath);
        if (file.exists()) {
            return;
        }
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        if (!file.createNewFile()) {
            throw new IOException("create file failed: " + filePath);
        }
    }

    public static boolean isFileExist(String filePath) {
        return filePath != null && new File(filePath).exists();
    }

    public static boolean deleteFile(String filePath) {
        File file = new File(filePath);
        return file.isFile() && file.delete();
    }

    /**
     * 在后台线程中删除整个目录
     */
    public static void deleteDirAsync(final String dirPath) {
        final File dir = new File(dirPath);
        if (!dir.exists()) {
            return;
        }
        // Renamed first, so a directory made again under the same path right after is not deleted.
        final File trash = new File(dirPath + ".del" + System.nanoTime());
        final File target = dir.renameTo(trash) ? trash : dir;
        new Thread("DeleteDir") {
            @Override
            public void run() {
                deleteRecursively(target);
            }
        }.start();
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /**
     * 目录下以suffix结尾的文件名（不含目录）
     */
    public static List<String> listFilenameWithSuffix(String dirPath, String suffix) {
        List<String> names = new ArrayList<>();
        File[] files = new File(dirPath).listFiles();
        if (files == null) {
            return names;
        }
        for (File file : files) {
            if (file.isFile() && file.getName().endsWith("." + suffix)) {
                names.add(file.getName());
            }
        }
        return names;
    }

    private static byte[] readBytes(String filePath) throws IOException {
        File file = new File(filePath);
        byte[] data = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int offset = 0;
            int n;
            while (offset < data.length && (n = in.read(data, offset, data.length - offset)) != -1) {
                offset += n;
            }
        }
        return data;
    }

    public static String readJsonFile(String filePath) throws IOException {
        return new String(readBytes(filePath), StandardCharsets.UTF_8);
    }

    public static void writeFileContent(String filePath, String content) throws IOException {
        File parent = new File(filePath).getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(filePath, false)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    public static String readImageToBase64(String filePath) throws IOException {
        return Base64.encodeToString(readBytes(filePath), Base64.NO_WRAP);
    }
}
