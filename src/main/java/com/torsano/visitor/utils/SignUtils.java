/*
 * Signs request parameters in several steps. Keys are sorted, and each non-null value except the
 * sign field is joined as name=value&. A key=secret part taken from a string-array resource is
 * then appended, and the UTF-8 bytes are hashed with MD5 into 32 uppercase hex digits.
 * generateSign only forwards to sign.
 */
package com.torsano.visitor.utils;

import com.torsano.visitor.App;
import com.torsano.visitor.R;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * 请求签名: 参数按名称排序拼成 name=value&...&key=密钥, 取 MD5 (大写)。
 * 密钥不在代码中, 按 keyType 取自设置 R.array.sign_keys (第 keyType 项)。
 */
public class SignUtils {

    public static class NameValuePair {
        private String name;
        private String value;

        public NameValuePair(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }

    public static String generateSign(HashMap<String, Object> params, int keyType) {
        return sign(params, keyType);
    }

    public static String sign(Map<String, Object> params, int keyType) {
        StringBuilder builder = new StringBuilder();
        // TreeMap sorts keys in natural order, so {b=2, a=1, sign=x, c=null} becomes "a=1&b=2&"
        // before the key part; a null key throws.
        for (Map.Entry<String, Object> entry : new TreeMap<>(params).entrySet()) {
            if (entry.getValue() != null && !"sign".equals(entry.getKey())) {
                builder.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
            }
        }
        // keyType is one-based: 1 picks the first array entry, and 0 or a value past the array's
        // end throws here, outside the try.
        builder.append("key=").append(App.getAppContext().getResources().getStringArray(R.array.sign_keys)[keyType - 1]);
        try {
            StringBuilder sign = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(builder.toString().getBytes("UTF-8"))) {
                sign.append(String.format("%02X", b & 0xFF));
            }
            return sign.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
