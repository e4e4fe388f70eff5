/*
 * Keeps every screen that extends it awake and manages display brightness around touches and
 * charging. Each touch restarts a ten-minute timer and raises brightness; when the timer fires,
 * the platform reconnect flag is cleared and brightness drops to zero unless AC or USB power is
 * connected. A power receiver, registered in onResume and unregistered in onPause, handles
 * plugging in and unplugging. On plug-in it restores brightness, sets the reconnect flag and
 * dismisses any open charger alert. On unplug it restarts the timer and shows a charger-lost
 * alert.
 */
package com.renrolix.hypervibe2.activitites;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.renrolix.hypervibe2.R;
import com.renrolix.hypervibe2.dialogs.BaseDialogBuilder;
import com.renrolix.hypervibe2.utils.Prefs;
import com.renrolix.hypervibe2.utils.platform.PlatformManager;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;

@EActivity
public abstract class BaseActivity extends AppCompatActivity {

	/**
	 * Brightness uses the system 0 to 255 scale, so 204 is 80 percent of the maximum.
	 */
	private static final int SCREEN_BRIGHTNESS_ACTIVE = 204;
	private static final int SCREEN_BRIGHTNESS_INACTIVE = 0;
	/**
	 * 10 × 60 × 1000 = 600000 ms, ten minutes without a touch before the inactivity runnable
	 * fires.
	 */
	private static final long INACTIVITY_PERIOD = 10 * 60 * 1000;
	private static final int SCREEN_BRIGHTNESS_MAXIMUM = 255;

	@Bean
	protected Prefs prefs;

	/**
	 * Built while the activity is constructed, so runnables posted here run on the main thread.
	 */
	private Handler handler = new Handler();
	/**
	 * The last alert shown on unplug, kept so a later plug-in can dismiss it; null until the first
	 * unplug.
	 */
	private AlertDialog chargeAlert;

	@AfterViews
	protected final void baseInit() {
		initActionBar();
		setPreventSleepEnabled(true);
	}

	private void initActionBar() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerPowerStateReceiver();
		startTrackingInactivity();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Must stay paired with the registration in onResume, because unregistering a receiver
		// that is not registered throws IllegalArgumentException.
		unregisterReceiver(powerStateReceiver);
		stopTrackingInactivity();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch on any view pushes the dim deadline back ten minutes and restores brightness
		// before the event reaches the views.
		startTrackingInactivity();
		setScreenBrightness(SCREEN_BRIGHTNESS_ACTIVE);
		return super.dispatchTouchEvent(ev);
	}

	private void registerPowerStateReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_POWER_CONNECTED);
		filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		registerReceiver(powerStateReceiver, filter);
	}

	private void setScreenBrightness(int newBrightness) {
		// Below Android M nothing is written, so brightness is left unchanged there. Without write
		// permission, each call opens the system permission screen for this package instead of
		// changing brightness.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (Settings.System.canWrite(this)) {
				writeBrightness(newBrightness);
			} else {
				Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				intent.setData(Uri.parse("package:" + getPackageName()));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		}
	}

	private void writeBrightness(int newBrightness) {
		ContentResolver contentResolver = getContentResolver();
		// Manual mode is set first, because automatic brightness would otherwise keep replacing
		// the written level.
		Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, newBrightness);
	}

	private BroadcastReceiver powerStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the two power actions are in the filter, so anything other than a connect is
			// handled as a disconnect.
			if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
				setScreenBrightness(SCREEN_BRIGHTNESS_ACTIVE);
				PlatformManager.getInstance().setNeedToReconnect(true);
				if (chargeAlert != null) {
					chargeAlert.dismiss();
				}
			} else {
				startTrackingInactivity();
				chargeAlert = showChargeAlert();
			}
		}
	};

	private AlertDialog showChargeAlert() {
		return new BaseDialogBuilder(this, R.string.alert_message_charger_lost)
				.setPositiveButton(R.string.alert_btn_ok, null)
				.show();
	}

	private void setPreventSleepEnabled(boolean enabled) {
		Window window = getWindow();
		int flag = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		if (enabled) {
			window.addFlags(flag);
		} else {
			window.clearFlags(flag);
		}
	}

	private boolean isChargerConnected() {
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Passing a null receiver just returns the last sticky battery broadcast without
		// registering anything.
		Intent batteryStatus = registerReceiver(null, ifilter);
		// Are we charging / charged?
		if (batteryStatus == null) {
			return false;
		}
		int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		// A missing extra gives -1, and wireless charging gives a different value, so both count
		// as not connected here.
		return plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB;
	}

	private void startTrackingInactivity() {
		// Removing the runnable first keeps at most one pending, so repeated touches never stack
		// timers.
		handler.removeCallbacks(inactivityRunnable);
		handler.postDelayed(inactivityRunnable, INACTIVITY_PERIOD);
	}

	private void stopTrackingInactivity() {
		handler.removeCallbacks(inactivityRunnable);
	}

	private Runnable inactivityRunnable = new Runnable() {
		@Override
		public void run() {
			PlatformManager.getInstance().setNeedToReconnect(false);
			if (!isChargerConnected()) {
				setScreenBrightness(SCREEN_BRIGHTNESS_INACTIVE);
			}
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home id comes from the up arrow enabled in initActionBar, so that arrow behaves like
		// the back button.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	protected Point getDisplaySize() {
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		return size;
	}

	/**
	 * Whether an editor action should send the form: a hardware Enter comes as a key down and a
	 * key up, and only the down sends; an IME action comes without an event.
	 */
	protected static boolean isSendAction(KeyEvent event) {
		return event == null || event.getAction() == KeyEvent.ACTION_DOWN;
	}
}
