/*
 * Stand-in for the AppRate library (com.tjeannin.apprate), which Maven
 * Central does not serve; a small working replacement with the members
 * SymCalc calls. It counts launches and the days since the first launch
 * in SharedPreferences, notes an uncaught crash, and on init() asks the
 * user to rate the app once both minimums are reached, unless the app
 * crashed and setShowIfAppHasCrashed(false) was called.
 */
package com.tjeannin.apprate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class AppRate implements DialogInterface.OnClickListener {
	private static final String PREFS_NAME = "apprate_prefs";
	private static final String LAUNCH_COUNT = "launch_count";
	private static final String FIRST_LAUNCH = "date_firstlaunch";
	private static final String DONT_SHOW_AGAIN = "dont_show_again";
	private static final String APP_HAS_CRASHED = "app_has_crashed";
	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	private final Activity hostActivity;
	private final SharedPreferences preferences;
	private long minLaunchesUntilPrompt = 0;
	private long minDaysUntilPrompt = 0;
	private boolean showIfHasCrashed = true;

	public AppRate(Activity hostActivity) {
		this.hostActivity = hostActivity;
		preferences = hostActivity.getSharedPreferences(PREFS_NAME, 0);
	}

	public AppRate setMinLaunchesUntilPrompt(long minLaunchesUntilPrompt) {
		this.minLaunchesUntilPrompt = minLaunchesUntilPrompt;
		return this;
	}

	public AppRate setMinDaysUntilPrompt(long minDaysUntilPrompt) {
		this.minDaysUntilPrompt = minDaysUntilPrompt;
		return this;
	}

	public AppRate setShowIfAppHasCrashed(boolean showIfCrash) {
		showIfHasCrashed = showIfCrash;
		return this;
	}

	/** Counts this launch and asks for a rating when it is time. */
	public void init() {
		if (!showIfHasCrashed)
			noteCrashes();
		if (preferences.getBoolean(DONT_SHOW_AGAIN, false)
				|| (preferences.getBoolean(APP_HAS_CRASHED, false) && !showIfHasCrashed))
			return;

		long now = System.currentTimeMillis();
		long launches = preferences.getLong(LAUNCH_COUNT, 0) + 1;
		long firstLaunch = preferences.getLong(FIRST_LAUNCH, now);
		preferences.edit().putLong(LAUNCH_COUNT, launches).putLong(FIRST_LAUNCH, firstLaunch).commit();

		if (launches >= minLaunchesUntilPrompt && now - firstLaunch >= minDaysUntilPrompt * DAY_MILLIS)
			new AlertDialog.Builder(hostActivity)
					.setTitle("Rate " + hostActivity.getApplicationInfo().loadLabel(hostActivity.getPackageManager()))
					.setMessage("If you enjoy using this app, would you mind taking a moment to rate it? Thanks for your support!")
					.setPositiveButton("Rate it !", this)
					.setNeutralButton("Later", this)
					.setNegativeButton("No thanks", this)
					.show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		SharedPreferences.Editor editor = preferences.edit();
		if (which == DialogInterface.BUTTON_POSITIVE) {
			hostActivity.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + hostActivity.getPackageName())));
			editor.putBoolean(DONT_SHOW_AGAIN, true);
		} else if (which == DialogInterface.BUTTON_NEUTRAL) {
			// ask again after as many launches and days as before
			editor.putLong(LAUNCH_COUNT, 0).putLong(FIRST_LAUNCH, System.currentTimeMillis());
		} else {
			editor.putBoolean(DONT_SHOW_AGAIN, true);
		}
		editor.commit();
		dialog.dismiss();
	}

	// records an uncaught exception, then lets the previous handler act
	private static SharedPreferences crashNotes;

	private void noteCrashes() {
		crashNotes = preferences;
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		if (!(previous instanceof CrashNoter))
			Thread.setDefaultUncaughtExceptionHandler(new CrashNoter(previous));
	}

	private static class CrashNoter implements Thread.UncaughtExceptionHandler {
		private final Thread.UncaughtExceptionHandler previous;

		CrashNoter(Thread.UncaughtExceptionHandler previous) {
			this.previous = previous;
		}

		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			crashNotes.edit().putBoolean(APP_HAS_CRASHED, true).commit();
			if (previous != null)
				previous.uncaughtException(thread, ex);
		}
	}
}
