/*
 * Stand-in for the repackaged Gson (com.google.ifsjson) that can't be had: the parse error, keeping
 * the cause that Gson reported (an IOException when reading failed).
 */
package com.google.ifsjson;

public class JsonSyntaxException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public JsonSyntaxException(String message, Throwable cause) {
        super(message, cause);
    }
}
