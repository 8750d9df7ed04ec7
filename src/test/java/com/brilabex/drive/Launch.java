package com.brilabex.drive;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app under Robolectric and prints what the engine stand-in got:
 * mvn -q test -Dtest=Launch -Dsdcard=DIR [-Dgps=off]
 * It plays the phone's part: the manifest's permissions granted, DIR mounted as the SD card (no
 * card without -Dsdcard), and GPS on or off.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	/** Sets the phone up as an installed app sees it. sdcard null means no card. */
	static void phone(String sdcard, boolean gps) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(
				app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		if (sdcard != null) {
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			ShadowEnvironment.setExternalStorageDirectory(Paths.get(sdcard));
		}
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
	}

	/** Waits, five seconds at most, until the engine thread reaches HelperWinMain or ends. */
	static void awaitEngine(BrilabexDriveActivity activity) throws InterruptedException {
		Thread engine = ReflectionHelpers.getField(activity, "m_brilabexThread");
		for (int i = 0; i < 100 && engine != null && engine.isAlive()
				&& !ShadowBrilabexMain.calls.toString().contains("HelperWinMain("); i++)
			Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void start() throws Exception {
		phone(System.getProperty("sdcard"), !"off".equals(System.getProperty("gps")));
		ActivityController<BrilabexDriveActivity> controller =
				Robolectric.buildActivity(BrilabexDriveActivity.class).setup();
		awaitEngine(controller.get());

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing())
			System.out.println("dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
		System.out.println("engine got: " + ShadowBrilabexMain.calls);
		int n = ShadowBrilabexMain.calls.size();
		controller.destroy();
		System.out.println("on leaving: " + ShadowBrilabexMain.calls.subList(n, ShadowBrilabexMain.calls.size()));
	}
}
