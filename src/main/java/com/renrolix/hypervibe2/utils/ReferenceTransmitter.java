package com.renrolix.hypervibe2.utils;

import java.util.HashMap;

/**
 * Used for transmitting reference to object
 * without limitations of Intent data
 */
public class ReferenceTransmitter {

    /**
     * Static and unsynchronised, so one entry per Tag; a second put with the same tag replaces the
     * first object.
     */
    private static HashMap<String, Object> referencesMap = new HashMap<>();

    public static Tag put(Tag tag, Object object) {
        referencesMap.put(tag.toString(), object);
        return tag;
    }

    /**
     * The cast is unchecked: a wrong T fails only where the result is used, and an absent tag
     * returns null.
     */
    @SuppressWarnings("unchecked")
    public static <T> T remove(Tag tag) {
        return (T) referencesMap.remove(tag.toString());
    }

    public enum Tag {
        PROGRAM
    }

}
