/*
 * Drives an older platform with text commands, each sent as => plus a name plus CR LF and queued
 * through addCmd. Only notifications starting with > count as replies; each one calls pollCommand,
 * refreshes deviceFrequency from a freq = value and schedules the next command after
 * DELAY_BETWEEN_COMMANDS. No absolute frequency or amplitude command is sent: setFrequency queues
 * FUP or FDOWN steps measured from deviceFrequency, and amplitude and mode changes only report
 * success.
 */
package com.renrolix.hypervibe2.utils.platform;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.renrolix.hypervibe2.model.DeviceModel;

public class OldProtocol extends BaseProtocol<String> {
    private static final String CMD_PREFIX = "=>";
    private static final String CMD_STOP = "HVSTOP";
    private static final String CMD_PAUSE = "HVPAUSE";
    private static final String CMD_RESUME = "HVRESUME";
    private static final String CMD_STAT = "HVSTAT";
    private static final String CMD_FUP = "FUP";
    private static final String CMD_FDOWN = "FDOWN";
    private static final String CMD_POSTFIX = "\r\n";

    /**
     * Milliseconds between a reply and the next queued command.
     */
    protected static final long DELAY_BETWEEN_COMMANDS = 170;

    private static final String RESPONSE_PREFIX = ">";

    private static final String STRING_BEFORE_FREQ = "freq = ";
    /**
     * Last known device frequency, starting at 5; setFrequency sets it when steps are queued and
     * replies overwrite it.
     */
    private int deviceFrequency = 5;

    public OldProtocol(Context context, BluetoothGatt platformGatt, BluetoothGattCharacteristic characteristic) {
        super(context, platformGatt, characteristic);
    }

    @Override
    public void handleCharacteristicChange(BluetoothGattCharacteristic characteristic) {
        String stringValue = characteristic.getStringValue(0);
        handleResponse(stringValue);
    }

    @Override
    public void start(Callback callback) {
        // start has no command of its own and sends HVRESUME.
        resume(callback);
    }

    public void resume(Callback callback) {
        addStringCmd(CMD_RESUME, callback);
    }

    @Override
    public void pause(Callback callback) {
        addStringCmd(CMD_PAUSE, callback);
    }

    @Override
    public void stop(Callback callback) {
        // Queued commands, including pending frequency steps, are dropped so nothing stays ahead
        // of the stop.
        commandsQueue.clear();
        addStringCmd(CMD_STOP, callback);
    }

    @Override
    public void stat(Callback callback) {
        addStringCmd(CMD_STAT, callback);
    }

    @Override
    public void fup(Callback callback) {
        addStringCmd(CMD_FUP, callback);
    }

    @Override
    public void fdown(Callback callback) {
        addStringCmd(CMD_FDOWN, callback);
    }

    @Override
    public void enterProgramMode() { }

    @Override
    public void enterProgramMode(Callback callback) {
        if (callback != null) {
            callback.onSuccess();
        }
    }

    @Override
    public void enterManualMode() { }

    @Override
    public void enterManualMode(Callback callback) {
        if (callback != null) {
            callback.onSuccess();
        }
    }

    @Override
    public ProtocolType getProtocolType() {
        return ProtocolType.OLD;
    }

    @Override
    public void setFrequency(int frequency, Callback callback) {
        // Example: from 5 to 8, df is 3, the loop queues two FUP commands with no callback and a
        // third follows with the callback; equal values send nothing and succeed at once.
        int df = frequency - deviceFrequency;
        if (df == 0) {
            if (callback != null) {
                callback.onSuccess();
            }
        } else {
            String cmd;
            if (df > 0) {
                cmd = CMD_FUP;
            } else {
                cmd = CMD_FDOWN;
            }

            // The device only steps one unit at a time, so send one command per step
            for (int i = 0; i < Math.abs(df) - 1; i++) {
                addStringCmd(cmd, null);
            }

            addStringCmd(cmd, callback);
            // Stored as the target now, before any reply confirms it.
            deviceFrequency = frequency;
        }
    }

    @Override
    public void setAmplitude(int amplitude, Callback callback) {
        if (callback != null) {
            callback.onSuccess();
        }
    }

    private void handleResponse(String response) {
        // Notifications without the > prefix are ignored: no poll, no frequency update and no next
        // command.
        if (isInitialResponse(response)) {
            pollCommand();
            getFreqFromResponse(response);
            if (commandsQueue.size() != 0) {
                handler.postDelayed(new Runnable() {
                    public void run() {
                        executeNextCmd();
                    }
                }, DELAY_BETWEEN_COMMANDS);
            }
        }
    }

    public void getFreqFromResponse(String response) {
        // Uses the last freq = marker: for >ok freq = 12 Hz the digits 12 are read and stored;
        // with no marker or no digit after it, deviceFrequency is unchanged.
        int prefixIndex = response.lastIndexOf(STRING_BEFORE_FREQ);
        int start = prefixIndex + STRING_BEFORE_FREQ.length();
        int end = start;
        while (end < response.length() && Character.isDigit(response.charAt(end))) {
            end++;   
        } 
        if (prefixIndex != -1 && end > start) {
            deviceFrequency = Integer.parseInt(response.substring(start, end));
        }
    }

    public boolean isInitialResponse(String response) {
        return response.startsWith(RESPONSE_PREFIX);
    }

    private void addStringCmd(String cmd, Callback callback) {
        String fullCmd = CMD_PREFIX + cmd + CMD_POSTFIX;
        addCmd(fullCmd, callback);
    }

    @Override
    protected void writeCharacteristic(String cmd) {
        characteristic.setValue(currentCommand.getCommand());
        platformGatt.writeCharacteristic(characteristic);
    }

    @Override
    public int getMaxFrequency() {
        // Reports G10_V1 and its limit whatever device is connected.
        return DeviceModel.G10_V1.getMaxFrequency();
    }

    @Override
    public DeviceModel getDeviceModel() {
        return DeviceModel.G10_V1;
    }
}
