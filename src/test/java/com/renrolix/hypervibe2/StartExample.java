package com.renrolix.hypervibe2;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.renrolix.hypervibe2.activitites.MainActivity_;
import com.renrolix.hypervibe2.model.DeviceModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

import stubs.platform.Platform;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start of the app on its host, not part of the test suite: the web-service stand-in runs
 * (AppTestCase), a platform stand-in advertises, Robolectric creates the real App_ and launches MainActivity_, and what the
 * window shows is saved as target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample extends AppTestCase {

    @Test
    public void start() throws Exception {
        // A platform within reach, for the app's Bluetooth scans to find.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Platform.galaxy("HMSoft-1", "00:11:22:33:44:55", DeviceModel.G25).advertise();
        MainActivity_ activity = Robolectric.buildActivity(MainActivity_.class).setup().get();
        View window = activity.getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/start.png");
    }
}
