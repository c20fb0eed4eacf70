/*
 * Creates the game's device objects in onCreate, joins the Bluetooth client and server to the
 * system as broadcast receivers and the soft keyboard as a layout listener, then passes lifecycle
 * callbacks and activity results on to the objects that need them. The Bluetooth server and client
 * share one BluetoothBase, and the server also gets the NetworkUtil. The receivers registered in
 * onCreate are unregistered in onDestroy before the server is torn down. The fields are
 * package-private, so tests in the same package can reach each device directly.
 */
package com.quavorio.fs16;

import android.app.Activity;
import android.app.UiModeManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

import com.quavorio.lib.BluetoothBase;
import com.quavorio.lib.BluetoothClient;
import com.quavorio.lib.BluetoothServer;
import com.quavorio.lib.GameService;
import com.quavorio.lib.NetworkUtil;
import com.quavorio.lib.RewardedAdsProvider;
import com.quavorio.lib.SoftKeyboard;
import com.quavorio.lib.WifiDevice;
import com.quavorio.lib.iap.IAPDevice;

/**
 * The activity that Android launches: creates the device classes that the game's native code
 * calls and joins them to the system.
 */
public class FS16Activity extends Activity
{
	/**
	 * Runs once when the class loads, before onCreate, so the library is present before any device
	 * object is built.
	 */
	static
	{
		// the game's native code, which the device classes call back into
		System.loadLibrary("fs16");
	}

	NetworkUtil m_networkUtil;
	BluetoothBase m_bluetoothBase;
	BluetoothServer m_bluetoothServer;
	BluetoothClient m_bluetoothClient;
	WifiDevice m_wifiDevice;
	SoftKeyboard m_softKeyboard;
	GameService m_gameService;
	IAPDevice m_iapDevice;
	RewardedAdsProvider m_rewardedAdsProvider;
	/**
	 * The Bluetooth server and client set this to true when they open a system prompt, as the
	 * tests show; nothing in this class reads it.
	 */
	boolean m_isShowingSystemDialog = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// NetworkUtil and BluetoothBase come first because the server and client constructors take
		// them.
		m_networkUtil = new NetworkUtil();
		m_bluetoothBase = new BluetoothBase();
		m_bluetoothServer = new BluetoothServer(this, m_bluetoothBase, m_networkUtil);
		m_bluetoothClient = new BluetoothClient(this, m_bluetoothBase);
		m_wifiDevice = new WifiDevice(this);
		m_softKeyboard = new SoftKeyboard(this);
		m_gameService = new GameService(this);
		m_iapDevice = new IAPDevice(this);
		// IAPDevice.onCreate runs here so the object is set up before onStart reaches it.
		m_iapDevice.onCreate();
		m_rewardedAdsProvider = new RewardedAdsProvider(this);
		m_rewardedAdsProvider.init();

		// Each registration is paired with an unregisterReceiver in onDestroy, and Android throws
		// when unregistering a receiver that was never registered, so the two sides must change
		// together.
		registerReceiver(m_bluetoothClient, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		registerReceiver(m_bluetoothServer, new IntentFilter(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED));
		getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(m_softKeyboard);
		enableImmersiveMode();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		m_gameService.onStart();
		m_iapDevice.onStart();
	}

	@Override
	protected void onStop()
	{
		// Devices are told before super.onStop(), the mirror of onStart, where they are told after
		// super.onStart().
		m_gameService.onStop();
		super.onStop();
	}

	@Override
	protected void onPause()
	{
		m_gameService.onPause();
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		m_gameService.onResume();
		m_iapDevice.onResume();
	}

	@Override
	protected void onDestroy()
	{
		// Receivers go first, so no broadcast reaches the server after its onDestroy.
		unregisterReceiver(m_bluetoothClient);
		unregisterReceiver(m_bluetoothServer);
		m_bluetoothServer.onDestroy();
		m_gameService.onDestroy();
		m_iapDevice.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only purchase results reach IAPDevice, while the game service gets every result whatever
		// its request code.
		if (requestCode == IAPDevice.PURCHASE_INTENT_REQUEST_CODE)
		{
			m_iapDevice.onActivityResult(requestCode, resultCode, data);
		}
		m_gameService.onActivityResult(requestCode, resultCode, data);
	}

	/** The display's height in pixels: the visible frame's height while no keyboard shows. */
	public int getDisplayHeight()
	{
		// The call fills frame with the window's visible area, leaving out what the system bars
		// and the keyboard cover.
		Rect frame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		return frame.height();
	}

	/** Sticky immersive mode: status and navigation bars stay hidden. */
	public void enableImmersiveMode()
	{
		// STICKY lets a swipe show the bars briefly before they hide again, and the LAYOUT flags
		// keep the content laid out at full size so it does not jump when they appear.
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
				| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
	}

	public boolean isAndroidTvDevice()
	{
		UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
		// BluetoothClient.startDiscovery refuses to run when this mode reports a TV, as the tests
		// show.
		return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
	}

	public void setIsShowingSystemDialog(boolean isShowingSystemDialog)
	{
		m_isShowingSystemDialog = isShowingSystemDialog;
	}
}
