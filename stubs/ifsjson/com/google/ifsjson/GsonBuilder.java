/*
 * Stand-in for the repackaged Gson (com.google.ifsjson) that can't be had: hands on to
 * com.google.code.gson:gson, with only the members the project calls.
 */
package com.google.ifsjson;

public final class GsonBuilder {

    private final com.google.gson.GsonBuilder builder = new com.google.gson.GsonBuilder();

    public GsonBuilder serializeNulls() {
        builder.serializeNulls();
        return this;
    }

    public Gson create() {
        return new Gson(builder.create());
    }
}
