package com.torsano.visitor.model.network;

import com.google.gson.Gson;
import com.torsano.visitor.utils.SignUtils;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okio.Buffer;
import okio.ByteString;

import retrofit.Converter;

public class GsonRequestConverter<T> implements Converter {
    private static final MediaType MEDIA_TYPE = MediaType.parse("application/json; charset=UTF-8");
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final Gson gson;
    private final Type type;

    GsonRequestConverter(Gson gson, Type type) {
        this.gson = gson;
        this.type = type;
    }

    /**
     * Collects the non-null fields of request and its superclasses, then adds "sign", computed over
     * those entries. A SignKeyType field replaces keyType and stays out of the map;
     * serialVersionUID is skipped.
     */
    public static HashMap<String, Object> toSignedMap(Object request, int keyType) throws IllegalAccessException {
        HashMap<String, Object> dic = new HashMap<>();

        Class<?> cls = request.getClass();
        List<Class<?>> classes = new ArrayList<Class<?>>();

        // Stops before Object. request must not be null, and a bare Object instance throws
        // NullPointerException once getSuperclass returns null.
        do {
            classes.add(cls);
            cls = cls.getSuperclass();
        } while (!cls.equals(Object.class));

        // Subclass fields come first, so a superclass field with the same name overwrites the
        // subclass value in the map.
        for (Class<?> c : classes) {
            Field[] fields = c.getDeclaredFields();
            for (Field field : fields) {
                field.setAccessible(true);
                if (field.getName().equals("SignKeyType")) {
                    // SignKeyType must hold an Integer; a null value throws when unboxed.
                    keyType = (Integer) field.get(request);
                } else if (!field.getName().equals("serialVersionUID")) {//通过反射，要过滤掉序列化的id
                    Object value = field.get(request);
                    if (value != null) {
                        dic.put(field.getName(), value);
                    }
                }
            }
        }

        String sign = SignUtils.generateSign(dic, keyType);
        // Added after signing, so the sign is not part of its own input; a field named sign in request
        // is overwritten.
        dic.put("sign", sign);

        return dic;
    }

    public RequestBody toBody(T value) {
        Buffer buffer = new Buffer();
        Writer writer = new OutputStreamWriter(buffer.outputStream(), UTF_8);
        try {

            // The key type defaults to 1 unless the value declares SignKeyType.
            HashMap<String, Object> dic = toSignedMap(value, 1);
            // Serialized as a HashMap, so the JSON key order follows HashMap iteration, not field
            // order.
            gson.toJson(dic, HashMap.class, writer);
            writer.flush();
        } catch (Exception e) {
            // Reflection or signing failures are also wrapped in AssertionError here.
            throw new AssertionError(e); // Writing to Buffer does no I/O.
        }
        ByteString content = buffer.readByteString();
        return RequestBody.create(MEDIA_TYPE, content);
    }

    @Override
    public Object convert(Object value) {
        return toBody((T) value);
    }
}
