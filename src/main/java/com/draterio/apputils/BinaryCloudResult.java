package com.draterio.apputils;

import org.apache.http.HttpEntity;

import java.io.IOException;
import java.io.InputStream;

/**
 * The unread answer of a binary resource; the caller reads and closes its stream.
 */
public final class BinaryCloudResult {

    private final HttpEntity entity;

    BinaryCloudResult(HttpEntity entity) {
        this.entity = entity;
    }

    public InputStream getContent() throws IOException {
        return entity.getContent();
    }
}
