// Stand-in for mediarouter-v7's MediaRouter: knows one route, the stand-in cast device, which host
// code (tests, the start example) selects with selectCastDevice as a user's pick in the chooser would.
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.cast.StandInReceiver;

import java.util.ArrayList;
import java.util.List;

public final class MediaRouter {

    public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1;

    private static MediaRouter instance;

    private final List<Callback> callbacks = new ArrayList<>();

    private MediaRouter() {
    }

    public static MediaRouter getInstance(Context context) {
        if (instance == null) {
            instance = new MediaRouter();
        }
        return instance;
    }

    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    /**
     * For host code only (tests, the start example): makes the stand-in cast device
     * (StandInReceiver.DEVICE) a route and selects it, calling onRouteSelected on every callback
     * added now. Call it on the main thread.
     */
    public static void selectCastDevice() {
        MediaRouter router = getInstance(null);
        Bundle extras = new Bundle();
        StandInReceiver.DEVICE.putInBundle(extras);
        RouteInfo route = new RouteInfo(extras);
        for (Callback callback : new ArrayList<>(router.callbacks)) {
            callback.onRouteSelected(router, route);
        }
    }

    /**
     * For tests only: forgets the router and the callbacks added to it.
     */
    public static void resetForTests() {
        instance = null;
    }

    public static abstract class Callback {

        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }
    }

    public static final class RouteInfo {

        private final Bundle extras;

        RouteInfo(Bundle extras) {
            this.extras = extras;
        }

        public Bundle getExtras() {
            return extras;
        }
    }
}
