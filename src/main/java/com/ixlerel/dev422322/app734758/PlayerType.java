package com.ixlerel.dev422322.app734758;

/**
 * How a podcast episode is played: streamed, or downloaded first.
 */
public enum PlayerType {
    /**
     * Chosen by the download-before-playing preference: DOWNLOAD when it is set, STREAM otherwise.
     */
    STREAM, DOWNLOAD
}
