package com.ixlerel.dev422322.app734758;

/**
 * What a live stream's server says of the stream on its status page.
 */
public class ShoutcastInfo {

    /**
     * Shared by all callers, so its fields must stay unchanged: counts 0, description "".
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    /** 1 while the stream is on the air, 0 when not. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    /**
     * Package-private; ShoutcastInfoTask fills it in.
     */
    String description = "";

    /** The one instance that stands for no information. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** What is playing on the stream, "" when not known. */
    public String getDescription() {
        return description;
    }
}
