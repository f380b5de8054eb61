/*
 * Builds absolute file paths under external storage, creating the parent directory first; the
 * client account file lives in the image cache directory and the talkback snapshot in the talkback
 * directory.
 */
package com.torsano.visitor.utils;

import android.os.Environment;

import com.torsano.visitor.model.config.StoragePaths;

import java.io.File;

/**
 * 文件存储路径
 */
public class StorageUtils {

    /**
     * 保存客户端账号的文件
     */
    public static String getUuidFile() {
        return getPath(StoragePaths.Dirs.imgCacheDirPath, ".uuid");
    }

    /**
     * 对讲截图文件
     */
    public static String getTalkbackImagePath() {
        return getPath(StoragePaths.Dirs.talkbackDirPath, "talkback.jpg");
    }

    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    private static String getPath(String dirPath, String fileName) {
        File dir = new File(Environment.getExternalStorageDirectory(), dirPath);
        // When the directory is missing and can't be created the path is null, which fileExists
        // reports as false.
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        return new File(dir, fileName).getAbsolutePath();
    }
}
