/*
 * Tells one line of TV hardware apart by the build's manufacturer and model strings.
 */
package com.quavorio.lib;

import android.os.Build;

public class DeviceUtil
{
	/** Amazon Fire TV hardware: manufacturer Amazon, model names starting with "AFT". */
	public static boolean isAmazonFireTV()
	{
		return "Amazon".equals(Build.MANUFACTURER) && Build.MODEL.startsWith("AFT");
	}
}
