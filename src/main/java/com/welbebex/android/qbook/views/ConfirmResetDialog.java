/*
 * Shows a confirmation dialog. Its positive button removes every default-preference key containing
 * "Textbox-" and deletes the files in the app's external "photos" directory; the negative button
 * only closes the dialog.
 */
package com.welbebex.android.qbook.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.welbebex.android.qbook.TAN0006a.R;

import java.io.File;

public class ConfirmResetDialog extends AlertDialog {

    public ConfirmResetDialog(final Activity activity) {
        super(activity);
        setMessage("Remove the names and photos you added to the book?");

        setButton(BUTTON_POSITIVE, activity.getString(R.string.remove), (dialog, which) -> {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            SharedPreferences.Editor editor = prefs.edit();
            // Keys come from a snapshot of all the preferences, and every removal goes through one
            // editor.
            for (String key : prefs.getAll().keySet()) {
                if (key.contains("Textbox-")) {
                    editor.remove(key);
                }
            }
            // commit writes synchronously, so the preference entries are gone before the photos
            // are deleted.
            editor.commit();

            // Only direct entries are deleted; File.delete returns false for a directory that is
            // not empty.
            for (File photo : activity.getExternalFilesDir("photos").listFiles()) {
                photo.delete();
            }
        });
        setButton(BUTTON_NEGATIVE, activity.getString(R.string.no), (OnClickListener) null);
    }
}
