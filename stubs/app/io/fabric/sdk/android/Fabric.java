// Stand-in for Fabric (io.fabric.sdk.android.Fabric): takes the kits and does nothing with them;
// nothing leaves the machine.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
