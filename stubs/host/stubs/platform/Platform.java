// Stands in for a vibration platform: its Bluetooth LE module ("HMSoft" name, service ffe0 with
// characteristic ffe1) and its firmware (Galaxy frames or old text commands), on Robolectric's shadows.
package stubs.platform;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.renrolix.hypervibe2.model.DeviceModel;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * One platform. Everything it does reaches the app through the main looper: scan results, the
 * connection, and the notifications that answer the app's writes, so tests idle the main looper.
 *
 * <pre>
 * Platform p = Platform.galaxy("HMSoft-1", "AA:BB:CC:DD:EE:01", DeviceModel.G25);
 * p.advertise();      // every LE scan started from now on sees it, while it has no connection
 * ... the app scans and connects; idle the main looper ...
 * p.isConnected(); p.isRunning(); p.getFrequency(); p.getFrames();
 * p.drop();           // the link is lost; the platform advertises again
 * </pre>
 */
public class Platform {
    public static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

    private static final int RSSI = -60;

    private static final byte HEADER = 0x3d;
    private static final byte SET_FREQUENCY = 0x30;
    private static final byte SET_AMPLITUDE = 0x31;
    private static final byte SIMPLE = 0x32;
    private static final byte STATUS = 0x33;
    private static final byte STATUS_REPLY = 0x34;
    private static final byte VERSION = 0x35;
    private static final byte VERSION_REPLY = 0x36;
    private static final byte SET_MAX_FREQUENCY = 0x3b;
    private static final byte FUP = 1;
    private static final byte FDOWN = 2;
    private static final byte STOP = 3;
    private static final byte START = 5;
    private static final byte PAUSE = 6;

    private enum Firmware { GALAXY, OLD }

    private final String name;
    private final String mac;
    private final Firmware firmware;
    private final DeviceModel model;
    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final List<byte[]> frames = new ArrayList<>();
    private boolean running;
    private int frequency = DeviceModel.MIN_FREQUENCY;
    private int amplitude;

    private boolean advertising;
    private Link link;

    /** A platform with Galaxy firmware that reports {@code model} to the version request. */
    public static Platform galaxy(String name, String mac, DeviceModel model) {
        return new Platform(name, mac, Firmware.GALAXY, model);
    }

    /** A platform with the old text firmware, which the app takes for a G10. */
    public static Platform old(String name, String mac) {
        return new Platform(name, mac, Firmware.OLD, DeviceModel.G10_V1);
    }

    private Platform(String name, String mac, Firmware firmware, DeviceModel model) {
        this.name = name;
        this.mac = mac;
        this.firmware = firmware;
        this.model = model;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(name);
        shadowDevice.setGattConnectionInterceptor(this::onGattConnection);
        ScanWatch.of(BluetoothAdapter.getDefaultAdapter()).platforms.add(this);
    }

    /**
     * Switches advertising on: scans running now, and each scan started later, get one scan result
     * for this platform while it has no connection.
     */
    public void advertise() {
        advertising = true;
        offerToRunningScans();
    }

    /** Loses the current connection, as when the platform is switched off or goes out of range. */
    public void drop() {
        if (link != null) {
            ShadowBluetoothGatt shadowGatt = Shadow.extract(link.gatt);
            if (shadowGatt.isConnected()) {
                shadowGatt.notifyDisconnection(mac);
            } else {
                lost(link);
            }
        }
    }

    public String getName() {
        return name;
    }

    public String getMac() {
        return mac;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public boolean isConnected() {
        return link != null && link.connected;
    }

    public boolean isRunning() {
        return running;
    }

    public int getFrequency() {
        return frequency;
    }

    public int getAmplitude() {
        return amplitude;
    }

    /** Every value the app wrote to the characteristic, in order (Galaxy frames or old text). */
    public List<byte[]> getFrames() {
        return new ArrayList<>(frames);
    }

    private void offerToRunningScans() {
        ShadowBluetoothAdapter shadowAdapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
        for (BluetoothAdapter.LeScanCallback callback : shadowAdapter.getLeScanCallbacks()) {
            offer(callback);
        }
    }

    /** Posts a scan result to one scan; it arrives if the scan is still on then. */
    private void offer(final BluetoothAdapter.LeScanCallback callback) {
        handler.post(() -> {
            ShadowBluetoothAdapter shadowAdapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
            if (advertising && link == null && shadowAdapter.getLeScanCallbacks().contains(callback)) {
                callback.onLeScan(device, RSSI, scanRecord());
            }
        });
    }

    /** Flags, then the complete local name. */
    private byte[] scanRecord() {
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        byte[] record = new byte[5 + nameBytes.length];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (nameBytes.length + 1);
        record[4] = 0x09;
        System.arraycopy(nameBytes, 0, record, 5, nameBytes.length);
        return record;
    }

    /** Runs inside connectGatt: the link comes up on the main looper. One link at a time. */
    private void onGattConnection(BluetoothGatt gatt) {
        if (link != null) {
            return;
        }
        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ
                        | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(characteristic);

        ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(characteristic);
        // The shadow hands writes to onCharacteristicWrite of the gatt's callback, so the link
        // stands between the shadow and the app's callback to see them.
        final Link newLink = new Link(gatt, shadowGatt.getGattCallback(), characteristic);
        shadowGatt.setGattCallback(newLink);
        link = newLink;
        handler.post(() -> {
            if (link == newLink) {
                shadowGatt.notifyConnection(mac);
            }
        });
    }

    private void lost(Link lostLink) {
        if (link == lostLink) {
            link = null;
            if (advertising) {
                offerToRunningScans();
            }
        }
    }

    private void receive(final Link from, byte[] value) {
        frames.add(value.clone());
        final byte[] reply = firmware == Firmware.GALAXY ? galaxyReply(value) : oldReply(value);
        if (reply != null) {
            handler.post(() -> {
                if (link == from && from.connected) {
                    from.characteristic.setValue(reply);
                    from.app.onCharacteristicChanged(from.gatt, from.characteristic, reply);
                }
            });
        }
    }

    /**
     * Frames are header 0x3d, type, parameter, a constant byte, checksum (the 8-bit sum of the
     * first four). A frame with a bad header, length or checksum gets no answer. The version
     * request gets 0x3d 0x36 and the model number; the status request gets 0x3d 0x34, frequency,
     * amplitude, on/off (1 or 0); any other command is acknowledged by sending it back.
     */
    private byte[] galaxyReply(byte[] frame) {
        if (frame.length != 5 || frame[0] != HEADER || checksum(frame) != frame[4]) {
            return null;
        }
        byte param = frame[2];
        switch (frame[1]) {
            case VERSION:
                return withChecksum(new byte[]{HEADER, VERSION_REPLY, (byte) model.intValue(), -2, 0});
            case STATUS:
                return new byte[]{HEADER, STATUS_REPLY, (byte) frequency, (byte) amplitude, (byte) (running ? 1 : 0)};
            case SET_FREQUENCY:
                setFrequency(param & 0xff);
                break;
            case SET_AMPLITUDE:
                amplitude = param & 0xff;
                break;
            case SIMPLE:
                if (param == FUP) {
                    setFrequency(frequency + 1);
                } else if (param == FDOWN) {
                    setFrequency(frequency - 1);
                } else if (param == START) {
                    running = true;
                } else if (param == STOP || param == PAUSE) {
                    running = false;
                }
                break;
            case SET_MAX_FREQUENCY:
                break;
            default:
                return null;
        }
        return frame.clone();
    }

    /** The platform keeps its frequency within its model's range. */
    private void setFrequency(int value) {
        frequency = Math.min(model.getMaxFrequency(), Math.max(value, DeviceModel.MIN_FREQUENCY));
    }

    private static byte checksum(byte[] frame) {
        byte sum = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            sum += frame[i];
        }
        return sum;
    }

    private static byte[] withChecksum(byte[] frame) {
        frame[frame.length - 1] = checksum(frame);
        return frame;
    }

    /**
     * Commands are "=>NAME\r\n"; each known one is answered ">NAME freq = N\r\n" with the
     * frequency after the command. Anything else gets no answer.
     */
    private byte[] oldReply(byte[] value) {
        String text = new String(value, StandardCharsets.US_ASCII);
        if (!text.startsWith("=>") || !text.endsWith("\r\n")) {
            return null;
        }
        String command = text.substring(2, text.length() - 2);
        switch (command) {
            case "HVRESUME":
                running = true;
                break;
            case "HVPAUSE":
            case "HVSTOP":
                running = false;
                break;
            case "FUP":
                setFrequency(frequency + 1);
                break;
            case "FDOWN":
                setFrequency(frequency - 1);
                break;
            case "HVSTAT":
                break;
            default:
                return null;
        }
        return (">" + command + " freq = " + frequency + "\r\n").getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * The shadow adapter keeps the callbacks of startLeScan in a plain set and tells no one; this
     * set takes its place so that each scan start is offered to the platforms.
     */
    private static class ScanWatch extends HashSet<BluetoothAdapter.LeScanCallback> {
        private final List<Platform> platforms = new ArrayList<>();

        static ScanWatch of(BluetoothAdapter adapter) {
            ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
            try {
                Field field = ShadowBluetoothAdapter.class.getDeclaredField("leScanCallbacks");
                field.setAccessible(true);
                Set<?> callbacks = (Set<?>) field.get(shadowAdapter);
                if (callbacks instanceof ScanWatch) {
                    return (ScanWatch) callbacks;
                }
                ScanWatch watch = new ScanWatch();
                for (Object callback : callbacks) {
                    watch.add((BluetoothAdapter.LeScanCallback) callback);
                }
                field.set(shadowAdapter, watch);
                return watch;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public boolean add(BluetoothAdapter.LeScanCallback callback) {
            boolean added = super.add(callback);
            if (added) {
                for (Platform platform : platforms) {
                    platform.offer(callback);
                }
            }
            return added;
        }
    }

    /** Sits between the gatt's shadow and the app's callback for one connection. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGatt gatt;
        private final BluetoothGattCallback app;
        private final BluetoothGattCharacteristic characteristic;
        private boolean connected;

        Link(BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattCharacteristic characteristic) {
            this.gatt = gatt;
            this.app = app;
            this.characteristic = characteristic;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            connected = newState == BluetoothProfile.STATE_CONNECTED;
            if (!connected) {
                lost(this);
            }
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (connected && link == this) {
                receive(this, characteristic.getValue());
            }
            app.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            app.onMtuChanged(gatt, mtu, status);
        }
    }
}
