/*
 * Retrofit declaration of the wuye host endpoints, each returning an Observable. Results typed
 * String come back as raw body text from GsonResponseConverter; other results are Gson-parsed
 * BaseResponse wrappers. The @Body of uploadRecord goes through GsonRequestConverter, which sends
 * the object's non-null fields as a flat JSON map plus a computed sign entry.
 */
package com.torsano.visitor.model.network;

import com.torsano.visitor.model.bean.BaseResponse;
import com.torsano.visitor.model.bean.BuildInfoResponse;
import com.torsano.visitor.model.bean.DoorInfoResponse;
import com.torsano.visitor.model.bean.PhoneOwnerInfo;
import com.torsano.visitor.model.bean.RegisterResponse;
import com.torsano.visitor.model.bean.UploadRecordBody;

import java.util.List;

import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.Query;
import retrofit.http.Url;

import rx.Observable;

public interface AppApi {

    @Headers({"Content-Type: application/json","Accept: application/json"})//需要添加头
    @POST("yihao01-switch-api/visibletalk/app/open/record/upload")
    Observable<String> uploadRecord(@Body final UploadRecordBody recordBody);

    @GET
    Observable<String> getUrl(@Url String url);

    @GET
    Observable<String> getUrlWithCache(@Url String url);

    /**
     * Parses the body at the given URL into a BaseResponse wrapping PhoneOwnerInfo.
     */
    @GET
	Observable<BaseResponse<PhoneOwnerInfo>> getPhoneOwnerInfo(@Url String url);

	@GET("yihao01-switch-api/visibletalk/app/account/add")
	Observable<BaseResponse<RegisterResponse>> registerAccount(@Query("unitId") String unitId,
                                                                @Query("deviceId") String deviceId,
                                                                @Query("osType") String osType);

    @GET("yihao01-switch-api/visibletalk/app/building/list")
    Observable<BaseResponse<BuildInfoResponse>> getBuildingList(@Query("unitId") String unitId,
                                                                      @Query("doorCode") String doorCode);

    /**
     * Sends all door codes in one doorCodeStr parameter and returns a list of door entries.
     */
    @GET("yihao01-switch-api/visibletalk/app/doorcontrol/list")
    Observable<BaseResponse<List<DoorInfoResponse>>> getDoorList(@Query("unitId") String unitId,
                                                                         @Query("doorCodeStr") String doorCodeStr);

    /**
     * Needs unitId, doorCode and roomCode; the password arrives wrapped in a BaseResponse of
     * String.
     */
    @GET("yihao01-switch-api/visibletalk/app/visitor/pwd")
    Observable<BaseResponse<String>> getVisitorPassword(@Query("unitId")String unitId,
                                                            @Query("doorCode")String doorCode,
                                                            @Query("roomCode")String roomCode);

}
