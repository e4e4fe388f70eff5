/*
 * Checks the platform's Bluetooth protocols against stub platforms on Robolectric's Bluetooth
 * shadows, by counting and comparing the bytes written as the main looper is advanced in fixed
 * steps. A connect first runs a probe, a version frame and then an HVSTAT text command, after
 * which the manager reports a Galaxy or an old protocol type depending on the platform. Commands
 * go through a queue that writes one at a time with a pause before the next. A command left
 * unanswered is resent until a timer drops the queue. A device lacking the platform's service is
 * disconnected.
 */
package com.renrolix.hypervibe2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Looper;

import com.renrolix.hypervibe2.model.DeviceModel;
import com.renrolix.hypervibe2.utils.platform.BaseProtocol;
import com.renrolix.hypervibe2.utils.platform.GalaxyProtocol;
import com.renrolix.hypervibe2.utils.platform.PlatformManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import stubs.platform.Platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The platform protocols: the probe, Galaxy frames, old text commands, and the command queue. */
public class ProtocolTest extends AppTestCase {

    private static final byte[] VERSION = frame(0x35, 0, 0x70);
    private static final byte[] HVSTAT = text("HVSTAT");

    @Test
    public void galaxyProbeFramesWithChecksumsOneAtATime() {
        Platform p = connect(Platform.galaxy("HMSoft-1", "AA:BB:CC:DD:EE:01", DeviceModel.G25));
        PlatformManager manager = PlatformManager.getInstance();
        assertFrames(p.getFrames().subList(0, 2), VERSION, HVSTAT);
        assertTrue(p.getFrames().stream().anyMatch(f -> Arrays.equals(f, frame(0x3b, 35, 0x99))));
        assertEquals(BaseProtocol.ProtocolType.GALAXY, manager.getProtocolType());
        int sent = p.getFrames().size();
        // Four commands are queued at once, but they are written one by one.
        manager.setFrequency(50);
        manager.setAmplitude(7);
        manager.resume();
        manager.stat();
        // Idling with no delay writes only the first of them.
        idle(Duration.ZERO);
        assertEquals(sent + 1, p.getFrames().size());
        // The second is written only once 40 ms have passed: still one extra frame at 39 ms, two
        // at 40.
        idle(Duration.ofMillis(39));
        assertEquals(sent + 1, p.getFrames().size());
        idle(Duration.ofMillis(1));
        assertEquals(sent + 2, p.getFrames().size());
        idle(Duration.ofSeconds(1));
        // The frequency is clamped to the G25's 35; checksums wrap to one byte.
        assertFrames(p.getFrames().subList(sent, p.getFrames().size()),
                frame(0x30, 35, 0x8e), frame(0x31, 7, 0x73), frame(0x32, 5, 0x72), frame(0x33, 0, 0x6e));
        // The stub ends with the frequency clamped to 35, amplitude 7 and running, after the four
        // frames went out in the order the calls were made.
        assertTrue(p.getFrequency() == 35 && p.getAmplitude() == 7 && p.isRunning());
    }

    @Test
    public void oldFirmwareStepsOneUnitPerCommand() {
        Platform p = connect(Platform.old("HMSoft-1", "AA:BB:CC:DD:EE:01"));
        PlatformManager manager = PlatformManager.getInstance();
        // The old firmware gets the same two probe writes as the Galaxy one.
        assertFrames(p.getFrames().subList(0, 2), VERSION, HVSTAT);
        assertEquals(BaseProtocol.ProtocolType.OLD, manager.getProtocolType());

        int sent = p.getFrames().size();
        // Reaching 8 takes single FUP steps, one every 170 ms: one written at 169 ms, the second
        // at 170.
        manager.setFrequency(8);
        idle(Duration.ZERO);
        assertEquals(sent + 1, p.getFrames().size());
        idle(Duration.ofMillis(169));
        assertEquals(sent + 1, p.getFrames().size());
        idle(Duration.ofMillis(1));
        assertEquals(sent + 2, p.getFrames().size());
        idle(Duration.ofSeconds(1));
        // Going down to 6 takes two FDOWN steps; asking for 6 again writes nothing, as the five
        // commands checked below show.
        manager.setFrequency(6);
        idle(Duration.ofSeconds(1));
        manager.setFrequency(6);
        idle(Duration.ofSeconds(1));
        assertFrames(p.getFrames().subList(sent, p.getFrames().size()),
                text("FUP"), text("FUP"), text("FUP"), text("FDOWN"), text("FDOWN"));
        assertEquals(6, p.getFrequency());
    }

    @Test
    public void unansweredCommandIsResentUntilTheBreakTimerClearsTheQueue() {
        Context context = RuntimeEnvironment.getApplication();
        // A remote device with no stub behind it, so nothing ever answers the protocol's writes.
        BluetoothDevice silent = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:09");
        List<byte[]> written = new ArrayList<>();
        // Records a copy of every value the protocol writes to the characteristic.
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(Platform.CHARACTERISTIC_UUID, 0, 0) {
            @Override
            public boolean setValue(byte[] value) {
                written.add(value.clone());
                return super.setValue(value);
            }
        };
        // The protocol is built directly on this device's GATT and the recording characteristic,
        // without the manager.
        GalaxyProtocol protocol = new GalaxyProtocol(context,
                silent.connectGatt(context, false, new BluetoothGattCallback() { }), characteristic);
        // Flags set by the two completion callbacks; both must stay false because neither command
        // is answered.
        boolean[] done = new boolean[2];
        protocol.start(() -> done[0] = true);
        protocol.stat(() -> done[1] = true);
        // Only the start frame is written; stat waits behind it in the queue.
        assertEquals(1, written.size());
        // Resends come every 750 ms: none at 749 ms, one at 750, and by 3999 ms the writes at 0,
        // 750, 1500, 2250, 3000 and 3750 make six.
        idle(Duration.ofMillis(749));
        assertEquals(1, written.size());
        idle(Duration.ofMillis(1));
        assertEquals(2, written.size());
        idle(Duration.ofMillis(3249));
        assertEquals(6, written.size());
        // By then the break timer has emptied the queue, so ten more seconds add nothing and the
        // queued stat is never written.
        idle(Duration.ofSeconds(10));
        assertEquals(6, written.size());
        assertTrue(written.stream().allMatch(f -> Arrays.equals(f, frame(0x32, 5, 0x72))));
        assertFalse(done[0] || done[1]);

        // The queue was dropped: a new command goes out at once.
        protocol.stat(null);
        // The seventh write is the new stat frame, sent without waiting.
        assertArrayEquals(frame(0x33, 0, 0x6e), written.get(6));

        // Cancelled, the earlier command's break timers leave the next one to its own resends.
        idle(Duration.ofMillis(2000));
        // In 2000 ms the stat is resent twice, making nine writes; after cancelAll the new stat
        // goes out at once and is resent five times, so 9 + 6 = 15.
        protocol.cancelAll();
        protocol.stat(null);
        idle(Duration.ofSeconds(10));
        assertEquals(15, written.size());
    }

    @Test
    public void aDeviceWithoutThePlatformServiceIsDropped() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothDevice plain = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:08");
        PlatformManager.getInstance().connect(plain);
        // The connect attempt's GATT is the first one the shadow records for this device.
        BluetoothGatt gatt = shadowOf(plain).getBluetoothGatts().get(0);
        // A heart-rate sensor, say: another service than the platform's.
        shadowOf(gatt).addDiscoverableService(new BluetoothGattService(
                UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY));
        shadowOf(gatt).notifyConnection(plain.getAddress());
        // After seven seconds the manager has closed the link and lists no connected device.
        idle(Duration.ofSeconds(7));
        assertFalse(shadowOf(gatt).isConnected());
        assertTrue(PlatformManager.getInstance().getConnectedDevices().isEmpty());
    }

    private static Platform connect(Platform p) {
        // Enables the adapter shadow, connects through the manager, and idles two seconds for the
        // probe to finish before checking that the stub is connected.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        PlatformManager.getInstance().connect(p.getDevice());
        idle(Duration.ofSeconds(2));
        assertTrue(p.isConnected());
        return p;
    }

    private static void idle(Duration duration) {
        // Runs the main looper's tasks due within the given time, advancing its clock;
        // Duration.ZERO runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** A Galaxy frame: header 0x3d, type, parameter, 0xfe, and the expected checksum. */
    private static byte[] frame(int type, int param, int checksum) {
        // The checksum is the low byte of the first four bytes' sum, e.g. 0x3d + 0x30 + 35 + 0xfe
        // = 398, kept as 0x8e.
        return new byte[]{0x3d, (byte) type, (byte) param, (byte) 0xfe, (byte) checksum};
    }

    private static byte[] text(String command) {
        // An old-firmware command: the "=>" prefix and a CRLF ending in ASCII, e.g. "=>FUP\r\n".
        return ("=>" + command + "\r\n").getBytes(StandardCharsets.US_ASCII);
    }

    private static void assertFrames(List<byte[]> actual, byte[]... expected) {
        // deepToString prints each byte array's contents, so both order and bytes must match, and
        // a failure shows both lists.
        assertEquals(Arrays.deepToString(expected), Arrays.deepToString(actual.toArray()));
    }
}
