package org.welrivel.api;
parcelable MediaState;
