/*
 * Single-constant enum; STREAM is the only way of playing.
 */
package com.cyvalor.goodapps;

/** How a remote track is played: streamed as it plays. */
public enum PlayerType {
    STREAM
}
