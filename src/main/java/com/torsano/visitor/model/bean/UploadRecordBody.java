/*
 * Wraps one string, named as a record list, in a Serializable holder with a getter and setter.
 */
package com.torsano.visitor.model.bean;

import java.io.Serializable;

public class UploadRecordBody implements Serializable {
    private String recordListStr;

    public String getRecordListStr() {
        return recordListStr;
    }

    public void setRecordListStr(String recordListStr) {
        this.recordListStr = recordListStr;
    }
}
