package com.torsano.visitor.model.network;

import com.google.gson.Gson;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.ResponseBody;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import retrofit.Converter;

/**
 * Every request body is signed. String responses are returned as raw text; every other type is
 * parsed by Gson.
 */
public class GsonConverterFactory extends Converter.Factory {

    private final Gson gson;

    private GsonConverterFactory(Gson gson) {
        // Rejected here so that no converter ever holds a null Gson.
        if (gson == null) throw new NullPointerException("gson == null");
        this.gson = gson;
    }

    /**
     * Create an instance using a default {@link Gson} instance for conversion. Encoding to JSON and
     * decoding from JSON (when no charset is specified by a header) will use UTF-8.
     */
    public static GsonConverterFactory createDefault() {
        return create(new Gson());
    }

    /**
     * Create an instance using {@code gson} for conversion. Encoding to JSON and
     * decoding from JSON (when no charset is specified by a header) will use UTF-8.
     */
    public static GsonConverterFactory create(Gson gson) {
        return new GsonConverterFactory(gson);
    }

    @Override
    public Converter<ResponseBody, ?> fromResponseBody(Type type,
                                            Annotation[] annotations) {
        return new GsonResponseConverter<>(gson, type);
    }

    @Override
    public Converter<?, RequestBody> toRequestBody(Type type,
                                                Annotation[] annotations) {
        return new GsonRequestConverter<>(gson, type);
    }
}
