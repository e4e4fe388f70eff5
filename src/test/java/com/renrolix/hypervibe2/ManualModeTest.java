/*
 * Tests manual mode against Platform objects from stubs.platform, reading the frames each
 * received. It covers the warning and connect prompt with no platform, start, pause and resume,
 * frequency limits and loudness labels, background handling, the timer running out and power off.
 * Separate tests cover Oscillator cancel and the amplitude buttons on an old-firmware platform.
 * click, idle, text, texts, confirm, loud and simpleCommands come from ProgramRunTest; click idles
 * 100 ms after each tap, which adds up when press() repeats it.
 */
package com.renrolix.hypervibe2;

import android.bluetooth.BluetoothAdapter;

import com.renrolix.hypervibe2.activitites.MainActivity_;
import com.renrolix.hypervibe2.activitites.ManualActivity_;
import com.renrolix.hypervibe2.model.DeviceModel;
import com.renrolix.hypervibe2.utils.platform.Oscillator;
import com.renrolix.hypervibe2.utils.platform.PlatformManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import stubs.platform.Platform;

import static com.renrolix.hypervibe2.ProgramRunTest.click;
import static com.renrolix.hypervibe2.ProgramRunTest.confirm;
import static com.renrolix.hypervibe2.ProgramRunTest.idle;
import static com.renrolix.hypervibe2.ProgramRunTest.loud;
import static com.renrolix.hypervibe2.ProgramRunTest.simpleCommands;
import static com.renrolix.hypervibe2.ProgramRunTest.text;
import static com.renrolix.hypervibe2.ProgramRunTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Manual mode, from the home screen's platform button. */
public class ManualModeTest extends AppTestCase {

    /**
     * Counts the frames whose byte at index 1 is 0x33 and treats them as status requests.
     */
    private static long statusRequests(Platform platform) {
        return platform.getFrames().stream().filter(f -> f[1] == 0x33).count();
    }

    /**
     * Each click idles 100 ms, so pressing 31 times moves the clock on by 3.1 s.
     */
    private static void press(ManualActivity_ screen, int id, int times) {
        for (int i = 0; i < times; i++) {
            click(screen, id);
        }
    }

    @Test
    public void controlsPlatformByHand() {
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        // With none connected a G25 is assumed: its warning, then the prompt to connect.
        click(main, R.id.platformBtn);
        // confirm() returns each dialog's message and accepts it, so the two dialogs are checked
        // in order.
        assertTrue(confirm().contains("contraindications"));
        assertEquals("Connect a platform to use the manual mode.", confirm());
        // Accepting the prompt opens the Bluetooth settings screen.
        assertTrue(shadowOf(main).getNextStartedActivity().getComponent().getClassName().endsWith("BluetoothSettingsActivity_"));

        Platform platform = connect(DeviceModel.G25);
        click(main, R.id.platformBtn);
        // The warning is shown again even with a platform connected.
        confirm();
        ActivityController<ManualActivity_> controller = next(main, ManualActivity_.class);
        ManualActivity_ screen = controller.get();
        idle(1000);
        // Manual mode opens at 5 Hz with a 10:00 timer and "Start" on the right button.
        assertEquals(List.of("Manual mode", "5", "10:00", "Start"),
                texts(screen, R.id.programTextView, R.id.frequencyTextView, R.id.exerciseTimeTextView, R.id.textview_arrow_right));
        // Only the manual-mode command (8) has been sent; the amplitude is 12 and the platform is
        // not running.
        assertEquals(List.of(8), simpleCommands(platform));
        assertTrue(platform.getAmplitude() == 12 && !platform.isRunning());

        click(screen, R.id.rightBtn);
        // After 1 s of running the timer reads 09:59.
        idle(1000);
        assertTrue(platform.isRunning());
        assertEquals(List.of("Pause", "09:59"), texts(screen, R.id.textview_p, R.id.exerciseTimeTextView));
        long asked = statusRequests(platform);
        idle(3000);
        // While running, one status request goes out each second: three in 3000 ms.
        assertEquals(asked + 3, statusRequests(platform));

        // Up past 35 leaves the screen and the platform at the model's maximum.
        press(screen, R.id.upBtn, 31);
        assertEquals(List.of("35", loud(screen, R.array.high_louds_g25, 35)), texts(screen, R.id.frequencyTextView, R.id.highLoud));
        click(screen, R.id.downBtn);
        // The label changes at once.
        assertEquals("34", text(screen, R.id.frequencyTextView));
        idle(3000);
        // The new frequency reaches the platform within 3 s, and the label still reads 34.
        assertTrue(platform.getFrequency() == 34 && text(screen, R.id.frequencyTextView).equals("34"));

        // The settings button pauses the run; over the next 3 s the timer stays where it was.
        click(screen, R.id.settingsBtn);
        String left = text(screen, R.id.exerciseTimeTextView);
        idle(3000);
        assertFalse(platform.isRunning());
        assertEquals(List.of(left, "Resume"), texts(screen, R.id.exerciseTimeTextView, R.id.textview_arrow_right));
        click(screen, R.id.rightBtn);
        idle(1000);
        assertTrue(platform.isRunning());

        // In the background the platform is stopped; its answer puts the screen into pause.
        controller.pause().stop();
        idle(2000);
        assertFalse(platform.isRunning());
        controller.restart().resume();
        idle(100);
        // Back in the foreground, the screen is paused and offers Resume.
        assertEquals("Resume", text(screen, R.id.textview_arrow_right));
        click(screen, R.id.rightBtn);
        idle(1000);
        assertTrue(platform.isRunning());

        // 600 s is longer than anything left on the timer, so it reaches 00:00 and the platform
        // stops.
        idle(600000);
        assertEquals("00:00", text(screen, R.id.exerciseTimeTextView));
        assertFalse(platform.isRunning());

        click(screen, R.id.powerButton);
        int sent = simpleCommands(platform).size();
        // sent marks where the commands sent from power-off on begin.
        controller.pause().stop().destroy();
        idle(1000);
        // The first command sent after power-off and destroy is 3 (stop).
        assertEquals(Integer.valueOf(3), simpleCommands(platform).get(sent));
    }

    @Test
    public void oscillatorStartedAgainStopsWithOneCancel() {
        Platform platform = connect(DeviceModel.G25);
        Oscillator oscillator = new Oscillator(PlatformManager.getInstance());
        oscillator.start(6, 10);
        // A second start on the same oscillator; the single cancel below must still stop all
        // frames.
        oscillator.start(6, 10);
        idle(2000);
        oscillator.cancel();
        // One second lets frames already under way arrive before counting.
        idle(1000);
        int frames = platform.getFrames().size();
        idle(5000);
        // No frame arrives in the next 5 s.
        assertEquals(frames, platform.getFrames().size());
    }

    @Test
    public void amplitudeButtonsLeaveAnOldFirmwarePlatformsFrequency() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Platform platform = Platform.old("HMSoft", "AA:BB:CC:DD:EE:02");
        // Connected through PlatformManager, without the connect helper used by the other tests.
        PlatformManager.getInstance().connect(platform.getDevice());
        idle(2000);
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        click(main, R.id.platformBtn);
        ManualActivity_ screen = next(main, ManualActivity_.class).get();
        click(screen, R.id.rightBtn);
        idle(2000);
        int frequency = platform.getFrequency();
        press(screen, R.id.button_up, 2);
        press(screen, R.id.button_down, 1);
        idle(2000);
        // Two ups and one down on the amplitude buttons leave this platform's frequency where it
        // was.
        assertEquals(frequency, platform.getFrequency());
    }

    @Test
    public void frequencyStaysInModelRangeWithItsLoudness() {
        Platform platform = connect(DeviceModel.G10_V1);
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        click(main, R.id.platformBtn);
        ManualActivity_ screen = next(main, ManualActivity_.class).get();
        idle(1000);
        // One loudness array for each of the three levels on the G10.
        int[] louds = {R.array.low_louds_g10, R.array.med_louds_g10, R.array.high_louds_g10};
        for (int frequency : new int[]{20, 5}) {
            // 17 presses from 5 would reach 22 and clamp at 20; 17 presses from 20 would reach 3
            // and clamp at 5. The G10_V1 range is therefore 5..20.
            press(screen, frequency == 20 ? R.id.upBtn : R.id.downBtn, 17);
            assertEquals(frequency, platform.getFrequency());
            // All three loudness labels match the arrays at the clamped frequency.
            assertEquals(List.of("" + frequency, loud(screen, louds[0], frequency), loud(screen, louds[1], frequency),
                    loud(screen, louds[2], frequency)), texts(screen, R.id.frequencyTextView, R.id.lowLoud, R.id.medLoud, R.id.highLoud));
        }
    }
}
