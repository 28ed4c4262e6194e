package com.ixlerel.dev422322.app734758;

/**
 * The tags of an audio file; "" where a tag is missing.
 */
public class AudioDescriptor {

    /**
     * Fields start as "", so readers need no null check.
     */
    public String artist = "";
    public String album = "";
    public String year = "";
}
