/*
 * Provides static access to the default Bluetooth adapter, a readable device label, and byte IDs
 * that tag the packets clients and servers exchange during discovery and data transfer. Instance
 * methods wrap adapter and socket calls so that failures are logged and come back as false or null
 * instead of exceptions. The gamepad checks scan the input devices whose source bits match a
 * gamepad mask and compare each name either by prefix or exactly. Bluetooth counts as enabled only
 * when an adapter exists, is switched on and the device is not an Amazon Fire TV.
 */
package com.quavorio.lib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.util.Log;
import android.view.InputDevice;

import java.io.IOException;

/** Bluetooth helper methods shared by the Bluetooth classes */
public class BluetoothBase
{
	/** maximum length of a server name received during discovery */
	public static final int    USER_NAME_MAX_LEN  = 15;

	/** packet identifier used by clients when sending data to server */
	public static final byte   DATA_BT_ID         = 99;

	/** packet identifier used by clients when discovering servers */
	public static final byte   DISCOVERY_BT_ID    = 100;

	/** packet identifier of the server's name reply during discovery */
	public static final byte   USERNAME_BT_ID     = 117;

	/** invalid packet ID */
	public static final byte   INVALID_BT_ID      = 32;

	private static final String TAG = "BluetoothBase";

	public static BluetoothAdapter getBluetoothAdapter()
	{
		return BluetoothAdapter.getDefaultAdapter();
	}

	public static String getDevId(BluetoothDevice device)
	{
		// Example: a device named "Pad" yields "'Pad', MAC: " plus its address, while an unnamed
		// device yields only the MAC part.
		String returnString =  new String();
		
		if (device.getName() != null)
		{
			returnString += "'" + device.getName() + "', ";
		}
		
		returnString += "MAC: " + device.getAddress();
		
		return returnString;
	}

	public boolean closeSocket(BluetoothSocket socket)
	{
		// Stays false for a null socket or when close throws, so callers can tell a failed close
		// apart.
		boolean success = false;
		
		if (socket != null)
		{
			try
			{
				socket.close();
				
				success = true;
			}
			catch (IOException exc)
			{
				Log.w(TAG, "IOException while closing bluetooth socket!");
			}
			catch (NullPointerException exc)
			{
				Log.w(TAG, "NullPointerException while closing bluetooth socket!");
			}
			catch (Exception exc)
			{
				Log.w(TAG, "Exception while closing bluetooth socket!");
			}
		}
		
		return success;
	}

	private boolean gamepadConnected(String nameString, boolean matchPrefix)
	{
		// Returns on the first match; with no input devices the loop is skipped and the result is
		// false.
		int deviceIds[] = InputDevice.getDeviceIds();
		for (int deviceId : deviceIds)
		{
			InputDevice dev = InputDevice.getDevice(deviceId);
			final int sources = dev.getSources();

			/** Check whether device is gamepad or joystick */
			if ((sources & 0x1000410) != 0)
			{
				if ((matchPrefix && dev.getName().startsWith(nameString)) ||
				    (!matchPrefix && dev.getName().equals(nameString)))
				{
					Log.d(TAG, "Gamepad '" + nameString + "' detected");
					return true;
				}
			}
		}

		return false;
	}

	public boolean getBluetoothEnabled()
	{
		// The null test must come first because isEnabled is called on the same adapter.
		return    getBluetoothAdapter() != null
		       && getBluetoothAdapter().isEnabled()
		       && !DeviceUtil.isAmazonFireTV();
	}

	public String getBluetoothName()
	{
		if (getBluetoothAdapter() == null)
		{
			return null;
		}

		// Stays null when getName throws, so callers get the same result as when no adapter
		// exists.
		String nameString = null;
		
		try
		{
			nameString = getBluetoothAdapter().getName();
		}
		catch (NullPointerException exc)
		{
			Log.i(TAG, "NullPointerException while querying bluetooth name!");
		}
		catch (Exception exc)
		{
			Log.i(TAG, "Exception while querying bluetooth name!");
		}

        return nameString;
	}

	public String getModelName()
	{
		return Build.MODEL;
	}

	public boolean madCatzGamepadConnected()
	{
		// Prefix match accepts any device whose name starts with this text.
		return gamepadConnected("Mad Catz", true);
	}

	public boolean samsungGamepadConnected()
	{
		// Exact match, so a name with any extra characters is not detected.
		return gamepadConnected("Samsung Game Pad EI-GP20", false);
	}
}
