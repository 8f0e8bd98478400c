package com.oblalix.utilities.utils;

/** Indicates that a background activity was called on the main thread. */
public final class BackgroundActivityOnMainThreadException extends RuntimeException {

    public BackgroundActivityOnMainThreadException() {
    }

    /**
     * The reason becomes the message; the no-argument form leaves it null.
     */
    public BackgroundActivityOnMainThreadException(String reason) {
        super(reason);
    }
}
