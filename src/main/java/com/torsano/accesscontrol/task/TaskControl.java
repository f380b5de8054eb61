/*
 * Lifecycle of a task's current step: attach to the host, start, poll isActive, cancel on timeout,
 * then release.
 */
package com.torsano.accesscontrol.task;

/**
 * 任务当前步骤（扫描、连接、操作）的控制
 */
public interface TaskControl {

    void attach(TaskHost host);

    void start();

    void release();

    /**
     * 步骤已超时：任务随后调用 cancel() 并结束
     */
    boolean isActive();

    void cancel();
}
