/*
 * Plain data holder for an upload call: two public string fields, plus xid and isCallBack, which
 * are reached through getters and setters.
 */
package com.torsano.visitor.model.request;

public class UploadRequest {

    public String json;
    public String biz;
    private String xid;
    private String isCallBack;

    public String getIsCallBack() {
        return isCallBack;
    }

    public String getXid() {
        return xid;
    }

    public void setIsCallBack(String callBack) {
        isCallBack = callBack;
    }

    public void setXid(String xId) {
        xid = xId;
    }
}
