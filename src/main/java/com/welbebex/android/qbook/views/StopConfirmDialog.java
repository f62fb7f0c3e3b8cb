/*
 * A dialog for a paused recording whose three buttons call back into the RecordActivity that shows
 * it: stopRecording, startRecording, or onRecordingFinished with a new AppMarker.
 */
package com.welbebex.android.qbook.views;

import android.app.AlertDialog;

import com.welbebex.android.qbook.activities.RecordActivity;
import com.welbebex.android.qbook.AppMarker;

public class StopConfirmDialog extends AlertDialog {

    public StopConfirmDialog(final RecordActivity activity) {
        super(activity);
        setMessage("Recording paused");

        setButton(BUTTON_POSITIVE, "Continue", (dialog, which) -> activity.stopRecording());
        setButton(BUTTON_NEUTRAL, "Start again", (dialog, which) -> activity.startRecording());
        setButton(BUTTON_NEGATIVE, "Finish", (dialog, which) -> activity.onRecordingFinished(new AppMarker()));
    }
}
