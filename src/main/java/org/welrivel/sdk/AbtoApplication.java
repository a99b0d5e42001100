/*
 * Builds the phone and a database content provider at startup, exposes both through getters, and
 * destroys the phone on terminate.
 */
package org.welrivel.sdk;

import android.app.Application;
import android.content.ContentProvider;
import android.os.RemoteException;

import org.welrivel.db.DBProvider;

public class AbtoApplication extends Application implements AbtoApplicationInterface {
	private AbtoPhone abtoPhone;
	private ContentProvider dbProvider;
	public static final String BUILD = "20210527";
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		abtoPhone = AbtoPhone.init(this);
		dbProvider = new DBProvider(this);
		// Created directly rather than by the system, so its onCreate must be called here before
		// use.
		dbProvider.onCreate();
	}

	@Override
	public ContentProvider getContentProvider() {
		return dbProvider;
	}
	
	@Override
	public void onTerminate() {
		try {
			// A RemoteException is only printed, so super.onTerminate still runs.
			abtoPhone.destroy();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		super.onTerminate();
	}

	@Override
	public AbtoPhone getAbtoPhone() {
		return abtoPhone;
	}
}
