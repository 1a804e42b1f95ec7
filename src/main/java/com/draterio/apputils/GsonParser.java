package com.draterio.apputils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Creates the JSON parser used for the cloud's requests and answers.
 */
final class GsonParser {

    private GsonParser() {}

    /**
     * @param printValues true to write every field of a request, null values included
     */
    static Gson createGsonParser(boolean printValues) {
        GsonBuilder builder = new GsonBuilder();
        if (printValues) {
            builder.serializeNulls();
        }
        return builder.create();
    }
}
