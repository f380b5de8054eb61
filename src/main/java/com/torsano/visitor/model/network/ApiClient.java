/*
 * Builds Retrofit service interfaces that return RxJava Observables, all sharing one Gson
 * converter factory. AppApi uses the wuye host as base URL; VersionApi and QiniuApi use the app
 * API URL plus a trailing path. The OkHttp client is built lazily into one static field that both
 * client methods fill, so whichever runs first configures it and every later call returns that
 * same instance.
 */
package com.torsano.visitor.model.network;

import com.torsano.visitor.App;
import com.torsano.visitor.model.config.ServerConfig;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.ConnectionPool;
import com.squareup.okhttp.OkHttpClient;

import java.io.File;
import java.util.concurrent.TimeUnit;

import retrofit.Converter;
import retrofit.Retrofit;
import retrofit.RxJavaCallAdapterFactory;

/**
 * 服务端接口
 */
public class ApiClient {

    private static Converter.Factory converterFactory;
    private static OkHttpClient httpClient;

    public static AppApi createAppApi() {
        // Relative paths in AppApi are resolved against this host.
        return new Retrofit.Builder().baseUrl(ServerConfig.getWuyeHost())
                .addConverterFactory(createConverterFactory()).addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .client(createHttpClient()).build().create(AppApi.class);
    }

    public static VersionApi createVersionApi() {
        return new Retrofit.Builder().baseUrl(ServerConfig.getAppApiUrl() + "/")
                .addConverterFactory(createConverterFactory()).addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .client(createHttpClient()).build().create(VersionApi.class);
    }

    public static QiniuApi createQiniuApi() {
        // The /qiniu/ suffix puts QiniuApi's relative paths, such as getImgUploadTokenAndDomain,
        // under the qiniu segment.
        return new Retrofit.Builder().baseUrl(ServerConfig.getAppApiUrl() + "/qiniu/")
                .addConverterFactory(createConverterFactory()).addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .client(createHttpClientNoCache()).build().create(QiniuApi.class);
    }

    public static Converter.Factory createConverterFactory() {
        // Built once and reused by every Retrofit instance made here.
        if (converterFactory == null) {
            converterFactory = GsonConverterFactory.createDefault();
        }
        return converterFactory;
    }

    public static OkHttpClient createHttpClient() {
        if (httpClient == null) {
            httpClient = new OkHttpClient();

            // App.getAppContext must be non-null at this point, so this may only run after
            // App.onCreate.
            File file = new File(App.getAppContext().getCacheDir(), "http");

            // 设置缓存
            Cache cache = new Cache(file, 1024 * 1024 * 8);
            // Disk cache of 1024 * 1024 * 8 = 8,388,608 bytes in the http folder under the app
            // cache dir.
            httpClient.setCache(cache);
            // Zero idle connections and zero keep-alive, so connections are not kept for reuse
            // between requests.
            httpClient.setConnectionPool(new ConnectionPool(0, 0));

            // 设置超时
            httpClient.setReadTimeout(15, TimeUnit.SECONDS);
            httpClient.setWriteTimeout(15, TimeUnit.SECONDS);
            httpClient.setConnectTimeout(20, TimeUnit.SECONDS);

            httpClient.interceptors().add(new CacheHeaderInterceptor());
        }
        return httpClient;
    }

    public static OkHttpClient createHttpClientNoCache() {
        if (httpClient == null) {
            httpClient = new OkHttpClient();

            File file = new File(App.getAppContext().getCacheDir(), "http");

            // 设置缓存
            Cache cache = new Cache(file, 1024 * 1024 * 8);
            httpClient.setCache(cache);
            httpClient.setConnectionPool(new ConnectionPool(0, 0));

            // 设置超时
            httpClient.setReadTimeout(15, TimeUnit.SECONDS);
            httpClient.setWriteTimeout(15, TimeUnit.SECONDS);
            httpClient.setConnectTimeout(20, TimeUnit.SECONDS);

            // Clears interceptors before adding, but only on first build; a client already built
            // by createHttpClient is returned with its settings unchanged.
            httpClient.interceptors().clear();
            httpClient.interceptors().add(new CacheHeaderInterceptor());
        }
        return httpClient;
    }

}
