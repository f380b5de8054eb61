/*
 * Connect step of a task: attach calls init, start calls connect, release calls stop, isActive
 * reports checkTimeout, and cancel calls onOverTime.
 */
package com.torsano.accesscontrol.task;

/**
 * 连接步骤
 */
public interface ConnectStrategy extends TaskControl {

    void init(TaskHost host);

    void connect();

    void stop();

    boolean checkTimeout();

    void onOverTime();

    @Override
    default void attach(TaskHost host) {
        init(host);
    }

    @Override
    default void start() {
        connect();
    }

    @Override
    default void release() {
        stop();
    }

    @Override
    default boolean isActive() {
        return checkTimeout();
    }

    @Override
    default void cancel() {
        onOverTime();
    }
}
