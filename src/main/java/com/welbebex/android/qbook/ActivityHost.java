package com.welbebex.android.qbook;

/** Marks the activities and views that live in the book's activities. */
public interface ActivityHost {
}
