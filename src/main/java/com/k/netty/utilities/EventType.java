package com.k.netty.utilities;

/**
 * Session lifecycle events handed to an EventListener.
 */
public enum EventType {
    ACTIVE,
    INACTIVE,
    /**
     * On a read timeout, EXCEPTION comes before INACTIVE for the session.
     */
    EXCEPTION
}
