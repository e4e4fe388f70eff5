// Stand-in for mediarouter-v7's MediaControlIntent: the route control categories the app asks for.
package android.support.v7.media;

public final class MediaControlIntent {

    public static final String CATEGORY_LIVE_AUDIO = "android.media.intent.category.LIVE_AUDIO";
    public static final String CATEGORY_REMOTE_PLAYBACK = "android.media.intent.category.REMOTE_PLAYBACK";

    private MediaControlIntent() {
    }
}
