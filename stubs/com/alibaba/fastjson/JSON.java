// Stand-in for the JSON library: the calls this module makes, handed on to Gson.
package com.alibaba.fastjson;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class JSON {

    // One shared, thread-safe Gson for all calls.
    private static final Gson GSON = new Gson();

    public static String toJSONString(Object object) {
        return GSON.toJson(object);
    }

    public static <T> T parseObject(String text, Class<T> clazz) {
        if (text == null || text.trim().length() == 0) {
            return null;
        }
        try {
            return GSON.fromJson(text, clazz);
        } catch (JsonParseException e) {
            throw new JSONException("cannot parse " + clazz.getName() + ": " + e.getMessage(), e);
        } catch (IllegalStateException e) {
            // Gson reports some type mismatches this way.
            throw new JSONException("cannot parse " + clazz.getName() + ": " + e.getMessage(), e);
        }
    }
}
