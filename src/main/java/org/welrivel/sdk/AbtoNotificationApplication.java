package org.welrivel.sdk;

/**
 * The application class named in the manifest: the SDK's application, kept where the SDK can
 * reach it from anywhere.
 */
public class AbtoNotificationApplication extends AbtoApplication {
	private static AbtoNotificationApplication app;

	public static AbtoNotificationApplication getApp() {
		return app;
	}

	@Override
	public void onCreate() {
		app = this;
		super.onCreate();
	}
}
