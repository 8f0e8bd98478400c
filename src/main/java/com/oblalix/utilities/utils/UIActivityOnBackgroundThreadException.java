package com.oblalix.utilities.utils;

/** Indicates that a UI activity was called on a background thread. */
public final class UIActivityOnBackgroundThreadException extends RuntimeException {
}
