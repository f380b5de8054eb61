/*
 * Operate step such as opening a door: start runs execute, release runs destroy, and cancel runs
 * onTimeout. By default it never times out and needs Bluetooth.
 */
package com.torsano.accesscontrol.task;

/**
 * 操作步骤（开门等）
 */
public interface OperateControl extends TaskControl {

    void execute();

    void destroy();

    void onTimeout();

    default boolean checkTimeout() {
        return false;
    }

    default void retryDiscovery() {
    }

    default boolean requiresBluetooth() {
        return true;
    }

    @Override
    default void start() {
        execute();
    }

    @Override
    default void release() {
        destroy();
    }

    @Override
    default boolean isActive() {
        return checkTimeout();
    }

    @Override
    default void cancel() {
        onTimeout();
    }
}
