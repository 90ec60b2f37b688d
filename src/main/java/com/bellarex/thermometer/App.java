/*
 * Stores the application object in a static field when it is created, then binds BluetoothService
 * with auto-create and keeps the service object the binder returns. Binding is asynchronous, so
 * getService returns null until onServiceConnected runs and again after onServiceDisconnected;
 * callers must check for null.
 */
package com.bellarex.thermometer;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.bellarex.thermometer.service.BluetoothService;

public class App extends Application {
	private static App instance;
	private BluetoothService mBluetoothService;
	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mBluetoothService = ((BluetoothService.LocalBinder) service)
					.getService();	
			Log.e("App", "绑定成功");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBluetoothService = null;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		this.initialize();
		// 启动service
		Intent intent = new Intent(getApplicationContext(),
				BluetoothService.class);
		bindService(intent, connection, Context.BIND_AUTO_CREATE);

	}

	public BluetoothService getService() {
		return mBluetoothService;
	}

	private void initialize() {
		instance = this;
	}

	public static App getInstance() {
		return instance;
	}

}
