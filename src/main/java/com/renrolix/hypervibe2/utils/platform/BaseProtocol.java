/*
 * Base for the platform's Bluetooth command protocols: subclasses turn operations such as start,
 * stop, frequency and amplitude into commands of type E, and this class sends them one at a time
 * through a FIFO queue written to a single GATT characteristic. Only the head of the queue is in
 * flight; pollCommand fires its callback and removes it, and skipCurrentCommand also moves on to
 * the next. Each write arms a resend timer and a longer break timer on a main-looper handler.
 * While disconnected, queued commands are completed without being written.
 */
package com.renrolix.hypervibe2.utils.platform;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.renrolix.hypervibe2.model.DeviceModel;

import java.util.LinkedList;
import java.util.Queue;

public abstract class BaseProtocol<E> {
    protected static final long DELAY_TO_RESEND = 750;
    /**
     * 750 * 5 + 250 = 4000 ms, so the queue is dropped after resends at 750, 1500, 2250, 3000 and
     * 3750 ms all go unanswered.
     */
    protected static final long DELAY_TO_BREAK = DELAY_TO_RESEND * 5 + 250;

    protected final String LOG_TAG = getClass().getSimpleName();

    protected Context context;

    protected Queue<Command> commandsQueue = new LinkedList<>();
    protected Command currentCommand;

    protected BluetoothGatt platformGatt;
    protected BluetoothGattCharacteristic characteristic;

    /**
     * Starts true; setConnected(false) makes executeNextCmd skip commands instead of writing them.
     */
    protected boolean connected = true;
    protected Handler handler;


    public BaseProtocol(Context context, BluetoothGatt platformGatt, BluetoothGattCharacteristic characteristic) {
        this.context = context;
        this.platformGatt = platformGatt;
        this.characteristic = characteristic;
        // The handler is bound to the main looper, so the resend and break timers, and the queue
        // changes they make, run on the main thread.
        this.handler = new Handler(context.getMainLooper());
    }

    public void setListener(StatUpdateListener listener) {
        this.listener = listener;
    }

    public abstract void start(Callback callback);

    public void start() {
        start(null);
    }

    public abstract void pause(Callback callback);

    public void pause() {
        pause(null);
    }

    public abstract void stop(Callback callback);

    public void stop() {
        stop(null);
    }

    public abstract void stat(Callback callback);

    public void stat() {
        stat(null);
    }

    public abstract void fup(Callback callback);

    public void fup() {
        fup(null);
    }

    public abstract void fdown(Callback callback);

    public void fdown() {
        fdown(null);
    }

    public void setFrequency(int freq) {
        // Clamps into the range from DeviceModel.MIN_FREQUENCY to getMaxFrequency(); for example,
        // with a maximum of 100 a request of 150 becomes 100. The two-argument overload does no
        // clamping here.
        int correctFreq = Math.min(getMaxFrequency(), Math.max(freq, DeviceModel.MIN_FREQUENCY));
        setFrequency(correctFreq, null);
    }

    public abstract void setFrequency(int freq, Callback callback);

    public abstract void setAmplitude(int amplitude, Callback callback);

    public void setAmplitude(int amplitude) {
        setAmplitude(amplitude, null);
    }

    public abstract void enterProgramMode(Callback callback);

    public void enterProgramMode() {
        enterProgramMode(null);
    }

    public abstract void enterManualMode(Callback callback);

    public void enterManualMode() {
        enterManualMode(null);
    }

    protected abstract void writeCharacteristic(E cmd);

    @NonNull
    public abstract DeviceModel getDeviceModel();

    public abstract void handleCharacteristicChange(BluetoothGattCharacteristic characteristic);

    public abstract ProtocolType getProtocolType();

    public abstract int getMaxFrequency();

    protected StatUpdateListener listener;

    /**
     * The command is written at once only if it is alone in the queue; otherwise it waits until
     * earlier commands are polled or skipped.
     */
    public void addCmd(E cmd, Callback callback) {
        Command command = new Command(cmd, callback);
        commandsQueue.add(command);
        if (commandsQueue.size() == 1) {
            executeNextCmd();
        }
    }

    /**
     * Writes the head command again if nothing removed it in time; each run goes through
     * executeNextCmd and so re-arms both timers.
     */
    protected Runnable reSendCommand = new Runnable() {
        @Override
        public void run() {
            executeNextCmd();
        }
    };


    /**
     * Peeks rather than polls, so the command stays at the head until pollCommand removes it,
     * which lets reSendCommand write it again. The timers are posted before the write, so a write
     * that never gets a reply still leads to a resend.
     */
    protected void executeNextCmd() {
        currentCommand = commandsQueue.peek();
        if (currentCommand != null) {
            if (connected) {
                handler.postDelayed(reSendCommand, DELAY_TO_RESEND);
                handler.postDelayed(breakConnection, DELAY_TO_BREAK);
                writeCharacteristic(currentCommand.getCommand());
            } else {
                // While disconnected, each command is removed with its callback fired and the next
                // one is tried, so the whole queue drains recursively.
                skipCurrentCommand();
            }
        }
    }

    protected void skipCurrentCommand() {
        pollCommand();
        executeNextCmd();
    }

    public void clearQueue() {
        commandsQueue.clear();
        currentCommand = null;
    }

    /**
     * The resend and break timers are removed too, so neither touches commands queued later.
     */
    public void cancelAll() {
        clearQueue();
        handler.removeCallbacks(reSendCommand);
        handler.removeCallbacks(breakConnection);
    }

    /**
     * Requires a non-null currentCommand. The callback fires before the head is removed, so a
     * callback that calls addCmd sees a queue size above one and does not start a second write.
     */
    protected void pollCommand() {
        handler.removeCallbacks(reSendCommand);
        handler.removeCallbacks(breakConnection);
        Callback callback = currentCommand.getCallback();
        if (callback != null) {
            callback.onSuccess();
        }
        commandsQueue.poll();
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
        if (!connected) {
            // Commands dropped here never have their callbacks fired.
            commandsQueue.clear();
        }
    }

    /*
    * Just to be sure we will break connection on any freeze but with long timeout.
    * */
    protected Runnable breakConnection = new Runnable() {
        @Override
        public void run() {
            cancelAll();
        }
    };

    /**
     * Pairs a protocol command with the optional callback that pollCommand fires when it removes
     * it.
     */
    protected class Command {
        private E command;
        private Callback callback;

        public Command(E command, Callback callback) {
            this.command = command;
            this.callback = callback;
        }

        public E getCommand() {
            return command;
        }

        public Callback getCallback() {
            return callback;
        }
    }

    public enum ProtocolType {
        OLD,
        GALAXY
    }

    public interface StatUpdateListener {
        void onStatUpdated(int freq, boolean stat);
    }

    public interface Callback {
        void onSuccess();
    }
}
