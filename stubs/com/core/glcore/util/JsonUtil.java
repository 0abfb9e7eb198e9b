// Stand-in for com.core.glcore.util.JsonUtil: JSON parsing, handed on to Gson.
package com.core.glcore.util;

import com.google.gson.Gson;

import java.io.Reader;

public class JsonUtil {
    private static final JsonUtil INSTANCE = new JsonUtil();

    private final Gson gson = new Gson();

    public static JsonUtil getInstance() {
        return INSTANCE;
    }

    public <T> T fromJson(String json, Class<T> cls) {
        return gson.fromJson(json, cls);
    }

    public <T> T fromJson(Reader reader, Class<T> cls) {
        return gson.fromJson(reader, cls);
    }
}
