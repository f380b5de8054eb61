/*
 * Response body carrying an error code and message, read through getters only.
 */
package com.torsano.visitor.base;

/**
 * 旧版服务返回: {"errcode","errmsg"}
 */
public class HttpResponse {

    private int errcode;
    private String errmsg;

    public int getErrcode() {
        return errcode;
    }

    public String getErrmsg() {
        return errmsg;
    }
}
