package org.welrivel.api;
parcelable SipCallSession;
