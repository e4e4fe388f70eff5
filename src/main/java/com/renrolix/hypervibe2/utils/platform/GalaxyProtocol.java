/*
 * Sends fixed five-byte binary frames to a platform over Bluetooth LE: each command copies a
 * template, fills in a parameter byte, writes a checksum into the last byte and queues the frame
 * with addCmd. Each notification runs handleCharacteristicChange, which calls pollCommand, reports
 * status replies to the listener and posts executeNextCmd after DELAY_BETWEEN_COMMANDS while
 * commands remain, so replies pace the writes. deviceModel stays null until
 * isGalaxyVersionResponse parses a version reply, and amplitude and maximum frequency depend on
 * it.
 */
package com.renrolix.hypervibe2.utils.platform;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.util.Log;

import com.renrolix.hypervibe2.model.DeviceModel;
import com.renrolix.hypervibe2.utils.Constants;

public class GalaxyProtocol extends BaseProtocol<byte[]> {
    protected static final long DELAY_BETWEEN_COMMANDS = 40;

    public static final int RESPONSE_INDEX_HEADER = 0;
    public static final byte RESPONSE_HEADER_VALUE = 0x3d;

    public static final int RESPONSE_INDEX_CMDTYPE = 1;
    public static final byte RESPONSE_CMDTYPE_VERSION = 0x36;
    public static final byte RESPONSE_CMDTYPE_STAT = 0x34;

    public static final int RESPONSE_INDEX_STATCMD_FREQ = 2;
    public static final int RESPONSE_INDEX_STATCMD_AMP = 3;
    public static final int RESPONSE_INDEX_STATCMD_ONOFF = 4;

    public static final int RESPONSE_INDEX_VERSIONCMD_DEVICETYPE = 2;

    private static final byte CMD_CONCRETE_FUP = 1;
    private static final byte CMD_CONCRETE_FDOWN = 2;
    private static final byte CMD_CONCRETE_STOP = 3;
    private static final byte CMD_CONCRETE_START = 5;

    private static final byte CMD_CONCRETE_PAUSE = 6;
    private static final byte CMD_CONCRETE_PROGRAM = 7;
    private static final byte CMD_CONCRETE_MANUAL = 8;

    private static final int CMD_INDEX_SET_PARAM = 2;
    private static final int CMD_INDEX_SIMPLE_CMDTYPE = 2;

    /**
     * Shared templates; every add method works on a copy and overwrites the zero checksum slot
     * there.
     */
    private static final byte[] CMD_BODY_SET_FREQUENCY = { 0x3d, 0x30, 0, -2, 0 };
    private static final byte[] CMD_BODY_SET_AMPLITUDE = { 0x3d, 0x31, 0, -2, 0 };
    private static final byte[] CMD_BODY_SIMPLE = { 0x3d, 0x32, 0, -2, 0 };
    private static final byte[] CMD_BODY_STATUS = { 0x3d, 0x33, 0, -2, 0 };
    private static final byte[] CMD_BODY_DEVICE_VER = { 0x3d, 0x35, 0, -2, 0 };
    private static final byte[] CMD_BODY_SET_MAX_FREQ_G25 = { 0x3d, 0x3b, 0, -2, 0 };

    /**
     * Set only by isGalaxyVersionResponse.
     */
    private DeviceModel deviceModel;

    public GalaxyProtocol(Context context, BluetoothGatt platformGatt, BluetoothGattCharacteristic characteristic) {
        super(context, platformGatt, characteristic);
    }

    @Override
    public void handleCharacteristicChange(BluetoothGattCharacteristic characteristic) {
        // pollCommand runs for every notification whatever its content, and the next frame is
        // written only from the delayed runnable, never directly here.
        pollCommand();

        byte[] response = characteristic.getValue();
        Log.d(Constants.LOG_TAG_BLE, arrayToString(response) + " response from " + platformGatt.getDevice().getAddress());
        checkStatus(response);
        if (commandsQueue.size() != 0) {
            handler.postDelayed(new Runnable() {
                public void run() {
                    executeNextCmd();
                }
            }, DELAY_BETWEEN_COMMANDS);
        }
    }

    private void checkStatus(byte[] response) {
        // Reading the header and type needs at least two bytes; a status reply needs five, since
        // byte 4 is read.
        boolean isStatusCmd = (response[RESPONSE_INDEX_HEADER] == RESPONSE_HEADER_VALUE) && (response[RESPONSE_INDEX_CMDTYPE] == RESPONSE_CMDTYPE_STAT);
        if (isStatusCmd) {
            byte freq = response[RESPONSE_INDEX_STATCMD_FREQ];
            byte on = response[RESPONSE_INDEX_STATCMD_ONOFF];
            Log.d("STATUS", "Current freq: " + freq);
            if (listener != null) {
                // Only an on/off byte of exactly 1 counts as on.
                listener.onStatUpdated(freq, on == 1);
            }
        }
    }

    /**
     * A matching version reply also sets deviceModel from byte 2 and, for a G25, queues a frame
     * writing the G25 maximum frequency with no callback.
     */
    public boolean isGalaxyVersionResponse(byte[] response) {
        boolean isVersionResponse = (response[RESPONSE_INDEX_HEADER] == RESPONSE_HEADER_VALUE) && (response[RESPONSE_INDEX_CMDTYPE] == RESPONSE_CMDTYPE_VERSION);
        if (isVersionResponse) {
            deviceModel = DeviceModel.instanceFromModelNumber(response[RESPONSE_INDEX_VERSIONCMD_DEVICETYPE]);
            if (deviceModel == DeviceModel.G25) {
                addSetMaxFreqCmdForG25();
            }
        }
        return isVersionResponse;
    }

    @Override
    public void start(final Callback callback) {
        addSimpleCmd(CMD_CONCRETE_START, callback);
    }

    @Override
    public void pause(Callback callback) {
        addSimpleCmd(CMD_CONCRETE_PAUSE, callback);
    }

    @Override
    public void stop(Callback callback) {
        // Pending frames are dropped so nothing stays queued ahead of the stop frame.
        commandsQueue.clear();
        addSimpleCmd(CMD_CONCRETE_STOP, callback);
    }

    @Override
    public void stat(Callback callback) {
        addRawCmd(CMD_BODY_STATUS, callback);
    }

    @Override
    public void fup(Callback callback) {
        addSimpleCmd(CMD_CONCRETE_FUP, callback);
    }

    @Override
    public void fdown(Callback callback) {
        addSimpleCmd(CMD_CONCRETE_FDOWN, callback);
    }

    public void version(Callback callback) {
        addRawCmd(CMD_BODY_DEVICE_VER, callback);
    }

    @Override
    public void enterProgramMode(Callback callback) {
        addSimpleCmd(CMD_CONCRETE_PROGRAM, callback);
    }

    @Override
    public void enterManualMode(Callback callback) {
        addSimpleCmd(CMD_CONCRETE_MANUAL, callback);
    }

    @Override
    public ProtocolType getProtocolType() {
        return ProtocolType.GALAXY;
    }

    @Override
    public void setFrequency(int frequency, Callback callback) {
        addSetFreqCmd(frequency, callback);
    }

    @Override
    public void setAmplitude(int amplitude, Callback callback) {
        // Only a G25 gets an amplitude frame; any other model, including null before a version
        // reply, sends nothing, succeeds at once and calls executeNextCmd directly.
        if (deviceModel == DeviceModel.G25) {
            addSetAmpCmd(amplitude, callback);
        } else {
            if (callback != null) {
                callback.onSuccess();
            }
            executeNextCmd();
        }
    }

    private void addSimpleCmd(byte cmdType, Callback callback) {
        // Copying keeps the template intact; getCheckSum sums every byte including the last, so a
        // template holding an old checksum would give wrong checksums for every later frame.
        byte[] fullCmd = copyByteArray(CMD_BODY_SIMPLE);
        fullCmd[CMD_INDEX_SIMPLE_CMDTYPE] = cmdType;
        fullCmd[fullCmd.length - 1] = getCheckSum(fullCmd);
        addCmd(fullCmd, callback);
    }

    private void addSetFreqCmd(int frequency, Callback callback) {
        byte[] fullCmd = copyByteArray(CMD_BODY_SET_FREQUENCY);
        // The cast keeps the low eight bits, so 300 becomes 44 and 200 becomes -56. Example:
        // frequency 20 gives 3d 30 14 fe, and 61 + 48 + 20 - 2 = 127 puts 0x7f in the last byte.
        fullCmd[CMD_INDEX_SET_PARAM] = (byte) frequency;
        fullCmd[fullCmd.length - 1] = getCheckSum(fullCmd);
        addCmd(fullCmd, callback);
    }

    private void addSetAmpCmd(int amplitude, Callback callback) {
        byte[] fullCmd = copyByteArray(CMD_BODY_SET_AMPLITUDE);
        fullCmd[CMD_INDEX_SET_PARAM] = (byte) amplitude;
        fullCmd[fullCmd.length - 1] = getCheckSum(fullCmd);
        addCmd(fullCmd, callback);
    }

    private void addSetMaxFreqCmdForG25() {
        byte[] fullCmd = copyByteArray(CMD_BODY_SET_MAX_FREQ_G25);
        fullCmd[CMD_INDEX_SET_PARAM] = (byte) DeviceModel.G25.getMaxFrequency();
        fullCmd[fullCmd.length - 1] = getCheckSum(fullCmd);
        addCmd(fullCmd, null);
    }

    /**
     * Used for the status and version frames, whose parameter byte keeps its template value.
     */
    private void addRawCmd(byte[] cmd, Callback callback) {
        byte[] fullCmd = copyByteArray(cmd);
        fullCmd[fullCmd.length - 1] = getCheckSum(fullCmd);
        addCmd(fullCmd, callback);
    }

    private byte[] copyByteArray(byte[] arr) {
        byte[] result = new byte[arr.length];
        System.arraycopy(arr, 0, result, 0, arr.length);
        return result;
    }

    @Override
    protected void writeCharacteristic(byte[] cmd) {
        characteristic.setValue(cmd);
        platformGatt.writeCharacteristic(characteristic);
        Log.d(Constants.LOG_TAG_BLE, arrayToString(cmd) + " command sent to " + platformGatt.getDevice().getAddress());
    }

    @Override
    public int getMaxFrequency() {
        // Throws NullPointerException until a version reply has set deviceModel.
        return getDeviceModel().getMaxFrequency();
    }

    @Override
    public DeviceModel getDeviceModel() {
        return deviceModel;
    }

    /**
     * Integer.toHexString sign-extends negative bytes, so -2 prints as fffffffe and a start frame
     * logs as {3d 32 5 fffffffe 72 }.
     */
    public static String arrayToString(byte[] arr) {
        StringBuilder result = new StringBuilder("{");
        for (byte value : arr) {
            result.append(Integer.toHexString(value)).append(" ");
        }
        return result.append("}").toString();
    }

    /**
     * The byte sum wraps modulo 256 on each addition, giving the low byte of the plain total; the
     * slot being written must still be zero because it is summed too.
     */
    private byte getCheckSum(byte[] arr) {
        byte sum = 0;
        for (byte bt : arr) {
            sum += bt;
        }
        return (byte) (sum & 0xff);
    }
}
