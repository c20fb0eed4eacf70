/*
 * Launches the activity with the billing store installed and checks that onCreate built the device
 * objects and joined them to the system. The exact client and server objects must be the
 * registered receivers, and the soft keyboard must be among the decor view's layout listeners.
 * Destroying the activity must unregister the receivers again.
 */
package com.quavorio.fs16;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class FS16ActivityTest
{
	@Test
	public void startCreatesAndJoinsEveryDevice()
	{
		// The store goes in before launch, so IAPDevice can find it and canPurchase returns true.
		AppHost.installStore();
		ActivityController<FS16Activity> controller = AppHost.launch();
		FS16Activity activity = controller.get();

		assertEquals("com.quavorio.fs16", activity.getPackageName());
		assertNotNull(activity.m_networkUtil);
		assertNotNull(activity.m_bluetoothBase);
		assertNotNull(activity.m_wifiDevice);
		assertNotNull(activity.m_gameService);
		assertNotNull(activity.m_rewardedAdsProvider);
		assertTrue(shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent(BluetoothDevice.ACTION_FOUND)));
		assertTrue(shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)));
		assertTrue(shadowOf(activity.getApplication()).getReceiversForIntent(new Intent(BluetoothDevice.ACTION_FOUND)).contains(activity.m_bluetoothClient));
		assertTrue(shadowOf(activity.getApplication()).getReceiversForIntent(new Intent(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)).contains(activity.m_bluetoothServer));
		// ViewTreeObserver has no getter for its listeners, so its private list is read, and mData
		// is the array list inside that list.
		Object layoutListeners = ReflectionHelpers.getField(activity.getWindow().getDecorView().getViewTreeObserver(), "mOnGlobalLayoutListeners");
		assertTrue(ReflectionHelpers.<ArrayList<?>>getField(layoutListeners, "mData").contains(activity.m_softKeyboard));
		assertTrue(activity.m_iapDevice.canPurchase());

		controller.pause().stop().destroy();
		assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent(BluetoothDevice.ACTION_FOUND)));
	}
}
