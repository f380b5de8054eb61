/*
 * Runs a two-step upload as one Rx chain: the token request, then a blocking multipart POST of the
 * file on the same io thread, then the result delivered on the main thread. Errors from either
 * step reach the error action. They include a failed signed-map build, a token answer that is not
 * a success, an upload status that is not a success and a body without a key. The listener is read
 * only when the result arrives, so it can be set after upload starts.
 */
package com.torsano.visitor.utils;

import android.content.Context;
import android.text.TextUtils;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.torsano.linphone.SettingsUtils;
import com.torsano.visitor.R;
import com.torsano.visitor.model.bean.BaseResponse;
import com.torsano.visitor.model.bean.QiNiuResponse;
import com.torsano.visitor.model.network.ApiClient;
import com.torsano.visitor.model.network.GsonRequestConverter;
import com.torsano.visitor.model.network.QiniuApi;
import com.torsano.visitor.model.request.UploadRequest;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Uploads a file (the call snapshot): QiniuApi gives an upload token and the domain the files are
 * served from; the file goes as a form (token, file) to the upload host of the
 * pref_default_host_upload setting, which answers {"key": ...}. The listener then gets the key and the
 * domain on the main thread, which are also kept in SettingsUtils for the call notices; any failure
 * reaches onFailure.
 */
public class FileUploader {

    public interface UploadListener {
        void onSuccess(List<String> keys, String domain);

        void onFailure();
    }

    private final Context context;
    /**
     * May be null; results are then only stored in SettingsUtils.
     */
    private UploadListener uploadListener;

    public FileUploader(Context context) {
        this.context = context;
    }

    public void setUploadListener(UploadListener listener) {
        uploadListener = listener;
    }

    /**
     * biz and xid go into the token request; without an xid the token is asked for with NoXid.
     */
    public void upload(String biz, final File file, String xid) {
        UploadRequest request = new UploadRequest();
        request.biz = biz;
        request.setXid(xid);
        Observable<BaseResponse<QiNiuResponse>> token;
        try {
            QiniuApi api = ApiClient.createQiniuApi();
            // TextUtils.isEmpty treats both null and "" as no xid.
            token = TextUtils.isEmpty(xid) ? api.getUploadTokenNoXid(GsonRequestConverter.toSignedMap(request, 1))
                    : api.getUploadTokenAndDomain(GsonRequestConverter.toSignedMap(request, 1));
        } catch (IllegalAccessException e) {
            // A failure to build the signed map becomes an error Observable, so onFailure is still
            // called instead of upload throwing.
            token = Observable.error(e);
        }
        // Subscribing on io keeps the token call and the blocking post in map off the main thread.
        token.subscribeOn(Schedulers.io())
                .map(new Func1<BaseResponse<QiNiuResponse>, String[]>() {
                    @Override
                    public String[] call(BaseResponse<QiNiuResponse> response) {
                        // The chain fails when the answer is not a success or has no data, and the
                        // message carries its desc.
                        if (!ResponseUtils.isSuccess(response) || response.getData() == null) {
                            throw new IllegalStateException("no upload token: " + response.getDesc());
                        }
                        try {
                            // The array is {key, domain}; the subscriber below reads it by these
                            // indexes.
                            return new String[]{post(file, response.getData().getUploadToken()), response.getData().getDomain()};
                        } catch (Exception e) {
                            // Func1 cannot throw checked exceptions, so failures are wrapped and
                            // Rx routes them to the error action.
                            throw new IllegalStateException(e);
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String[]>() {
                    @Override
                    public void call(String[] keyAndDomain) {
                        SettingsUtils.setPREF_QINIU_DOMAIN(context, keyAndDomain[1]);
                        SettingsUtils.setPREF_CURCALL_IMAGE(context, keyAndDomain[0]);
                        if (uploadListener != null) {
                            // One upload always yields a list with exactly one key.
                            uploadListener.onSuccess(Collections.singletonList(keyAndDomain[0]), keyAndDomain[1]);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        LogUtils.error("FileUploader", "upload of " + file + " failed: " + e);
                        if (uploadListener != null) {
                            uploadListener.onFailure();
                        }
                    }
                });
    }

    private String post(File file, String token) throws Exception {
        // Sends the form fields token and file; the file part is labelled image/jpeg whatever the
        // file is.
        RequestBody body = new MultipartBuilder().type(MultipartBuilder.FORM)
                .addFormDataPart("token", token)
                .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("image/jpeg"), file))
                .build();
        Request request = new Request.Builder().url(context.getString(R.string.pref_default_host_upload)).post(body).build();
        // execute blocks the calling thread, which is the io thread from subscribeOn.
        Response response = ApiClient.createHttpClientNoCache().newCall(request).execute();
        if (!response.isSuccessful()) {
            throw new IOException("upload host answered " + response.code());
        }
        // The body must be JSON with a string key; anything else throws JSONException and ends in
        // onFailure.
        return new JSONObject(response.body().string()).getString("key");
    }
}
