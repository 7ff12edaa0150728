/*
 * Application subclass that publishes itself through a static instance and, in onCreate, hands a
 * bundled font to FontsOverride for the monospace default, starts analytics with automatic page
 * collection, then initialises the store and device layers with this context, selects device index
 * 1 and starts the firmware loader.
 */
package com.rentara.itens;

import android.app.Application;
import android.os.Handler;

import com.rentara.itens.device.ItensDevice;
import com.rentara.itens.store.StoreManager;
import com.rentara.itens.updater.FirmwareLoader;
import com.etsmart.util.FontsOverride;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

public class App extends Application
{

private final Handler handler = new Handler();
protected static volatile App instance = null;

public static App getInstance()
{
	return instance;
}

public App()
{
	super();
	// Assigned in the constructor, so getInstance already returns this object while onCreate runs.
	instance = this;
}

public Handler getHandler()
{
	return handler;
}

@Override
public void onCreate()
{
	super.onCreate();
	FontsOverride.setDefaultFont(this, "MONOSPACE", "fonts/calibri.otf");

	UMConfigure.setEncryptEnabled(true);
	UMConfigure.init(this, "YOUR_UMENG_APP_KEY", "iTENS", UMConfigure.DEVICE_TYPE_PHONE, null);
	MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);

	StoreManager.init(this);

	ItensDevice.setAppContext(this);

	ItensDevice.setSelectedIndex(1);

	FirmwareLoader.getInstance().load();

}

}
