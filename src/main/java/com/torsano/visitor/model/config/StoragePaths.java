/*
 * Constant relative directory paths, each a folder name joined to a subfolder with the platform
 * separator.
 */
package com.torsano.visitor.model.config;

import java.io.File;

/**
 * 公共强制文件存储路径
 */
public interface StoragePaths {

    /**
     * Fields declared in an interface are implicitly public, static and final.
     */
    interface Dirs {
        public String talkbackDirPath = "oevisitor"
                + File.separator + "talkback";

        public String apkDirPath = "oevisitor"
                + File.separator + "apk";
        public String imgCacheDirPath = "oevisitor"
                + File.separator + "imgcache";
        public String qiniuCacheDirPath = "talkback"
                + File.separator + "qiniucache";
    }

}
