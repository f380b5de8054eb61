/*
 * Treats a server response as successful only when it exists and its code is the string "200".
 */
package com.torsano.visitor.utils;

import com.torsano.visitor.model.bean.BaseResponse;

/**
 * 服务返回判断
 */
public class ResponseUtils {

    /**
     * 业务成功: code 为 "200"
     */
    public static boolean isSuccess(BaseResponse response) {
        return response != null && "200".equals(response.getCode());
    }
}
