/*
 * Scan step: release runs destroy, isActive reports checkOvertime, and cancel runs onTimeout;
 * attach and start are left to implementors.
 */
package com.torsano.accesscontrol.task;

/**
 * 扫描步骤
 */
public interface ScanControl extends TaskControl {

    boolean checkOvertime();

    void destroy();

    void onTimeout();

    @Override
    default void release() {
        destroy();
    }

    @Override
    default boolean isActive() {
        return checkOvertime();
    }

    @Override
    default void cancel() {
        onTimeout();
    }
}
