/*
 * Groups runtime permissions by feature so each group can be requested together. Each getter
 * returns a new array, so a caller may change it freely.
 */
package com.torsano.visitor.model.config;

import android.Manifest;

/**
 * 运行时权限
 */
public class PermissionConfig {

    /**
     * 扫描门禁（蓝牙扫描需要定位权限）
     */
    public static String[] getScanPermissions() {
        return new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    }

    /**
     * 设备标识和安装包、截图存储
     */
    public static String[] getAppPermissions() {
        return new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    /**
     * 可视对讲
     */
    public static String[] getCallPermissions() {
        return new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
    }
}
