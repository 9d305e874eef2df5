/*
 * Drives the library end to end under Robolectric. bindStandIn makes bindService return the
 * G3WlanSrv binder and connect at once, and installService registers the service package; both
 * must run before a ServiceCore is used, and InitializeTest and SessionTest reuse them. The test
 * then runs a worker thread that initializes a ServiceCore, logs in, polls until the status leaves
 * READY and LOGGING_IN, reads the profile and reasons, and logs out of the WLAN. A failure on the
 * worker is carried back and rethrown on the test thread, and the messages the library posted to
 * the activity are printed last.
 */
package com.chinamobile.g3wlan.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.chinamobile.g3wlan.G3WlanSrv;
import com.chinamobile.g3wlan.export.G3WlanStatus;
import com.chinamobile.g3wlan.export.ServiceCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * The library's example: Robolectric plays the host (the stand-in service bound, its package
 * installed), then an app's worker thread initializes, logs in and logs out of the WLAN.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
	static final String SERVICE_PACKAGE = "com.chinamobile.g3wlan";

	/** The host's part: bindService hands out the stand-in service's binder, connected at once. */
	public static void bindStandIn() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent("com.chinamobile.g3wlan.G3WlanSrv").setPackage(SERVICE_PACKAGE);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(SERVICE_PACKAGE, G3WlanSrv.class.getName()),
				Robolectric.setupService(G3WlanSrv.class).onBind(intent));
		// Without this, Robolectric would deliver onServiceConnected later through the main looper
		// rather than during bindService.
		shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
	}

	/** The host's part: the service's package is installed at the given version. */
	public static void installService(int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = SERVICE_PACKAGE;
		// InitializeTest installs version 0 to make the service count as older than required, and
		// version 1 to make it count as current.
		info.versionCode = versionCode;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** The name of a G3WlanStatus code (CoreState.READY, which initialize() returns, is READY too). */
	static String name(int status) throws IllegalAccessException {
		// Returns the first public field whose value matches, so for two names on one code the
		// earlier in getFields order wins; a code with no matching field falls back to its number.
		for (Field field : G3WlanStatus.class.getFields()) {
			if (field.getInt(null) == status) {
				return field.getName();
			}
		}
		return String.valueOf(status);
	}

	@Test
	public void run() throws Exception {
		bindStandIn();
		installService(1);
		final ExampleActivity activity = Robolectric.setupActivity(ExampleActivity.class);
		// The system properties imsi, user and password override the defaults.
		final String imsi = System.getProperty("imsi", "460001234567890");
		// A one-slot array, because the anonymous thread can capture only effectively final
		// locals.
		final Exception[] failure = new Exception[1];
		Thread app = new Thread() {
			@Override
			public void run() {
				try {
					// initialize runs on this worker rather than on the main thread, and the
					// worker polls with getStatus instead of waiting on a callback.
					ServiceCore core = new ServiceCore(activity);
					System.out.println("initialize: " + name(core.initialize()));
					core.login(imsi, System.getProperty("user", "user"), System.getProperty("password", "secret"), 0);
					int status;
					// Checks every 100 ms and leaves on any status other than READY or LOGGING_IN,
					// so a login that never settles keeps this loop and the join below waiting.
					while ((status = core.getStatus()) == G3WlanStatus.READY || status == G3WlanStatus.LOGGING_IN) {
						Thread.sleep(100);
					}
					System.out.println("login status: " + name(status));
					System.out.println("profile: " + core.getProfile(imsi));
					System.out.println("reasons: " + core.getReason());
					System.out.println("eWalkLogout: " + name(core.eWalkLogout()));
				} catch (Exception e) {
					failure[0] = e;
				}
			}
		};
		app.start();
		app.join();
		if (failure[0] != null) {
			throw failure[0];
		}
		// The library's messages wait on the main looper until it is idled, so without this call
		// the printed text could be empty.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("messages: " + activity.getMessageView().getText());
	}
}
