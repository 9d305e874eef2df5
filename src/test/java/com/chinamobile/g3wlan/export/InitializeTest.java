/*
 * Tests ServiceCore.initialize along each path of the service check: installed at the current
 * version, already marked as checked in the g3wlan_installer preferences, missing, or older. Each
 * test starts initialize on its own thread, plays the user by clicking a button of the library's
 * dialog, and after a yes plays the system installer. It then waits on the FutureTask for the
 * returned CoreState. The checks cover that state, getInstallStatus, the init_checked preference
 * and the lines the library posted to ExampleActivity. startInitialize and drainCoreThread are
 * shared with SessionTest.
 */
package com.chinamobile.g3wlan.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.chinamobile.g3wlan.example.ExampleActivity;
import com.chinamobile.g3wlan.example.ExampleRun;

import java.util.Collections;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class InitializeTest {
	private ExampleActivity activity;
	private ServiceCore core;

	@Before
	public void setUp() {
		// Binding is set up before the ServiceCore is built, but the package is installed per
		// test, so a test that skips installService starts with the service missing.
		ExampleRun.bindStandIn();
		activity = Robolectric.setupActivity(ExampleActivity.class);
		core = new ServiceCore(activity);
	}

	/** The dialog is dismissed on the core thread after its answer: let that end within the test. */
	@After
	public void tearDown() {
		drainCoreThread();
	}

	/** Starts initialize() off the main thread, as an app must. */
	static FutureTask<Integer> startInitialize(ServiceCore core) {
		// initialize blocks until the dialog is answered, which this test thread does only after
		// starting the task, so the call needs its own thread; anything it throws comes out of get
		// wrapped in an ExecutionException.
		FutureTask<Integer> task = new FutureTask<Integer>(core::initialize);
		new Thread(task).start();
		return task;
	}

	/** Waits until the core thread has handled everything posted to it. */
	static void drainCoreThread() {
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			// The core thread's looper is found by its thread name; while no such thread exists,
			// nothing is idled.
			if ("CoreThread".equals(looper.getThread().getName())) {
				shadowOf(looper).idle();
			}
		}
	}

	private String messages() {
		// Posted messages reach the TextView only when the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		return activity.getMessageView().getText().toString();
	}

	private static void answer(int which) throws InterruptedException {
		// The dialog appears asynchronously from the initialize thread, and getButton stays null
		// until the dialog is shown, so both are polled for up to 10 seconds.
		long end = System.currentTimeMillis() + 10000;
		AlertDialog dialog;
		while ((dialog = ShadowAlertDialog.getLatestAlertDialog()) == null || dialog.getButton(which) == null) {
			assertTrue("no dialog", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
		dialog.getButton(which).performClick();
	}

	/** Plays the system installer that the code starts with the APK: it installs, or is left. */
	private void playInstaller(boolean install) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		Intent started;
		while ((started = shadowOf(activity.getApplication()).getNextStartedActivity()) == null) {
			assertTrue("no installer started", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
		// The APK MIME type shows that the library launched a package installation.
		assertEquals("application/vnd.android.package-archive", started.getType());
		if (install) {
			// With install true, the package installer becomes the top running task, and 1.5
			// seconds later version 1 is installed; with install false, the tasks and packages
			// stay as they were.
			ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
			task.topActivity = new ComponentName("com.android.packageinstaller", "InstallActivity");
			ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
			shadowOf(am).setTasks(Collections.singletonList(task));
			Thread.sleep(1500);
			ExampleRun.installService(1);
		}
	}

	private int outcome(FutureTask<Integer> init) throws Exception {
		// The 30-second bound makes a hung initialize fail with a TimeoutException instead of
		// blocking the test forever.
		return init.get(30, TimeUnit.SECONDS);
	}

	/** initialize() with the user's answer to its dialog; after a yes, the installer installs or is left. */
	private int initializeAnswering(int which, boolean installerInstalls) throws Exception {
		FutureTask<Integer> init = startInitialize(core);
		answer(which);
		// Only a yes starts the installer; after a no, initialize returns without one.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			playInstaller(installerInstalls);
		}
		return outcome(init);
	}

	@Test
	public void initializeWithTheServiceInstalledConnects() throws Exception {
		ExampleRun.installService(1);
		// With the current version installed, no dialog appears and the only message is the
		// success line.
		assertEquals(CoreState.READY, outcome(startInitialize(core)));
		assertEquals(InstallStatus.INSTALL_SUCCESS, core.getInstallStatus());
		assertTrue(core.isServiceReady());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("install successful\n", messages());
	}

	@Test
	public void alreadyCheckedConnectsUntilTheServiceIsRemoved() throws Exception {
		ExampleRun.installService(1);
		// Setting init_checked to 1 skips the dialog while the package is present, but once the
		// package is deleted a fresh ServiceCore shows the dialog again, and a no then abandons.
		activity.getSharedPreferences("g3wlan_installer", Context.MODE_PRIVATE).edit()
				.putString("init_checked", "1").commit();
		assertEquals(CoreState.READY, outcome(startInitialize(core)));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		shadowOf(activity.getPackageManager()).deletePackage("com.chinamobile.g3wlan");
		core = new ServiceCore(activity);
		assertEquals(CoreState.CONNECTING_SERVICE, initializeAnswering(DialogInterface.BUTTON_NEGATIVE, false));
		assertEquals(InstallStatus.INSTALL_ABANDON, core.getInstallStatus());
	}

	@Test
	public void notInstalledAndYesInstallsThroughTheSystemInstaller() throws Exception {
		assertEquals(CoreState.READY, initializeAnswering(DialogInterface.BUTTON_POSITIVE, true));
		assertEquals(InstallStatus.INSTALL_SUCCESS, core.getInstallStatus());
		// A successful install records init_checked as 1.
		assertEquals("1", activity.getSharedPreferences("g3wlan_installer", Context.MODE_PRIVATE)
				.getString("init_checked", ""));
	}

	@Test
	public void notInstalledAndNoAbandons() throws Exception {
		assertEquals(CoreState.CONNECTING_SERVICE, initializeAnswering(DialogInterface.BUTTON_NEGATIVE, false));
		assertEquals(InstallStatus.INSTALL_ABANDON, core.getInstallStatus());
		assertEquals("EXIT: install cancelled\n", messages());
	}

	@Test
	public void olderServiceGetsTheMandatoryUpdate() throws Exception {
		// Version 0 counts as older than required, so the dialog is shown although a package is
		// installed.
		ExampleRun.installService(0);
		assertEquals(CoreState.READY, initializeAnswering(DialogInterface.BUTTON_POSITIVE, true));
		assertEquals(InstallStatus.INSTALL_SUCCESS, core.getInstallStatus());
	}

	@Test
	public void mandatoryUpdateLeftInTheInstallerFails() throws Exception {
		ExampleRun.installService(0);
		assertEquals(CoreState.CONNECTING_SERVICE, initializeAnswering(DialogInterface.BUTTON_POSITIVE, false));
		assertEquals(InstallStatus.INSTALL_FAIL, core.getInstallStatus());
		// A failed update leaves init_checked unset, which reads here as the empty default.
		assertEquals("", activity.getSharedPreferences("g3wlan_installer", Context.MODE_PRIVATE)
				.getString("init_checked", ""));
	}

	@Test
	public void installerLeftWithoutInstallingFails() throws Exception {
		assertEquals(CoreState.CONNECTING_SERVICE, initializeAnswering(DialogInterface.BUTTON_POSITIVE, false));
		assertEquals(InstallStatus.INSTALL_FAIL, core.getInstallStatus());
		assertEquals("EXIT: install failed\n", messages());
	}
}
