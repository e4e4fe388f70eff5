// Stand-in for the cast device and the receiver app on it (no real counterpart in the cast library):
// the one device there is, and a record of what the app sent it, for tests to read.
package com.google.android.gms.cast;

import java.util.ArrayList;
import java.util.List;

public final class StandInReceiver {

    /**
     * The one cast device; MediaRouter.selectCastDevice picks it.
     */
    public static final CastDevice DEVICE = new CastDevice("stand-in-cast-device");

    /**
     * Receiver app id launched on the device, or null while none runs.
     */
    public static String runningAppId;
    /**
     * Every message sent on a namespace while the receiver app ran, in order.
     */
    public static final List<Message> messages = new ArrayList<>();
    /**
     * Every media load, in order.
     */
    public static final List<MediaInfo> loads = new ArrayList<>();
    /**
     * How many times media playback was stopped.
     */
    public static int stops;

    private StandInReceiver() {
    }

    /**
     * For tests: forgets everything recorded and stops the receiver app.
     */
    public static void reset() {
        runningAppId = null;
        messages.clear();
        loads.clear();
        stops = 0;
    }

    public static final class Message {

        public final String namespace;
        public final String text;

        Message(String namespace, String text) {
            this.namespace = namespace;
            this.text = text;
        }
    }
}
