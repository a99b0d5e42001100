package org.welrivel;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.net.DatagramSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.welrivel.sdk.AbtoApplicationInterface;
import org.welrivel.sdk.AbtoPhone;
import org.welrivel.sdk.AbtoPhoneCfg;
import org.welrivel.sdk.OnInitializeListener.InitializeState;
import org.welrivel.sdk.OnRegistrationListener;

/** Runs the SDK as an app does: the application from the manifest, the service hosted as Android does, a SIP peer on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
	protected Application app;
	protected AbtoPhone phone;
	protected AbtoPhoneCfg cfg;
	protected Start.AndroidHost host;
	protected SipPeer peer;
	/** What the listeners heard, one line an event. */
	protected final List<String> events = new CopyOnWriteArrayList<String>();

	@Before
	public void setUpSdk() throws Exception {
		app = RuntimeEnvironment.getApplication();
		phone = ((AbtoApplicationInterface) app).getAbtoPhone();
		cfg = phone.getConfig();
		peer = new SipPeer();
		try (DatagramSocket s = new DatagramSocket(0)) {
			cfg.setSipPort(s.getLocalPort());
		}
		phone.setInitializeListener((state, message) -> events.add("init " + state));
		phone.setRegistrationStateListener(new OnRegistrationListener() {
			public void onRegistered(long accId) {
				events.add("registered " + accId);
			}

			public void onUnRegistered(long accId) {
				events.add("unregistered " + accId);
			}

			public void onRegistrationFailed(long accId, int statusCode, String statusText) {
				events.add("failed " + accId + " " + statusCode + " " + statusText);
			}
		});
	}

	@After
	public void tearDownSdk() {
		if (host != null) {
			host.service.onDestroy();
		}
		peer.close();
	}

	/** Starts and binds the service as Android does, then initialize() until SUCCESS. */
	protected void initialize() {
		host = new Start.AndroidHost(app);
		phone.initialize();
		awaitEvent("init " + InitializeState.SUCCESS);
	}

	/** Adds user@peer and registers it; the peer challenges once, checks the digest and accepts. */
	protected long register(String user, String password) throws Exception {
		long acc = cfg.addAccount(peer.address, null, user, password, null, user, 300, false);
		phone.register();
		String register = peer.expect("REGISTER");
		peer.reply(register, 401, "Unauthorized", "r1", "WWW-Authenticate: Digest realm=\"test\", nonce=\"n1\", qop=\"auth\", algorithm=MD5\r\n", null);
		String authorized = peer.expect("REGISTER");
		assertTrue(SipPeer.digestOk(authorized, password));
		peer.reply(authorized, 200, "OK", "r1", "Expires: 300\r\n", null);
		awaitEvent("registered " + acc);
		return acc;
	}

	protected void await(BooleanSupplier condition) {
		assertTrue("timed out; events: " + events, host.await(condition, 10000));
	}

	/** Waits for an event that starts with prefix and takes it, so that the next wait needs a new one. */
	protected String awaitEvent(String prefix) {
		String[] found = new String[1];
		await(() -> {
			for (String e : events) {
				if (e.startsWith(prefix)) {
					found[0] = e;
					events.remove(e);
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
