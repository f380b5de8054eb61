/*
 * Retrofit response converter: a String target receives the body's bytes as text with every CR LF
 * pair removed, while any other type is parsed by Gson from the body's character stream.
 */
package com.torsano.visitor.model.network;

import com.google.gson.Gson;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Type;

import retrofit.Converter;

public class GsonResponseConverter<T> implements Converter {

    private final Gson gson;
    private final Type type;

    GsonResponseConverter(Gson gson, Type type) {
        this.gson = gson;
        this.type = type;
    }

    public T fromBody(ResponseBody body) throws IOException {
        Reader reader = body.charStream();
        String jsonString = null;
        T object = null;
        if (String.class.equals(type)) {
            jsonString = "";

            try {
                // Decodes with the platform default charset; only the two-character CR LF sequence
                // is removed, so a lone LF stays in the text.
                jsonString = new String(body.bytes());
                //解决 Json文本行特殊符号带来的问题
                jsonString = jsonString.replaceAll("\r\n", "");
            } catch (Exception e) {
                // A failed read reaches the caller as its exception.
                throw e;
            }

            object = (T) jsonString;
        } else {
            try {
                // Malformed JSON propagates as a Gson exception; the reader is closed either way,
                // and a failure to close is ignored.
                object = (T) gson.fromJson(reader, type);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        // Ignore.
                    }
                }
            }
        }

        return object;
    }

    @Override
    public Object convert(Object o) throws IOException {
        return fromBody((ResponseBody) o);
    }
}
