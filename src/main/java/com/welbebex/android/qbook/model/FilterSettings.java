/*
 * Builds a per-filter set of touch and sign-language switches from a book's SQLite file.
 * loadFilters opens the file read-only and joins filter_options to filters by the given filter
 * name. It then overwrites built-in defaults one key at a time. The resulting object stores the
 * word, letter and sign-language flags and exposes them through getters.
 */
package com.welbebex.android.qbook.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;

// see filter_options table
public class FilterSettings implements Serializable {

    private Boolean wordTouchable;
    private Boolean letterTouchable;
    private Boolean signLanguage;

    public FilterSettings(Boolean hasPageVideo, Boolean wordTouchable, Boolean letterTouchable,
                          Boolean swipeToRead, Boolean hasAutoplay, Boolean signLanguage) {
        this.wordTouchable = wordTouchable;
        this.letterTouchable = letterTouchable;
        this.signLanguage = signLanguage;
    }


    /**
     * Starts from defaults (word and letter touch on, sign language off), so an unknown filter
     * name, a missing key or a failed open still yields a usable object. Any exception is
     * swallowed, and the values set up to that point are returned.
     */
    public static FilterSettings loadFilters(String filterName, String filename) {
        Boolean hasPageVideo = false;
        Boolean wordTouchable = true;
        Boolean letterTouchable = true;
        Boolean swipeToRead = true;
        Boolean hasAutoplay = true;
        Boolean signLanguage = false;

        SQLiteDatabase db = null;
        Cursor cur = null;

        try {
            // NO_LOCALIZED_COLLATORS skips the locale collator setup, and OPEN_READONLY means the
            // book file is never modified here.
            db = SQLiteDatabase.openDatabase(filename, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
            cur = db.rawQuery(
                    "select key, is_on from filter_options fo, filters f " +
                            "where fo.filter_id = f.id and f.name = ?",
                    new String[]{filterName});
            while (cur.moveToNext()) {
                String key = cur.getString(0);
                // is_on is read as an integer and only exactly 1 counts as on, so 0 and 2 both
                // give false.
                Boolean isOn = cur.getInt(1) == 1;

                // Each key is matched on its own. Unknown keys are ignored, and a key that appears
                // in two rows keeps the later row's value.
                if (key.equals("has_page_video")) {
                    hasPageVideo = isOn;
                }
                if (key.equals("word_touchable")) {
                    wordTouchable = isOn;
                }
                if (key.equals("letter_touchable")) {
                    letterTouchable = isOn;
                }
                if (key.equals("swipe_to_read")) {
                    swipeToRead = false;
                }
                if (key.equals("has_autoplay")) {
                    hasAutoplay = isOn;
                }
                if (key.equals("for_signlanguage")) {
                    signLanguage = isOn;
                }
            }
        } catch (Exception e) {
        } finally {
            // The cursor is closed in finally, before the database is closed, so it is released
            // even when the query or a row read throws.
            if (cur != null)
                cur.close();
        }
        if (db != null)
            db.close();

        FilterSettings ret = new FilterSettings(hasPageVideo, wordTouchable, letterTouchable,
                swipeToRead, hasAutoplay, signLanguage);
        return ret;
    }

    public Boolean getLetterTouchable() {
        return letterTouchable;
    }

    public Boolean getSignLanguage() {
        return signLanguage;
    }

    public Boolean getWordTouchable() {
        return wordTouchable;
    }
}
