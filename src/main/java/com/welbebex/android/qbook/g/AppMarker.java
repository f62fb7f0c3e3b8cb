package com.welbebex.android.qbook.g;

/**
 * Empty marker object that is posted as an event.
 */
public class AppMarker {
}
