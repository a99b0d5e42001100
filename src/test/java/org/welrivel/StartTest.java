/*
 * Checks that the SDK returns this application object, that broadcasts pass a call-log id to the
 * phone's listener and record a shutdown, that settings survive into a new configuration object,
 * and that no account is stored.
 */
package org.welrivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import org.junit.Test;
import org.welrivel.api.SipProfile;
import org.welrivel.db.DBProvider;
import org.welrivel.sdk.AbtoApplicationInterface;
import org.welrivel.sdk.AbtoNotificationApplication;
import org.welrivel.sdk.AbtoPhone;
import org.welrivel.sdk.AbtoPhoneCfg;
import org.welrivel.utils.PreferencesWrapper;

public class StartTest extends SdkTestBase {
	@Test
	public void applicationBuildsPhoneSettingsAndStore() {
		assertSame(app, AbtoNotificationApplication.getApp());
		// A one-element array, because the lambda cannot assign a local variable.
		long[] logged = {0};
		phone.setCallLogAddedListener(id -> logged[0] = id);
		app.sendBroadcast(new Intent(AbtoPhone.ACTION_CALL_LOG_ADDED).putExtra(AbtoPhone.CALL_LOG_ID, 7L));
		app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		// Broadcasts are delivered on the main looper, so receivers only see them once its queued
		// work runs here.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(7, logged[0]);
		assertTrue(new PreferencesWrapper(app).getPreferenceBooleanValue("has_been_quit", false));

		assertTrue(cfg.isInitialized());
		cfg.setUserAgent("restart-ua");
		// A fresh configuration over the same application must read back the user agent set
		// through cfg.
		AbtoPhoneCfg restarted = new AbtoPhoneCfg(app);
		assertEquals("restart-ua", restarted.getUserAgent());

		try (Cursor c = ((AbtoApplicationInterface) app).getContentProvider()
				.query(SipProfile.ACCOUNT_URI, DBProvider.ACCOUNT_FULL_PROJECTION, null, null, null)) {
			assertEquals(0, c.getCount());
		}
	}
}
