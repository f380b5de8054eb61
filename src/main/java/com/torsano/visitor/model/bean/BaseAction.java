/*
 * An RxJava Action1 that sorts each emitted result into success or failure before calling the
 * subclass callbacks. call first drops the result if the held Context has been collected or its
 * BaseActivity is destroyed. It then sorts by type: null is a failure, HttpResponse is judged by
 * error code, BaseResponse by ResponseUtils.isSuccess, and anything else is a success. By default
 * a failure shows a toast chosen by error code. Subclasses must implement onSuccessedCall and may
 * override onFailedCall and onCompletedCall.
 */
package com.torsano.visitor.model.bean;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.torsano.visitor.R;
import com.torsano.visitor.base.BaseActivity;
import com.torsano.visitor.base.HttpResponse;
import com.torsano.visitor.utils.DeviceUtils;
import com.torsano.visitor.utils.ResponseUtils;
import com.squareup.okhttp.ResponseBody;

import java.lang.ref.WeakReference;

import rx.functions.Action1;

/**
 * 服务调用中心类,专门处理请求执行失败(包括业务请求失败)的情况
 */
public abstract class BaseAction<T> implements Action1<T> {

    /**
     * Held weakly so a pending request does not keep an Activity alive; once the Context is
     * collected, call does nothing.
     */
    private WeakReference<Context> mContext;
    private Gson gson = new Gson();

    public BaseAction(Context context) {
        this.mContext = new WeakReference<>(context);
    }

    private Context getContext() {
        return mContext != null ? mContext.get() : null;
    }

    /**
     * onCompletedCall runs after whichever branch ran, but not after the early returns, so it is
     * skipped when the page is gone.
     */
    @Override
    public void call(T t) {
        if (mContext == null) {
            return;
        }
        Context context = mContext.get();
        if (context == null) {
            return;
        }
        if (context instanceof BaseActivity) {
            if (((BaseActivity) context).isDestroyed()) {
                // 页面已经被销毁了
                return;
            }
        }
        if (t == null) {
            onFailedCall(t);
        } else if (t instanceof HttpResponse) {
            // Codes 22000, 24041 and 24127 count as success, so a response with 24041 goes to
            // onSuccessedCall. Any other code, such as 24005, goes to onFailedCall and from there
            // to handleBaseFailed.
            if (((HttpResponse) t).getErrcode() == 22000
                    || ((HttpResponse) t).getErrcode() == 24041
                    || ((HttpResponse) t).getErrcode() == 24127) {
                onSuccessedCall(t);
            } else {
                onFailedCall(t);
            }
        } else if (t instanceof BaseResponse) {
            // 带有业务错误的情况
            if (ResponseUtils.isSuccess((BaseResponse) t)) {
                onSuccessedCall(t);
            } else {
                onFailedCall(t);
            }
        } else if (t instanceof ResponseBody) {
            if (t == null) {
                onFailedCall(t);
            } else {
                onSuccessedCall(t);
            }
        } else {
            // 其他类型直接视为成功
            onSuccessedCall(t);
        }

        onCompletedCall(t);
    }

    public abstract void onSuccessedCall(T t);

    /**
     * A null result shows the response-null string resource, and BaseResponse and HttpResponse go
     * to their own handlers. A result of any other type shows nothing.
     */
    public void onFailedCall(T t) {
        if (t == null) {
            DeviceUtils.showToast(getContext(), R.string.error_http_response_null);
        } else if (t instanceof BaseResponse){
            handleDataFailed((BaseResponse) t);
        } else if (t instanceof HttpResponse) {
            handleBaseFailed((HttpResponse) t);
        }
    }

    public void onCompletedCall(T t) {

    }

    /**
     * Maps known HttpResponse error codes to fixed messages. An unknown code shows the server's
     * errmsg, or a generic failure message when errmsg is null or empty.
     */
    private void handleBaseFailed(HttpResponse response) {
        switch (response.getErrcode()) {
            case 24001:
                // 请求JSON串解析过程1错误，格式非法
                showMsg("请求JSON串解析过程1错误，格式非法");
                break;

            case 24002:
                // 请求JSON串解析过程2错误，变量名不全
                showMsg("请求JSON串解析过程2错误，变量名不全");
                break;

            case 24003:
                // 请求JSON串解析过程3错误，提取变量值异常
                showMsg("请求JSON串解析过程3错误，提取变量值异常");
                break;

            case 24004:
                // 获取数据失败
                showMsg("获取数据失败");
                break;

            case 24005:
                // 请求数据大小错误或超出限制
                showMsg("请求数据大小错误或超出限制");
                break;

            case 24006:
                // 该手机已经认证过了哦!
                showMsg("该手机已经认证过了哦!");
                break;

            case 24011:
                // 用户账号已被失效
                onAccountUnvaliable();
                break;

            // 处理服务器返回，但是业务失败的情况
            case 24041:
                // 没有找到相关记录！
                showMsg("没有找到相关记录！");
                break;
            case 24042:
                // 创建新表失败，请稍后再试
                showMsg("创建新表失败，请稍后再试");
                break;
            case 24043:
                // 命令字接口不存在，请稍后再试
                showMsg("命令字接口不存在，请稍后再试");
                break;
            case 24044:
                // 该房屋的房下帐户不为空，不能删除
                showMsg("该房屋的房下帐户不为空，不能删除");
                break;
            case 24045:
                // 请选择正确的有效期
                showMsg("请选择正确的有效期");
                break;
            default:
                if (!TextUtils.isEmpty(response.getErrmsg())) {
                    showMsg(response.getErrmsg());
                } else {
                    showMsg("请求数据失败！");
                }
                break;
        }
    }

    private void onAccountUnvaliable() {

    }

    private void showMsg(int res) {
        Context context = getContext();
        if (context != null) {
            DeviceUtils.showToast(context, res);
        }
    }

    /**
     * Both showMsg overloads skip the toast when the Context has been collected; this one replaces
     * a null message with an empty string.
     */
    private void showMsg(String msg) {
        Context context = getContext();
        if (context != null) {
            DeviceUtils.showToast(context, msg == null ? "" : msg);
        }
    }

    /**
     * Compares the business code as a string: "403" goes to the account handler and "468" shows
     * nothing. Any other code shows desc, or an empty string when desc is null.
     */
    private void handleDataFailed(BaseResponse response) {
        switch (response.getCode()) {
            case "403":
                // 用户账号已被失效
                onAccountUnvaliable();
                break;
            case "468":
                break;
            default:
                showMsg(response.getDesc() != null ? response.getDesc() : "");
                break;
        }
    }


}
