/*
 * Single-method callback invoked when a task has finished.
 */
package com.torsano.accesscontrol.task;

/**
 * 任务结束时的回调
 */
public interface OperationCallback {
    void onFinished();
}
