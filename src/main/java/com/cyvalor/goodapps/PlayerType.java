package com.cyvalor.goodapps;

/** How a remote track is played: streamed as it plays, or downloaded first. */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
