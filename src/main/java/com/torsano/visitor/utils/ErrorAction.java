/*
 * Turns any Throwable from an Rx subscription into a log line and a service-error toast.
 */
package com.torsano.visitor.utils;

import android.content.Context;

import com.torsano.visitor.R;

import java.lang.ref.WeakReference;

import rx.functions.Action1;

/**
 * 服务调用出错(网络、解析等异常)的处理, 与 BaseAction 配对使用
 */
public class ErrorAction implements Action1<Throwable> {

    /**
     * A weak reference keeps a late error from holding the context alive; once the context is
     * gone, only the log line remains.
     */
    private WeakReference<Context> mContext;

    public ErrorAction(Context context) {
        this.mContext = new WeakReference<>(context);
    }

    @Override
    public void call(Throwable throwable) {
        onError(throwable);
    }

    public void onError(Throwable throwable) {
        LogUtils.error("ErrorAction", "onError: " + throwable);
        Context context = mContext.get();
        if (context != null) {
            DeviceUtils.showToast(context, R.string.msg_service_error);
        }
    }
}
