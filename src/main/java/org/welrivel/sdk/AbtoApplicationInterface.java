package org.welrivel.sdk;

import android.content.ContentProvider;

/**
 * Implemented by the application class: gives the SDK its content provider and its phone.
 */
public interface AbtoApplicationInterface {
	ContentProvider getContentProvider();

	AbtoPhone getAbtoPhone();
}
