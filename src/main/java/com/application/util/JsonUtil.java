/*
 * Converts between objects and flat string maps by round-tripping through JSON with Gson.
 * toStringMap serializes a bean and reads it back as Map<String, String>, parseStringMap reads
 * such a map from text, and toBean turns a map back into a typed object.
 */
package com.application.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

public class JsonUtil {

    public static Map<String, String> toStringMap(Object bean){
        Gson gson = new Gson();
        
        // Gson omits null fields by default, so they get no key in the resulting map.
        String json = gson.toJson(bean);
        
        Map<String, String> base = gson.fromJson(json,
                new TypeToken<Map<String, String>>(){}.getType());
        
        return base;
    }

    public static Map<String, String> toMap(Object bean){
        return toStringMap(bean);
    }

    public static Map<String, String> parseStringMap(String json){
        Gson gson = new Gson();
        Map<String, String> base = gson.fromJson(json,
                new TypeToken<Map<String, String>>(){}.getType());
        
        return base;
    }

    public static <T> T toBean(Map<String, String> base, Class<T> bean){
        
        Gson gson = new Gson();
        String json = gson.toJson(base, new TypeToken<Map<String, String>>(){}.getType());
        
        return gson.fromJson(json, bean);
    }
}
