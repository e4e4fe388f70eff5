/*
 * Runs the platform in manual mode, where the user steps frequency and amplitude, pauses and
 * resumes, and a ten-minute countdown bounds the session. currentFrequency and currentAmplitude
 * are updated both by button presses and by stat updates from the platform manager. Frequency is
 * clamped to the device range and amplitude is kept between 3 and 15. The oscillator may run only
 * while those values allow it, and oscillateMustRunning remembers whether to restart it after a
 * pause. Platform stat updates choose between handlePause and handleResume for the controls; when
 * the countdown ends the session pauses, and a later resume starts a new full countdown.
 */
package com.renrolix.hypervibe2.activitites;

import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renrolix.hypervibe2.R;
import com.renrolix.hypervibe2.model.BottomBarState;
import com.renrolix.hypervibe2.model.DeviceModel;
import com.renrolix.hypervibe2.utils.CountDownTimer;
import com.renrolix.hypervibe2.utils.platform.BaseProtocol;
import com.renrolix.hypervibe2.utils.platform.Oscillator;
import com.renrolix.hypervibe2.views.SquareImageView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_program)
public class ManualActivity extends BaseProgramActivity implements BaseProtocol.StatUpdateListener
{
    private int preSetFrequency;
    private boolean oscillateMustRunning; //will be true, when user paused manual and wants to continue from pause.
    /**
     * Countdown length in milliseconds. No code here assigns anything but the default, 10 * 60 *
     * 1000 = 600,000 ms, which is ten minutes.
     */
    private long              preSetTime        = TIMER_DEFAULT_VALUE;
    private CountDownTimer    timer;
    private int               currentFrequency, currentAmplitude;
    /**
     * Makes the first pause label the right button start, and every later pause label it resume.
     */
    private boolean           isFirstPause      = true;
    /**
     * Set by the frequency buttons so that the next stat update keeps the stepped value instead of
     * replacing it with the reported speed.
     */
    private boolean           manualChanged;
    @ViewById(R.id.button_oscill8)
    protected SquareImageView oscillBtn;
    @ViewById(R.id.timerProgress)
    protected ProgressBar     timerProgress;
    @ViewById(R.id.exerciseTimeTextView)
    protected TextView        timeTextView;
    @ViewById(R.id.frequencyTextView)
    protected TextView        frequencyTextView;

    /**
     * Inclusive amplitude bounds, enforced by increaseAmp and decreaseAmp.
     */
    private static final long MAX_AMP = 15, MIN_AMP = 3;
    private static final long TIMER_DEFAULT_VALUE   = 10 * 60 * 1000;
    /**
     * Added to the remaining time only for display; for example, 59,750 ms remaining is shown as
     * 60,050 ms.
     */
    private static final long TIMER_MAX_INACCURACY  = 300;

    @AfterViews
    protected void init()
    {
        initViewsAndValues();
        initPlatformManager();

        startManual();
    }

    private void initViewsAndValues()
    {
        programArrow.setVisibility(View.VISIBLE);
        programTextView.setText(R.string.label_manual_mode);
        timeTextView.setText(TIMER_FORMAT.format(TIMER_DEFAULT_VALUE));
        preSetFrequency = DeviceModel.MIN_FREQUENCY;
    }

    private void initPlatformManager()
    {
        platformManager.enterManualMode();
        onFrequencyChanged(DeviceModel.MIN_FREQUENCY);
        onAmplitudeChanged(DEFAULT_AMPLITUDE);
        // Leaves the screen paused, so nothing runs until the user presses start.
        handlePause();
    }

    @UiThread
    protected void startManual()
    {
        // Each call builds a new countdown of the full preSetTime and resets frequency and
        // amplitude to their starting values. The galaxy protocol is given its frequency on resume
        // instead.
        timer = new ManualTimer(preSetTime).create();
        onFrequencyChanged(preSetFrequency);
        onAmplitudeChanged(DEFAULT_AMPLITUDE);
        if (!isGalaxyProtocol()) {
            platformManager.setFrequency(preSetFrequency);
        }
        platformManager.setAmplitude(DEFAULT_AMPLITUDE);
        // From here on the platform reports speed and running state through onStatUpdated.
        platformManager.setStatUpdateListener(this);
    }

    private class ManualTimer extends CountDownTimer
    {
        public ManualTimer(long millisToFinish)
        {
            // Ticks once per second; runAtStart is false, so the countdown waits for the first
            // resume.
            super(millisToFinish, 1000, false);
        }

        @Override
        public void onTick(long millisUntilFinished)
        {
            notifyProgress(millisUntilFinished);
        }

        @Override
        public void onFinish()
        {
            // The screen's pause, not the timer's own: the platform stops at the end.
            ManualActivity.this.pause();
            // Clearing the timer makes the next resume start a fresh countdown instead of resuming
            // this finished one.
            timer = null;
            notifyProgress(0);
        }
    }

    @Override
    protected BottomBarState getBottomBarState()
    {
        return BottomBarState.getManualScreenInstance();
    }

    @Override
    public void handlePBtnClick()
    {
        pause();
    }

    @Override
    public void handleRightBtnClick()
    {
        resume();
    }

    @Override
    public void handleDownBtnClick()
    {
        platformManager.fdown();
        oscillator.cancel();
        // A frequency step stops the oscillator and forgets it, so a later resume does not restart
        // it.
        oscillateMustRunning = false;
        onFrequencyChanged(currentFrequency - 1);
        manualChanged = true;
    }

    @Override
    public void handleUpBtnClick()
    {
        platformManager.fup();
        oscillator.cancel();
        oscillateMustRunning = false;
        onFrequencyChanged(currentFrequency + 1);
        manualChanged = true;

    }

    @UiThread
    public void handlePause()
    {
        bottomBar.getpBtn().setState(SquareImageView.State.DISABLED);
        bottomBar.getpTextView().setText(R.string.empty);
        bottomBar.getRightBtn().setState(SquareImageView.State.ACTIVE);
        bottomBar.getRightArrowTextView().setText(isFirstPause ? R.string.label_control_panel_start : R.string.label_control_panel_resume);
        isFirstPause = false;
        resetLouds();

        // Records whether the oscillator was on before cancelling it, so that handleResume can
        // restart it.
        oscillateMustRunning = oscillator.isRunning();
        oscillator.cancel();
        oscillBtn.setState(SquareImageView.State.DISABLED);


    }

    @UiThread
    public void handleResume()
    {
        bottomBar.getpBtn().setState(SquareImageView.State.ENABLED);
        bottomBar.getpTextView().setText(R.string.label_control_panel_pause);
        bottomBar.getRightBtn().setState(SquareImageView.State.DISABLED);
        bottomBar.getRightArrowTextView().setText(R.string.empty);
        setLouds(currentFrequency);
        setLoudColors();

        if (oscillateMustRunning) {
            oscillator.start(currentAmplitude, currentFrequency);
            oscillBtn.setState(SquareImageView.State.ACTIVE);
        }
        else {
            // Without a pending restart, the button is enabled only when the current values allow
            // oscillation.
            oscillBtn.setState(Oscillator.isAvailableForParams(currentAmplitude, currentFrequency) ? SquareImageView.State.ENABLED : SquareImageView.State.DISABLED);
        }
    }

    @Click(R.id.button_up)
    protected void increaseAmp()
    {
        long newAmplitude = currentAmplitude + 1;

        // Steps past the bound are ignored; at 15 the new value 16 fails this check and nothing
        // changes.
        if (newAmplitude <= MAX_AMP) {
            // Only the galaxy protocol has an amplitude command.
            if (isGalaxyProtocol()) {
                platformManager.setAmplitude((int) newAmplitude);
            }

            onAmplitudeChanged((int) newAmplitude);
            oscillator.cancel();
            oscillateMustRunning = false;
        }
    }

    @Click(R.id.button_down)
    protected void decreaseAmp()
    {
        long newAmplitude = currentAmplitude - 1;
        // At 3 the new value 2 fails this check, so the amplitude stays at 3.
        if (newAmplitude >= MIN_AMP) {
            // Only the galaxy protocol has an amplitude command.
            if (isGalaxyProtocol()) {
                platformManager.setAmplitude((int) newAmplitude);
            }

            onAmplitudeChanged((int) newAmplitude);
            oscillator.cancel();
            oscillateMustRunning = false;
        }
    }

    private void setLouds(int frequency)
    {
        lowLoud.setText(getLoudString(FEET_LO, frequency));
        medLoud.setText(getLoudString(FEET_MED, frequency));
        highLoud.setText(getLoudString(FEET_HIGH, frequency));
    }

    private void setLoudColors()
    {
        Resources resources = getResources();
        lowLayout.setBackgroundColor(resources.getColor(R.color.vibration_low_bg));
        medLayout.setBackgroundColor(resources.getColor(R.color.vibration_med_bg));
        highLayout.setBackgroundColor(resources.getColor(R.color.vibration_high_bg));
    }

    protected void resetLouds()
    {
        lowLayout.setBackgroundColor(Color.TRANSPARENT);
        medLayout.setBackgroundColor(Color.TRANSPARENT);
        highLayout.setBackgroundColor(Color.TRANSPARENT);
    }

    @UiThread
    public void onFrequencyChanged(int frequency)
    {
        int max = platformManager.getMaxFrequency();
        // Clamps into MIN_FREQUENCY through getMaxFrequency(): a step below the minimum stays at
        // the minimum, and one above the device maximum stays at that maximum.
        frequency = Math.min(max, Math.max(frequency, DeviceModel.MIN_FREQUENCY));
        currentFrequency = frequency;
        frequencyTextView.setText(String.valueOf(frequency));

        setOscillateAvailability(currentAmplitude, currentFrequency);
        setLouds(currentFrequency);
    }

    @Override
    public void onAmplitudeChanged(int amplitude)
    {
        super.onAmplitudeChanged(amplitude);
        currentAmplitude = amplitude;
        setOscillateAvailability(currentAmplitude, currentFrequency);
    }

    @UiThread
    protected void setOscillateAvailability(int amplitude, int frequency)
    {
        boolean enabled = Oscillator.isAvailableForParams(amplitude, frequency);
        bottomBar.setOscillEnabled(enabled);
        // A pending restart is dropped as soon as the values stop allowing oscillation, and it
        // stays dropped if they become valid again.
        oscillateMustRunning &= enabled;
    }

    @Click(R.id.button_oscill8)
    protected void toggleOscillator()
    {
        if (oscillator.isRunning()) {
            oscillator.cancel();
            oscillateMustRunning = false;
        }
        else {
            oscillator.start(currentAmplitude, currentFrequency);
            oscillateMustRunning = true;

        }

    }

    private void pause()
    {
        // The timer is null after a finished countdown; the platform is paused either way.
        if (timer != null) {
            timer.pause();
        }
        platformManager.pause();
        handlePause();
    }

    private void resume()
    {
        if (timer != null) {
            timer.resume();
            platformManager.resume();
            if (isGalaxyProtocol()) {
                platformManager.setFrequency(currentFrequency);
                platformManager.setFrequency(currentFrequency);
            }
            handleResume();

        }
        else {
            // A finished countdown starts over at full length and runs at once: startManual is
            // queued on the UI thread, so the resume is queued after it.
            startManual();
            timeTextView.post(new Runnable() {
                @Override
                public void run() {
                    resume();
                }
            });
        }
    }

    @Override
    public void onStatUpdated(int speed, boolean running)
    {

        // The reported speed is skipped once after a manual step, then accepted again.
        if (!manualChanged)
        {
            onFrequencyChanged(speed);
        }
        else
        {
            manualChanged = false;
        }

        // The platform's running flag, not the local buttons, decides which control state is
        // shown.
        if (running) {
            handleResume();
        }
        else {
            handlePause();
        }
    }

    @UiThread
    protected void notifyProgress(long millisRemaining)
    {
        timeTextView.setText(TIMER_FORMAT.format(millisRemaining + TIMER_MAX_INACCURACY));
        // For example, 5 min left of 10 gives 0.5, so the bar sits at half its max and drains
        // toward 0.
        double remainingTimeRatio = (double) millisRemaining / preSetTime;
        timerProgress.setProgress((int) (timerProgress.getMax() * remainingTimeRatio));
        // Only the G25 model is polled for status on each tick.
        if (platformManager.getConnectedDeviceModelOrDefault() == DeviceModel.G25) {
            platformManager.stat();
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Stops the platform whenever the screen leaves view.
        platformManager.stop();
    }

    @Override
    public void onDestroy()
    {
        if (timer != null) {
            // Cancelling the countdown ends its ticks along with the screen.
            timer.cancel();
        }
        super.onDestroy();
    }
}
