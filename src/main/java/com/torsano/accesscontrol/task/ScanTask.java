/*
 * Runnable work item that carries an untyped payload, which can be set before it runs.
 */
package com.torsano.accesscontrol.task;

/**
 * 在任务线程上依次执行的一项工作，可携带数据
 */
public abstract class ScanTask implements Runnable {

    private Object payload;

    public Object getPayload() {
        return payload;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }
}
