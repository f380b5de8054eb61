/*
 * OkHttp interceptor that copies the request's Cache-Control header onto the response, so response
 * caching follows what the request asked for.
 */
package com.torsano.visitor.model.network;

import android.text.TextUtils;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * 以请求的 Cache-Control 作为响应的缓存头
 */
public class CacheHeaderInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        String cacheControl = request.header("Cache-Control");
        // Without a Cache-Control header on the request, the server's response headers are left
        // unchanged.
        if (TextUtils.isEmpty(cacheControl)) {
            return response;
        }
        return response.newBuilder()
                .header("Cache-Control", cacheControl)
                .removeHeader("Pragma")
                .build();
    }
}
