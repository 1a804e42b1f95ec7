/*
 * Stand-in for the repackaged Gson (com.google.ifsjson) that can't be had: hands on to
 * com.google.code.gson:gson, with only the members the project calls.
 */
package com.google.ifsjson;

import com.google.gson.JsonParseException;

import java.io.Reader;

public final class Gson {

    private final com.google.gson.Gson gson;

    public Gson() {
        this(new com.google.gson.Gson());
    }

    Gson(com.google.gson.Gson gson) {
        this.gson = gson;
    }

    public <T> T fromJson(Reader json, Class<T> classOfT) throws JsonSyntaxException {
        try {
            return gson.fromJson(json, classOfT);
        } catch (JsonParseException e) {
            throw new JsonSyntaxException(e.getMessage(), e.getCause());
        }
    }

    public <T> T fromJson(String json, Class<T> classOfT) throws JsonSyntaxException {
        try {
            return gson.fromJson(json, classOfT);
        } catch (JsonParseException e) {
            throw new JsonSyntaxException(e.getMessage(), e.getCause());
        }
    }

    public void toJson(Object src, Appendable writer) {
        gson.toJson(src, writer);
    }
}
