// Stand-in for mediarouter-v7's MediaRouteActionProvider (the cast button in the chromecast menu):
// holds the route selector; its view is an empty one, since host code picks the device.
package android.support.v7.app;

import android.content.Context;
import android.support.v4.view.ActionProvider;
import android.support.v7.media.MediaRouteSelector;
import android.view.View;

public class MediaRouteActionProvider extends ActionProvider {

    private MediaRouteSelector routeSelector;

    public MediaRouteActionProvider(Context context) {
        super(context);
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        routeSelector = selector;
    }

    @Override
    public View onCreateActionView() {
        return new View(getContext());
    }
}
