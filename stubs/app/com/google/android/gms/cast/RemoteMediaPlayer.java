// Stand-in for the cast library's RemoteMediaPlayer: loads and stops are recorded by the stand-in
// receiver (StandInReceiver.loads, StandInReceiver.stops).
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class RemoteMediaPlayer implements Cast.MessageReceivedCallback {

    private static final String NAMESPACE = "urn:x-cast:com.google.cast.media";

    public interface MediaChannelResult {

        Status getStatus();
    }

    public String getNamespace() {
        return NAMESPACE;
    }

    /**
     * Empty here; the library reads media status from these messages.
     */
    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
    }

    /**
     * autoplay is ignored, and the load is recorded and succeeds at once.
     */
    public PendingResult<MediaChannelResult> load(GoogleApiClient apiClient, MediaInfo mediaInfo,
                                                  boolean autoplay) {
        checkSession(apiClient);
        StandInReceiver.loads.add(mediaInfo);
        return successResult();
    }

    public PendingResult<MediaChannelResult> stop(GoogleApiClient apiClient) {
        checkSession(apiClient);
        StandInReceiver.stops++;
        return successResult();
    }

    private static void checkSession(GoogleApiClient apiClient) {
        if (!Cast.isSessionOpen(apiClient)) {
            throw new IllegalStateException("No cast session");
        }
    }

    private static PendingResult<MediaChannelResult> successResult() {
        return new PendingResult<MediaChannelResult>(new MediaChannelResult() {
            @Override
            public Status getStatus() {
                return new Status(0);
            }
        });
    }
}
