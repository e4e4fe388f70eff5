/*
 * Provides the shared screen for vibration programs. After views are injected, it starts a
 * minute-by-minute clock, takes the platform manager and its maximum frequency, applies the
 * subclass's bottom bar state, and builds an oscillator on that manager. Loudness is looked up
 * from resource arrays chosen by the connected device model and feet position, then indexed by
 * frequency. Subclasses supply the bottom bar state and the handlers for the settings, right, down
 * and up buttons; the power button finishes the screen. On destroy, the clock receiver is released
 * and the platform is paused.
 */
package com.renrolix.hypervibe2.activitites;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.IntDef;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.renrolix.hypervibe2.R;
import com.renrolix.hypervibe2.model.BottomBarState;
import com.renrolix.hypervibe2.model.DeviceModel;
import com.renrolix.hypervibe2.utils.platform.BaseProtocol;
import com.renrolix.hypervibe2.utils.platform.Oscillator;
import com.renrolix.hypervibe2.utils.platform.PlatformManager;
import com.renrolix.hypervibe2.views.BottomBar;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_program)
public abstract class BaseProgramActivity extends BaseActivity {

	protected static final boolean showOscillAndAmplitudeControls = false;
	protected static final int FEET_LO = 1;
	protected static final int FEET_MED = 2;
	protected static final int FEET_HIGH = 3;

	/**
	 * "h:mm" gives a 12-hour clock without a marker, which DAY_TIME_FORMAT supplies as AM or PM;
	 * at 14:05 the screen shows "2:05" and "PM".
	 */
	private static final DateFormat TIME_FORMAT_APP = new SimpleDateFormat("h:mm", Locale.US);
	private static final DateFormat DAY_TIME_FORMAT = new SimpleDateFormat("a", Locale.US);
	/**
	 * Loudness arrays store integers scaled by ten, so a stored 87 becomes 8.7.
	 */
	private static final double INT_LOUD_MULTIPLIER = 10d;

	protected static final DateFormat TIME_FORMAT_CAST = new SimpleDateFormat("HH:mm", Locale.US);
    protected static final DateFormat TIMER_FORMAT  = new SimpleDateFormat("mm:ss", Locale.US);

	protected static final int DEFAULT_AMPLITUDE = 12;

	@ViewById(R.id.programArrow)
	protected ImageView programArrow;
	@ViewById(R.id.programTextView)
	protected TextView programTextView;
	@ViewById(R.id.stanceArrow)
	protected ImageView stanceArrow;
	@ViewById(R.id.stanceTextView)
	protected TextView stanceTextView;
	@ViewById(R.id.lowLoud)
	protected TextView lowLoud;
	@ViewById(R.id.medLoud)
	protected TextView medLoud;
	@ViewById(R.id.highLoud)
	protected TextView highLoud;
	@ViewById(R.id.time)
	protected TextView time;
	@ViewById(R.id.dayTime)
	protected TextView dayTime;
	@ViewById(R.id.hertz)
	protected TextView hertz;
	@ViewById(R.id.lowLayout)
	protected LinearLayout lowLayout;
	@ViewById(R.id.medLayout)
	protected LinearLayout medLayout;
	@ViewById(R.id.highLayout)
	protected LinearLayout highLayout;
	@ViewById(R.id.placeholderImageView)
	protected ImageView placeholderImageView;
	@ViewById(R.id.bottomBar)
	protected BottomBar bottomBar;
	@Extra
	protected DeviceModel model;

	@ViewById(R.id.videoView)
	protected VideoView videoView;

	protected Oscillator oscillator;
	protected int frequencyMaxValue;

	protected PlatformManager platformManager;

	private BroadcastReceiver timeReceiver;

	@AfterViews
	protected final void baseProgramInit() {
		initTimeReceiver();
		// Setting GMT makes a duration in milliseconds format without a zone offset, so 90000 ms
		// reads "01:30". The formatter is static, so this affects every user of it.
		TIMER_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
		// A manager that is already assigned is kept; otherwise the shared singleton is used.
		if (platformManager == null) {
			platformManager = PlatformManager.getInstance();
		}

		// Read only once here, so this screen does not see later changes to the platform maximum.
		frequencyMaxValue = platformManager.getMaxFrequency();
		bottomBar.applyState(getBottomBarState());
		bottomBar.setOscillVisible(showOscillAndAmplitudeControls);
		bottomBar.setAmplitudeVisible(showOscillAndAmplitudeControls);

		oscillator = new Oscillator(platformManager);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		hertz.setText(R.string.label_hertz);
	}

	private void initTimeReceiver() {
		// Tick broadcasts arrive only at minute boundaries, so the clock is filled in at once
		// rather than left blank until the next minute.
		updateTime();
		timeReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updateTime();
			}
		};
		IntentFilter timeFilter = new IntentFilter(Intent.ACTION_TIME_TICK);
		// Time-tick broadcasts reach only receivers registered in code, and this one stays active
		// until onDestroy unregisters it.
		registerReceiver(timeReceiver, timeFilter);
	}

	protected void updateTime() {
		Date now = new Date();
		time.setText(TIME_FORMAT_APP.format(now));
		dayTime.setText(DAY_TIME_FORMAT.format(now));
	}

    protected abstract BottomBarState getBottomBarState();

	@Click(R.id.powerButton)
	public void handlePowerBtnClick() {
		// Finishing leads to onDestroy, which pauses the platform.
		finish();
	}

	@Click(R.id.settingsBtn)
	public abstract void handlePBtnClick();

	@Click(R.id.rightBtn)
	public abstract void handleRightBtnClick();

	@Click(R.id.downBtn)
	public abstract void handleDownBtnClick();

	@Click(R.id.upBtn)
	public abstract void handleUpBtnClick();

	protected String getLoudFormat() {
		return getString(R.string.format_loud);
	}

	protected double getLoud(@FeetType int feetType, int frequency) {
		// Rows follow the DeviceModel declaration order and columns follow the feet type, so the
		// enum order must match these rows.
		int[][] matrix = new int[][]{
				{R.array.low_louds_g10,     R.array.med_louds_g10,      R.array.high_louds_g10},
				{R.array.low_louds_g10v2,   R.array.med_louds_g10v2,    R.array.high_louds_g10v2},
				{R.array.low_louds_g14,     R.array.med_louds_g14,      R.array.high_louds_g14},
				{R.array.low_louds_g14v2,   R.array.med_louds_g14v2,    R.array.high_louds_g14v2},
				{R.array.low_louds_g25,     R.array.med_louds_g25,      R.array.high_louds_g25},
		};
		// The row is picked by the connected model, not by the model extra.
		DeviceModel model = platformManager.getConnectedDeviceModelOrDefault();
		// For example, FEET_MED is 2, which gives column 1, and a model with ordinal 2 gives the
		// g14 row. The frequency then indexes that array directly, so it must be from zero to one
		// less than the array length, or an ArrayIndexOutOfBoundsException is thrown.
		int[] array = getResources().getIntArray(matrix[model.ordinal()][feetType-1]);
		return array[frequency] / INT_LOUD_MULTIPLIER;
	}

	@IntDef({FEET_LO, FEET_MED, FEET_HIGH})
	@Retention(RetentionPolicy.SOURCE)
	public @interface FeetType {}

	protected String getLoudString(@FeetType int feetType, int frequency) {
		double loud = getLoud(feetType, frequency);
		// String.format uses the default locale, so the decimal separator follows the device
		// language.
		return String.format(getLoudFormat(), loud);
	}

	protected boolean isGalaxyProtocol() {
		BaseProtocol.ProtocolType type = platformManager.getProtocolType();
		// Both protocol checks return false while the manager reports no protocol type.
		return type != null && type == BaseProtocol.ProtocolType.GALAXY;
	}

	protected boolean isOldProtocol() {
		BaseProtocol.ProtocolType type = platformManager.getProtocolType();
		return type != null && type == BaseProtocol.ProtocolType.OLD;
	}

	/**
	 * AndroidAnnotations runs this on the main thread, so callers on background threads can update
	 * the bottom bar.
	 */
	@UiThread
	public void onAmplitudeChanged(int showAmp) {
		bottomBar.setDisplayedAmp(showAmp);
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in initTimeReceiver, and the platform is paused before the
		// activity is torn down.
		unregisterReceiver(timeReceiver);
		PlatformManager.getInstance().pause();
		super.onDestroy();
	}

}
