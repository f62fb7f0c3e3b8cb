/*
 * Shows a confirmation dialog. Its positive button deletes the current language's recordings from
 * the "recording" directory under external files; the negative button only closes the dialog.
 */
package com.welbebex.android.qbook.views;

import android.app.Activity;
import android.app.AlertDialog;

import com.welbebex.android.qbook.QBookApplication;
import com.welbebex.android.qbook.TAN0006a.R;

import java.io.File;

public class ResetDialog extends AlertDialog {

    public ResetDialog(final Activity activity) {
        super(activity);
        setMessage("Delete your recordings in this language?");

        setButton(BUTTON_POSITIVE, activity.getString(R.string.remove), (dialog, which) -> {
            String language = QBookApplication.getInstance().getCurrentLanguage();
            File[] files = new File(activity.getExternalFilesDir(null), "recording").listFiles();
            // listFiles returns null when the directory is missing, and then nothing is deleted.
            if (files != null) {
                for (File file : files) {
                    // With language "en", "recording_en_3.m4a" is deleted, while the trailing
                    // underscore keeps "recording_eng_3.m4a".
                    if (file.getName().startsWith("recording_" + language + "_")) {
                        file.delete();
                    }
                }
            }
        });
        setButton(BUTTON_NEGATIVE, activity.getString(R.string.no), (OnClickListener) null);
    }
}
