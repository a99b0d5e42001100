package org.welrivel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.welrivel.sdk.AbtoApplicationInterface;
import org.welrivel.sdk.AbtoPhone;
import org.welrivel.sdk.OnRegistrationListener;
import org.welrivel.service.ABTOSipService;

/**
 * Starts the SDK as an app does, with Robolectric as the Android host: the application from the
 * manifest, ABTOSipService started and bound as Android does, then initialize(); with a registrar,
 * user and password on the command line it also adds that account and registers it.
 */
public class Start {
	public static void main(String[] args) {
		System.exit(run(args) ? 0 : 1);
	}

	/** Runs the start in Robolectric's host; false when it failed. */
	public static boolean run(String[] args) {
		System.setProperty("welrivel.start.args", String.join(" ", args));
		Result result = new JUnitCore().run(Run.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		return result.wasSuccessful();
	}

	/** Android's part for ABTOSipService: created once, its binder handed to bindService, each start handed to onStartCommand. */
	public static class AndroidHost {
		public final Application app;
		public final ABTOSipService service;
		private Intent last;

		public AndroidHost(Application app) {
			this.app = app;
			service = Robolectric.buildService(ABTOSipService.class).create().get();
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ABTOSipService.class), service.onBind(null));
		}

		/** Hands the started intents to the service and runs what waits on the main thread. */
		public void loop() {
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				// Robolectric lists a bound intent too: initialize() binds with the intent it has just started
				if (intent != last) {
					service.onStartCommand(intent, 0, 1);
				}
				last = intent;
			}
			shadowOf(Looper.getMainLooper()).idle();
		}

		/** Loops until the condition holds; false when it still does not after timeoutMs. */
		public boolean await(BooleanSupplier condition, long timeoutMs) {
			long end = System.currentTimeMillis() + timeoutMs;
			while (true) {
				loop();
				if (condition.getAsBoolean()) {
					return true;
				}
				if (System.currentTimeMillis() > end) {
					return false;
				}
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					return false;
				}
			}
		}
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Run {
		private final StringBuilder result = new StringBuilder();

		@Test
		public void start() throws Exception {
			String[] args = System.getProperty("welrivel.start.args", "").trim().split("\\s+");
			Application app = RuntimeEnvironment.getApplication();
			AbtoPhone phone = ((AbtoApplicationInterface) app).getAbtoPhone();
			AndroidHost host = new AndroidHost(app);
			phone.setInitializeListener((state, message) -> result.append(state).append(": ").append(message));
			phone.initialize();
			host.await(() -> result.length() > 0, 10000);
			System.out.println("Initialize: " + result);
			if (args.length >= 3) {
				result.setLength(0);
				phone.setRegistrationStateListener(new OnRegistrationListener() {
					public void onRegistered(long accId) {
						result.append("registered, account ").append(accId);
					}

					public void onUnRegistered(long accId) {
						result.append("unregistered, account ").append(accId);
					}

					public void onRegistrationFailed(long accId, int statusCode, String statusText) {
						result.append("failed, account ").append(accId).append(": ").append(statusCode).append(' ').append(statusText);
					}
				});
				phone.getConfig().addAccount(args[0], null, args[1], args[2], null, args[1], 300, false);
				phone.register();
				host.await(() -> result.length() > 0, 35000);
				System.out.println("Register: " + (result.length() > 0 ? result : "no answer"));
			}
			phone.destroy();
			host.loop();
			host.service.onDestroy();
		}
	}
}
