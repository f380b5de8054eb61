/*
 * Fetches version info for an appType query, resolved to getVersion under the app API URL.
 */
package com.torsano.visitor.model.network;

import com.torsano.visitor.model.bean.BaseResponse;
import com.torsano.visitor.model.bean.UpdateBean;

import retrofit.http.GET;
import retrofit.http.Query;

import rx.Observable;

public interface VersionApi {

    @GET("getVersion")
    Observable<BaseResponse<UpdateBean>> getVersion(@Query("appType") String appType);

}
