package com.syvara.gu;

import android.widget.RelativeLayout;

/**
 * Application-wide state shared by the GU classes.
 */
public class AppInfo {
	// name of the app, used e.g. for the folder of saved pictures
	public static String AppName;
	// the running main activity; null once it is destroyed
	public static MainGUActivity mainActivity;
	// layout holding the GL surface and its proxy views
	public static RelativeLayout rootRelativeLayout;
}
