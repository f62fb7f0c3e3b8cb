/*
 * Holds process-wide state. On creation it stores itself in a static instance and makes one Otto
 * Bus, which activities join in activityResumed and leave in activityPaused. Public fields share
 * the book, storage manager, player view and ExoPlayer between screens. The remaining getters read
 * per-build settings: scales and line spacing are parsed from string resources, flags and integers
 * come from bool and integer resources, and the current language comes from the default shared
 * preferences.
 */
package com.welbebex.android.qbook;

import android.app.Activity;
import android.app.Application;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.squareup.otto.Bus;
import com.welbebex.android.qbook.TAN0006a.R;
import com.welbebex.android.qbook.model.Book;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class QBookApplication extends Application {

    /**
     * Set in onCreate, so getInstance and getEventBus return null before the application has been
     * created.
     */
    private static QBookApplication instance;
    private static Bus eventBus;
    /**
     * A weak reference lets the attached activity be collected after it is destroyed.
     */
    private static WeakReference<Activity> attachedActivity;

    /**
     * registerObject stores under a name; registering the same name again replaces the earlier
     * object.
     */
    private final Map<String, Object> objects = new HashMap<String, Object>();

    public Book book;
    public StorageManager storageManager;
    public PlayerView playerView;
    public SimpleExoPlayer exoPlayer;

    /** Files of the book content bundled in the assets. */
    public static class ContentFiles {
        public static String getContentFileName() {
            return "qbook.db";
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before any activity is created, so activities can rely on getInstance.
        instance = this;
        eventBus = new Bus();
    }

    public static QBookApplication getInstance() {
        return instance;
    }

    public static Bus getEventBus() {
        return eventBus;
    }

    public static void attachActivity(Activity activity) {
        attachedActivity = new WeakReference<Activity>(activity);
    }

    public void activityResumed(Activity activity) {
        // Must be paired with activityPaused so a paused activity stops receiving bus events.
        eventBus.register(activity);
    }

    public void activityPaused(Activity activity) {
        eventBus.unregister(activity);
    }

    public void registerObject(String name, Object object) {
        objects.put(name, object);
    }

    public String getDefaultLanguage() {
        return getString(R.string.default_language);
    }

    public String getCurrentLanguage() {
        // Falls back to the default_language resource until "Main.CurrentLanguage" has been
        // stored.
        return PreferenceManager.getDefaultSharedPreferences(this).getString("Main.CurrentLanguage", getDefaultLanguage());
    }

    public double getScaleFactor() {
        // The resource holds text, e.g. "1.5" parses to 1.5; text that is not a number throws
        // NumberFormatException, as do the other parsed getters.
        return Double.parseDouble(getString(R.string.scale_factor));
    }

    public boolean isParallaxEnabled() {
        return getResources().getBoolean(R.bool.parallax_enabled);
    }

    public boolean isDebug() {
        return getResources().getBoolean(R.bool.debug_mode);
    }

    public boolean isLibraryMode() {
        return getResources().getBoolean(R.bool.library_mode);
    }

    /**
     * Autoboxed from the primitive resource value, so the result is never null.
     */
    public Boolean isVideoBook() {
        return getResources().getBoolean(R.bool.video_book);
    }

    public double getWidthScale() {
        return Double.parseDouble(getString(R.string.width_scale));
    }

    public double getHeightScale() {
        return Double.parseDouble(getString(R.string.height_scale));
    }

    public double getTopScale() {
        return Double.parseDouble(getString(R.string.top_scale));
    }

    public double getLeftScale() {
        return Double.parseDouble(getString(R.string.left_scale));
    }

    public int getFontSizeOffset() {
        return getResources().getInteger(R.integer.font_size_offset);
    }

    public int getReferenceScreenHeight() {
        return getResources().getInteger(R.integer.reference_screen_height);
    }

    public float getLineSpacing() {
        return Float.parseFloat(getString(R.string.line_spacing));
    }

    public String getBackgroundColor() {
        return getString(R.string.background_color);
    }
}
