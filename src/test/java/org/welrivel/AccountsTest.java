/*
 * Checks account handling in AbtoPhoneCfg against the phone's account lists and stored profiles,
 * using the cfg, phone and app set up by SdkTestBase. The first test adds, updates and rejects
 * accounts and follows how the current account and the account-status rows change. The second
 * builds the expected domain from the host's first non-loopback IPv4 address.
 */
package org.welrivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.welrivel.api.SipProfile;
import org.welrivel.sdk.AbtoApplicationInterface;
import org.welrivel.sdk.AbtoPhoneCfg.SignalingTransportType;

public class AccountsTest extends SdkTestBase {
	@Test
	public void addUpdateAndListAccounts() {
		// Before any account exists, the current account id is -1.
		assertEquals(-1, phone.getCurrentAccountId());
		long a = cfg.addAccount("example.com", null, "100", "pw", null, "Alice", 300, false, false);
		long b = cfg.addAccount("example.com:5070", null, "101", "pw", "auth101", "Bob", 600, false, false);
		assertEquals(2, cfg.getAccountsCount());
		assertEquals(a, phone.getCurrentAccountId());
		// The first account added becomes current, and the multi-account list keeps insertion
		// order.
		assertEquals(Arrays.asList(a, b), phone.getCurrentMultiAccountId());
		assertEquals("<sip:100@example.com> Alice 100 example.com 300", describe(a));
		assertEquals("<sip:101@example.com:5070> Bob auth101 example.com:5070 600", describe(b));
		assertEquals("sip:example.com", cfg.getAccount(a).reg_uri);
		// An unknown id such as -1 gives an empty domain and an expiry of 0.
		assertEquals(" 0", cfg.getAccountDomain(-1) + " " + cfg.getAccountExpire(-1));

		SipProfile p = cfg.getAccount(b);
		p.display_name = "Robert";
		p.reg_timeout = 900;
		cfg.updateAccount(p);
		assertEquals("<sip:101@example.com:5070> Robert auth101 example.com:5070 900", describe(b));
		assertEquals("Alice", cfg.getAccountDisplayName(a));

		// A domain containing a space and "!" is refused with -1, and no row is added.
		assertEquals(-1, cfg.addAccount("bad domain!", null, "102", "pw", null, "C", 300, false));
		assertEquals(2, cfg.getAccountsCount());
		ContentProvider db = ((AbtoApplicationInterface) app).getContentProvider();
		ContentValues status = new ContentValues();
		status.put("account_id", a);
		// A status row is inserted for account a. After Carol is added with the last argument
		// true, she must be the only account in the multi list and this row must be gone.
		db.insert(SipProfile.ACCOUNT_STATUS_URI, status);
		// With TLS signalling, the new account's own and registrar URIs use the sips scheme, while
		// the proxy URI stays sip.
		cfg.setSignallingTransport(SignalingTransportType.TLS);
		long c = cfg.addAccount("example.com", "proxy.example.com", "102", "pw", null, "Carol", 300, true);
		assertEquals(Collections.singletonList(c), phone.getCurrentMultiAccountId());
		try (Cursor rows = db.query(SipProfile.ACCOUNT_STATUS_URI, null, null, null, null)) {
			assertEquals(0, rows.getCount());
		}
		SipProfile carol = cfg.getAccount(c);
		assertEquals("<sips:102@example.com> sips:example.com sip:proxy.example.com",
				carol.acc_id + " " + carol.reg_uri + " " + carol.proxies[0]);
		assertTrue(carol.allow_contact_rewrite);
	}

	@Test
	public void emptyDomainTakesLocalAddress() throws Exception {
		String ip = null;
		// The expected address is the first non-loopback IPv4 address in interface enumeration
		// order. When the host has none, adding the account must fail with -1.
		for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InetAddress addr : Collections.list(n.getInetAddresses())) {
				if (ip == null && addr instanceof Inet4Address && !addr.isLoopbackAddress()) {
					ip = addr.getHostAddress();
				}
			}
		}
		long id = cfg.addAccount("", null, "100", "pw", null, "Local", 0, false);
		if (ip == null) {
			assertEquals(-1, id);
		} else {
			assertEquals("<sip:100@" + ip + "> LOCAL", cfg.getAccountCallURL(id) + " " + cfg.getAccount(id).wizard);
		}
	}

	/**
	 * Joins the call URL, display name, user name, domain and expiry with spaces. Account b shows
	 * its auth name "auth101" in the user-name slot.
	 */
	private String describe(long id) {
		return cfg.getAccountCallURL(id) + " " + cfg.getAccountDisplayName(id) + " " + cfg.getAccountUserName(id) + " "
				+ cfg.getAccountDomain(id) + " " + cfg.getAccountExpire(id);
	}
}
