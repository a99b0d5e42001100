package org.welrivel.api;
parcelable SipProfileState;
