/*
 * Shows one book page inside the pager. loadPage runs a background thread that reads the page's
 * elements, event triggers and viewports from the book's SQLite file. layoutFullPage then turns
 * each element into a view (still and two-state images, tap audio, ExoPlayer and VideoView video,
 * timed audio text, links, text boxes, switches and photo slots) and posts it onto contentLayout
 * through uiHandler. Touches reach onTouch, which clicks the tap targets in clickListeners, then
 * handleTouchEvent, which turns a press, drag and release over text into a single-word click or a
 * timed range replay. onCreateView builds the scroll containers and a local broadcast receiver;
 * onResume reloads unless a full-screen video trip turned that off; setMenuVisibility starts or
 * pauses sound, video and looping animations; onStop and onDestroy cancel loading and release
 * players.
 */
package com.welbebex.android.qbook.views;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.barteksc.pdfviewer.PDFView;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.welbebex.android.qbook.BookAudioProvider;
import com.welbebex.android.qbook.QBookApplication;
import com.welbebex.android.qbook.TAN0006a.R;
import com.welbebex.android.qbook.activities.BookPagerActivity;
import com.welbebex.android.qbook.activities.FullScreenVideoActivity;
import com.welbebex.android.qbook.activities.DrawerMenu.FilterItem;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.suke.widget.SwitchButton;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implements OnTouchListener so that every touch on contentLayout, which registers this fragment
 * in onCreateView, comes to onTouch before any word selection logic runs.
 */
public class PageFragment extends Fragment implements View.OnTouchListener {

    /**
     * Static, so one value is shared by every PageFragment; each page's receiver runs whatever is
     * stored here on every PageChanged broadcast, which means with several pages alive the
     * runnable can run once per page for a single change.
     */
    public static Runnable pageChangeListener;

    /**
     * Set by newInstance and read back from the arguments in onCreate; onCreateView, the loader,
     * the receiver and the touch code all dereference it, so it must be set before the view is
     * created.
     */
    private com.welbebex.android.qbook.model.Page page = null;
    /**
     * The autostart or looping type 100 audio view of this page, played or stopped by
     * setMenuVisibility, onPause and onResume; when a page has several, the one whose add runnable
     * runs last is kept.
     */
    private AudioView pageSound = null;
    /**
     * Mirrors the last value passed to setMenuVisibility; views created during loading check it to
     * start their sound or video at once when the page is already visible.
     */
    private boolean menuVisible = false;

    /**
     * Element of the video view last built by the type 33, 34 or 201 branch; handed to the
     * activity together with videoView and videoHelper.
     */
    private com.welbebex.android.qbook.model.PageElement activeElement;
    /**
     * Type 502 toggle buttons, rebuilt by every layout pass; applyPendingAutoStart clicks those
     * whose trigger equals autoStartTarget.
     */
    private List<ActionButton> clickableViews;
    /**
     * Local broadcast receiver created in onCreateView; it is unregistered before being replaced
     * there and again in onDestroy.
     */
    private BroadcastReceiver pageReceiver = null;

    /**
     * Taken from the autoplay extra of each broadcast other than AutoPlayTurnedOff, and given to
     * each text block when it is created.
     */
    private boolean autoPlayOn = false;

    /**
     * Text blocks added on the UI thread once attached to contentLayout; selection, word clicks
     * and stopping playback walk this list, while allTextBlocks is filled on the loader thread as
     * each block is created.
     */
    private final ArrayList<AudioTextView> textBlocks = new ArrayList<AudioTextView>();
    private final ArrayList<AnimatedAssetView> animations = new ArrayList<AnimatedAssetView>();
    /**
     * Views that react to taps through the bounds test in onTouch rather than their own click
     * handling: plain type 100 audio views and animations that do not autostart. onTouch casts
     * each entry to View, so only View subclasses may be added.
     */
    private final ArrayList<View.OnClickListener> clickListeners = new ArrayList<View.OnClickListener>();
    private final ArrayList<AudioTextView> allTextBlocks = new ArrayList<AudioTextView>();
    /**
     * Every type 600 text box built on this page, exposed through getTextBoxes; cleared at the
     * start of each load.
     */
    private final ArrayList<EditText> textBoxes = new ArrayList<EditText>();

    /**
     * Holds all element views at page coordinates; sized to the page in onCreateView and nested in
     * pageScrollView, which sits inside horizontalScroll when the page is wider than the design
     * width.
     */
    private FrameLayout contentLayout = null;
    public ScrollContainer pageScrollView = null;

    private Context context = null;
    /**
     * The type 502 button clicked most recently; setElementGroupVisible clicks it again when it is
     * still active so its audio and linked elements are switched off.
     */
    private ActionButton lastClicked = null;

    /**
     * Design viewport computed in onCreateView from the orientation and page scale;
     * hasViewportChanged compares the page's own size against these two values.
     */
    int pageWidth = 0;
    int pageHeight = 0;

    /**
     * Created in onCreate, which runs on the main thread, so runnables the loader thread posts to
     * it run on the main thread, where they can attach views to contentLayout.
     */
    private Handler uiHandler = null;
    /**
     * Placeholder image of the page shown while loading; cleared once a full layout pass has
     * removed backgroundImage.
     */
    private Bitmap pageBitmap = null;
    private ImageView backgroundImage = null;
    /**
     * Type 500 link views, rebuilt by every layout pass; applyPendingAutoStart clicks those whose
     * element identifier equals autoStartTarget.
     */
    private List<ClickableLinkView> imageElementViews;
    /**
     * Size of the type 201 minimise button, scaled from the page scale in newInstance.
     */
    private int minButtonWidth;
    private int minButtonHeight;

    public PlayerControlView playbackController = null;

    /**
     * Pixels added on every side of a word box, both for hit testing in findWordAt and for the
     * type 300 hit areas; with 5, a 40 by 20 word gets a 50 by 30 target.
     */
    private int touchPadding = 5;
    /**
     * Selection state of one touch gesture: written by onTouchStart, onTouchMove and onTouchEnd,
     * and cleared at the end of onTouchEnd and in onCreateView.
     */
    private com.welbebex.android.qbook.model.SubText startWord = null;
    private com.welbebex.android.qbook.model.SubText endWord = null;
    /**
     * The last type 33, 34 or 201 video view built; setMenuVisibility starts or pauses it and
     * getVideoView exposes it.
     */
    private VideoView videoView;

    /**
     * Created in onCreateView and attached only when the page is wider than pageWidth;
     * applyPendingAutoStart scrolls it to the start anchor.
     */
    private HorizontalScrollView horizontalScroll = null;
    /**
     * Bound to the looper of the thread that constructs the fragment; it carries the delayed
     * auto-off clicks of type 502 buttons, animation triggers and the pending auto start, and an
     * AutoPlayTurnedOff broadcast removes all of them at once.
     */
    final Handler scrollHandler = new Handler();

    /**
     * Corner animator for the type 201 video, created on the UI thread only after that video view
     * is attached, so it can still be null when the activity is handed it.
     */
    private VideoCornerAnimator videoHelper;

    /**
     * Type 600 text boxes by id, so resetTextBox can find the box named by a reset_user_data link.
     */
    Map<String, EditText> textBoxMap = new HashMap<String, EditText>();
    /**
     * Timing labels of startWord and endWord; onTouchMove refuses words whose timing starts before
     * endTiming, so a selection can only grow forward in time.
     */
    com.welbebex.android.qbook.model.Label startTiming = null;
    com.welbebex.android.qbook.model.Label endTiming = null;

    private PlayerView playerView;
    private FrameLayout fullscreenButton;
    private RelativeLayout playerContainer;
    /**
     * Audio view most recently started by a type 502 button; setElementGroupVisible stops it when
     * a group is hidden.
     */
    private AudioView activeAudioView;
    /**
     * Player of the type 200 element; released before each new load and in onDestroy, and stopped
     * when a PageChanged broadcast shows another page is current.
     */
    private SimpleExoPlayer exoPlayer;
    /**
     * Set when a type 400 autostart trigger targets start_after and the page has a viewport named
     * start; applyPendingAutoStart then scrolls both scroll views to startAnchorX and
     * startAnchorY.
     */
    private boolean hasStartAnchor = false;
    private double startAnchorX = 0.0;
    private double startAnchorY = 0.0;

    /**
     * Keeps the page both in the field and in the arguments bundle, and scales the minimum button
     * size of 60 by 62 by the page scale: scale 2.0 gives 120 by 124 pixels.
     */
    public static PageFragment newInstance(com.welbebex.android.qbook.model.Page page, BookPagerActivity parent){
        PageFragment instance = new PageFragment();
        instance.page = page;
        Bundle args = new Bundle();
        args.putSerializable("Page", page);
        instance.setArguments(args);
        instance.minButtonWidth = (int) Math.round(page.getScale()*60.0);
        instance.minButtonHeight =(int) Math.round(page.getScale()*62.0);
        return instance;
    }

    /**
     * Reads the player's current window index and position, clamping a negative position to 0, and
     * passes both with the file name to FullScreenVideoActivity so playback there can continue
     * from the same point. playerView must already hold a player, which the type 200 branch sets
     * on the UI thread.
     */
    private void openFullScreenVideo(String data) {
        Intent fsv = new Intent(this.getActivity(), FullScreenVideoActivity.class);
        fsv.putExtra("VideoFile", data);

        mResumeWindow = playerView.getPlayer().getCurrentWindowIndex();
        mResumePosition = Math.max(0L, playerView.getPlayer().getCurrentPosition());

        fsv.putExtra("VideoFile", data);
        fsv.putExtra("mResumeWindow", mResumeWindow);
        fsv.putExtra("mResumePosition", mResumePosition);

        startActivity(fsv);
    }
    /**
     * Stops only animations that do not loop; looping ones are left running when an autoplay
     * broadcast restarts this page's event triggers.
     */
    private void stopAutoAnimations(){
        for(AnimatedAssetView animatedAssetView : animations){
            if(!animatedAssetView.isLooping()){
                animatedAssetView.stop();
            }
        }
    }
    /**
     * Stores a value under Textbox- plus the id in the default shared preferences; commit writes
     * synchronously, so the value is persisted before a later reload reads it back through
     * loadTextBoxValue.
     */
    private void saveTextBoxValue(String elementID, String elementValue) {
        SharedPreferences securePreferences;
        securePreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = securePreferences.edit();
        editor.putString("Textbox-" + elementID, elementValue);
        editor.commit();
    }
    /**
     * Wires saving for one text box and fills it with its stored value, which is also returned
     * (empty when nothing is stored). A value is saved when the box loses focus or the keyboard
     * sends Done, and is not saved when the text or the id is empty; after a save the enabled
     * state becomes enableAfterSave, so passing false locks the answer.
     */
    private String bindTextBox(final EditText editText, final String elementID, final Boolean enableAfterSave)
    {
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus == false) {
                    if (editText.getText().toString().equals("") == false && elementID.equals("") == false)
                    {
                        saveTextBoxValue(elementID, editText.getText().toString());
                        editText.setEnabled(enableAfterSave);
                    }
                }
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE && editText.getText().toString().equals("") == false && elementID.equals("") == false) {

                    saveTextBoxValue(elementID, editText.getText().toString());
                    editText.setEnabled(enableAfterSave);
                }
                // Returning false lets the default editor action handling run after the value is
                // saved.
                return false;
            }
        });

        // The stored value replaces any text in the box; callers choose the initial enabled state
        // from the returned value.
        String savedValue = loadTextBoxValue(elementID);
        editText.setText(savedValue);
        return savedValue;
    }
    /**
     * Starts the first animation whose identifier equals the given one; later animations with the
     * same identifier are not started, and an unknown identifier does nothing.
     */
    private void playAnimation(String identifier){
        for(AnimatedAssetView currentAnim : animations){
            if(currentAnim.getIdentifier().equals(identifier)){
                Log.d("Anim","Animation: "+identifier+"started");
                currentAnim.start();
                break;
            }
        }
    }
    /**
     * Stops audio only on text blocks already attached (textBlocks), not on blocks whose add
     * runnable is still queued on uiHandler.
     */
    private void stopAudioPlayback(){
        Log.i("PageFragment", "stopAudioTextViewsPlayback()");
        for(AudioTextView audioTextView : textBlocks) {
            audioTextView.stopAudio();
        }
    }
    /**
     * Shows or hides every element whose parent id is the anchor's id, placing it at its own
     * offset added to the anchor's position: a child at (10, 20) under an anchor at (100, 200)
     * lands at left 110, top 220. Children are brought to front so they draw over the anchor. Each
     * child must already have a view holding FrameLayout params, which it has once added to
     * contentLayout.
     */
    private void updateLinkedElements(com.welbebex.android.qbook.model.PageElement anchor, boolean isVisible){
        for(com.welbebex.android.qbook.model.PageElement pa : page.getElements()){
            Log.i("KIWA_I", pa.getParentElementId()+"-"+anchor.getId());
            if(pa.getParentElementId()==anchor.getId()){
                FrameLayout.LayoutParams anchorLayoutParams = (FrameLayout.LayoutParams)pa.getView().getLayoutParams();
                anchorLayoutParams.topMargin = (int)(pa.getY() + anchor.getY());
                anchorLayoutParams.leftMargin = (int)(pa.getX() + anchor.getX());
                pa.getView().setLayoutParams(anchorLayoutParams);
                pa.getView().setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE );
                pa.getView().bringToFront();
            }
        }

    }
    /**
     * Removes the Textbox- key for this id with a synchronous commit; used by resetTextBox.
     */
    private void clearTextBoxValue(String elementID){
        SharedPreferences securePreferences;
        securePreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = securePreferences.edit();
        editor.remove("Textbox-" + elementID);
        editor.commit();
    }

    /**
     * Linear search over the page's elements; returns null when no element has that id, which the
     * hide sibling branch checks before wiring its click.
     */
    private com.welbebex.android.qbook.model.PageElement findElementById(int elementID){
        for(com.welbebex.android.qbook.model.PageElement candiate : page.getElements()){
            if(candiate.getId()==elementID){
                return candiate;
            }
        }
        return null;
    }
    /**
     * Reads through the context field captured in onCreateView, so onCreateView must have run
     * first; returns an empty string when no value is stored.
     */
    private String loadTextBoxValue(String elementID) {
        SharedPreferences securePreferences;
        securePreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return securePreferences.getString("Textbox-" + elementID, "");
    }

    /**
     * Removes the stored value even when no box of that name is on this page, then empties and
     * re-enables the box if one exists, so a locked answer can be typed again.
     */
    public void resetTextBox(String textBoxName){
        clearTextBoxValue(textBoxName);
        EditText editText;
        editText = (textBoxMap.get(textBoxName));
        if (editText != null) {
            editText.setText("");
            editText.setEnabled(true);
        }
    }
    /**
     * Returns the first word, across non-templated attached text blocks in attach order, whose box
     * padded by touchPadding contains the point. Left and top bounds are exclusive, right and
     * bottom inclusive: a word at (100, 200) sized 40 by 20 matches x from 96 to 145 and y from
     * 196 to 225; null when no word matches.
     */
    private com.welbebex.android.qbook.model.SubText findWordAt(int x, int y){
        for (AudioTextView textBlock : textBlocks){
            if(!textBlock.isTemplated()){
                for(com.welbebex.android.qbook.model.SubText word :textBlock.pageData.getSubTexts()){
                    int left = (int)word.getX()-touchPadding;
                    int top = (int)word.getY()-touchPadding;
                    if(x>left &&
                            x<=(left+(int)(word.getWidth()+touchPadding*2))
                            && y >top
                            && y<=top+(int)(word.getHeight()+touchPadding*2))
                    {
                        return word;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Matches a word to the timing label of its element covering the same character range, by
     * location and length; returns null when none matches, and the move and end handlers then
     * ignore that word.
     */
    private com.welbebex.android.qbook.model.Label findTimingOf(com.welbebex.android.qbook.model.SubText word) {
        for (com.welbebex.android.qbook.model.Label l : word.getElement().getTextTimings()){
            if(l.getLocation() == word.getLocation() && l.getLength()== word.getLength()){
                return l;
            }
        }
        return null;
    }

    /**
     * Clicks every word span in every attached text block whose starting word has the same id as
     * the given word, so each block runs its own single-word response.
     */
    private void fireWordClick(com.welbebex.android.qbook.model.SubText word){
        for (AudioTextView textBlock : textBlocks) {
            for(ClickableWordsSpan cws : textBlock.wordSpans){
                if(cws.wordStart != null && cws.wordStart.getId()==word.getId())
                    cws.onClick(textBlock);
            }
        }
    }
    /**
     * Routes touch actions to the selection handlers and does nothing while the activity reports
     * touch locked; actions other than down, move and up are ignored.
     */
    private void handleTouchEvent(View view, MotionEvent event, boolean handled){
        BookPagerActivity parent = (BookPagerActivity)this.getActivity();
        if(parent.isTouchLocked()) return;
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                onTouchStart((int)event.getX(), (int)event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                onTouchMove((int)event.getX(), (int) event.getY());
                break;
            case MotionEvent.ACTION_UP:
                onTouchEnd((int)event.getX(), (int) event.getY(), handled);
        }
    }
    /**
     * A press clears highlights, stops text audio and broadcasts that text playback finished for
     * this page even when it lands outside any word. Only a press on a word starts a selection,
     * which locks the pager and the vertical scroll so a drag across words is not taken as a page
     * swipe or scroll.
     */
    private void onTouchStart(int x, int y) {
        for (AudioTextView textBlock : textBlocks) {
            if(!textBlock.isTemplated()) {
                textBlock.clearAllHighlights();
            }
        }
        stopAudioPlayback();

        //send user stopped playing notification
        Intent userTouchTextViewIntent = new Intent("QBookNotification.action.TextBlockFinishedPlaying");
        userTouchTextViewIntent.putExtra("QBookNotification.param.PageNumber",page.getPageNumber());
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(userTouchTextViewIntent);

        startWord = findWordAt(x, y);
        if (startWord == null) return;

        endWord = null;
        if (startWord != null) {
            startTiming = findTimingOf(startWord);
            ((QBookViewPager) ((BookPagerActivity) getActivity()).pager).setIsScrollEnabled(false);
            pageScrollView.setScrollingEnabled(false);
        }

        Log.i("PageFragment", (startWord != null) ? "StartTouched word: " + startWord.getName() : "StartTouched word: null");
    }
    /**
     * Extends the selection to the word under the finger when that word has a timing; when the
     * press began off text, the first timed word reached becomes the start. Once start and end
     * differ, every attached block reschedules its range highlights.
     */
    private void onTouchMove(int x, int y) {
        com.welbebex.android.qbook.model.SubText highlighted = findWordAt(x, y);
        if(highlighted == null) return;
        com.welbebex.android.qbook.model.Label tmpTiming = findTimingOf(highlighted);
        if(tmpTiming == null) return;

        // Keeps the selection from shrinking: with the end at 4.0 s, a word timed at 3.2 s is
        // ignored while one at 4.8 s extends the range.
        if (endTiming != null && tmpTiming.getStartTime() < endTiming.getStartTime()) {
            return;
        }

        if(startWord == null){
            startWord = highlighted;
            startTiming = tmpTiming;
        } else if(startWord!=highlighted){
            endWord = highlighted;
            endTiming = tmpTiming;
        }

        if(startWord != null && endWord !=null && startWord!=endWord){
            for (AudioTextView textBlock : textBlocks) {
                textBlock.scheduleRangeHighlights(startTiming, endTiming);
            }
        }
    }
    /**
     * Releases the pager, and restores vertical scrolling only when the page size differs from the
     * design viewport. A release whose press began off any word and that no clickListeners view
     * took is broadcast as a plain screen tap. With a start and a different end word the range is
     * replayed and colored; with only a start word that word's click fires.
     */
    private void onTouchEnd(int x, int y, boolean handled) {

        ((QBookViewPager)((BookPagerActivity)getActivity()).pager).setIsScrollEnabled(true);
        pageScrollView.setScrollingEnabled(hasViewportChanged());

        if(startWord == null && !handled) {
            Intent i = new Intent("QBookNotification.action.UserTappedOnScreen");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
        }

        com.welbebex.android.qbook.model.SubText highlighted = findWordAt(x, y);
        com.welbebex.android.qbook.model.Label tmpTiming = null;
        if(highlighted!=null){
            tmpTiming = findTimingOf(highlighted);
        }

        if(tmpTiming != null  && highlighted != null) {
            // The release point can still extend the range, on the same forward-only rule as
            // onTouchMove.
            if (endTiming == null || tmpTiming.getStartTime() > endTiming.getStartTime()) {
                endWord = highlighted;
                endTiming = tmpTiming;
            }
        }

        if(startWord != null
                && endWord !=null
                && startWord!=endWord) {
            for (AudioTextView textBlock : textBlocks) {
                List<com.welbebex.android.qbook.model.Label> tmrList = textBlock.getTimmings();
                textBlock.scheduleSeekPlayback(startTiming, endTiming);

                Spannable processedText = textBlock.getSpannableText();
                // Each timed word inside the range gets a color span that is removed when the word
                // ends, counted from the range start: with the range starting at 2.0 s, a word at
                // 3.5 s lasting 0.5 s loses its color after round(1000 × 2.0) = 2000 ms.
                for (com.welbebex.android.qbook.model.Label tmr : tmrList) {
                    if (tmr.getStartTime() >= startTiming.getStartTime() && tmr.getStartTime() <= endTiming.getStartTime()) {
                        ForegroundColorSpan color = new ForegroundColorSpan(Color.parseColor(textBlock.findColorForTiming(tmr, textBlock.primaryColorSpans)));
                        textBlock.trackSpan(color);
                        processedText.setSpan(color, tmr.getLocation(), (tmr.getLocation() + tmr.getLength()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        uiHandler.postDelayed(textBlock.createRemoveSpanTask(color), (int)Math.round(1000*(tmr.getStartTime()-startTiming.getStartTime()+ tmr.getDuration())) );
                    }
                }
                textBlock.scheduleWordHighlights();
            }
            Log.d("PageFragment", "First word: " + startWord.getName() + ", last: " + endWord.getName());
        } else if (startWord != null) {

            Log.i("PageFragment", "Clicked: " + startWord.getName());
            fireWordClick(startWord);
        }
        // All four selection fields are reset even when nothing was selected, so the next press
        // starts a new gesture.
        startTiming = null;
        startWord = null;
        endTiming = null;
        endWord = null;
    }

    /**
     * Player window index and position handed to FullScreenVideoActivity by openFullScreenVideo.
     */
    private int mResumeWindow;
    private long mResumePosition;

    /**
     * Same placement and visibility change as updateLinkedElements, without bringing children to
     * front. It then stops the audio last started by a type 502 button and clicks the last clicked
     * button if it is still active, switching it off; when called from that button's own off path,
     * the button is already inactive, so no second click follows.
     */
    private void setElementGroupVisible(com.welbebex.android.qbook.model.PageElement anchor, boolean isVisible){
        for(com.welbebex.android.qbook.model.PageElement pa : page.getElements()){
            Log.i("KIWA_I", pa.getParentElementId()+"-"+anchor.getId());
            if(pa.getParentElementId()==anchor.getId()){
                FrameLayout.LayoutParams anchorLayoutParams = (FrameLayout.LayoutParams)pa.getView().getLayoutParams();
                anchorLayoutParams.topMargin = (int)(pa.getY() + anchor.getY());
                anchorLayoutParams.leftMargin = (int)(pa.getX() + anchor.getX());
                pa.getView().setLayoutParams(anchorLayoutParams);
                pa.getView().setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE );
            }
        }
        if(activeAudioView!=null) activeAudioView.stop();
        if(lastClicked!=null && lastClicked.active) lastClicked.callOnClick();
    }

    /**
     * True when the page size, truncated to ints, differs from the design viewport; a 768 by 1400
     * page against a 768 by 1024 viewport returns true, which keeps vertical scrolling on after a
     * touch.
     */
    private boolean hasViewportChanged(){
        return (int)page.getWidth()!=pageWidth || (int)page.getHeight()!=pageHeight;
    }

    /**
     * Identifier that applyPendingAutoStart clicks once loading ends; reset at the start of each
     * layout pass and set from a type 400 autostart trigger.
     */
    private String autoStartTarget = "";
    /**
     * Set at the end of each layoutFullPage under the fragment's lock; applyPendingAutoStart
     * defers its work until this is true.
     */
    private boolean pageLoaded = false;
    /**
     * Set by onStop and onDestroy and cleared when a load starts; layoutFullPage checks it before
     * each element.
     */
    private boolean loadCancelled = false;
    /**
     * True after a layout pass that got through every element; isLoaded and isContentReady both
     * return it.
     */
    private boolean contentReady = false;
    /**
     * Cleared by the full-screen video button so the next onResume keeps the page as it is;
     * onResume sets it back to true after skipping one reload.
     */
    private boolean reloadOnResume = true;
    /**
     * Set when applyPendingAutoStart runs before loading has finished; layoutFullPage replays the
     * request and clears it.
     */
    private boolean pendingAutoStart = false;
    /**
     * Non-null while a loader thread runs; loadPage ignores new requests until the loader sets it
     * back to null.
     */
    private Thread loadThread = null;

    /**
     * Runs on the loader thread: it builds one view per page element and posts each addView to
     * uiHandler, so views are attached on the main thread in posting order. Most adds use index 0,
     * which places an element posted later beneath those posted earlier. After the loop it marks
     * content ready unless cancelled, removes the placeholder bitmap and replays any auto start
     * requested before loading finished.
     */
    protected void layoutFullPage(){
        clickableViews = new ArrayList<ActionButton>();
        imageElementViews = new ArrayList<ClickableLinkView>();

        autoStartTarget = "";

        // The book's element timing for this page number, possibly null; the text block whose
        // element id matches it is created in autostart mode.
        com.welbebex.android.qbook.model.PageTiming autoStart = page.getBook().getElementTimings().get(page.getPageNumber());

        // Becomes true when an autostart text block is created; while false, an AutoPlayView panel
        // is added after the loop.
        boolean found = false;

        Log.d("PageFragment", "Loading elements for page: " + getPage().getPageNumber());
        // Pages without elements skip layout; of those, only a page whose id is -1 goes to
        // layoutCoverPage.
        if (page.getElements().size() > 0) {
            boolean pageLoadied = true;
            // In debug builds a 150 px high text overlay shows the screen resolution and the
            // density bucket name; a density not listed in the switch shows default.
            if (QBookApplication.getInstance().isDebug()) {
                TextView txt = new TextView(contentLayout.getContext());
                DisplayMetrics displaymetrics = new DisplayMetrics();
                ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displaymetrics);
                int screenWidth = displaymetrics.widthPixels;
                int screenHeight = displaymetrics.heightPixels;
                int densityDpi = displaymetrics.densityDpi;
                String dpiFolder = "default";
                switch (densityDpi)
                {
                    case DisplayMetrics.DENSITY_LOW:
                        dpiFolder = "ldpi";
                        break;
                    case DisplayMetrics.DENSITY_MEDIUM:
                        dpiFolder = "mdpi";
                        break;
                    case DisplayMetrics.DENSITY_HIGH:
                        dpiFolder = "hdpi";
                        break;
                    case DisplayMetrics.DENSITY_XHIGH:
                        dpiFolder = "xhdpi";
                        break;
                    case DisplayMetrics.DENSITY_XXHIGH:
                        dpiFolder = "xxhdpi";
                        break;
                }
                txt.setText("Screen Resolution: " + screenWidth + "x" + screenHeight + "\nDpi folder:" + dpiFolder);

                txt.setGravity(Gravity.RIGHT);
                txt.setTextColor(Color.BLACK);
                final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        screenWidth,
                        150);

                final TextView debugView = txt;
                uiHandler.post(new Runnable() {
                    public void run() {
                        contentLayout.addView(debugView, 0, params);
                    }
                });
            }

            for (com.welbebex.android.qbook.model.PageElement element : page.getElements()) {
                try {
                    Log.i("KIWA_I", "Loading " + element.getIdentifier() + " ...");

                    // Checked before each element, so onStop or onDestroy stops the loop between
                    // elements; a cancelled pass leaves contentReady false and keeps the
                    // placeholder bitmap.
                    if (isLoadCancelled()) {
                        pageLoadied = false;
                        Log.i("KIWA_D", "Cancelled.");
                        break;
                    }

                    FrameLayout.LayoutParams params = null;
                    // Elements running past the page bottom are clipped to end at it: an element
                    // at y 900 with height 200 on a 1000 high page gets height 100.
                    if (element.getY() + element.getHeight() > page.getHeight()) {
                        params = new FrameLayout.LayoutParams((int) element.getWidth(), (int) page.getHeight() - (int) element.getY());
                    } else {
                        params = new FrameLayout.LayoutParams((int) element.getWidth(), (int) element.getHeight());
                    }

                    params.leftMargin = (int) element.getX();
                    params.topMargin = (int) element.getY();
                    params.rightMargin = (int) (element.getX() + params.width);

                    Log.i("PageFragment", "View " + element.getIdentifier() + " created: ("+ params.leftMargin + ", " +params.topMargin + ")");

                    // Type 1 builds a still image, or a parallax layout when the element asks for
                    // one, from the first asset; an element without assets throws here and is
                    // skipped by the per-element catch.
                    if (element.getElementType() == 1) {

                        com.welbebex.android.qbook.model.DatabaseAsset dbAsset = element.getAssets().get(0);

                        ImageAssetView iav;
                        if (element.isParallax()) {
                            ParallaxLayout parallaxLayout = new ParallaxLayout(contentLayout.getContext(), dbAsset);
                            iav = parallaxLayout;
                            parallaxLayout.setParallaxIntensity(element.getParallaxIntensity());
                        } else {
                            iav = new ImageAssetView(contentLayout.getContext(), dbAsset);
                        }
                        element.setView(iav);
                        final ImageAssetView iav2 = iav;

                        // Child images get a left margin of 1024 times the element scale instead
                        // of their own x; updateLinkedElements later moves them to their offset
                        // from the anchor.
                        if (element.getParentElementId() > 0) {
                            params.leftMargin = (int) (1024.0 * element.getScale());
                        }

                        final FrameLayout.LayoutParams params2 = params;
                        uiHandler.post(new Runnable() {
                            public void run() {
                                contentLayout.addView(iav2, 0, params2);

                            }
                        });
                    }
                    // Type 502 builds a transparent toggle button over an optional two-state
                    // image. Image assets whose extra info is normal or selected form the pair,
                    // and an asset whose type contains audio gives the sound; both images are
                    // needed, otherwise no image view is made.
                    if (element.getElementType() == 502) {
                        ImageAssetView audioImage;
                        AudioView audioView;

                        //Check if element has audio asset
                        Iterator<com.welbebex.android.qbook.model.DatabaseAsset> assets = element.getAssets().iterator();
                        Boolean hasAudio = false;
                        Boolean hasImage = false;
                        com.welbebex.android.qbook.model.DatabaseAsset imageAsset1 = null;
                        com.welbebex.android.qbook.model.DatabaseAsset imageAsset2 = null;
                        com.welbebex.android.qbook.model.DatabaseAsset audioAsset = null;
                        while (assets.hasNext())
                        {
                            com.welbebex.android.qbook.model.DatabaseAsset dbAsset = assets.next();

                            if (dbAsset.getType().contains("audio")) {
                                hasAudio = true;
                                audioAsset = dbAsset;
                            }
                            if (dbAsset.getType().contains("image")) {
                                if (dbAsset.getAdditionalInfo().equals("normal")) {
                                    imageAsset1 = dbAsset;
                                }
                                if (dbAsset.getAdditionalInfo().equals("selected")) {
                                    imageAsset2 = dbAsset;
                                }
                            }
                        }
                        if (imageAsset1 != null && imageAsset2 != null) {

                            hasImage = true;
                            audioImage = new ImageAssetView(contentLayout.getContext(), imageAsset1, imageAsset2);
                        }
                        else
                            audioImage = null;
                        audioView = new AudioView(contentLayout.getContext(), element);

                        // Audio length in seconds becomes the auto-off delay in milliseconds: 2.5
                        // s gives 2500; without audio the delay stays 0 and no auto-off is
                        // scheduled.
                        int delay = 0;
                        if (hasAudio && audioAsset != null)
                            delay = (int)(audioAsset.getDuration() * 1000.0);
                        Log.d("Happy", "Element Type : " + element.getElementType() + "  " + element.getId());
                        ActionButton audioButton = new ActionButton(contentLayout.getContext());
                        clickableViews.add(audioButton);
                        audioButton.setBackgroundColor(Color.TRANSPARENT);

                        audioButton.trigger = element.getIdentifier();
                        final ActionButton button = audioButton;
                        final boolean hasSecond = hasImage;
                        final ImageAssetView imageView = audioImage;
                        final boolean hasAudio1 = hasAudio;
                        final AudioView audioView1 = audioView;
                        final Integer finalDelay = delay;
                        final com.welbebex.android.qbook.model.PageElement elementRef = element;

                        // Each click flips active. Turning on schedules a second click after the
                        // audio length, which switches the button off again, shows linked children
                        // and plays the audio. Turning off cancels that pending click, stops the
                        // audio and hides the linked children through setElementGroupVisible.
                        View.OnClickListener onClick = new View.OnClickListener() {
                            @Override
                            public void onClick(final View view) {
                                lastClicked = button;
                                button.active = !button.active;
                                if (hasSecond && imageView != null)
                                    imageView.toggleBitmap();
                                if (button.active)
                                {
                                    if (finalDelay > 0) {
                                        button.delayedClick = () -> view.callOnClick();
                                        scrollHandler.postDelayed(button.delayedClick, finalDelay);
                                    }

                                    updateLinkedElements(elementRef, true);
                                    if (hasAudio1)
                                    {
                                        audioView1.play();
                                        activeAudioView = audioView1;
                                    }
                                }
                                else
                                {
                                    scrollHandler.removeCallbacks(button.delayedClick);
                                    if (hasAudio1)
                                        audioView1.stop();

                                    Log.d("Happy", "********************** coming in click  for false...2nd time");
                                    setElementGroupVisible(elementRef, false);
                                }
                            }
                        };
                        audioButton.setOnClickListener(onClick);
                        element.setView(audioButton);
                        audioButton.setLayoutParams(params);

                        final ActionButton buttonView = audioButton;
                        final FrameLayout.LayoutParams paramsFinal = params;
                        final ImageAssetView imageFinal = audioImage;
                        final Boolean hasImageFlag = hasImage;
                        uiHandler.post(new Runnable() {
                            public void run() {
                                // The image goes in at index 0 first and the button at index 0
                                // after it, so the button ends up beneath the image in drawing
                                // order.
                                if (hasImageFlag) contentLayout.addView(imageFinal, 0, paramsFinal);
                                contentLayout.addView(buttonView, 0, paramsFinal);

                            }
                        });
                    }
                    if (element.getElementType() == 200) {

                        com.welbebex.android.qbook.model.DatabaseAsset dbAsset = null;
                        final FrameLayout.LayoutParams paramsFinal=params;

                        new Button(contentLayout.getContext());
                        playbackController=null;
                        playerView = new PlayerView(contentLayout.getContext());
                        try {
                            playerContainer= new RelativeLayout(contentLayout.getContext());
                            RelativeLayout.LayoutParams layoutParams= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                            dbAsset = element.getAssets().get(0);
                            String videoFile = dbAsset.getFilename();
                            final SimpleExoPlayer player = new SimpleExoPlayer.Builder(contentLayout.getContext()).setLooper(Looper.getMainLooper()).build();
                            exoPlayer = player;
                            PlayerControlView controller = (PlayerControlView)playerView.findViewById(R.id.exo_controller);

                            ImageView icon = (ImageView) controller.findViewById(R.id.exo_fullscreen_icon);

                            fullscreenButton = (FrameLayout) controller.findViewById(R.id.exo_fullscreen_button);
                            // Pausing and disabling the next reload keeps this page's views and
                            // player while FullScreenVideoActivity is shown; the player and its
                            // view are also stored on the application object.
                            fullscreenButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    player.setPlayWhenReady(false);
                                    // back from full screen, onResume keeps this page and its player
                                    setReloadOnResume(false);
                                    openFullScreenVideo(videoFile);
                                    ((QBookApplication) getActivity().getApplication()).playerView = playerView;
                                    ((QBookApplication) getActivity().getApplication()).exoPlayer = player;
                                }
                            });

                            getActivity().runOnUiThread(() -> playerView.setPlayer(player));

                            playerView.setLayoutParams(layoutParams);

                            playerContainer.addView(playerView);

                            // Gives the current thread a Looper when it has none; Looper.prepare
                            // throws when called twice on one thread, hence the check.
                            if (Looper.myLooper() == null) {
                                Looper.prepare();
                            }

                            // The data source factory reads the asset URI built below; the user
                            // agent string is passed as given.
                            String userAgent = Util.getUserAgent(contentLayout.getContext(), "MPI0001");
                            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(contentLayout.getContext(), userAgent);
                            String assetUri = "asset:///" + dbAsset.getFilename().toLowerCase();
                            MediaSource videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(assetUri));

                            getActivity().runOnUiThread(() -> player.prepare(videoSource));
                        } catch (Exception e) {
                            Log.d("Here:", e.getMessage());
                            e.printStackTrace();
                        }

                        uiHandler.post(new Runnable() {
                            public void run() {
                                contentLayout.addView(playerContainer, 0, paramsFinal);
                            }
                        });
                    }
                    // Type 5001 is a transparent button whose interactions are tried in order: the
                    // first command that parses as an index no greater than the last filter item
                    // switches to that item's language. When no command matches, it opens the
                    // menu, or the library in library mode.
                    if (element.getElementType() == 5001) {
                        Log.i("KIWA_I", "Button " +(int)element.getWidth()+", "+ (int)element.getHeight());
                        final Button btn = new Button(contentLayout.getContext());
                        btn.setBackgroundColor(Color.TRANSPARENT);
                        btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Boolean found = false;
                                for (com.welbebex.android.qbook.model.NamedFlag f : element.getInteractions()) {
                                    String trigger = f.getCommand();
                                    ArrayList<FilterItem> filterItems = ((BookPagerActivity)getActivity()).getFilterItems();

                                    int filterOption = -1;
                                    Boolean isNumber = true;
                                    try
                                    {
                                        filterOption = Integer.parseInt(trigger);
                                    }
                                    catch (NumberFormatException ex) {isNumber = false;}
                                    if (isNumber == true && filterOption <= filterItems.size() - 1) {

                                        FilterItem filterItem = filterItems.get(filterOption);
                                        ((BookPagerActivity)getActivity()).changeLanguage(filterItem.getFilterName());
                                        found = true; break;
                                    }
                                }
                                if (!found) {
                                    if (!QBookApplication.getInstance().isLibraryMode()) {
                                        ((BookPagerActivity)getActivity()).showMenu();
                                    }
                                    else
                                        ((BookPagerActivity)getActivity()).showLibrary();
                                }
                            }
                        });
                        element.setView(btn);

                        final FrameLayout.LayoutParams paramsFinal1=params;
                        uiHandler.post(new Runnable() {
                            public void run() {
                                contentLayout.addView(btn, 0, paramsFinal1);
                            }
                        });
                    }
                    // Types 33, 34 and 201 get a VideoView fed from BookAudioProvider with the
                    // first asset's id; in video books a MediaController is attached. Each such
                    // element replaces videoView and activeElement, and plays at once when the
                    // page is already visible.
                    if (element.getElementType() == 33 || element.getElementType() == 34 || element.getElementType() == 201) {
                        Log.d("Here:", "Element Type *************************************:");

                        final FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(minButtonWidth, minButtonHeight);

                        // For type 201 the minimise button sits one pixel inside the chosen
                        // corner: with min_button;top;right, x 100, width 400 and a 60 px button,
                        // the left margin is 100 + 400 - 60 - 1 = 439 and the top is y + 1. Other
                        // options leave both margins at 0.
                        if (element.getElementType() == 201) {

                            if (element.getOptions().equals("min_button;top;right")) {
                                params2.leftMargin = (int) element.getX() + params.width - params2.width - 1;
                                params2.topMargin = (int) element.getY() +1;
                            } else if (element.getOptions().equals("min_button;top;left")) {
                                params2.leftMargin = (int) element.getX() + 1;
                                params2.topMargin = (int) element.getY() +1;
                            } else if (element.getOptions().equals("min_button;bottom;left")) {
                                params2.leftMargin = (int) element.getX() + 1;
                                params2.topMargin = (int) element.getY() + params.height - params2.height - 1;
                            } else if (element.getOptions().equals("min_button;bottom;right")) {
                                params2.leftMargin = (int) element.getX() + params.width - params2.width - 1;
                                params2.topMargin = (int) element.getY() + params.height - params2.height - 1;
                            }
                        }

                        final VideoView videoView = new VideoView(contentLayout.getContext());
                        videoView.setVideoURI(BookAudioProvider.uriOf(context, page.getBook().getPath(), element.getAssets().get(0).getId()));

                        if (QBookApplication.getInstance().isVideoBook()) {
                            MediaController mediaController = new MediaController(getActivity());
                            mediaController.setAnchorView(videoView);
                            mediaController.requestFocus();
                            videoView.setMediaController(mediaController);
                            // store media controller on the activity
                            ((BookPagerActivity) getActivity()).mediaController = mediaController;
                        }

                        if (element.getElementType() == 200) {
                            final Button txtview = new Button(contentLayout.getContext());

                            Log.d("Here:", "Element Type *************************************:");
                            txtview.setText("RRRRRRRR");
                            txtview.setBackgroundColor(Color.TRANSPARENT);
                            txtview.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (QBookApplication.getInstance().isLibraryMode() == false) {
                                        ((BookPagerActivity)getActivity()).showMenu();
                                    } else {
                                        ((BookPagerActivity)getActivity()).showLibrary();
                                    }
                                }
                            });
                            element.setView(txtview);

                            final FrameLayout.LayoutParams paramsFinal1=params;
                            uiHandler.post(new Runnable() {
                                public void run() {
                                    contentLayout.addView(txtview, 0, paramsFinal1);
                                }
                            });

                            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mediaPlayer) {
                                    Intent intent = new Intent("QBookNotification.action.VideoPlayerCompleted");
                                    LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);
                                }
                            });

                        }

                        element.setView(videoView);

                        activeElement = element;
                        this.videoView = videoView;
                        if(menuVisible){
                            ((BookPagerActivity) getActivity()).setVideoView(this.videoView);
                            ((BookPagerActivity) getActivity()).setVideoElement(this.activeElement);
                            ((BookPagerActivity) getActivity()).setVideoAnimator(this.videoHelper);
                            videoView.start();
                        }

                        // A button is created for every video element, but only type 201 styles
                        // it, wires it to minimise and adds it to the page.
                        final Button signLanguageButton;

                        signLanguageButton = new Button(contentLayout.getContext());

                        if (element.getElementType()==201)
                        {
                            signLanguageButton.setBackgroundColor(Color.TRANSPARENT);
                            signLanguageButton.setBackgroundResource(R.drawable.sign_language_minimise_button);
                            signLanguageButton.setText("Min");
                            signLanguageButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // this page's video, not that of the page loaded last
                                    ((BookPagerActivity)getActivity()).setVideoView(videoView);
                                    ((BookPagerActivity)getActivity()).setVideoElement(element);
                                    ((BookPagerActivity)getActivity()).setVideoAnimator(videoHelper);
                                    ((BookPagerActivity)getActivity()).minimiseVideo(signLanguageButton);
                                }
                            });
                        }
                        final FrameLayout.LayoutParams paramsFinal1 =params;
                        uiHandler.post(new Runnable() {
                            public void run() {
                                contentLayout.addView(videoView, paramsFinal1);
                                if (element.getElementType()==201) {
                                    contentLayout.addView(signLanguageButton, params2);

                                    // The corner animator is attached only after the video view is
                                    // in the layout, reading this.videoView and activeElement as
                                    // they stand when the runnable runs.
                                    videoHelper = new VideoCornerAnimator();
                                    videoHelper.attach(PageFragment.this.videoView, activeElement.getOptions());
                                }

                            }
                        });
                    }

                    // Type 100 audio views take one of two paths: plain ones become tap targets in
                    // clickListeners, while autostart or looping ones become pageSound, played at
                    // once when the page is visible and otherwise by setMenuVisibility or
                    // onResume. Debug builds give them a thin black border.
                    if (element.getElementType() == 100) {
                        final AudioView circle = new AudioView(contentLayout.getContext(), element);
                        element.setView(circle);


                        if (QBookApplication.getInstance().isDebug()) {

                            GradientDrawable border = new GradientDrawable();
                            border.setStroke(1, Color.BLACK);

                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                circle.setBackgroundDrawable(border);
                            } else {
                                circle.setBackground(border);
                            }

                        }

                        final FrameLayout.LayoutParams paramsFinal2 =params;
                        uiHandler.post(new Runnable() {
                            public void run() {
                                contentLayout.addView(circle, 0, paramsFinal2);
                                if (element.isAutoStart() == false && element.isLoop() == false) {
                                    clickListeners.add(circle);
                                } else {
                                    pageSound = circle;
                                    if (menuVisible) {
                                        pageSound.play();
                                    }
                                }

                            }
                        });
                    }

                    if (element.getElementType() == 2) {
                        if (element.getId() == 752 && page.getId() == 744) {
                            Log.i("KIWA_I", "stop here");
                        }

                        // Type 2 animations go into animations; those that do not autostart are
                        // also tap targets through onTouch, and event triggers can start any of
                        // them by identifier.
                        final AnimatedAssetView pagerAnimation = new AnimatedAssetView(contentLayout.getContext(), element, 0.0);
                        element.setView(pagerAnimation);
                        final FrameLayout.LayoutParams paramsFinal3 =params;
                        uiHandler.post(new Runnable() {
                            public void run() {
                                contentLayout.addView(pagerAnimation, 0, paramsFinal3);
                                animations.add(pagerAnimation);

                                if (!pagerAnimation.isAutoStart()) {
                                    clickListeners.add(pagerAnimation);
                                }
                            }
                        });
                    }


                    // Type 300 builds one padded transparent hit area per sub text whose parentId
                    // is 0, bordered only in debug builds, followed by the text block itself.
                    if (element.getElementType() == 300) {
                        for (com.welbebex.android.qbook.model.SubText subText : element.getSubTexts()) {
                            //add image to check
                            if (subText.parentId == 0) {
                                try {
                                    final ImageView imgv = new ImageView(contentLayout.getContext());

                                    int w = (int) (subText.getWidth() + touchPadding * 2);
                                    int h = (int) (subText.getHeight() + touchPadding * 2);

                                    ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(w, h);

                                    final FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(lp);
                                    params1.leftMargin = (int) subText.getX() - touchPadding;
                                    params1.topMargin = (int) subText.getY() - touchPadding;

                                    if (QBookApplication.getInstance().isDebug()) {
                                        GradientDrawable border = new GradientDrawable();
                                        border.setStroke(1, Color.BLACK);

                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                            imgv.setBackgroundDrawable(border);
                                        } else {
                                            imgv.setBackground(border);
                                        }
                                    }

                                    uiHandler.post(new Runnable() {
                                        public void run() {
                                            contentLayout.addView(imgv, 0, params1);
                                        }
                                    });

                                } catch (Exception err) {
                                    Log.d("PageFragment", "Error loading subtexts: " + err.getMessage());
                                }
                            }

                        }

                        AudioTextView audioTextView;
                        //add text
                        if (autoStart != null && autoStart.getElementId() == element.getId()) {
                            audioTextView = new AudioTextView(contentLayout.getContext(), element,true, autoPlayOn);
                            found = true;

                        } else {
                            audioTextView = new AudioTextView(contentLayout.getContext(), element,false, autoPlayOn);
                        }

                        allTextBlocks.add(audioTextView);
                        element.setView(audioTextView);

                        DisplayMetrics displaymetrics = new DisplayMetrics();
                        WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);

                        ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams((int) element.getWidth(), (int) element.getHeight());
                        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(marginParams);
                        textParams.leftMargin = (int) element.getX();
                        textParams.topMargin = (int) element.getY();
                        textParams.rightMargin = (int) (element.getX() + textParams.width);
                        audioTextView.setPadding(0, 0, 0, 0);
                        audioTextView.setIncludeFontPadding(false);
                        // The block's layout is scaled by the application's width, height, top and
                        // left factors: a 500 px wide block with width scale 1.2 becomes 600 px;
                        // rightMargin uses the left factor.
                        params.width = (int) (params.width*QBookApplication.getInstance().getWidthScale());
                        params.height = (int) (params.height*QBookApplication.getInstance().getHeightScale());
                        params.topMargin = (int) (params.topMargin*QBookApplication.getInstance().getTopScale());
                        params.leftMargin = (int) (params.leftMargin*QBookApplication.getInstance().getLeftScale());
                        params.rightMargin = (int) (params.rightMargin*QBookApplication.getInstance().getLeftScale());

                        final AudioTextView audioTextViewFinal = audioTextView;
                        final FrameLayout.LayoutParams paramsFinal =params;
                        uiHandler.post(new Runnable() {
                            public void run() {
                                contentLayout.addView(audioTextViewFinal, 0, paramsFinal);
                                // The block joins textBlocks only here on the UI thread, so
                                // touches and playback stops see it only after it is attached.
                                textBlocks.add(audioTextViewFinal);
                            }
                        });
                    }
                    // Type 400 elements are scroll links or auto-start carriers, driven by their
                    // first trigger option.
                    if (element.getElementType() == 400) {
                        // check to see which elements has a "start" view port, ex: from library
                        boolean isScrollWithoutDelay;
                        String scrollAnchor;
                        Iterator<com.welbebex.android.qbook.model.TriggerOptions> options = null;
                        if (element.getTriggers() != null) {
                            options = element.getTriggers().iterator();
                        }
                        if (options != null && options.hasNext()) {
                            // only the first trigger option is used
                            com.welbebex.android.qbook.model.TriggerOptions op = options.next();

                            isScrollWithoutDelay = op.noDelay;
                            scrollAnchor = op.getTargetIds();

                            // A start_after target never gets a tap link. An autostart trigger
                            // with another target is stored for applyPendingAutoStart instead of
                            // getting its own link, and one with start_after records the position
                            // of a viewport named start.
                            if (op.getTargetIds().equals("start_after")) isScrollWithoutDelay = false;
                            if (op.isAutoStart() && !op.getTargetIds().equals("start_after")) {
                                autoStartTarget = op.getTargetIds();
                                isScrollWithoutDelay = false;
                            }
                            if (op.isAutoStart() && op.getTargetIds().equals("start_after")) {
                                for (com.welbebex.android.qbook.model.Viewport v2 : page.viewports) {
                                    if (v2.getIdentifier().equals("start")) {
                                        hasStartAnchor = true;
                                        startAnchorX = v2.getX();
                                        startAnchorY = v2.getY();
                                    }
                                }
                            }
                        } else {
                            scrollAnchor = "";
                            isScrollWithoutDelay = false;
                        }
                        // Only no-delay triggers get a tap view; the continue also skips the
                        // sort-order and child-visibility steps at the end of this loop body.
                        if (!isScrollWithoutDelay) {
                            continue;
                        }
                        final ClickableLinkView elementView = new ClickableLinkView(contentLayout.getContext(), element);

                        element.setView(elementView);

                        Boolean hasViewport = false;
                        // The link is added only when a viewport has the trigger's target
                        // identifier; tapping it scrolls the page so that viewport's y is at the
                        // top.
                        if (page.viewports != null) {
                            for (com.welbebex.android.qbook.model.Viewport v : page.viewports) {
                                if (v.getIdentifier().equals(scrollAnchor)) {

                                    final double targetY = v.getY();
                                    elementView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            pageScrollView.scrollTo(0, (int) targetY);
                                        }
                                    });
                                    hasViewport = true;
                                    break;
                                }
                            }
                        }

                        final FrameLayout.LayoutParams params1 =params;
                        if (hasViewport) {
                            uiHandler.post(new Runnable() {
                                public void run() {
                                    if (elementView != null) {
                                        contentLayout.addView(elementView, 0, params1);
                                    }
                                }
                            });
                        }
                    }
                    if (element.getElementType() == 50001) {
                        // Type 50001 with options starting with textview gets a multi-line
                        // EditText saved under the whole options string; enableAfterSave is true,
                        // so it stays editable after saving.
                        if (element.getOptions() != null && element.getOptions().startsWith("textview")) {
                            final FrameLayout.LayoutParams params1=params;
                            final com.welbebex.android.qbook.model.PageElement elementFinal = element;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    EditText textview = new EditText(context);
                                    textview.setLayoutParams(params1);
                                    textview.setSingleLine(false);
                                    textview.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                                    textview.setSingleLine(false);
                                    textview.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                                    textview.setGravity(Gravity.TOP | Gravity.LEFT);
                                    bindTextBox(textview, elementFinal.getOptions(), true);
                                    contentLayout.addView(textview, 0, params1);
                                }
                            });

                        }
                    }
                    if (element.getElementType() == 50001) {
                        // Options starting with switch give a SwitchButton whose state is stored
                        // as checked or notchecked under the same Textbox- key scheme; any other
                        // stored value, including none, shows it unchecked.
                        if (element.getOptions() != null && element.getOptions().startsWith("switch")) {
                            SwitchButton switchButton = new SwitchButton(getActivity());

                            Boolean switchChecked = false;
                            if ("checked".equals(loadTextBoxValue(element.getOptions())))
                                switchChecked = true;
                            else
                                switchChecked = false;
                            switchButton.setChecked(switchChecked);

                            final com.welbebex.android.qbook.model.PageElement elementFinal = element;
                            switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(SwitchButton switchView, boolean isChecked) {
                                    saveTextBoxValue(elementFinal.getOptions(), isChecked ? "checked" : "notchecked");
                                }
                            });

                            final FrameLayout.LayoutParams paramsFinal=params;
                            final SwitchButton switchView = switchButton;
                            uiHandler.post(new Runnable() {
                                public void run() {
                                    contentLayout.addView(switchView, 0, paramsFinal);

                                }
                            });
                        }
                    }
                    // Type 10 is a photo slot registered with the activity under the key page id,
                    // equals sign, options (page 12 with options 3 gives 12=3), and then asked to
                    // load any photo stored for that key.
                    if (element.getElementType() == 10) {
                        ImageView imageButton = new ImageView(getActivity());
                        imageButton.setScaleType(ImageView.ScaleType.CENTER_CROP);

                        element.setView(imageButton);
                        Log.i("PageFragment", "Element Type: " + element.getElementType());
                        BookPagerActivity activity = (BookPagerActivity)getActivity();
                        String target = page.getId()+"="+element.getOptions();
                        activity.registerPhotoView(target, imageButton);
                        activity.loadPhoto(target);
                        final FrameLayout.LayoutParams params1=params;
                        final ImageView imageButtonFinal = imageButton;
                        uiHandler.post(new Runnable() {
                            public void run() {
                                contentLayout.addView(imageButtonFinal, 0, params1);

                            }
                        });
                    }
                    // A type 500 element with options access_photo opens the photo picker after
                    // recording its id and the key page id = first interaction command, the same
                    // form a type 10 slot registers. An element without interactions throws here
                    // and is skipped.
                    if (element.getElementType() == 500 && element.getOptions() != null && element.getOptions().equals("access_photo")) {
                        final ClickableLinkView elementView = new ClickableLinkView(getActivity(), element);
                        element.setView(elementView);

                        Log.i("PageFragment", "Element Type: " + element.getElementType());
                        final BookPagerActivity parent1 = (BookPagerActivity)getActivity();
                        final com.welbebex.android.qbook.model.NamedFlag data = element.getInteractions().get(0);
                        final com.welbebex.android.qbook.model.PageElement element1=element;
                        elementView.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                BookPagerActivity.selectedElementId=element1.getId();
                                BookPagerActivity.selectedPhotoKey= page.getId()+"="+ data.getCommand();

                                parent1.pickPhoto();
                            }
                        });

                        final FrameLayout.LayoutParams params11=params;
                        uiHandler.post(new Runnable() {
                            public void run() {
                                contentLayout.addView(elementView, 0, params11);

                            }
                        });
                    } else if (element.getElementType() == 500) {
                        if (element.getId() == 41505) {
                            Log.i("KIWA_D", "Debug.");
                        }
                        if (element.getAssets() != null) {
                            element.getAssets().size();
                        }
                        ImageView imageView;
                        // An image is drawn from the first asset unless options are show_image, in
                        // which case the assets open in a viewer on tap; without an image, the
                        // link view is the element's view.
                        if (element.getAssets() != null && element.getAssets().size() > 0
                                && element.getOptions() != null
                                && !element.getOptions().equals("show_image")) {
                            for (int i = 0; i < element.getAssets().size(); i++) {
                                Log.d("Cheez:", "At : " + i + "is " + element.getAssets().get(i).getId());
                            }
                            com.welbebex.android.qbook.model.DatabaseAsset dbAsset = element.getAssets().get(0);
                            imageView = new ImageAssetView(contentLayout.getContext(), dbAsset);
                            element.setView(imageView);
                        } else {
                            imageView = null;
                        }
                        Log.i("PageFragment", "Element Type: " + element.getElementType());
                        final ClickableLinkView linkView = new ClickableLinkView(contentLayout.getContext(), element);
                        if (imageView == null) {
                            element.setView(linkView);
                        }
                        Boolean isPlay = false;
                        Boolean isUrl = false;
                        Boolean isPdf = false;
                        Boolean isBookmark = false;
                        Integer pageIndex = 0;
                        Boolean hideSibling = false;
                        // The bookmark option alone sends the tap to page index 1 unless a numeric
                        // command below sets another index.
                        if (element.getOptions() != null && element.getOptions().equals("bookmark")) {
                            pageIndex = 1;
                            isBookmark = true;
                        }
                        String url = "";
                        String pdfPage = "1";
                        String pdfFile = "";
                        String audioFile = "";
                        try {
                            // Every command is checked against every rule, so a later command can
                            // override values set by an earlier one.
                            for (com.welbebex.android.qbook.model.NamedFlag flag : element.getInteractions()) {
                                String command = flag.getCommand();
                                // A command that starts with play, is not exactly play and has at
                                // least three semicolon parts picks the activity's audio element
                                // asset whose additional info equals the third part: play;a;b
                                // looks for b. When several assets match, the last one wins.
                                if (command != null && command.toLowerCase().startsWith("play") && !command.equals("play")) {
                                    isPlay = true;
                                    String[] parts = command.split(";");
                                    if (parts.length > 2) {
                                        String assetInfo = parts[2];
                                        for (com.welbebex.android.qbook.model.DatabaseAsset asset : ((BookPagerActivity) getActivity()).getAudioElement().getAssets()) {
                                            Log.i("PageFragment", "AssetAddInfo: " + asset.getAdditionalInfo() + " / " + assetInfo);
                                            if (asset.getAdditionalInfo().equals(assetInfo)) {
                                                audioFile = asset.getFilename();
                                            }
                                        }
                                    }
                                }
                                if (command != null && command.toLowerCase().equals("hide sibling")) {
                                    hideSibling = true;
                                }
                                // A numeric command becomes the target page index, and a positive
                                // one also makes the link a bookmark; a command of 0 sets the
                                // index to 0 without clearing a bookmark set by the options.
                                try {
                                    Integer number = Integer.parseInt(command);
                                    if (number.intValue() > 0) {
                                        isBookmark = true;
                                    }
                                    pageIndex = number;
                                } catch (NumberFormatException ex) {
                                }
                                // Any command that java.net.URL accepts counts as a web link; a
                                // rejected or null command is ignored.
                                try {
                                    new URL(command);
                                    isUrl = true;
                                    url = command;
                                } catch (Exception ex) {
                                }
                                // A PDF link needs a command containing .pdf in any case, not
                                // already a URL, and options with a semicolon; the part after the
                                // first semicolon is the 1-based start page, so options x;3 open
                                // at page index 2.
                                if (isUrl || command == null || element.getOptions() == null
                                        || !command.toLowerCase().contains(".pdf")) {
                                    continue;
                                }
                                if (!element.getOptions().contains(";")) {
                                    continue;
                                }
                                isPdf = true;
                                String[] parts = element.getOptions().split(";");
                                pdfFile = command;
                                if (parts.length > 1) {
                                    pdfPage = parts[1];
                                }
                            }
                        } catch (Exception ex) {
                            Log.i("KIWA_I", "load command failed: " + ex.getMessage());
                        }

                        final String pdfFileFinal = pdfFile;
                        final String audioFileFinal = audioFile;
                        // Each later matching rule replaces the earlier click listener, so
                        // precedence rises from web link or PDF up to show_image, set last; a URL
                        // that is also a bookmark is not opened as a web page.
                        if (isUrl && !isBookmark) {
                            final String urlFinal = url;
                            linkView.setOnClickListener(view -> {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlFinal));
                                    getActivity().startActivity(intent);
                                } catch (Exception ex) {
                                }
                            });
                        } else if (isPdf) {
                            // A page part that is not a number throws here, and the per-element
                            // catch skips the rest of this element.
                            final int defaultPage = Integer.parseInt(pdfPage) - 1;
                            linkView.setOnClickListener(view -> {
                                Dialog dialog = new Dialog(getContext());
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog.setContentView(R.layout.pdf_dialog);
                                ((ImageView) dialog.findViewById(R.id.button_close))
                                        .setOnClickListener(closeView -> dialog.dismiss());
                                PDFView.Configurator configurator = ((PDFView) dialog.findViewById(R.id.pdfView)).fromAsset(pdfFileFinal);
                                configurator.defaultPage(defaultPage);
                                configurator.pageFitPolicy(com.github.barteksc.pdfviewer.util.FitPolicy.WIDTH);
                                configurator.swipeHorizontal(true);
                                configurator.pageSnap(true);
                                configurator.pageFling(true);
                                configurator.load();
                                dialog.show();
                                // The window is resized after show so the dialog covers the whole
                                // screen.
                                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                            });
                        }
                        if (isBookmark) {
                            final int bookmarkPage = pageIndex;
                            linkView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    ((BookPagerActivity) getActivity()).goToPage(bookmarkPage);
                                }
                            });
                        }
                        if (hideSibling) {
                            // The sibling is the element whose id is this element's parent id;
                            // tapping hides that element's children and stops the current type 502
                            // audio.
                            final com.welbebex.android.qbook.model.PageElement sibling = findElementById(element.getParentElementId());
                            if (sibling != null) {
                                linkView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        setElementGroupVisible(sibling, false);
                                    }
                                });
                            }
                        }
                        if (isPlay && audioFileFinal.length() > 0) {
                            linkView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    ((BookPagerActivity) getActivity()).playAssetFile(audioFileFinal);
                                }
                            });
                        }
                        if (element.getOptions() != null && element.getOptions().equals("autoplay")) {
                            linkView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    ((BookPagerActivity) getActivity()).startAutoPlay();
                                }
                            });
                        }
                        if (element.getOptions() != null && element.getOptions().startsWith("switch_language:")) {
                            final com.welbebex.android.qbook.model.PageElement languageElement = element;
                            linkView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    String language = languageElement.getOptions().replace("switch_language:", "");
                                    ((BookPagerActivity) getActivity()).changeLanguage(language);
                                }
                            });
                        }
                        if (element.getOptions() != null && element.getOptions().equals("reset_user_data")) {
                            final com.welbebex.android.qbook.model.PageElement resetElement = element;
                            linkView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    List<com.welbebex.android.qbook.model.NamedFlag> list = resetElement.getInteractions();
                                    if (list != null && list.size() > 0) {
                                        resetTextBox(list.get(0).getCommand());
                                    }
                                }
                            });
                        }
                        // The last image asset and the last audio asset among the element's assets
                        // go to the activity's image viewer; either may be null.
                        if (element.getOptions() != null && element.getOptions().equals("show_image")
                                && element.getAssets() != null && element.getAssets().size() > 0) {
                            Iterator<com.welbebex.android.qbook.model.DatabaseAsset> assets = element.getAssets().iterator();
                            com.welbebex.android.qbook.model.DatabaseAsset audioAsset = null;
                            com.welbebex.android.qbook.model.DatabaseAsset imageAsset = null;
                            while (assets.hasNext()) {
                                com.welbebex.android.qbook.model.DatabaseAsset asset = assets.next();
                                if (asset.getType().toLowerCase().contains("audio")) {
                                    audioAsset = asset;
                                }
                                if (asset.getType().toLowerCase().contains("image")) {
                                    imageAsset = asset;
                                }
                            }
                            final com.welbebex.android.qbook.model.DatabaseAsset imageFinal = imageAsset;
                            final com.welbebex.android.qbook.model.DatabaseAsset audioFinal = audioAsset;
                            linkView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    ((BookPagerActivity) getActivity()).showImage(imageFinal, audioFinal);
                                }
                            });
                        }
                        // The image goes in at index 0 and the link view then at index 0 beneath
                        // it; the link view is also remembered for auto start clicks.
                        final ImageView imageViewFinal = imageView;
                        final FrameLayout.LayoutParams paramsFinal = params;
                        uiHandler.post(new Runnable() {
                            public void run() {
                                if (imageViewFinal != null) {
                                    contentLayout.addView(imageViewFinal, 0, paramsFinal);
                                }
                                if (linkView != null) {
                                    imageElementViews.add(linkView);
                                    contentLayout.addView(linkView, 0, paramsFinal);
                                }
                            }
                        });
                    } else if (element.getElementType() == 600) {
                        // Type 600 is a single-line, centered, bold text box built on the main
                        // looper. A box that already holds a saved answer starts disabled, and
                        // saving locks it, until resetTextBox re-enables it.
                        Log.i("KIWA_I", "Debug" +(int)element.getWidth()+", "+ (int)element.getHeight());
                        final com.welbebex.android.qbook.model.PageElement element2=element;
                        final FrameLayout.LayoutParams params2=params;
                        final Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                EditText tx = new EditText(PageFragment.this.context);
                                tx.setInputType(InputType.TYPE_CLASS_TEXT);
                                tx.setGravity(Gravity.CENTER);
                                tx.setTypeface(null, Typeface.BOLD);
                                tx.setTextSize(12.0F);
                                tx.setImeOptions(EditorInfo.IME_ACTION_DONE);
                                tx.setTextColor(Color.BLACK);
                                tx.setPadding(0,0,0,0);
                                tx.setIncludeFontPadding(false);
                                textBoxes.add(tx);
                                final String id =  (element2.getInteractions().size()>0? element2.getInteractions().get(0).getCommand():"").replace("input://textbox/","");
                                textBoxMap.put(id, tx);
                                String value = bindTextBox(tx, id, false);
                                if (value.equals("") == false)
                                    tx.setEnabled(false);
                                else
                                    tx.setEnabled(true);
                                contentLayout.addView(tx, 0, params2);
                                Log.d("Test", "");
                            }
                        });

                    } else if (element.getElementType() == 505) {
                        // Type 505 links react only to the command open menu, forwarding the tap
                        // to the activity's menu button; with any other command the tap does
                        // nothing.
                        final ClickableLinkView elementView = new ClickableLinkView(contentLayout.getContext(), element);
                        final BookPagerActivity parent = (BookPagerActivity)this.getActivity();
                        final com.welbebex.android.qbook.model.NamedFlag data = element.getInteractions().get(0);
                        element.setView(elementView);
                        elementView.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {

                                if ("open menu".equals(data.getCommand()))
                                    parent.menuButton.callOnClick();
                            }
                        });
                        final FrameLayout.LayoutParams params5=params;
                        uiHandler.post(new Runnable() {
                            public void run() {
                                if (elementView != null)
                                    contentLayout.addView(elementView, 0, params5);
                            }
                        });

                    } else {

                        Log.w("PageFragment", "Unkown Element Type: " + element.getElementType());
                    }

                    // In video books, elements whose sort order is greater than -1 start hidden.
                    if (element.getSortOrder() > -1) {
                        View view = element.getView();
                        Boolean isVideoBook = QBookApplication.getInstance().isVideoBook();
                        if (view != null && isVideoBook) {
                            view.setVisibility(View.INVISIBLE);
                        }
                    }
                } catch (Exception e) {
                    Log.i("KIWA_I", "Error load content loop. ElementID:  " + element.getId()+"-"+element.getIdentifier()+" ...");
                }

                // Child elements start hidden; a type 502 button shows them through
                // updateLinkedElements.
                if(element.getView()!=null && element.getParentElementId()>0)
                    element.getView().setVisibility(View.INVISIBLE);
            }
            if (!found) {
                // Added when no text block of this page autostarts; it is placed on top because it
                // is added without an index.
                final AutoPlayView panel = new AutoPlayView(this.context, page.getPageNumber(), true);
                uiHandler.post(new Runnable() {
                    public void run() {
                        contentLayout.addView(panel);
                    }
                });
            }

            // Set even when cancelled, so isLoaded then reports false and the next loadPage builds
            // the page again.
            setContentReady(pageLoadied);
            // The placeholder bitmap is removed only after a complete pass, so a cancelled page
            // keeps showing it.
            if (pageLoadied && backgroundImage != null) {
                uiHandler.post(new Runnable() {
                    public void run() {
                        contentLayout.removeView(backgroundImage);
                        backgroundImage = null;
                        pageBitmap = null;
                    }
                });
            }

            if (pageLoadied) {
                ((BookPagerActivity) this.getActivity()).setVideoAnimator(videoHelper);

                // Page numbers are 1-based: the first and the last page tell the activity once
                // they are loaded.
                if (getPage().getPageNumber() == 1 || getPage().getPageNumber() == ((BookPagerActivity) this.getActivity()).getPageCount()) {
                    ((BookPagerActivity) this.getActivity()).onEdgePageLoaded();
                }
            }

            // Cleared here and again by the loader, letting loadPage accept the next request.
            loadThread = null;

        } else if(getPage().getId()== -1) {
            layoutCoverPage();
            Log.d("Debug", "OMG OMG WE FOUND THE PLACE");
        }

        boolean autoStartPending;
        // pageLoaded and pendingAutoStart are read and written under the fragment's lock, like the
        // synchronized applyPendingAutoStart; a request that arrived before this point is replayed
        // 1000 ms later on scrollHandler.
        synchronized (this) {
            pageLoaded = true;
            autoStartPending = pendingAutoStart;
        }
        if (autoStartPending)
        {
            pendingAutoStart = false;
            scrollHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    applyPendingAutoStart();
                }
            }, 1000L);
        }
    }

    protected void layoutCoverPage()
    {
        if (getPage().getId() == -1) {
            com.welbebex.android.qbook.model.Book book = page.getBook();
            int coverWidth = (int) Math.round(book.getWidth() * book.getScale());
            int coverHeight = (int) Math.round(book.getHeight() * book.getScale());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(coverWidth, coverHeight);
            params.leftMargin = 0;
            params.topMargin = 0;
        }
    }

    /**
     * Posts each event trigger whose delay lies strictly between from and to, delayed by its
     * offset from from: with from 2000 and to 5000, a trigger at 3500 ms fires 1500 ms later,
     * while one at exactly 2000 or 5000 is skipped.
     */
    public void scheduleAnimations(int from, int to) {
        if (page.getEventTriggers() != null) {
            for (final com.welbebex.android.qbook.model.TriggerOptions trigger : page.getEventTriggers()) {
                if (trigger.getDelayMs() > from && trigger.getDelayMs() < to) {
                    scrollHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            playAnimation(trigger.getTargetIds());
                        }
                    }, trigger.getDelayMs() - from);
                }
            }
        }
    }

    /**
     * Synchronized with isLoadCancelled so the loader thread reads a cancel set from the main
     * thread.
     */
    public synchronized void setLoadCancelled(boolean value) {
        loadCancelled = value;
    }

    public void setReloadOnResume(boolean value) {
        reloadOnResume = value;
    }

    /**
     * Synchronized with isContentReady and isLoaded, which other threads read.
     */
    public synchronized void setContentReady(boolean value) {
        contentReady = value;
    }

    /**
     * Only stores the bitmap; it shows once showPageBitmap runs in onCreateView, onResume or a
     * reload.
     */
    public void setPageBitmap(Bitmap bitmap) {
        pageBitmap = bitmap;
    }

    /**
     * Shows the placeholder at the book size times its scale, replacing any earlier placeholder
     * view; without a bitmap nothing is shown. Must run on the main thread because it changes
     * contentLayout directly.
     */
    protected void showPageBitmap() {
        if (pageBitmap != null) {
            com.welbebex.android.qbook.model.Book book = page.getBook();
            int bitmapWidth = (int) Math.round(book.getWidth() * book.getScale());
            int bitmapHeight = (int) Math.round(book.getHeight() * book.getScale());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(bitmapWidth, bitmapHeight);
            params.leftMargin = 0;
            params.topMargin = 0;
            if (backgroundImage != null) {
                contentLayout.removeView(backgroundImage);
                backgroundImage = null;
            }
            backgroundImage = new ImageView(context);
            backgroundImage.setImageBitmap(pageBitmap);
            contentLayout.addView(backgroundImage, params);
        }
    }

    /**
     * Starts a loader thread unless one is running. The loader opens the book database read-only,
     * loads elements, event triggers and viewports in the current language, lays the page out and
     * closes the database; failures are logged and the database is closed if still open.
     */
    public void loadPage() {
        if (loadThread != null) {
            Log.i("KIWA_I", "Still Loading...Ignore loading signal.");
            return;
        }
        // An already loaded page is rebuilt only when it has a type 600 text box, so saved answers
        // are read again; otherwise the call just tells the activity it may stop and returns.
        if (isLoaded()) {
            Log.i("KIWA_I", "Set Can Stop True 1");
            Boolean reload = false;
            ((BookPagerActivity) getActivity()).setCanStop(true);
            Log.i("KIWA_I", "Already loaded...Ignore loading signal.");
            for (com.welbebex.android.qbook.model.PageElement element : page.getElements()) {
                if (element.getElementType() == 600) {
                    contentLayout.removeAllViews();
                    showPageBitmap();
                    contentReady = false;
                    loadCancelled = false;
                    reload = true;
                }
            }
            if (!reload) {
                return;
            }
        }
        // a load builds the page's views and its player anew
        for (AnimatedAssetView animatedAssetView : animations) {
            animatedAssetView.stop();
        }
        textBlocks.clear();
        animations.clear();
        clickListeners.clear();
        allTextBlocks.clear();
        textBoxes.clear();
        // The old player is released before layoutFullPage builds a new one for a type 200
        // element.
        if (exoPlayer != null) {
            exoPlayer.release();
        }
        Runnable loader = new Runnable() {
            @Override
            public void run() {
                BookPagerActivity activity = (BookPagerActivity) getActivity();
                SQLiteDatabase database = null;
                try {
                    // The language stored under Main.CurrentLanguage, or the application's default
                    // when none is stored, selects the content loaded below.
                    String language = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                            .getString("Main.CurrentLanguage", QBookApplication.getInstance().getDefaultLanguage());
                    setLoadCancelled(false);
                    Log.i("KIWA_I", "openDatabase started: page number:" + page.getPageNumber());
                    database = SQLiteDatabase.openDatabase(page.getBook().getPath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                    Log.i("KIWA_I", "openDatabase finished: page number:" + page.getPageNumber());
                    Log.i("KIWA_I", "loadElements started: page number:" + page.getPageNumber());
                    if (page.getPageNumber() == 6) {
                        Log.i("KIWA_I", "here");
                    }
                    page.loadElements(database, language, activity);
                    Log.i("KIWA_I", "loadElements finished: page number:" + page.getPageNumber());
                    Log.i("KIWA_I", "loadEventTriggers started: page number:" + page.getPageNumber());
                    page.loadEventTriggers(database, language, activity);
                    Log.i("KIWA_I", "loadEventTriggers finished: page number:" + page.getPageNumber());
                    Log.i("KIWA_I", "loadViewPorts started: page number:" + page.getPageNumber());
                    page.loadViewports(database, language, activity);
                    Log.i("KIWA_I", "loadViewPorts finished: page number:" + page.getPageNumber());
                    // A layout failure is caught separately so the database is still closed and
                    // the activity is still told it may stop.
                    try {
                        layoutFullPage();
                    } catch (Exception e) {
                        Log.i("KIWA_I", "loadElementContents failed: pageid:" + page.getId() + " - " + e.getMessage());
                    }
                    database.close();
                    if (activity != null) {
                        activity.setCanStop(true);
                    }
                } catch (Exception e) {
                    Log.i("KIWA_I", "Load crashed re-lloading app: pageid: " + page.getId() + " - " + e.getMessage());
                    if (database != null && database.isOpen()) {
                        database.close();
                    }
                }
                // Cleared in every case so a failed load does not block later loadPage calls.
                loadThread = null;
            }
        };
        loadThread = new Thread(loader);
        loadThread.start();
    }

    /**
     * Once the page is loaded, clicks every type 502 button and type 500 link whose identifier
     * equals autoStartTarget, then scrolls to the start anchor when one was found and the
     * horizontal scroll view exists. Before that it only sets pendingAutoStart, which
     * layoutFullPage replays after loading.
     */
    public synchronized void applyPendingAutoStart() {
        if (pageLoaded) {
            if (autoStartTarget != "") {
                for (ActionButton button : clickableViews) {
                    if (autoStartTarget.equals(button.trigger)) {
                        button.callOnClick();
                    }
                }
                for (ClickableLinkView linkView : imageElementViews) {
                    if (autoStartTarget.equals(linkView.element.getIdentifier())) {
                        linkView.callOnClick();
                    }
                }
            }
            if (hasStartAnchor && horizontalScroll != null) {
                Log.d("PageFragment",
                        "Scroll:" + pageScrollView.getHeight() + " - " + horizontalScroll.getHeight() + " - " + (int) startAnchorY);
                horizontalScroll.scrollTo((int) startAnchorX, (int) startAnchorY);
                pageScrollView.scrollTo((int) startAnchorX, (int) startAnchorY);
            }
        } else {
            pendingAutoStart = true;
        }
    }

    /**
     * Wraps stopAudioPlayback so callers elsewhere can stop this page's text audio from a
     * Runnable.
     */
    public Runnable getStopPlaybackRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                stopAudioPlayback();
            }
        };
    }

    /**
     * Restores the page from the arguments so a fragment recreated by the system without
     * newInstance still has it; uiHandler is created here on the main thread.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Log.i("MAIN", "onCreate");
        page = (com.welbebex.android.qbook.model.Page) (getArguments() != null ? getArguments().getSerializable("Page") : null);
        uiHandler = new Handler();
        new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
            @Override
            public void onBackPressed() {
                super.onBackPressed();
            }
        };
    }

    /**
     * Returns the live list, not a copy; it only holds blocks already attached by the UI thread.
     */
    public ArrayList<AudioTextView> getTextBlocks() {
        return textBlocks;
    }

    public ArrayList<EditText> getTextBoxes() {
        return textBoxes;
    }

    /**
     * Builds the view tree: an outer layout holding pageScrollView, inside horizontalScroll when
     * the page is wider than the design width, which in turn holds contentLayout at the page's own
     * size. It also resets selection state, replaces the broadcast receiver and shows the
     * placeholder bitmap.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageWidth = 0;
        pageHeight = 0;
        // Design size from the orientation: scale 1.5 gives 1152 by 1536 in portrait. Landscape
        // truncates instead of rounding, so scale 1.333 gives a width of 1364 rather than 1365.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            pageWidth = (int) Math.round(page.getScale() * 768.0);
            pageHeight = (int) Math.round(page.getScale() * 1024.0);
        } else {
            pageWidth = (int) (page.getScale() * 1024.0);
            pageHeight = (int) (page.getScale() * 768.0);
        }
        Log.i("KIWA_I_F", "onCreateView");
        context = container.getContext();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) page.getWidth(), (int) page.getHeight());
        int maxPageHeight = 0;
        // Tallest page height in the book; the viewport is that height capped at the screen
        // height, so a 1400 tallest page on a 1200 px screen gives 1200.
        for (com.welbebex.android.qbook.model.Page bookPage : page.getBook().getPages()) {
            if (maxPageHeight != 0 && !(bookPage.getHeight() > maxPageHeight)) {
                continue;
            }
            maxPageHeight = (int) bookPage.getHeight();
        }
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int heightPixels = displaymetrics.heightPixels;
        int viewHeight = maxPageHeight > heightPixels ? heightPixels : maxPageHeight;
        FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(pageWidth, viewHeight);
        // Landscape centers the viewport on both axes, portrait only vertically.
        params1.gravity = orientation == Configuration.ORIENTATION_LANDSCAPE ? Gravity.CENTER : Gravity.CENTER_VERTICAL;
        FrameLayout layout = new FrameLayout(container.getContext());
        // Video books default to black and other books to white, unless the application supplies a
        // non-empty background color.
        layout.setBackgroundColor(QBookApplication.getInstance().isVideoBook().booleanValue() ? Color.BLACK : Color.WHITE);
        String backgroundColor = QBookApplication.getInstance().getBackgroundColor();
        if (!backgroundColor.isEmpty()) {
            layout.setBackgroundColor(Color.parseColor(backgroundColor));
        }
        horizontalScroll = new HorizontalScrollView(container.getContext());
        pageScrollView = new ScrollContainer(container.getContext());
        contentLayout = new FrameLayout(container.getContext());
        contentLayout.setOnTouchListener(this);
        contentLayout.setBackgroundColor(Color.TRANSPARENT);
        if (page.getWidth() > pageWidth) {
            layout.addView(horizontalScroll, params1);
            horizontalScroll.addView(pageScrollView, params1);
        } else {
            layout.addView(pageScrollView, params1);
        }
        pageScrollView.addView(contentLayout, params);
        // When the page is exactly the design size, vertical scrolling starts disabled; onTouchEnd
        // keeps applying the same rule.
        if (!hasViewportChanged()) {
            pageScrollView.setScrollingEnabled(false);
        }
        startTiming = null;
        startWord = null;
        endTiming = null;
        endWord = null;
        // A receiver from an earlier view creation is unregistered before the new one replaces it.
        if (pageReceiver != null) {
            LocalBroadcastManager.getInstance(container.getContext()).unregisterReceiver(pageReceiver);
        }
        pageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The pager index is 0-based and page numbers 1-based, so item 4 is page 5; every
                // other page stops its ExoPlayer on a page change.
                if (intent.getAction().equals("QBookNotification.action.PageChanged")) {
                    if (((QBookViewPager) ((BookPagerActivity) getActivity()).pager).getCurrentItem()
                            + 1 != page.getPageNumber() && exoPlayer != null) {
                        exoPlayer.stop();
                    }
                    Runnable listener = PageFragment.pageChangeListener;
                    if (listener != null) {
                        listener.run();
                    }
                }
                if (intent.getAction().equals("QBookNotification.action.AutoPlayTurnedOn")) {
                    // Autoplay returns the page to the top and locks scrolling until
                    // AutoPlayTurnedOff unlocks it.
                    pageScrollView.scrollTo(0, 0);
                    pageScrollView.setScrollingEnabled(false);
                }
                if (intent.getAction().equals("QBookNotification.action.AutoPlayTurnedOff")) {
                    autoPlayOn = false;
                    // Removing every callback on scrollHandler cancels pending animation triggers,
                    // type 502 auto-off clicks and the delayed auto start.
                    scrollHandler.removeCallbacksAndMessages(null);
                    pageScrollView.setScrollingEnabled(true);
                } else {
                    // Every action except AutoPlayTurnedOff reaches this branch, so PageChanged
                    // and AutoPlayTurnedOn both re-read the autoplay extra; a missing extra reads
                    // as off.
                    int pageNumber = intent.getIntExtra("QBookNotification.param.PageNumber", 0);
                    autoPlayOn = intent.getBooleanExtra("QBookNotification.param.IsAutoPlayOn", false);
                    Log.i("PageFragment", "isAutoplay " + autoPlayOn);
                    // For this page under autoplay, triggers are scheduled from zero, unlike
                    // scheduleAnimations which offsets them by a start time.
                    if (autoPlayOn && pageNumber == page.getPageNumber()) {
                        stopAutoAnimations();
                        if (page.getEventTriggers() != null) {
                            for (final com.welbebex.android.qbook.model.TriggerOptions trigger : page.getEventTriggers()) {
                                Log.d("AnimDebug", "Animation scheduled: " + trigger.getTargetIds() + " at: " + trigger.getDelayMs());
                                scrollHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        playAnimation(trigger.getTargetIds());
                                    }
                                }, trigger.getDelayMs());
                            }
                        }
                    }
                }
            }
        };
        // One receiver is registered once per action; a single unregisterReceiver call in
        // onDestroy removes all three.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(container.getContext());
        broadcastManager.registerReceiver(pageReceiver, new IntentFilter("QBookNotification.action.AutoPlayTurnedOn"));
        broadcastManager.registerReceiver(pageReceiver, new IntentFilter("QBookNotification.action.PageChanged"));
        broadcastManager.registerReceiver(pageReceiver, new IntentFilter("QBookNotification.action.AutoPlayTurnedOff"));
        showPageBitmap();
        return layout;
    }

    public com.welbebex.android.qbook.model.PageElement getActiveElement() {
        return activeElement;
    }

    /**
     * Cancels any running load, unregisters the receivers, stops animations and text block
     * receivers, releases the player and empties the layout.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        setLoadCancelled(true);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(pageReceiver);
        pageReceiver = null;
        for (AnimatedAssetView animatedAssetView : animations) {
            animatedAssetView.stop();
        }
        for (AudioTextView textView : textBlocks) {
            textView.unregisterReceiver();
        }
        if (exoPlayer != null) {
            exoPlayer.release();
        }
        contentLayout.removeAllViews();
    }

    public VideoView getVideoView() {
        return videoView;
    }

    public VideoCornerAnimator getVideoHelper() {
        return videoHelper;
    }

    /**
     * Same value as isLoaded, read under the fragment's lock.
     */
    public synchronized boolean isContentReady() {
        return contentReady;
    }

    /**
     * Plays or stops pageSound and starts or pauses the video, handing the video, its element and
     * its animator to the activity when shown. Autostart looping animations start when shown, and
     * the others are redrawn; nothing is done to animations when hidden.
     */
    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        menuVisible = visible;
        Log.w("PageFragment", "Page: " + page.getPageNumber() + " setMenuVisibility " + visible);
        AudioView overlay = pageSound;
        if (overlay != null) {
            if (visible) {
                overlay.play();
            } else {
                overlay.stop();
            }
        }
        VideoView video = videoView;
        if (video != null) {
            if (visible) {
                ((BookPagerActivity) getActivity()).setVideoView(video);
                ((BookPagerActivity) getActivity()).setVideoElement(activeElement);
                ((BookPagerActivity) getActivity()).setVideoAnimator(videoHelper);
                video.start();
            } else {
                video.pause();
            }
        }
        ArrayList<AnimatedAssetView> animatedViews = animations;
        if (animatedViews != null) {
            for (AnimatedAssetView animatedView : animatedViews) {
                if (visible) {
                    if (animatedView.isAutoStart() && animatedView.isLooping()) {
                        animatedView.start();
                        continue;
                    }
                    animatedView.invalidate();
                }
            }
        }
    }

    public com.welbebex.android.qbook.model.Page getPage(){
        return this.page;
    }

    public ArrayList<AudioTextView> getAllTextBlocks() {
        return allTextBlocks;
    }

    /**
     * Always consumes the event. On release it notifies the activity of user activity outside
     * library and video-book modes, clicks every tap target containing the point, and hides the
     * soft keyboard, before the selection handlers run.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        int action = event.getAction();
        boolean handled = false;
        if (action == MotionEvent.ACTION_UP) {
            if (!QBookApplication.getInstance().isLibraryMode() && !QBookApplication.getInstance().isVideoBook()
                    && getActivity() instanceof BookPagerActivity) {
                ((BookPagerActivity) getActivity()).onUserTouch();
            }
            Log.i("PageFragment",
                    "Touch coordinates : " + String.valueOf(event.getX()) + "x" + String.valueOf(event.getY())
                    + ", View: " + view.getClass().getName());
            handled = false;
            // The point is in contentLayout coordinates and the targets are its children, so getX
            // and getY compare directly; every target containing the point is clicked, so
            // overlapping targets all fire.
            for (View.OnClickListener listener : clickListeners) {
                View listenerView = (View) listener;
                if (x > listenerView.getX() && x < listenerView.getWidth() + listenerView.getX() && y > listenerView.getY()
                        && y < listenerView.getHeight() + listenerView.getY()) {
                    listener.onClick(listenerView);
                    handled = true;
                }
            }
            View currentFocus = getActivity().getCurrentFocus();
            if (currentFocus != null) {
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
        }
        handleTouchEvent(view, event, handled);
        // Returning true keeps move and up events coming to this listener for the rest of the
        // gesture.
        return true;
    }

    /**
     * Stops the page sound, every tap-driven audio view and the text audio before the fragment
     * pauses; animations and video are left to setMenuVisibility.
     */
    @Override
    public void onPause(){
        AudioView overlay = pageSound;
        if (overlay != null) {
            overlay.stop();
        }
        for (View.OnClickListener listener : clickListeners) {
            Log.d("QBLP", "Class=" + String.valueOf(listener.getClass()));
            if (listener instanceof AudioView) {
                ((AudioView) listener).stop();
            }
        }
        for(AudioTextView textView : textBlocks){
            textView.stopAudio();
        }
        Log.d("QBLP", "onPausePage...");
        super.onPause();
    }

    public synchronized boolean isLoadCancelled() {
        return loadCancelled;
    }

    public boolean isReloadOnResume() {
        return reloadOnResume;
    }

    /**
     * Same as isContentReady: true only after a complete layout pass, which loadPage and onResume
     * use to decide on rebuilding.
     */
    public synchronized boolean isLoaded() {
        return contentReady;
    }

    /**
     * By default every resume clears the page, shows the placeholder and loads again. After the
     * full-screen video button cleared the flag, the page is kept, its sound restarted and the
     * flag set back, so only that one resume skips the reload.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        String message;
        if (isReloadOnResume()) {
            contentLayout.removeAllViews();
            showPageBitmap();
            contentReady = false;
            loadCancelled = false;
            loadPage();
            message = "onResume reload";
        } else {
            AudioView overlay = pageSound;
            if (overlay != null) {
                overlay.play();
            }
            message = "onResume no reload " + isLoaded() + ", " + isLoadCancelled();
            setReloadOnResume(true);
        }
        Log.i("KIWA_I_F", message);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i("KIWA_I_F", "onStart");
    }

    /**
     * Cancelling here stops an unfinished layout between elements, leaving contentReady false so
     * the next resume builds the page again.
     */
    @Override
    public void onStop() {
        super.onStop();
        setLoadCancelled(true);
    }
}
