/*
 * Tests ServiceCore's session calls against the in-memory G3WlanSrv, after setUp has installed and
 * bound the service and initialize has returned READY. Requests are handled on the core thread, so
 * each helper drains that thread's looper before it reads the status, which keeps the checks
 * deterministic. The tests cover login outcomes and failure reasons, cancelLogin, WLAN logout,
 * unbinding by logout, profile edits, a disconnected or dead service, and uninitialize.
 */
package com.chinamobile.g3wlan.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.DeadObjectException;

import com.chinamobile.g3wlan.IG3WlanSrv;
import com.chinamobile.g3wlan.example.ExampleActivity;
import com.chinamobile.g3wlan.example.ExampleRun;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
	private static final String IMSI = "460001234567890";
	private ExampleActivity activity;
	private ServiceCore core;

	@Before
	public void setUp() throws Exception {
		ExampleRun.bindStandIn();
		ExampleRun.installService(1);
		activity = Robolectric.setupActivity(ExampleActivity.class);
		core = new ServiceCore(activity);
		// The int cast unboxes the future's Integer so that assertEquals compares two numbers
		// rather than two objects.
		assertEquals(CoreState.READY, (int) InitializeTest.startInitialize(core).get(30, TimeUnit.SECONDS));
	}

	private int login(String user, String password) {
		core.login(IMSI, user, password, 0);
		// login only queues the request; draining the core thread lets it reach the service before
		// getStatus is read.
		InitializeTest.drainCoreThread();
		return core.getStatus();
	}

	@Test
	public void loginFollowsTheServiceAndFailuresLeaveAReason() {
		// An empty user with no stored profile gives AUTH_DATA_REQUIRED. The first real login
		// stores a profile, and a wrong password against it fails and adds one reason that names
		// the user.
		assertEquals(G3WlanStatus.AUTH_DATA_REQUIRED, login("", ""));
		assertEquals(G3WlanStatus.LOGGED_IN, login("alice", "secret"));
		assertEquals(Collections.emptyList(), core.getReason());
		assertEquals(G3WlanStatus.LOGIN_FAIL, login("alice", "wrong"));
		List reasons = core.getReason();
		assertEquals(1, reasons.size());
		assertTrue(reasons.get(0).toString().contains("alice"));
	}

	@Test
	public void cancelLoginReturnsTheServiceStatus() {
		login("", "");
		// After AUTH_DATA_REQUIRED, cancelLogin resets the status to READY, but a LOGGED_IN
		// session is left as it is.
		assertEquals(G3WlanStatus.READY, core.cancelLogin());
		login("alice", "secret");
		assertEquals(G3WlanStatus.LOGGED_IN, core.cancelLogin());
	}

	@Test
	public void eWalkLogoutTakesTheWlanOffline() {
		login("alice", "secret");
		assertTrue(core.getCaller().isOnline());
		core.eWalkLogout();
		InitializeTest.drainCoreThread();
		assertEquals(G3WlanStatus.READY, core.getStatus());
		assertFalse(core.getCaller().isOnline());
	}

	@Test
	public void logoutUnbindsUntilTheServiceIsBoundAgain() {
		login("alice", "secret");
		core.logout();
		InitializeTest.drainCoreThread();
		assertEquals(G3WlanStatus.READY, core.getStatus());
		// Logout leaves one unbound connection. Until PREPARE_LOGIN is sent, a login with correct
		// credentials still reports LOGIN_FAIL.
		assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
		assertEquals(G3WlanStatus.LOGIN_FAIL, login("alice", "secret"));
		core.sendMessage(ServiceCore.EventHub.PREPARE_LOGIN);
		assertEquals(G3WlanStatus.LOGGED_IN, login("alice", "secret"));
	}

	@Test
	public void modifiedProfileIsReadBackWithoutPasswordAndUsedByTheNextLogin() {
		login("alice", "secret");
		// The service returns the user and the password, but getProfile yields only the user.
		assertEquals(Arrays.asList("alice"), core.getProfile(IMSI));
		assertEquals(1, core.modifyProfile(IMSI, "bob", "other"));
		assertEquals(Arrays.asList("bob"), core.getProfile(IMSI));
		// An empty login reuses the modified profile, and its password, not the first one, is
		// required from then on.
		assertEquals(G3WlanStatus.LOGGED_IN, login("", ""));
		assertEquals(G3WlanStatus.LOGIN_FAIL, login("bob", "secret"));
	}

	@Test
	public void failingCallWhileTheServiceIsGoneReportsLoginFail() {
		login("alice", "secret");
		for (ServiceConnection connection : shadowOf(activity.getApplication()).getBoundServiceConnections()) {
			// Disconnecting every bound connection makes the caller report SERVICE_UPGRADING and
			// the core LOGIN_FAIL.
			connection.onServiceDisconnected(new ComponentName("com.chinamobile.g3wlan", "G3WlanSrv"));
		}
		assertEquals(G3WlanStatus.SERVICE_UPGRADING, core.getCaller().getStatus(activity));
		assertEquals(G3WlanStatus.LOGIN_FAIL, core.getStatus());
		// a service that died: its calls throw, and a WLAN logout then must not report online
		ServiceCaller.g3srv = (IG3WlanSrv) Proxy.newProxyInstance(IG3WlanSrv.class.getClassLoader(),
				new Class<?>[] { IG3WlanSrv.class }, (proxy, method, args) -> {
					throw new DeadObjectException();
				});
		core.eWalkLogout();
		InitializeTest.drainCoreThread();
		assertEquals(G3WlanStatus.LOGIN_FAIL, core.getStatus());
	}

	@Test
	public void uninitializeDropsLaterRequests() {
		login("alice", "secret");
		core.uninitialize();
		// After uninitialize, the wrong-password login is dropped, so the status stays LOGGED_IN
		// and no reason is added.
		assertEquals(G3WlanStatus.LOGGED_IN, login("alice", "wrong"));
		assertEquals(Collections.emptyList(), core.getReason());
	}
}
