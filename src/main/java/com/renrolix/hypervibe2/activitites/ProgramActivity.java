/*
 * Runs a workout program screen: the Program handed over through ReferenceTransmitter is played by
 * an ExerciseExecutor, whose callbacks drive the local views, the vibration platform through
 * platformManager, and a Chromecast receiver through CastHelper commands. The screen moves through
 * warm-up, get-ready, running, rest, paused and complete states. Each state handler records
 * currentStatus and sends a matching StatusCmd, so a cast device that connects later can be
 * brought up to date by updateAllCastData. The right bottom-bar button has no fixed action: each
 * state handler points onRightBtnClickListener at the resume, skip or restart runnable. init runs
 * assignProgram first, because every later step reads program.
 */
package com.renrolix.hypervibe2.activitites;

import android.content.res.Resources;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.renrolix.hypervibe2.R;
import com.renrolix.hypervibe2.model.BottomBarState;
import com.renrolix.hypervibe2.model.DeviceModel;
import com.renrolix.hypervibe2.model.chromecast.ExerciseCmd;
import com.renrolix.hypervibe2.model.chromecast.ShowLogoCmd;
import com.renrolix.hypervibe2.model.chromecast.StatusCmd;
import com.renrolix.hypervibe2.model.chromecast.SystemTimeCmd;
import com.renrolix.hypervibe2.model.chromecast.TimerCmd;
import com.renrolix.hypervibe2.model.database.Exercise;
import com.renrolix.hypervibe2.model.database.Program;
import com.renrolix.hypervibe2.utils.CastHelper;
import com.renrolix.hypervibe2.utils.Constants;
import com.renrolix.hypervibe2.utils.ExerciseExecutor;
import com.renrolix.hypervibe2.utils.ReferenceTransmitter;
import com.renrolix.hypervibe2.views.ExerciseIndicator;
import com.renrolix.hypervibe2.views.SquareImageView;

import java.io.File;
import java.util.Date;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_program)
public class ProgramActivity extends BaseProgramActivity implements ExerciseExecutor.EventListener, CastHelper.ConnectionCallback {
    @ViewById(R.id.videoView)
    protected VideoView videoView;
    @ViewById(R.id.pageIndicator)
    protected ExerciseIndicator exerciseIndicator;
    @ViewById(R.id.placeholderImageView)
    protected ImageView placeholderImageView;
    @ViewById(R.id.frequencyTextView)
    protected TextView frequencyTextView;
    @ViewById(R.id.statusTextView)
    protected TextView statusTextView;
    @ViewById(R.id.exerciseTimeTextView)
    protected TextView exerciseTimeTextView;
    @ViewById(R.id.timerProgress)
    protected ProgressBar timerProgress;
    /**
     * Last status sent to the cast device; null until the first state handler runs, and RUNNING
     * means the status overlay is hidden.
     */
    private StatusCmd.StatusType currentStatus = null;

    /**
     * Exercise shown in the header and on the cast screen: the current one, or the upcoming one
     * once an exercise has finished.
     */
    private Exercise exerciseToDisplay;
    /**
     * Zero-based position of exerciseToDisplay, resent to the cast device together with the total
     * exercise count.
     */
    private int displayingIndex;
    /**
     * Set only in onExerciseStarted; the progress bar, handleResume and toggleOscillator all read
     * its duration, frequency and amplitude.
     */
    private Exercise currentExercise;
    private Program program;

    /**
     * Remembered so onResume can restart the local video after onPause stopped it; it may be null.
     */
    private String currentVideoPath;
    private ExerciseExecutor executor;
    /**
     * Null until a state handler assigns resume, skip or restart.
     */
    private Runnable onRightBtnClickListener;
    /**
     * Whether the oscillator should be running; handlePause records it before cancelling, and
     * handleResume uses it to start the oscillator again.
     */
    private boolean oscillateMustRunning;
    /**
     * Last rest countdown in seconds, resent to the cast device on reconnect.
     */
    private int restSeconds;

    private CastHelper castHelper;

    @Override
    protected BottomBarState getBottomBarState() {
        return BottomBarState.getProgramScreenInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // CastHelper comes from getInstance, and this activity registers as its connection
        // callback; onDestroy clears the callback again.
        castHelper = CastHelper.getInstance();
        castHelper.callThisOnCreate();
        castHelper.setConnectionCallBack(this);
    }

    @AfterViews
    protected void init() {
        if (assignProgram()) {
            initStuff();
            initExecutor();
            updateAllCastData();
            initPlatformManager();
            start();
        }
    }

    private boolean assignProgram() {
        // remove takes the program out of the transmitter; if none was stored, the activity
        // finishes and init skips every other step.
        this.program = (Program) ReferenceTransmitter.remove(ReferenceTransmitter.Tag.PROGRAM);
        if (program != null) {
            return true;
        } else {
            finish();
            return false;
        }
    }

    @Override
    protected void updateTime() {
        super.updateTime();
        Date curDate = new Date();
        String timeString = TIME_FORMAT_CAST.format(curDate);
        // Each clock tick also pushes the formatted time to the cast device.
        castHelper.sendCmd(new SystemTimeCmd(timeString));
    }

    private void initStuff() {
        onWarmUpResumed();
        programArrow.setVisibility(View.VISIBLE);
        programTextView.setText(program.getTitle());
        stanceArrow.setVisibility(View.VISIBLE);
        // The first exercise is taken from the iterator, so a program with no exercises makes
        // next() throw NoSuchElementException.
        exerciseToDisplay = program.getExercises().iterator().next();
        displayingIndex = 0;
        stanceTextView.setText(exerciseToDisplay.getVideo().getName());
        // The indicator uses dot mode only when dots for every exercise fit into the screen width.
        exerciseIndicator.setInDotMode(exerciseIndicator.isDotsFit(program.getExercisesCount(), getDisplaySize().x));
        exerciseIndicator.setTotalCount(program.getExercisesCount());
    }

    private void initPlatformManager() {
        platformManager.enterProgramMode();
    }

    private void initExecutor() {
        this.executor = new ExerciseExecutor(program, this);
        // The first exercise's frequency and amplitude are shown before start runs.
        Exercise exercise = executor.getNextExercise();
        onFrequencyChanged(exercise.getFrequency());
        onAmplitudeChanged(exercise.getAmplitude());
    }

    private void start() {
        Exercise exercise = executor.getNextExercise();
        // Only old-protocol platforms get the frequency before the executor starts;
        // Galaxy-protocol platforms get it in onExerciseStarted.
        if (isOldProtocol()) platformManager.setFrequency(exercise.getFrequency());
        onFrequencyChanged(exercise.getFrequency());
        onAmplitudeChanged(exercise.getAmplitude());
        // running=false shows the feet zone and its loudness without the highlighted background.
        setLoud(exercise.getFrequency(), exercise.getFeetPosition(), false);
        executor.start();
    }

    @Override
    @UiThread
    public void onExerciseProgressUpdate(long millisRemaining) {
        castHelper.sendCmd(new TimerCmd(TIMER_FORMAT.format(millisRemaining)));
        exerciseTimeTextView.setText(TIMER_FORMAT.format(millisRemaining));
        // Fraction of the exercise still left, with duration in seconds: 15000 ms left of a 30 s
        // exercise gives 0.5, so the bar stands at half its max and empties as time runs out.
        double quotient = ((double) millisRemaining / 1000D) / currentExercise.getDuration();
        timerProgress.setProgress((int) (timerProgress.getMax() * quotient));
    }

    @Override
    @UiThread
    public void onRestProgressUpdate(int secondsUntilFinished) {
        this.currentStatus = StatusCmd.StatusType.REST;
        // Stored so updateAllCastData can resend the rest countdown after a cast reconnect.
        this.restSeconds = secondsUntilFinished;
        castHelper.sendCmd(new StatusCmd(true, currentStatus, restSeconds));
        statusTextView.setText(String.format(getString(R.string.label_program_status_rest_seconds), secondsUntilFinished));
    }

    //////////////////////////////////////////////// EventListener methods

    @UiThread
    @Override
    public void onExerciseStarted(Exercise exercise, int index) {
        this.currentExercise = exercise;
        exerciseIndicator.setSelectedIndex(index);
        // The oscillate control is enabled only for exercises that have the flag set.
        setOscillateAvailability(exercise.isOscill8());

        statusTextView.setVisibility(View.INVISIBLE);
        // Duration is in seconds, so it is multiplied by 1000 to reach the millisecond value
        // TIMER_FORMAT takes.
        exerciseTimeTextView.setText(TIMER_FORMAT.format(exercise.getDuration() * 1000L));
        setLoud(exercise.getFrequency(), exercise.getFeetPosition(), true);
        platformManager.resume();
        // Galaxy-protocol platforms get frequency and amplitude pushed again after resuming; the
        // frequency call is made twice.
        if (isGalaxyProtocol()) {
            platformManager.setFrequency(exercise.getFrequency());
            platformManager.setFrequency(exercise.getFrequency());
            platformManager.setAmplitude(exercise.getAmplitude());
        }
        // Switches the UI to the running state and restarts the oscillator if it was running
        // before.
        handleResume();
    }

    @Override
    public void onExerciseFinished(Exercise nextExercise) {
        // The platform is paused between exercises.
        platformManager.pause();
        clearLoudColors();
        // A null nextExercise means the last exercise has finished, so only the pause and the
        // color reset happen.
        if (nextExercise != null) {
            exerciseToDisplay = nextExercise;
            setLoud(nextExercise.getFrequency(), nextExercise.getFeetPosition(), false);
            // The next exercise sits one past the executor's index; when index 2 finishes,
            // position 3 is highlighted and sent to the cast device.
            displayingIndex = executor.getIndex() + 1;
            exerciseIndicator.setSelectedIndex(displayingIndex);
            sendExerciseCmd(nextExercise, displayingIndex);
            int newFreq = nextExercise.getFrequency();
            int newAmp = nextExercise.getAmplitude();
            // As in start, only the old protocol receives the frequency ahead of the exercise.
            if (isOldProtocol()) platformManager.setFrequency(newFreq);
            onFrequencyChanged(newFreq);
            onAmplitudeChanged(newAmp);
            programTextView.setText(R.string.label_the_next_exercise_will_be);
            // Loops the next exercise's video during rest as a preview, both locally and on the
            // cast device.
            playVideo(nextExercise);
            stanceTextView.setText(nextExercise.getVideo().getName());
        }
    }

    @Override
    public void onPaused() {
        // The platform is stopped first, then handlePause switches the UI and the cast status.
        platformManager.pause();
        handlePause();
    }

    @Override
    public void onExerciseResumed() {
        platformManager.resume();
        if (isGalaxyProtocol()) {
            platformManager.setFrequency(currentExercise.getFrequency());
            platformManager.setFrequency(currentExercise.getFrequency());
            platformManager.setAmplitude(currentExercise.getAmplitude());
        }
        handleResume();
    }

    @UiThread
    @Override
    public void onRestResumed(long millisRemaining) {
        this.currentStatus = StatusCmd.StatusType.REST;
        // Milliseconds become whole seconds by truncation, so 4999 ms shows as 4 seconds.
        castHelper.sendCmd(new StatusCmd(true, currentStatus, (int) (millisRemaining / 1000)));
        statusTextView.setText(String.format(getString(R.string.label_program_status_rest_seconds), millisRemaining / 1000L));
        statusTextView.setBackgroundColor(getResources().getColor(R.color.program_status_rest));
        statusTextView.setVisibility(View.VISIBLE);

        bottomBar.getpBtn().setState(SquareImageView.State.ENABLED);
        bottomBar.getpTextView().setText(R.string.label_control_panel_pause);
        bottomBar.getRightBtn().setState(SquareImageView.State.ENABLED);
        bottomBar.getRightArrowTextView().setText(R.string.label_control_panel_skip);
        bottomBar.getRightArrowTextView().setTextColor(Color.WHITE);
        // During rest the right button skips the remaining rest time.
        onRightBtnClickListener = skip;
    }

    @UiThread
    @Override
    public void onPrepareBlink(boolean visibility) {
        this.currentStatus = StatusCmd.StatusType.GET_READY;
        // Called repeatedly with alternating visibility to make the label blink; the cast status
        // follows the same visibility.
        castHelper.sendCmd(new StatusCmd(visibility, currentStatus));
        statusTextView.setText(R.string.label_program_status_get_ready);
        statusTextView.setBackgroundColor(getResources().getColor(R.color.program_status_getready));
        statusTextView.setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
    }

    @UiThread
    @Override
    public void onPrepareResumed(boolean visibility) {
        this.currentStatus = StatusCmd.StatusType.GET_READY;
        castHelper.sendCmd(new StatusCmd(true, currentStatus));
        // Restores the program title, which onExerciseFinished replaced with the next-exercise
        // label.
        programTextView.setText(program.getTitle());
        statusTextView.setBackgroundColor(getResources().getColor(R.color.program_status_getready));
        statusTextView.setText(R.string.label_program_status_get_ready);
        statusTextView.setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);

        bottomBar.getpBtn().setState(SquareImageView.State.ENABLED);
        bottomBar.getpTextView().setText(R.string.label_control_panel_pause);
        // Skipping is not offered during get-ready.
        bottomBar.getRightBtn().setState(SquareImageView.State.DISABLED);
        bottomBar.getRightArrowTextView().setText(R.string.empty);
    }

    @UiThread
    @Override
    public void onWarmUpResumed() {
        // Starts the first exercise's video during warm-up.
        playVideo(executor.getNextExercise());
        this.currentStatus = StatusCmd.StatusType.WARM_UP;
        castHelper.sendCmd(new StatusCmd(true, currentStatus));
        programTextView.setText(program.getTitle());
        statusTextView.setBackgroundColor(getResources().getColor(R.color.program_status_warmup));
        statusTextView.setText(R.string.label_program_status_warm_up);
        statusTextView.setVisibility(View.VISIBLE);

        bottomBar.getpBtn().setState(SquareImageView.State.ENABLED);
        bottomBar.getpTextView().setText(R.string.label_control_panel_pause);
        // Skipping is not offered during warm-up.
        bottomBar.getRightBtn().setState(SquareImageView.State.DISABLED);
        bottomBar.getRightArrowTextView().setText(R.string.empty);
    }

    @Override
    public void onProgramFinished() {
        handleFinish();
    }

    // CAST METHODS

    /**
     * Update Chromecast data and variables when Chromecast is connected
     */
    @Override
    public void onChromecastConnected() {
        // A newly connected receiver has none of the state, so everything is sent again.
        updateAllCastData();
    }

    /**
     * Update all variables and data gathered in Program Activity to Chromecast
     */
    private void updateAllCastData() {
        // The cast side plays the exercise's remote URL, not the local file.
        castHelper.smoothPlayVideo(exerciseToDisplay.getVideo().getVideoUrl());
        sendExerciseCmd(exerciseToDisplay, displayingIndex);
        // The timer text is copied from the label, so the cast screen shows what the phone shows.
        castHelper.sendCmd(new TimerCmd(exerciseTimeTextView.getText().toString()));
        // Status is resent when a non-running status is recorded or the status label is visible;
        // restSeconds goes along even when the status is not REST.
        if ((this.currentStatus != null && this.currentStatus != StatusCmd.StatusType.RUNNING)
                || (statusTextView.getVisibility() == View.VISIBLE)) {
            castHelper.sendCmd(new StatusCmd(true, currentStatus, restSeconds));
        }
    }

    private void sendExerciseCmd(Exercise exercise, int index) {
        int feetPosition = exercise.getFeetPosition();
        double loud = 0;
        // A feet position matching none of the three constants leaves loud at 0.
        switch (feetPosition) {
            case FEET_LO:
                loud = getLoud(FEET_LO, exercise.getFrequency());
                break;
            case FEET_MED:
                loud = getLoud(FEET_MED, exercise.getFrequency());
                break;
            case FEET_HIGH:
                loud = getLoud(FEET_HIGH, exercise.getFrequency());
                break;
        }
        // Sends the current time, the formatted duration, the feet position, the loudness, the
        // frequency, the position and the total exercise count in one command.
        castHelper.sendCmd(new ExerciseCmd(TIME_FORMAT_CAST.format(new Date()), TIMER_FORMAT.format(exercise.getDuration() * 1000L),
                exercise.getFeetPosition(), loud, exercise.getFrequency(), index, program.getExercisesCount()));
    }

    //////////////////////////////////////////////// End of cast methods

    @UiThread
    protected void setOscillateAvailability(boolean enabled) {
        bottomBar.setOscillEnabled(enabled);
    }

    private void playVideo(Exercise exercise) {
        if (exercise != null) {
            // Stops the running video before the path changes.
            videoView.stopPlayback();
            // The local file lives under DIRECTORY_VIDEOS, named by the video's file name.
            String videoPath = Constants.DIRECTORY_VIDEOS +
                    exercise.getVideo().getFileName();
            playVideo(videoPath);
            castHelper.smoothPlayVideo(exercise.getVideo().getVideoUrl());
        }
    }

    private void playVideo(String videoPath) {
        // Stored before the null check, so a null path is remembered too and makes a later
        // onResume do nothing.
        currentVideoPath = videoPath;
        if (videoPath != null) {
            File videoFile = new File(videoPath);
            // A missing file hides the video view instead of trying to play it.
            if (!videoFile.exists()) {
                stopVideo();
            } else {
                videoView.setVideoPath(videoPath);
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Loops the video so it keeps playing for however long the exercise or
                        // rest lasts.
                        mp.setLooping(true);
                    }
                });
                videoView.start();
                videoView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void stopVideo() {
        videoView.stopPlayback();
        videoView.setVisibility(View.INVISIBLE);
    }

    private void clearLoudColors() {
        // Removes only the highlight and leaves every zone's visibility as it is.
        lowLayout.setBackgroundColor(Color.TRANSPARENT);
        medLayout.setBackgroundColor(Color.TRANSPARENT);
        highLayout.setBackgroundColor(Color.TRANSPARENT);
    }

    private void setLoud(int frequency, int feetPosition, boolean running) {
        // All three zones are hidden first, so at most the zone matching feetPosition stays
        // visible.
        resetLouds();
        switch (feetPosition) {
            case FEET_LO:
                setLowLoud(frequency, running);
                break;
            case FEET_MED:
                setMedLoud(frequency, running);
                break;
            case FEET_HIGH:
                setHighLoud(frequency, running);
                break;
        }
    }

    private void resetLouds() {
        lowLayout.setVisibility(View.INVISIBLE);
        medLayout.setVisibility(View.INVISIBLE);
        highLayout.setVisibility(View.INVISIBLE);
    }

    private void setLowLoud(int frequency, boolean running) {
        // The background is highlighted only while the exercise runs, not in the preview during
        // rest or warm-up.
        if (running) lowLayout.setBackgroundColor(getResources().getColor(R.color.vibration_low_bg));
        lowLayout.setVisibility(View.VISIBLE);
        lowLoud.setText(getLoudString(FEET_LO, frequency));
    }

    private void setMedLoud(int frequency, boolean running) {
        if (running) medLayout.setBackgroundColor(getResources().getColor(R.color.vibration_med_bg));
        medLayout.setVisibility(View.VISIBLE);
        medLoud.setText(getLoudString(FEET_MED, frequency));
    }

    private void setHighLoud(int frequency, boolean running) {
        if (running) highLayout.setBackgroundColor(getResources().getColor(R.color.vibration_high_bg));
        highLayout.setVisibility(View.VISIBLE);
        highLoud.setText(getLoudString(FEET_HIGH, frequency));
    }

    @UiThread
    public void handlePause() {
        this.currentStatus = StatusCmd.StatusType.PAUSED;
        castHelper.sendCmd(new StatusCmd(true, currentStatus));
        statusTextView.setText(R.string.label_program_status_paused);
        statusTextView.setBackgroundColor(getResources().getColor(R.color.program_status_paused));
        statusTextView.setVisibility(View.VISIBLE);

        // While paused, the pause button is disabled and the right button becomes resume.
        bottomBar.getpBtn().setState(SquareImageView.State.DISABLED);
        bottomBar.getpTextView().setText(R.string.empty);
        bottomBar.getRightBtn().setState(SquareImageView.State.ACTIVE);
        bottomBar.getRightArrowTextView().setText(R.string.label_control_panel_resume);
        bottomBar.getRightArrowTextView().setTextColor(getResources().getColor(R.color.control_panel_green));
        onRightBtnClickListener = resume;

        setOscillateAvailability(false);
        // Read before cancel, so handleResume knows whether to start the oscillator again.
        oscillateMustRunning = oscillator.isRunning();
        oscillator.cancel();
        // Drops the running highlight while keeping the feet zone visible.
        clearLoudColors();
    }

    @UiThread
    public void handleResume() {
        // StatusCmd(false) hides the status overlay on the cast device.
        castHelper.sendCmd(new StatusCmd(false));
        this.currentStatus = StatusCmd.StatusType.RUNNING;
        statusTextView.setVisibility(View.INVISIBLE);
        // Depends on currentExercise, which onExerciseStarted sets.
        setLoud(currentExercise.getFrequency(), currentExercise.getFeetPosition(), true);

        bottomBar.getpBtn().setState(SquareImageView.State.ENABLED);
        bottomBar.getpTextView().setText(R.string.label_control_panel_pause);
        bottomBar.getRightBtn().setState(SquareImageView.State.ENABLED);
        bottomBar.getRightArrowTextView().setText(R.string.label_control_panel_skip);
        bottomBar.getRightArrowTextView().setTextColor(Color.WHITE);
        onRightBtnClickListener = skip;

        setOscillateAvailability(currentExercise.isOscill8());
        if (oscillateMustRunning) {
            // Starts again with the current exercise's amplitude and frequency, not the values in
            // use before the pause.
            oscillator.start(currentExercise.getAmplitude(), currentExercise.getFrequency());
        }
    }

    @UiThread
    public void handleFinish() {
        resetLouds();
        platformManager.pause();
        this.currentStatus = StatusCmd.StatusType.COMPLETE;
        castHelper.sendCmd(new StatusCmd(true, currentStatus));
        Resources res = getResources();
        statusTextView.setVisibility(View.VISIBLE);
        statusTextView.setText(R.string.label_program_status_complete);
        statusTextView.setBackgroundColor(res.getColor(R.color.program_status_completed));

        bottomBar.getpBtn().setState(SquareImageView.State.DISABLED);
        bottomBar.getpTextView().setText(R.string.empty);
        bottomBar.getRightBtn().setState(SquareImageView.State.ACTIVE);
        bottomBar.getRightArrowTextView().setText(R.string.label_control_panel_repeat);
        bottomBar.getRightArrowTextView().setTextColor(res.getColor(R.color.control_panel_green));
        // After completion the right button repeats the program through restart.
        onRightBtnClickListener = restart;
        oscillator.cancel();
        // Cleared so a repeated program does not restart the oscillator on its first resume.
        oscillateMustRunning = false;
    }

    @UiThread
    public void onFrequencyChanged(int frequency) {
        int maxF = platformManager.getMaxFrequency();
        int minF = DeviceModel.MIN_FREQUENCY;
        // Clamps the shown value into MIN_FREQUENCY to the platform maximum; with a maximum of 50,
        // a request of 60 shows 50.
        int f = Math.max(frequency, minF);
        f = Math.min(maxF, f);
        frequencyTextView.setText(String.valueOf(f));
    }

    @Click(R.id.oscill8)
    protected void toggleOscillator() {
        // Toggles the oscillator and records the wish, so a pause and resume keep the user's
        // choice.
        if (oscillator.isRunning()) {
            oscillator.cancel();
            oscillateMustRunning = false;
        } else {
            oscillator.start(currentExercise.getAmplitude(), currentExercise.getFrequency());
            oscillateMustRunning = true;
        }
    }

    @Override
    public void handlePBtnClick() {
        // The executor then calls onPaused, which updates the platform and the UI.
        executor.pause();
    }

    @Override
    public void handleRightBtnClick() {
        // Runs whichever runnable the last state handler assigned.
        onRightBtnClickListener.run();
    }

    @Override
    public void handleDownBtnClick() { }

    @Override
    public void handleUpBtnClick() { }

    @Override
    protected void onPause() {
        // Only the local video stops; currentVideoPath is kept for onResume.
        stopVideo();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the path remembered from the last playVideo call.
        playVideo(currentVideoPath);
    }

    @Override
    protected void onStart() {
        super.onStart();
        castHelper.callThisOnStart();
    }

    @Override
    protected void onStop() {
        castHelper.callThisOnStop();
        // The platform is stopped whenever the activity leaves the foreground.
        platformManager.stop();
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return castHelper.returnThisOnCreateOptionsMenu(getMenuInflater(), menu);
    }

    @Override
    public void onDestroy() {
        // Leaves the cast receiver showing the logo, with no video.
        castHelper.smoothStopVideo();
        castHelper.sendCmd(new ShowLogoCmd(true));
        castHelper.setConnectionCallBack(null);
        // executor is null when assignProgram finished the activity without a program.
        if (executor != null) {
            executor.stop();
        }
        super.onDestroy();
    }

    private Runnable resume = new Runnable() {

        @Override
        public void run() {
            executor.resume();
        }
    };

    private Runnable skip = new Runnable() {

        @Override
        public void run() {
            executor.skip();
        }
    };

    private Runnable restart = new Runnable() {

        @Override
        public void run() {
            // The right button is disabled until the restarted run's handlers enable it again.
            bottomBar.getRightBtn().setState(SquareImageView.State.DISABLED);
            bottomBar.getRightArrowTextView().setText(getString(R.string.empty));
            // Resets the executor before start, so start reads the first exercise again.
            executor.reset();
            start();
        }
    };

}
