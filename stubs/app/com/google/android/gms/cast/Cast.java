// Stand-in for the cast library's Cast entry point: CastApi talks to the stand-in receiver
// (StandInReceiver), which launches, stops and records the messages sent to it.
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

public final class Cast {

    public static final Api<CastOptions> API = new Api<>();

    private static final int STATUS_SUCCESS = 0;
    private static final int STATUS_FAILED = 1;

    private Cast() {
    }

    /**
     * A session is open while the client is connected and the receiver app runs.
     */
    static boolean isSessionOpen(GoogleApiClient apiClient) {
        return apiClient != null && apiClient.isConnected() && StandInReceiver.runningAppId != null;
    }

    public static class Listener {

        public void onApplicationDisconnected(int statusCode) {
        }
    }

    public interface ApplicationConnectionResult {

        Status getStatus();
    }

    public interface MessageReceivedCallback {

        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }

    public static final class CastOptions {

        private CastOptions() {
        }

        public static final class Builder {

            public Builder(CastDevice castDevice, Listener castListener) {
            }

            public CastOptions build() {
                return new CastOptions();
            }
        }
    }

    public static final class CastApi {

        private CastApi() {
        }

        /**
         * launchOptions is ignored here, so relaunchIfRunning has no effect, and the app id is
         * stored before the result returns.
         */
        public static PendingResult<ApplicationConnectionResult> launchApplication(
                GoogleApiClient apiClient, String applicationId, LaunchOptions launchOptions) {
            final Status status;
            if (apiClient != null && apiClient.isConnected()) {
                StandInReceiver.runningAppId = applicationId;
                status = new Status(STATUS_SUCCESS);
            } else {
                status = new Status(STATUS_FAILED);
            }
            return new PendingResult<ApplicationConnectionResult>(new ApplicationConnectionResult() {
                @Override
                public Status getStatus() {
                    return status;
                }
            });
        }

        public static PendingResult<Status> stopApplication(GoogleApiClient apiClient) {
            if (!isSessionOpen(apiClient)) {
                return new PendingResult<>(new Status(STATUS_FAILED));
            }
            StandInReceiver.runningAppId = null;
            return new PendingResult<>(new Status(STATUS_SUCCESS));
        }

        /**
         * Only recorded in StandInReceiver.messages; nothing is delivered.
         */
        public static PendingResult<Status> sendMessage(GoogleApiClient apiClient, String namespace,
                                                        String message) {
            if (!isSessionOpen(apiClient)) {
                return new PendingResult<>(new Status(STATUS_FAILED));
            }
            StandInReceiver.messages.add(new StandInReceiver.Message(namespace, message));
            return new PendingResult<>(new Status(STATUS_SUCCESS));
        }

        /**
         * The stand-in receiver sends nothing back, so the callbacks are not kept.
         */
        public static void setMessageReceivedCallbacks(GoogleApiClient apiClient, String namespace,
                                                       MessageReceivedCallback callbacks) throws IOException {
        }

        public static void removeMessageReceivedCallbacks(GoogleApiClient apiClient, String namespace)
                throws IOException {
        }
    }
}
