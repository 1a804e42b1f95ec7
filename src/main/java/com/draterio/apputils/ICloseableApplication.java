package com.draterio.apputils;

/**
 * Implemented by an application that can be asked to close as soon as possible.
 */
public interface ICloseableApplication {

    void setCloseASAP(boolean closeASAP);
}
