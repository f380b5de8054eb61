/*
 * Builds an OkHttp client whose responses all report reading progress to the one given listener.
 * An application interceptor lets each request proceed and then rebuilds the response with its
 * body wrapped in ProgressResponseBody. Connect, read and write timeouts are 15 seconds each.
 */
package com.torsano.visitor.ui.component.updateapp.client;

import com.torsano.visitor.ui.component.updateapp.body.ProgressResponseBody;
import com.torsano.visitor.ui.component.updateapp.listener.ProgressListener;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class ProgressClientFactory {

    public static OkHttpClient createClient(final ProgressListener listener) {
        //拦截器
        Interceptor interceptor = new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                Response originalResponse = chain.proceed(chain.request());
                // Only the body is swapped and newBuilder() copies the rest; progress is reported
                // later, as the caller reads the new body, not during interception.
                Response newResponse = originalResponse.newBuilder().body(
                        new ProgressResponseBody(originalResponse.body(), listener)).build();
                return newResponse;
            }
        };

        //超时设置
        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(15 * 1000, TimeUnit.MILLISECONDS);
        client.setReadTimeout(15*1000, TimeUnit.MILLISECONDS);
        client.setWriteTimeout(15 * 1000, TimeUnit.MILLISECONDS);
        client.interceptors().add(interceptor);
        return client;
    }


}
