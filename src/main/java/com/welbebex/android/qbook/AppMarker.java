package com.welbebex.android.qbook;

/**
 * Empty marker object that is posted as an event.
 */
public class AppMarker {
}
