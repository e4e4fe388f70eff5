/*
 * Connects the app to a Cast receiver and sends it JSON commands and video playback requests. The
 * host screen first calls callThisOnCreate to build the media router, the route selector and the
 * remote player. It then calls returnThisOnCreateOptionsMenu to attach the route button, and
 * callThisOnStart and callThisOnStop to register route events around its visible lifetime.
 * Selecting a route builds a GoogleApiClient; onConnected launches the receiver app, and a
 * successful launch marks the session open and notifies the ConnectionCallback. While the session
 * is open, sendCmd posts commands on the custom namespace, and the smooth methods wrap playback in
 * logo commands separated by delays.
 */
package com.renrolix.hypervibe2.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.MediaRouteActionProvider;
import android.support.v7.media.MediaControlIntent;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.LaunchOptions;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.gson.Gson;
import com.renrolix.hypervibe2.R;
import com.renrolix.hypervibe2.app.App;
import com.renrolix.hypervibe2.model.chromecast.BaseCastCmd;
import com.renrolix.hypervibe2.model.chromecast.ShowLogoCmd;

import java.io.IOException;

public class CastHelper {

    /**
     * Called from setSessionOpen(true), which runs only after a successful receiver launch; it
     * fires again on each later successful launch.
     */
    public interface ConnectionCallback {

        void onChromecastConnected();
    }

    private final static String VIDEO_CONTENT_TYPE = "video/mp4";
    /**
     * Milliseconds passed to handler.postDelayed between a logo command and playback, and between
     * playback loading and hiding the logo.
     */
    private final static int BANNER_DELAY = 500;

    /**
     * Lazily created single instance; the constructor stores itself here.
     */
    private static CastHelper instance;

    private Context context;
    private Handler handler;
    /**
     * Raw flag only; isSessionOpen() also requires a live, connected apiClient before it reports a
     * session.
     */
    private boolean isSessionOpen;
    /**
     * Custom channel that sendCmd writes to, separate from remoteMediaPlayer's namespace, which
     * receives the media callbacks.
     */
    private String nameSpace;

    private String appId;
    private CastDevice selectedDevice;
    private MediaRouter mediaRouter;
    private MediaRouteSelector mediaRouteSelector;
    private RemoteMediaPlayer remoteMediaPlayer;
    private GoogleApiClient apiClient;

    private ConnectionCallback connectionCallback;

    /**
     * Registered in callThisOnStart and removed in callThisOnStop, so route changes are seen only
     * between those calls.
     */
    private final MediaRouter.Callback callback = new MediaRouter.Callback() {
        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteSelected(router, route);

            // The Cast device is read from the route extras; a non-null device starts a fresh
            // connection in setSelectedDevice.
            CastDevice device = CastDevice.getFromBundle(route.getExtras());
            setSelectedDevice(device);
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteUnselected(router, route);

            // The receiver app is stopped before the client is disconnected, because
            // stopApplication only acts while isSessionOpen() sees a connected client.
            stopApplication();
            disconnectApiClient();
            // Passing null only clears the field; it does not reconnect.
            setSelectedDevice(null);
            setSessionOpen(false);
        }
    };

    /**
     * When the receiver app goes away, the media callbacks and the client are dropped and session
     * state is reset, so sendCmd stops sending.
     */
    private final Cast.Listener castClientListener = new Cast.Listener() {

        @Override
        public void onApplicationDisconnected(int statusCode) {
            try {
                Cast.CastApi.removeMessageReceivedCallbacks(apiClient, remoteMediaPlayer.getNamespace());
            } catch (IOException e) {
                e.printStackTrace();
            }
            disconnectApiClient();

            setSelectedDevice(null);
            setSessionOpen(false);
        }
    };

    private final GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {

        @Override
        public void onConnected(Bundle bundle) {
            // With relaunch off, an already running receiver app is joined rather than restarted.
            LaunchOptions options = new LaunchOptions.Builder().setRelaunchIfRunning(false).build();
            // appId comes from ChromecastAppId; the outcome goes to connectionResultCallback,
            // which opens or closes the session.
            Cast.CastApi.launchApplication(apiClient, appId, options)
                    .setResultCallback(connectionResultCallback);
        }

        @Override
        public void onConnectionSuspended(int cause) {
            // Only the flag is cleared; the client is kept and nothing here reconnects.
            setSessionOpen(false);
        }
    };

    private final GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {

        @Override
        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
            // Null clears the device without reconnecting.
            setSelectedDevice(null);
            setSessionOpen(false);
        }
    };

    private final ResultCallback<Cast.ApplicationConnectionResult> connectionResultCallback = new ResultCallback<Cast.ApplicationConnectionResult>() {

        @Override
        public void onResult(@NonNull Cast.ApplicationConnectionResult result) {
            Status status = result.getStatus();
            if (status.isSuccess()) {
                // Opened once the media callbacks are set, so the listener is notified once.
                try {
                    Cast.CastApi.setMessageReceivedCallbacks(apiClient,
                            remoteMediaPlayer.getNamespace(),
                            remoteMediaPlayer);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                setSessionOpen(true);
            } else {
                // A failed launch leaves the session closed and does not notify the listener.
                setSessionOpen(false);
            }
        }
    };

    /**
     * The first call builds the instance from App's context, the id from ChromecastAppId and the
     * namespace string resource. new Handler() binds to the calling thread's Looper, so the first
     * call must come from a thread that has one, and all delayed steps later run on that thread.
     */
    public static CastHelper getInstance() {

        if (instance == null) {
            instance = new CastHelper(App.getInstance().getApplicationContext(),
                    ChromecastAppId.getId(),
                    App.getInstance().getString(R.string.chromecast_app_namespace),
                    new Handler());
        }

        return instance;
    }

    /**
     * Throws if an instance already exists; since the constructor assigns instance itself,
     * getInstance's assignment stores the same object.
     */
    private CastHelper(@NonNull Context context, String appId, String nameSpace, @NonNull Handler handler) {

        if (instance != null) {
            throw new RuntimeException("Constructor called with non-null instance; Should use instance instead");
        }

        this.appId = appId;
        this.nameSpace = nameSpace;
        this.context = context;
        this.handler = handler;
        instance = this;
    }

    public void setConnectionCallBack(ConnectionCallback callback) {
        this.connectionCallback = callback;
    }

    /**
     * A non-null device tears down any open session and client, then connects anew; null only
     * forgets the device.
     */
    private void setSelectedDevice(CastDevice device) {

        selectedDevice = device;

        if (selectedDevice != null) {
            stopApplication();
            disconnectApiClient();
            connectApiClient();
        }
    }

    /**
     * Acts only while a session is open; the stop request is sent and the flag is cleared without
     * waiting for the result.
     */
    private void stopApplication() {
        if (isSessionOpen()) {
            Cast.CastApi.stopApplication(apiClient);
            setSessionOpen(false);
        }
    }

    /**
     * Nulling the client makes isSessionOpen() false until a new client connects.
     */
    private void disconnectApiClient() {

        if (apiClient != null) {
            apiClient.disconnect();
            apiClient = null;
        }
    }

    /**
     * Needs selectedDevice to be non-null. castClientListener receives receiver-app disconnects,
     * and the flow continues in connectionCallbacks or connectionFailedListener.
     */
    private void connectApiClient() {

        Cast.CastOptions apiOptions = new Cast.CastOptions.Builder(selectedDevice, castClientListener).build();
        apiClient = new GoogleApiClient.Builder(context)
                .addApi(Cast.API, apiOptions)
                .addConnectionCallbacks(connectionCallbacks)
                .addOnConnectionFailedListener(connectionFailedListener)
                .build();

        apiClient.connect();
    }

    /**
     * The listener fires on every true value, including repeated opens, and never on false.
     */
    private void setSessionOpen(boolean open) {
        isSessionOpen = open;
        if (open && connectionCallback != null) {
            connectionCallback.onChromecastConnected();
        }
    }

    /**
     * All three conditions must hold. For example, after onConnectionSuspended the flag is false,
     * so this returns false even while the client object remains.
     */
    private boolean isSessionOpen() {
        return isSessionOpen && apiClient != null && apiClient.isConnected();
    }

    /**
     * If no session is open, the command is dropped and callback never runs, so the follow-up
     * steps of smoothPlayVideo or smoothStopVideo never happen. Otherwise callback runs when the
     * send completes, whether or not it succeeded.
     */
    public void sendCmd(BaseCastCmd command, final Runnable callback) {

        if (!isSessionOpen()) {
            LogUtil.logDebug("castdebug", "session isn't open");
            return;
        }

        // Gson turns the command's fields into the JSON text sent on nameSpace.
        String message = new Gson().toJson(command);
        Cast.CastApi.sendMessage(apiClient, nameSpace, message)
                .setResultCallback(
                        new ResultCallback<Status>() {
                            @Override
                            public void onResult(@NonNull Status status) {
                                if (callback != null) {
                                    callback.run();
                                }
                                LogUtil.logDebug("castdebug", "success: "+status.isSuccess());
                            }
                        });
    }


    public void sendCmd(BaseCastCmd command) {
        sendCmd(command, null);
    }

    /**
     * Sequence: show the logo, wait BANNER_DELAY after the send result, load the video, then wait
     * another BANNER_DELAY after the load result and hide the logo, giving at least 1000 ms of
     * deliberate delay.
     */
    public void smoothPlayVideo(final String url) {
        sendCmd(new ShowLogoCmd(true),
                new Runnable() {
                    @Override
                    public void run() {
                        handler.postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        playVideo(url);
                                    }
                                },
                                BANNER_DELAY);
                    }
                });
    }

    /**
     * The session is checked again because it can close during the delay before this runs.
     */
    private void playVideo(String url) {
        if (!isSessionOpen()) {
            return;
        }

        MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        // Metadata is an empty movie entry; the stream is buffered mp4 loaded from url.
        MediaInfo mediaInfo = new MediaInfo.Builder(url)
                .setContentType(VIDEO_CONTENT_TYPE)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setMetadata(mediaMetadata)
                .build();

        // The third argument to load is autoplay. The logo is hidden after any load result,
        // whether or not it succeeded.
        remoteMediaPlayer
                .load(apiClient, mediaInfo, true)
                .setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                    @Override
                    public void onResult(@NonNull RemoteMediaPlayer.MediaChannelResult mediaChannelResult) {
                        handler.postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        sendCmd(new ShowLogoCmd(false));
                                    }
                                },
                                BANNER_DELAY);
                    }
                });
    }

    /**
     * Shows the logo, waits BANNER_DELAY after the send result, then stops playback; no command
     * hides the logo afterwards.
     */
    public void smoothStopVideo() {
        sendCmd(new ShowLogoCmd(true),
                new Runnable() {
                    @Override
                    public void run() {
                        handler.postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        stopVideo();
                                    }
                                },
                                BANNER_DELAY);
                    }
                });
    }

    /**
     * No session check is made here; any Throwable from stop is printed and swallowed.
     */
    private void stopVideo() {
        try {
            remoteMediaPlayer.stop(apiClient);
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    /**
     * Must run before the menu, start and stop methods and before any route is selected, since
     * those use mediaRouter and mediaRouteSelector, and a successful launch calls
     * remoteMediaPlayer.getNamespace().
     */
    public void callThisOnCreate() {

        mediaRouter = MediaRouter.getInstance(context);
        mediaRouteSelector = new MediaRouteSelector.Builder()
                .addControlCategory(MediaControlIntent.CATEGORY_LIVE_AUDIO)
                .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
                .addControlCategory(CastMediaControlIntent.categoryForCast(appId))
                .build();
        // One player for the process: an open session keeps its media callbacks on it.
        if (remoteMediaPlayer == null) {
            remoteMediaPlayer = new RemoteMediaPlayer();
        }
    }

    /**
     * Depends on mediaRouteSelector from callThisOnCreate; returning true lets the activity show
     * the inflated menu.
     */
    public boolean returnThisOnCreateOptionsMenu(MenuInflater menuInflater, Menu menu) {

        menuInflater.inflate(R.menu.chromecast, menu);
        MenuItem mediaRouteMenuItem = menu.findItem(R.id.media_route_menu_item);
        MediaRouteActionProvider mediaRouteActionProvider =
                (MediaRouteActionProvider) MenuItemCompat.getActionProvider(mediaRouteMenuItem);
        mediaRouteActionProvider.setRouteSelector(mediaRouteSelector);
        return true;
    }

    public void callThisOnStart() {
        // The active-scan flag makes the router search for devices while this callback is
        // registered.
        mediaRouter.addCallback(mediaRouteSelector, callback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
    }

    public void callThisOnStop() {
        mediaRouter.removeCallback(callback);
    }
}
