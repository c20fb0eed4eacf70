/*
 * Sets up the device side of a Robolectric test: installStore makes the billing bind intent
 * resolve to a PlayStoreBillingService, and launch runs FS16Activity through create, start and
 * resume. installStore has to run before launch whenever the activity's IAPDevice should find the
 * store.
 */
package com.quavorio.fs16;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.android.vending.billing.PlayStoreBillingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The device's part: the Play Store's billing service, then the app launched as Android does. */
public final class AppHost
{
	public static PlayStoreBillingService installStore()
	{
		Application app = RuntimeEnvironment.getApplication();
		PlayStoreBillingService store = new PlayStoreBillingService(app);
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = "com.android.vending";
		info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
		// The package manager and the bind both need the intent: the resolve info lets a lookup
		// find the service, and the component mapping hands back the store as the bound service.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), store);
		return store;
	}

	public static ActivityController<FS16Activity> launch()
	{
		ActivityController<FS16Activity> controller = Robolectric.buildActivity(FS16Activity.class).setup();
		// Draining the main looper delivers the work the activity posted during setup before a
		// test looks at it.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}
}
