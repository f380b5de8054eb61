/*
 * Application subclass that stores itself in a static field on creation, then registers receivers
 * and applies server settings; getInstance and getAppContext return null until onCreate has run.
 */
package com.torsano.visitor;

import android.app.Application;
import android.content.Context;

import com.torsano.visitor.model.config.ServerConfig;
import com.torsano.visitor.utils.ReceiverUtils;

/**
 * 默认应用实现。
 */
public class App extends Application {

	private static App instance = null;

	public static App getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;

		ReceiverUtils.registerReceivers();

		ServerConfig.applySettings(this);
	}

	public static Context getAppContext() {
		return instance;
	}

}
