/*
 * Reads on/off switches for a book from the book_options table of its SQLite file and wraps the
 * ones it keeps in a Serializable holder. readOptions starts from fixed defaults, lets each
 * matching key row override one of them, and always returns an object, even when the file or table
 * cannot be read.
 */
package com.welbebex.android.qbook.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;

/**
 * Fields are Boolean objects, but readOptions always passes non-null values, so getters on objects
 * built there never return null.
 */
public class BookOptions implements Serializable {

    private Boolean recording;
    private Boolean painting;
    private Boolean hasAutoplay;
    private Boolean hasBookOwner;

    private Boolean backgroundMusicDisabled;
    private Boolean menuButtonHidden;

    public BookOptions(Boolean hasPageVideo, Boolean wordTouchable, Boolean letterTouchable, Boolean swipeToRead,
                       Boolean recording, Boolean painting, Boolean hasAutoplay, Boolean forSignLanguage,
                       Boolean hasBookOwner,Boolean backgroundMusicDisabled, Boolean menuButtonHidden) {
        super();
        this.recording = recording;
        this.painting = painting;
        this.hasAutoplay = hasAutoplay;
        this.hasBookOwner = hasBookOwner;
        this.backgroundMusicDisabled = backgroundMusicDisabled;
        this.menuButtonHidden = menuButtonHidden;
    }

    /**
     * Any exception while opening or reading is swallowed, so callers get the defaults plus
     * whatever rows were read before the failure.
     */
    public static BookOptions readOptions(String path) {
        // Defaults: autoplay and the touch and swipe options are on; painting, recording, book
        // owner, page video, sign language, disabled music and hidden menu button are off.
        Boolean hasPageVideo = false;
        Boolean wordTouchable = true;
        Boolean letterTouchable = true;
        Boolean swipeToRead = true;
        Boolean hasAutoplay = true;
        Boolean forSignLanguage = false;
        Boolean painting = false;
        Boolean recording = false;
        Boolean hasBookOwner = false;

        Boolean backgroundMusicDisabled = false;
        Boolean menuButtonHidden = false;

        Cursor result = null;
        SQLiteDatabase database = null;

        try {
            database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            // Only options stored for book_id 1 are read.
            result = database.rawQuery("select key, is_on from book_options where book_id = ?", new String[]{"1"});

            while (result.moveToNext()) {
                String key = result.getString(0);
                // is_on counts as on only when it equals 1; any other value is off.
                Boolean isOn = result.getInt(1) == 1;

                // Keys are matched exactly and case-sensitively; unknown keys are ignored, and
                // when a key repeats the last row read wins.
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
                    forSignLanguage = isOn;
                }

                if (key.equals("painting")) {
                    painting = isOn;
                }

                if (key.equals("recording")) {
                    recording = isOn;
                }

                if (key.equals("has_book_owner")) {
                    hasBookOwner = isOn;
                }

                if (key.equals("background_music_disabled")) {
                    backgroundMusicDisabled = isOn;
                }

                if (key.equals("menu_button_hidden")) {
                    menuButtonHidden = isOn;
                }

            }
        } catch (Exception e) {
        } finally {
            if (null != result)
                result.close();
        }

        // Closed after the finally block, so it also runs when reading failed, as long as opening
        // succeeded.
        if (database != null) {
            database.close();
        }

        return new BookOptions(hasPageVideo, wordTouchable, letterTouchable, swipeToRead, recording, painting, hasAutoplay, forSignLanguage, hasBookOwner, backgroundMusicDisabled, menuButtonHidden);
    }

    public Boolean getBackgroundMusicDisabled() {
        return backgroundMusicDisabled;
    }

    public Boolean getHasAutoplay() {
        return hasAutoplay;
    }

    public Boolean getHasBookOwner() {
        return hasBookOwner;
    }

    public Boolean getPainting() {
        return painting;
    }

    public Boolean getRecording() {
        return recording;
    }

    public Boolean getMenuButtonHidden() {
        return menuButtonHidden;
    }
}
