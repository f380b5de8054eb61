/*
 * Serializes any subclass instance to a JSON string, building a new Gson on each call.
 */
package com.torsano.visitor.model.bean;

import com.google.gson.GsonBuilder;

import java.io.Serializable;

/**
 * 数据模型基类，可转换为JSON
 */
public class BaseModel implements Serializable {

    public String toJson() {
        return new GsonBuilder().create().toJson(this);
    }

}
