/*
 * Checks the service lifecycle: a failed start on a busy SIP port, a foreground start with its
 * notification, registration success and failure, unregistering, restart, destroy, network
 * broadcasts and device shutdown. The private helpers script the peer's REGISTER handling.
 * answer() challenges and then replies with a chosen code; unregisterSent() takes the Expires 0
 * REGISTER; unregistered() also accepts it and waits for the listener.
 */
package org.welrivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.welrivel.api.SipProfileState;
import org.welrivel.sdk.AbtoPhone;
import org.welrivel.sdk.OnInitializeListener.InitializeState;
import org.welrivel.utils.PreferencesWrapper;

public class ServiceTest extends SdkTestBase {
	/** The peer challenges the next REGISTER, then answers the authenticated one with code. */
	private void answer(int code, String reason) {
		// The challenge has no qop, and the second REGISTER is answered with the caller's code;
		// both replies carry tag r2.
		peer.reply(peer.expect("REGISTER"), 401, "Unauthorized", "r2", "WWW-Authenticate: Digest realm=\"test\", nonce=\"n2\"\r\n", null);
		peer.reply(peer.expect("REGISTER"), code, reason, "r2", null, null);
	}

	/** The peer gets REGISTER with Expires 0; returns it. */
	private String unregisterSent() {
		String r = peer.expect("REGISTER");
		assertEquals("0", SipPeer.header(r, "Expires"));
		return r;
	}

	private void unregistered(long acc) {
		peer.reply(unregisterSent(), 200, "OK", "r1", null, null);
		awaitEvent("unregistered " + acc);
	}

	@Test
	public void initializeFailsOnBusyPort() {
		// The SIP port is set to the peer's bound port, so the app's bind is expected to fail and
		// initialize to report FAIL.
		cfg.setSipPort(peer.port);
		host = new Start.AndroidHost(app);
		phone.initialize();
		awaitEvent("init " + InitializeState.FAIL);
		assertFalse(phone.isActive());
	}

	@Test
	public void initializeForegroundWithAppIcon() throws Exception {
		host = new Start.AndroidHost(app);
		// With a null argument the test expects the foreground notification on channel
		// CHANEL_SERVICE_ID, with the app's own icon as small icon.
		phone.initializeForeground(null);
		awaitEvent("init " + InitializeState.SUCCESS);
		Notification n = shadowOf(host.service).getLastForegroundNotification();
		assertEquals(AbtoPhone.CHANEL_SERVICE_ID, n.getChannelId());
		assertNotEquals(0, app.getApplicationInfo().icon);
		assertEquals(app.getApplicationInfo().icon, n.getSmallIcon().getResId());
		phone.stopForeground();
		assertTrue(shadowOf(host.service).isForegroundStopped());
	}

	@Test
	public void registerTellsStateAndUnregisters() throws Exception {
		initialize();
		long acc = register("100", "secret");
		SipProfileState state = phone.getSipProfileState(acc);
		assertTrue(state.isActive());
		assertEquals(200, state.getStatusCode());
		// Earlier init lines are dropped so the wait below needs the second initialize's own
		// SUCCESS.
		events.removeIf(e -> e.startsWith("init"));
		phone.initialize();
		awaitEvent("init " + InitializeState.SUCCESS);
		// Unregisters one account by id, then register() re-registers it through a fresh challenge
		// and a 200 from answer().
		phone.unregister(acc);
		unregistered(acc);
		phone.register();
		answer(200, "OK");
		awaitEvent("registered " + acc);
		phone.unregister();
		unregistered(acc);
	}

	@Test
	public void wrongPasswordFails() throws Exception {
		initialize();
		long acc = cfg.addAccount(peer.address, null, "100", "wrong", null, "100", 300, false);
		phone.register();
		// The wrong password still gets past the challenge step, so the 403 is the peer's final
		// answer; the profile stays active and keeps code 403.
		answer(403, "Forbidden");
		awaitEvent("failed " + acc + " 403 Forbidden");
		SipProfileState state = phone.getSipProfileState(acc);
		assertTrue(state.isActive());
		assertEquals(403, state.getStatusCode());
	}

	@Test
	public void restartRegistersAgainAndDestroyStops() throws Exception {
		initialize();
		long acc = register("100", "secret");
		// A restart is expected to unregister, reinitialize and then register again, which
		// answer() accepts.
		phone.restartSip();
		unregisterSent();
		awaitEvent("init " + InitializeState.SUCCESS);
		answer(200, "OK");
		awaitEvent("registered " + acc);
		// destroy is expected to unregister and have the service stop itself.
		phone.destroy();
		unregisterSent();
		assertTrue(shadowOf(host.service).isStoppedBySelf());
	}

	@Test
	public void networkEventsAndShutdown() throws Exception {
		initialize();
		register("100", "secret");
		ShadowConnectivityManager cm = shadowOf(host.service.getSystemService(ConnectivityManager.class));
		// A shadow network info marks Wi-Fi as connected; only the "network true " prefix is
		// checked, not the type text.
		cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		awaitEvent("network true ");
		// With no active network the event reports type NONE.
		cm.setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		awaitEvent("network false NONE");

		app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		// host.loop() is called so the shutdown broadcast gets handled before the checks. The test
		// expects it to set has_been_quit, unregister and stop the service.
		host.loop();
		assertTrue(new PreferencesWrapper(app).getPreferenceBooleanValue("has_been_quit", false));
		unregisterSent();
		assertTrue(shadowOf(host.service).isStoppedBySelf());
	}
}
