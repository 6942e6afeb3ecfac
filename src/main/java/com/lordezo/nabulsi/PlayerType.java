/*
 * Enum of ways a screen's tracks are played, with streaming as its one value.
 */
package com.lordezo.nabulsi;

/**
 * How a screen's tracks are played.
 */
public enum PlayerType {
    STREAM
}
