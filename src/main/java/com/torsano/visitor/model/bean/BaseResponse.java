/*
 * Generic response wrapper: data carries the typed payload, code is kept as a string, and only
 * desc can be changed after parsing.
 */
package com.torsano.visitor.model.bean;

/**
 * 服务端通用返回: {"code","desc","data"}
 */
public class BaseResponse<T> extends BaseModel {

    private String code;
    private String desc;
    private T data;

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public T getData() {
        return data;
    }
}
