package com.torsano.accesscontrol.access;

import android.content.Context;

import com.torsano.accesscontrol.AccessControlManager;
import com.torsano.accesscontrol.task.ScanCache;

import java.util.List;

/**
 * 门禁控制驱动，用于每个控制厂家控制和检查权限的具体实现
 */
public interface AccessDriver {


    /**
     * 启动开门驱动。
     * @param context 打开门禁activity
     * @param unitID 小区ID
     * @param scanCache 扫描设备缓存
     * @param deviceIDList 设备信息Id列表
     * @param delayMillis 延迟扫描时间
     */
    public void startOpen(Context context, int unitID, ScanCache scanCache, List<Long> deviceIDList, long delayMillis);

    /**
     * 检查门禁权限
     * @param device 门禁设备
     * @return 是否允许开门
     */
    public boolean checkAccess(String device, int requestCode);

    /**
     * 提供门禁扫描过程中需要展示的通知
     */
    public void showNotice(Context context,AccessControlManager.Notice notice);

    /**
     * 用灵活对象目标构建门禁目标
     * @param args 目标如何构造，由使用者（开门activity）自行定义
     * @return 构造的门禁通用对象，用于后续门禁操作。
     */
    public AccessTarget authenticate(Object ...args);

}
