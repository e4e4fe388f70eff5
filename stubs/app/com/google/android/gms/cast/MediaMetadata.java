// Stand-in for the cast library's MediaMetadata: only the media type.
package com.google.android.gms.cast;

public class MediaMetadata {

    public static final int MEDIA_TYPE_MOVIE = 1;

    private final int mediaType;

    public MediaMetadata(int mediaType) {
        this.mediaType = mediaType;
    }
}
