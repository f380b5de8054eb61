package com.torsano.visitor.callback;

/**
 *	结果通知
 */
public interface ResultListener {

    /**
     *	通知结果
     * @param code 错误码
     * @param message 结果描述
     */
    void onResult(int code, String message);

}
