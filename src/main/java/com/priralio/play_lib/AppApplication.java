/*
 * Passes the Application to Callback.onCreate before running the superclass onCreate.
 */
package com.priralio.play_lib;

import android.app.Application;

import com.dynatrace.android.callback.Callback;

public class AppApplication extends Application {
	@Override
	public void onCreate() {
		Callback.onCreate(this);
		super.onCreate();
	}
}
