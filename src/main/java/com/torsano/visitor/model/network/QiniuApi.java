/*
 * Upload token and domain lookups under the qiniu path, with each map entry sent as its own query
 * parameter; ApiClient builds this service on its no-cache client method.
 */
package com.torsano.visitor.model.network;

import com.torsano.visitor.model.bean.BaseResponse;
import com.torsano.visitor.model.bean.QiNiuResponse;

import java.util.Map;

import retrofit.http.GET;
import retrofit.http.QueryMap;

import rx.Observable;

public interface QiniuApi {

    @GET("getImgUploadTokenAndDomain")
    Observable<BaseResponse<QiNiuResponse>> getUploadTokenAndDomain
            (@QueryMap Map<String, Object> signMap);

    @GET("getImgUploadTokenAndDomainNoXid")
    Observable<BaseResponse<QiNiuResponse>> getUploadTokenNoXid
            (@QueryMap Map<String, Object> signMap);


}
