package com.welbebex.android.qbook.views;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welbebex.android.qbook.ActivityHost;
import com.welbebex.android.qbook.QBookApplication;
import com.welbebex.android.qbook.activities.BookPagerActivity;
import com.welbebex.android.qbook.model.ColorBox;
import com.welbebex.android.qbook.model.DatabaseAsset;
import com.welbebex.android.qbook.model.FontEntry;
import com.welbebex.android.qbook.model.Label;
import com.welbebex.android.qbook.model.PageElement;
import com.welbebex.android.qbook.model.SubText;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//
// This class is used to play a portion of the page (TextBox).
// It manages his own highlight word logic. It will highlight words based on the timing metadata in the database.
//
@SuppressLint("AppCompatCustomView")
public class AudioTextView extends TextView implements ActivityHost, OnCompletionListener, OnPreparedListener {
	private final String packageName;
	private final int pageNumber;
	public Runnable startTask;
	private double firstStartTime = 0;
	private ArrayList<Runnable> pendingTasks = null;
	public List<ColorBox> primaryColorSpans;
	public List<ColorBox> secondaryColorSpans;
	public List<ClickableWordsSpan> wordSpans;
	public PageElement pageData;
	private DatabaseAsset textAsset = null;

	private static final byte[] ESCAPE_BYTES = { '\\', 'n' };
	// Typefaces already created, by font name
	private static final Hashtable<String, Typeface> typefaceCache = new Hashtable<String, Typeface>();
	/**
	 * Values 1 to 3 select clear or stop in createHighlightTask; any other value highlights.
	 */
	public static int MODE_HIGHLIGHT = 1;
	public static int MODE_CLEAR = 2;
	public static int MODE_STOP = 3;
	private final BroadcastReceiver notificationReceiver;
	private final List<CharacterStyle> appliedSpans = new ArrayList<CharacterStyle>();

	private final boolean autoStart;

	/**
	 * Needs a BookPagerActivity as context, because the receiver, the UI-thread runnable and the
	 * tasks all cast to it. The handler is created later on the UI thread, so it stays null until
	 * that runnable has run.
	 */
	public AudioTextView(Context context, PageElement pageElement, boolean useBuiltinAudio, boolean bInitialAutoStart ) {
		super(context);
		this.context = context;
		this.autoStart = true;

		wordSpans = new ArrayList();
		packageName = context.getPackageName();
		contentPath = pageElement.getPage().getBook().getPath();
		pageNumber = pageElement.getPage().getPageNumber();
		pageData = pageElement;
		
		setFocusable(true);
		setFocusableInTouchMode(true);
		
		setBackgroundColor(android.graphics.Color.TRANSPARENT);
		setTextColor(Color.BLACK);
		setHighlightColor(Color.TRANSPARENT);
		
		useBuiltInAudio = shouldUseDefaultAudio();

		// Get assets from pagedata
		Iterator it = pageElement.getAssets().iterator();
		// Types are matched by prefix; with several matches the last asset of each type wins, and
		// null types are skipped.
		while (it.hasNext()){
			DatabaseAsset item = (DatabaseAsset) it.next();
			if ((item.getType() != null) && (item.getType().startsWith("text"))){
				textAsset = item;
			}
			else if ((item.getType() != null) && (item.getType().startsWith("audio"))){
				audioAsset = item;
			}
		}
		
		if(textAsset.getId() == 114)
			Log.i("AudioTextView", "HERE");
		
		// Set 1 colors the spoken words and set 2 colors the scroll highlight.
		primaryColorSpans = textAsset.getTextAttributes(1);
		secondaryColorSpans = textAsset.getTextAttributes(2);
		
		loadPageContent();
		
		final int pageNo = getPageNumber();

		notificationReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Ignore notifications unless this view's page is the one being viewed; a page left behind stops what it has scheduled
				int viewingPageNo = ((BookPagerActivity) AudioTextView.this.context).getCurrentPageNumber();
				if (pageNo != viewingPageNo) {
					// A page that is not being viewed drops this view's queued callbacks when the
					// page changes, so nothing it scheduled starts later.
					if ("QBookNotification.action.PageChanged" == intent.getAction() && handler != null) {
						handler.removeCallbacksAndMessages(null);
						stopAudio();
					}
					return;
				}
				
				boolean isAutoPlaying = ((BookPagerActivity)AudioTextView.this.context).isAutoPlaying();
				// While auto playing, every notification resets the spoken state of all clickable
				// words.
				if (isAutoPlaying) {
					if (wordSpans != null)
						for (ClickableWordsSpan aSpan : wordSpans)
							aSpan.resetSpoken();
				}
				
				String event_intent = intent.getAction();
				if ("QBookNotification.action.AudioViewWillStartPlayinf" ==  event_intent) {
					Log.i("AudioTextView", "AUDIO_VIEW_WILL_START_PLAYING");
					clearAllHighlights();
				} else if (("QBookNotification.action.PageChanged" == event_intent) || ("QBookNotification.action.AutoPlayTurnedOn" == event_intent)) {
					// Page change and auto play on restart from a clean state; playback starts
					// 1000 ms later only for the page named in the intent.
					clearAllHighlights();
					cancelPendingTasks();
					stopAudio();
					//
					int onPageNumber = intent.getIntExtra("QBookNotification.param.PageNumber", 0);
					if (autoStart && isAutoPlaying && (getPageNumber() == onPageNumber)) {
						Log.i("AudioTextView", event_intent + ": will be handled on page " + getPageNumber());
						pendingStartTask = getDelayedStartTask();
						handler.postDelayed(pendingStartTask, 1000);
					}

					if (isAutoPlaying) {
						Log.d("AudioTextView", "Setting delayedHighlight: " + event_intent);
						// Only one delayed highlight stays pending.
						if (pendingHighlight != null)
							handler.removeCallbacks(pendingHighlight);
						pendingHighlight = getDelayedHighlightText();
						handler.postDelayed(pendingHighlight, 1000);
					}
				} else if ( "QBookNotification.action.AutoPlayTurnedOff" == event_intent ) {
					if ((handler != null) && (pendingStartTask != null))
						handler.removeCallbacks(pendingStartTask);
					
					if ((handler != null) && (pendingHighlight != null))
						handler.removeCallbacks(pendingHighlight);

					handler.removeCallbacks(initialHighlight);
					handler.removeCallbacks(initialStartTask);
					
					Log.d("AudioTextView", "AUTO_PLAY_TURNED_OFF");	
					
					removeAppliedSpans();
					stopAudio();
					cancelPendingTasks();

					cancelHighlightTasks();
				} else {
					// Other notifications stop this view only when auto play is off; a tap also
					// cancels the scheduled highlight tasks.
					if ( !isAutoPlaying ) {
						removeAppliedSpans();
						stopAudio();
					}

					if ( "QBookNotification.action.UserTappedOnScreen" == event_intent )
						cancelHighlightTasks();
				}
			}
		};

		// One receiver per action; unregisterReceiver removes all of them at once.
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
		broadcastManager.registerReceiver(notificationReceiver,new IntentFilter("QBookNotification.action.TextBlockFinishedPlaying"));
		broadcastManager.registerReceiver(notificationReceiver,new IntentFilter("QBookNotification.action.AudioViewWillStartPlayinf"));
		broadcastManager.registerReceiver(notificationReceiver,new IntentFilter("QBookNotification.action.UserTappedOnScreen"));
		broadcastManager.registerReceiver(notificationReceiver,new IntentFilter("QBookNotification.action.AutoPlayTurnedOff"));
		broadcastManager.registerReceiver(notificationReceiver,new IntentFilter("QBookNotification.action.AutoPlayTurnedOn"));
		broadcastManager.registerReceiver(notificationReceiver, new IntentFilter("QBookNotification.action.PageChanged"));


		// Create the handler on the UI thread and, when auto playing on this page, schedule the start

		Activity activity = (Activity)context;
		// The handler is created here so it uses the main looper. Start and highlight tasks are
		// scheduled only when auto playing and this page is the one being viewed.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Boolean isAutoPlaying = ((BookPagerActivity)context).isAutoPlaying();
				
				handler = new Handler();
				if (autoStart && isAutoPlaying) {
					int viewingPageNo = ((BookPagerActivity)context).getCurrentPageNumber();
					if (pageNo != viewingPageNo)
						return;

					initialHighlight = getDelayedHighlightText();
					initialStartTask = getDelayedStartTask();
					handler.postDelayed(initialStartTask, 1000);
					handler.postDelayed(initialHighlight, 1000);
				}
			}
		});
	}
	
	
//
//	   Replace tokens like #{name} with the values stored under the 'Textbox-name' preferences
//
	private String replaceTextboxTokens(String alineOfText){
    	SharedPreferences prefs;
    	prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	
    	Map<String, ?> allEntries = prefs.getAll();
    	for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
    	    // Key "Textbox-name" with value "Ann" turns "#{name}" into "Ann"; any stored type is
    	    // turned into text.
    	    if (entry.getKey().contains("Textbox-")){
    	    	String name = entry.getKey().replace("Textbox-","");
    	    	String value = entry.getValue().toString();
    	    	alineOfText = alineOfText.replace("#{" + name +"}", value);
    	    }
    	}
    	return alineOfText;
	}

	private boolean shouldUseDefaultAudio(){
        // Bundled audio is used unless "Narration.UseMyNarration" is on and the recording file
        // exists; both are read on every call.
        boolean usedefaultAudio = false;
        if (!PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("Narration.UseMyNarration",false) )
        	usedefaultAudio =true;
	    else{
        //Use a recording if we have one, else use the default
        	File fileName = getRecordedAudioFile();
        	if (!fileName.exists())
        		usedefaultAudio =true;
        	
	    }
        return usedefaultAudio;
	}

	//
	//  Extract the value after ':' in the first token of the line
	//
	private String extractTokenValue(String alineOfText){
		String returnVal="";
    	String[] tokenResults = findTokens(alineOfText);
    	if (tokenResults.length > 0) {
	        // Only the first token counts: "#{tri:hy}" gives "hy", "#{:number:what}" gives
	        // "number", and "#{name}" gives "".
	        String token = tokenResults[0].replace("#{","").replace("}","");
	        String[] tokenPieces = token.split(":");
	        if (tokenPieces.length > 1 ){
	        	returnVal = tokenPieces[1];
	        }
	    }
		return returnVal;
	}
    //
    // used to parse the token in the string
    //
    private String[] findTokens(String alineOfText){
    	//Handles tokens that are #{:test}, #{tri:hy}, #{:number:what} or any token with a ":"
    	Pattern textboxTokens = Pattern.compile("[#][{][:a-zA-Z0-9-]*[}]");
    	// Braces may hold only letters, digits, ':' and '-'; tokens with other characters do not
    	// match and stay in the text.
    	Matcher m = textboxTokens.matcher(alineOfText);
		
		List<String> list = new ArrayList<String>();
	    while (m.find()) {
	        list.add(m.group(0));
	    }
	    return list.toArray(new String[0]);
	}

    private void prepareSpannableText() {
    	Spannable spannableText = (Spannable) getText();
    }
 
    // Timed highlights scheduled by scheduleRangeHighlights
    private List<TimedHighlight> timedHighlights = new ArrayList<TimedHighlight>();
    private List<TimedWordHighlight> wordHighlights = new ArrayList<TimedWordHighlight>();

    private DatabaseAsset audioAsset = null;

	// Content path for this TextView, used to create the content uri
	private String contentPath = null;
	// The timings for each subtext (ie, sentence)
	private List<Label> timings = null;
	/// The Timings for each subtext (word) in the sub text (sentece)
	private List<SubText> wordTimings = null;

	// Word timings of the subtexts of the clicked word
    private List<SubText> subWordTimings = null;

	// The count of timings in 'timings'
	private int timingCount = 0;
	
	/**
	 * Field initializers run right after super(context) and before the constructor body, so this
	 * null does not overwrite the context the constructor assigns.
	 */
	private Context context = null;
	
	// Whether the bundled audio is played instead of a recording
	private boolean useBuiltInAudio = true;

	// Spannable of our inner text, used to change the coloring of the text 
    private Spannable spannable = null;
    private boolean seekPending = false;
    private Label startTiming = null;
    private Label endTiming = null;
    private Label endElement;
    private double totalDuration = 0;
    // The handler we will user for executing timed events
    private Handler handler = null;

	private boolean hasTemplateTokens = false;
	private int parentWordStartLocation = 0;


	/// Get the filename for the recording to play
	private File getRecordedAudioFile(){
		QBookApplication application = QBookApplication.getInstance();
		File audioDir = getActivity().getExternalFilesDir(null);
		String pName = getContext().getPackageName();
		// File is <external files dir>/recording/recording_<language>_<page>.mp4, e.g. language
		// "en" on page 3 gives recording_en_3.mp4. Nothing is created here.
		String sdDir = audioDir.getAbsolutePath()+"/recording";
		String savingLang = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).getString("Main.CurrentLanguage", application.getDefaultLanguage());
		
		File currentDirectory = new File(sdDir);
		File fileName = new File (currentDirectory, "recording" + "_" + savingLang +"_" + getPageNumber() + ".mp4");
		Log.d("getRecordingAudioFile","Audio-FileName-Playing: " + "recording" + "_" + savingLang +"_" + getPageNumber() + ".mp4");
		return fileName;
	}
	
	/**
	 * This will scroll a subtext into view when it would not be displayed over the bottom edge
	 * 
	 * @param timing the timing object to process
	 * @param handler the handler used to schedule the removal of the highlight
	 * @return A runnable that can be used with Handler objects
	 */
	
	public Runnable createScrollHighlightTask(final Label timing, final Handler handler) {
		if (pendingTasks == null)
			pendingTasks = new ArrayList<Runnable>();
		// The secondary list is captured when the task is created, not when it runs.
		final List<ColorBox> colorSpans = secondaryColorSpans;
		Runnable task = new Runnable() {
			@Override
			public void run() {
				PageFragment page = ((BookPagerActivity) getContext()).getCurrentFragment();

				// With no matching subtext there is no scroll, but the word is still highlighted.
				SubText aSubText = findWordTiming(timing);

				if(aSubText != null) {
					double textTimingY = aSubText.getY();
					double textTimingHeight = aSubText.getHeight();

					//Scroll until it's in view
					if(textTimingY + 50 + textTimingHeight > page.pageScrollView.getHeight() + page.pageScrollView.getScrollY()) {
						// Scrolls when the word's bottom plus a 50 px margin is below the visible
						// area; the target puts the word's top 200 px above the bottom, e.g. Y
						// 1000 and a viewport of 800 give scrollY 400.
						ObjectAnimator anim = ObjectAnimator
								.ofInt(page.pageScrollView, "scrollY", new int[]{(int) (textTimingY + 200  - page.pageScrollView.getHeight())})
								.setDuration(500);
						anim.start();
					}
					Log.d("AudioTextView", "ScrollCompare: " +"ScrollHeight: "+page.pageScrollView.getHeight()+"-"+aSubText.getName()+", ScrollY:" + page.pageScrollView.getScrollY() +"textTimingY: "+textTimingY);


				}

				String aColor = findColorForTiming(timing, colorSpans);
				ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor(aColor));
				trackSpan(span);
				spannable.setSpan(span, timing.getLocation(), timing.getLocation() + timing.getLength(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				// Duration in seconds becomes ms, e.g. 0.35 s gives 350.
				handler.postDelayed(createRemoveSpanTask(span), (int) Math.round(timing.getDuration() * 1000));
			}
		};
		pendingTasks.add(task);
		return task;
	}
	
	/***
	 * Reset the highlightLists
	 */
	public void resetHighlightLists()
	{
        // Tasks already posted from the old lists keep running; only later scheduling uses the new
        // lists.
        timedHighlights = new ArrayList<TimedHighlight>();
        wordHighlights = new ArrayList<TimedWordHighlight>();
	}
	
	//
	// Remove all the styles we have applied.
	//
	public void removeAppliedSpans() {
		// Only spans passed to trackSpan are removed; clickable, typeface and base color spans set
		// in loadPageContent stay.
		Iterator it = appliedSpans.iterator();
	    while (it.hasNext()) {
			CharacterStyle aSpan = (CharacterStyle) it.next();
			spannable.removeSpan(aSpan);
		}
	    appliedSpans.clear();
	}
	
    //
    // Get the Color for this timing. If not found, default to the first color, or black.
    //
	public String findColorForTiming(Label timing, List<ColorBox> colorList) {
		String color = null;

		Iterator it = colorList.iterator();
		while (it.hasNext()) {
			ColorBox aFragment = (ColorBox) it.next();
			// First pass: the first box that fully contains the timing's range wins.
			if (timing.getLocation() >= aFragment.getLocation() &&
					(timing.getLocation() + timing.getLength()) <= (aFragment.getLocation() + aFragment.getLength())) {
				return aFragment.getColorHex();
			}
		}

		// Punctuated text may run one character past the box, e.g. a box at 10 with length 5 ends
		// at 15; "end." at 12 with length 4 ends at 16 and matches only here.
		if(timing.getText().contains(".") || timing.getText().contains(":") || timing.getText().contains(",")){
			it = colorList.iterator();
			while (it.hasNext()) {
				ColorBox aFragment = (ColorBox) it.next();
				if (timing.getLocation() >= aFragment.getLocation() &&
						(timing.getLocation() + timing.getLength()) <= (aFragment.getLocation() + aFragment.getLength()+1)) {
					return aFragment.getColorHex();
				}
			}
		}

		// An empty list gives "#000000". Callers pass the result to Color.parseColor, which throws
		// on a string it cannot parse.
		if(colorList.size() > 0) return colorList.get(0).getColorHex();

		return "#000000";
	}

	/**
	 * Get the word timing object that corresponds to the given subtext
	 * 
	 * @param timing The subtext to use
	 * @return the Corresponding 'timing' object
	 */
	public SubText findWordTiming(Label timing) {
		// Matches on both text and location, returns the first match, and returns null when none
		// matches.
		for (SubText aWord : wordTimings) {
			if (aWord.getName().equals(timing.getText()) && (aWord.getLocation() == timing.getLocation()))
				return aWord;
		}

		return null;
	}

	/**
	 * Create a task that will highlight a word (subtext)
	 * 
	 * @param timing The word (subtext) to highlight (or hide)
	 * @param mode The mode to use (either highlight, or hide)
	 * 
	 * @return The task to highlight the word
	 * 
	 * @see createHighlightTask
	 */
	public Runnable createTimingTask(final Label timing, final int mode) {
		return createHighlightTask(timing, mode, false, 0);
	}

	/**
	 * Create a task that will highlight the given word (subtext)
	 * 
	 * @param timing the word (subtext) to highlight
	 * @param mode The hide mode to use(either highlight, or hide)
	 * @param useChildren to use the word timing
	 * @param pos The index into the timing objects
	 * @return The generated task
	 */
	public Runnable createHighlightTask(final Label timing, final int mode, final boolean useChildren, final int pos) {
		if (pendingTasks == null)
			pendingTasks = new ArrayList<Runnable>();
		final List<ColorBox> colorSpans = primaryColorSpans;
		Runnable task = new Runnable() {
			@Override
			public void run() {
				Spannable spannableText = (Spannable) getText();
				// MODE_CLEAR and MODE_STOP return before timing is read, so timing may be null for
				// them; any other mode highlights.
				if (mode == MODE_CLEAR) {
					((BookPagerActivity)getContext()).setCanStop( true );
					removeAppliedSpans();
					return;
				}
				if (mode == MODE_STOP) {
					// Nothing happens here when a recording will be played; its completion
					// listener continues auto play instead.
					if (!shouldUseDefaultAudio()){
						return;
					}
					
					if (((BookPagerActivity)context).isAutoPlaying())
					{
						stopAudio();
						// Announces the end of this block with the page number while auto playing.
						Intent aIntent = new Intent("QBookNotification.action.TextBlockFinishedPlaying");
						aIntent.putExtra("QBookNotification.param.PageNumber", getPageNumber());
						LocalBroadcastManager.getInstance(getContext()).sendBroadcast(aIntent);
					}
					
					return;
				}
					
					
				int location = timing.getLocation();
				int end = location + timing.getLength();
				// Child ranges are relative to the parent word, e.g. a parent at 20 and a subword
				// at 3 with length 2 give 20+3=23 to 25. Position 0 uses the whole timing, and the
				// color still comes from the parent timing.
				if (useChildren && pos > 0)
				{
					SubText aWord = subWordTimings.get(pos);
					location = parentWordStartLocation + aWord.getLocation();
					end = location + aWord.getLength();
					Log.d("AudioTextView", "Highlight children: Location: " + location + " end: " + end);
				}
				
				
				String aColor = findColorForTiming(timing, colorSpans);
				ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor(aColor));
				trackSpan(colorSpan);
				spannableText.setSpan(colorSpan, location, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		};
		pendingTasks.add(task);
		return task;
	}

	/**
	 * Return true if the text was templated
	 * 
	 * @return true if the text contained templated tokens
	 */
	public boolean isTemplated() {
		return hasTemplateTokens;
	}

	/**
	 * Highlight each word (subtext) from 'startElemenet' to 'endElement'
	 * 
	 * @param startElement The first subtext to highlight
	 * @param endElement The last subtext to highlight
	 */
	public void scheduleRangeHighlights(Label startElement, Label endElement) {
		// Spans and entries accumulate across calls until resetHighlightLists runs.
		Spannable aSpan = getSpannableText();

		Iterator<Label> it = timings.iterator();
		while (it.hasNext()) {
			Label aWord = it.next();
			// Range is inclusive on start times at both ends.
			if (aWord.getStartTime() >= startElement.getStartTime() && aWord.getStartTime() <= endElement.getStartTime()) {
				ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor(findColorForTiming(aWord, primaryColorSpans)));
				ForegroundColorSpan colorSpan2 = new ForegroundColorSpan(Color.parseColor(findColorForTiming(aWord, secondaryColorSpans)));
				
				// Only the primary span is tracked; the secondary span is removed only by its own
				// removal task.
				trackSpan(colorSpan);
				
				aSpan.setSpan(colorSpan, aWord.getLocation(), aWord.getLocation() + aWord.getLength(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				// Times are relative to the range start, e.g. a range at 2.0 s and a word at 2.5 s
				// lasting 0.4 s is removed at 900 ms.
				timedHighlights.add(new TimedHighlight(colorSpan, (int) Math.round((aWord.getStartTime() - startElement.getStartTime() + aWord.getDuration()) * 1000)));
				// Same word: the secondary span appears at 500 ms and lasts 400 ms.
				wordHighlights.add(new TimedWordHighlight(colorSpan2, (int) Math.round(aWord.getDuration() * 1000), (int) Math.round((aWord.getStartTime() - startElement.getStartTime()) * 1000), aWord));
			}
		}
	}

	/**
	 * This method will animate the word highlighting for all of the words in a sentence
	 */
	public void startWordHighlighting() {
		// Posts on the calling thread's looper, so this must be called on a thread with a Looper.
		Handler aHandler = new Handler();
		if (hasTemplateTokens) {
			// Timings do not match replaced template text, so words share the duration evenly.
			double offset = 0;
			if (timings.size() > 0)
				offset = timings.get(0).getStartTime();

			String textString = getText().toString();
			String[] spaceSeperatedWords = textString.split(" ", -1);
			// E.g. 6 s over 12 space-separated pieces gives 0.5 s, and piece n is removed at
			// offset + n*0.5 s.
			double timePerWord = totalDuration / spaceSeperatedWords.length;

			int prevWordIndex = 0;
			int wordCount = 0;
			int nextWordIndex = textString.indexOf(" ", 0);
			boolean lastWord = false;
			boolean isLastWord = false;

			// Needs at least one timing and one space; isLastWord lets exactly one more pass run
			// for the final piece.
			while (timingCount > 0 && nextWordIndex > -1 && !lastWord) {
				if (isLastWord)
					lastWord = true;

				wordCount++;

				// All pieces take the first timing's color and are colored at once, then uncolored
				// one by one.
				ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor(findColorForTiming(timings.get(0), primaryColorSpans)));
				trackSpan(colorSpan);
				spannable.setSpan(colorSpan, prevWordIndex, nextWordIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				Runnable task = createRemoveSpanTask(colorSpan);
				aHandler.postDelayed(task, (int) Math.round((offset + wordCount * timePerWord) * 1000));

				prevWordIndex = nextWordIndex;

				nextWordIndex = textString.indexOf(" ", prevWordIndex + 1);
				// The last piece ends at length-1, so the final character is not colored.
				if (nextWordIndex == -1 && prevWordIndex + 1 < textString.length()) {
					nextWordIndex = textString.length()-1;
					isLastWord = true;
				}
			}

		} else {
			Log.d("AudioTextView", "Setting up highlight tasks for text: " + getText());
			Spannable aSpan = (Spannable) getText();
			// Iterate thru each word, get word length, space length and set each word's timing
			for (int i = 0; i < timingCount; i++) {
				Label aTiming = timings.get(i);

				ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor(findColorForTiming(aTiming, primaryColorSpans)));
				trackSpan(colorSpan);
				// Colored now and uncolored at start+duration; the secondary highlight runs at
				// start. Both use absolute audio times from this call.
				aSpan.setSpan(colorSpan, aTiming.getLocation(), aTiming.getLocation() + aTiming.getLength(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				// Get a runnable which will scroll text to make word visible
				Runnable aRunnable = createScrollHighlightTask(aTiming, aHandler);
				// Kept with its handler because it is posted on aHandler, which cancelPendingTasks
				// does not reach.
				highlightTasks.add(new HighlightTask(aHandler, aRunnable));

				// Get runnables to highlight and remove color													
				aHandler.postDelayed(createRemoveSpanTask(colorSpan), (int) Math.round((aTiming.getStartTime() + aTiming.getDuration()) * 1000));
				aHandler.postDelayed(aRunnable, (int) Math.round(aTiming.getStartTime() * 1000));
			}
		}
	}

// Scheduled highlight tasks, cancelled by cancelHighlightTasks
private List<HighlightTask> highlightTasks = new ArrayList<HighlightTask>();

/**
 * The initial highlight task created and queued during construction when auto playing.
 */
private Runnable initialHighlight;

/**
 * The initial task created and queued during construction. This is a delayed 
 * task that might be cancelled if the view does not show up automatically
 */
private Runnable initialStartTask;

/**
 * The currently pending start task that was queued with a delayed task
 */
private Runnable pendingStartTask;

/**
 * The currently pending highlight task
 */
private Runnable pendingHighlight;

/**
 * Load in the various timings that are present in the base audio
 */
public void loadPageContent() {
		timings = pageData.getTextTimings();
		wordTimings = pageData.getSubTexts();

		timingCount = timings.size();
		// firstStartTime is where bundled audio is moved to in onPrepared.
		if (timingCount > 0)
			firstStartTime = timings.get(0).getStartTime();


		// Sum of word durations without gaps, e.g. 0.4 + 0.6 + 1.0 = 2.0 s; only the templated
		// highlighting uses it.
		totalDuration = 0;
		for(Label aLabel: timings) {
			totalDuration += aLabel.getDuration();
		}

		String text = textAsset.getText();
		hasTemplateTokens = text.contains("#{");
		// Templated views are not focusable
		if (isTemplated()) {
			setFocusable(false);
			setFocusableInTouchMode(false);
		}

		// 
		// Basically we clean up the token and replace it with its existing value
		//
		if (hasTemplateTokens) {
			Set<String> processedTokens = new HashSet<String>();    		
			// Splits on \n or \r\n; kept lines are rejoined with the platform line separator.
			String[] lines = text.split("\\r?\\n");
	    	StringBuilder textMatchRemoved = new StringBuilder();
	    
	    	for (int i = 0; i < lines.length; i++) {
	    		String token = extractTokenValue(lines[i]);
	    		String lineWithReplaced = replaceTextboxTokens(lines[i]);
	    		// A line without a ':' value token is kept only when replacement left no "#{" in
	    		// it.
	    		if (token == ""){ // no token, we add the line
	    			if (!lineWithReplaced.contains("#{")){ //remove tokens to be matched later
	    				textMatchRemoved.append(lineWithReplaced).append(System.getProperty("line.separator"));
	    			}
		    		continue;
		    	}
	    		else if (extractTokenValue(lineWithReplaced) != "") {
	    			// Lines whose value token is still present after replacement are dropped.
	    			continue; //get the next line, we need everything to be replaced
	    		}
		    	// Only the first line per token value is kept.
		    	if (!processedTokens.contains(token)){
		    		processedTokens.add((token));
		    		textMatchRemoved.append(lineWithReplaced).append(System.getProperty("line.separator"));
		    	}
		    			
			}
	    	text = textMatchRemoved.toString();
		}
		
    	// Remove any tokens that have not been replaced
        text = text.replaceAll("[#][{][:a-zA-Z0-9-]*[}]" ,"");
	    // Remaining carriage returns become line breaks.
	    text = text.replaceAll("\r", "\n");
        
		setSingleLine(false);
		setText(text, BufferType.SPANNABLE);
		requestLayout();
		spannable = (Spannable) getText();
		
		// ClickableWords are applied only when text if not templated.
		if (! hasTemplateTokens){			
			for (Label aWordTiming : timings) {
				
				// Get the matching word timing (need it for scrolling)
				SubText aWord = null;		
				// Every timing needs a subtext with the same text and location; the matched
				// subtext drives scrolling.
				for (SubText word : wordTimings) {
					if (word.getName().equals(aWordTiming.getText()) && (word.getLocation() == aWordTiming.getLocation())) {
						aWord = word;
						break;
					}
				}		
				// Update the word-timing metadata
				aWordTiming.setLocation(aWord.getLocation());
				// Location is already equal by the match; only the length can change.
				aWordTiming.setLength(aWord.getLength());
						
				int location = aWordTiming.getLocation();
				int end = location + aWordTiming.getLength();
				ClickableWordsSpan aClickableSpan = new ClickableWordsSpan( aWordTiming, aWord );
				spannable.setSpan(aClickableSpan,location,end,android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				wordSpans.add(aClickableSpan);
			}
		}
		
		// Attribute set 0 gives fonts and base colors; sets 1 and 2 give the highlight colors.
		List<ColorBox> colorSpans = textAsset.getTextAttributes(0);
		Iterator colorSpanIterator = colorSpans.iterator();
		while (colorSpanIterator.hasNext()) {

			
			ColorBox aFrag = (ColorBox) colorSpanIterator.next();
			FontEntry fontEntry = aFrag.getFont();

			String fontName = fontEntry.getFontName();
			String fontPath = fontEntry.getFilePath();
			Typeface aTypeface = null;

			// find the font in the from the cached fonts
			// if not found, add it to the cache
			aTypeface = typefaceCache.get(fontName);
			
		    // The cache is static and keyed by font name only, so views share the first typeface
		    // loaded under a name.
		    try {
	    		if (aTypeface == null){
			    	aTypeface = Typeface.createFromFile(fontPath);
	    		}
	    		
		    } catch (Exception e) {
		        Log.e("AudioTextView", "Typeface.createFromFile " + fontName + " error: " + e.getMessage());
		    }

			// Only typefaces loaded from files are cached; the asset fallback is tried again each
			// time.
			if (aTypeface != null)
				typefaceCache.put(fontName, aTypeface);
			
			// Fallback chooses the bold asset by the "Bold" name suffix, then the system default.
			if (aTypeface == null) try {
				Log.w("AudioTextView", "Typeface " + fontEntry.getFontName() + " was not found in DB." );
				if (fontName.endsWith("Bold"))
			        aTypeface = Typeface.createFromAsset(context.getAssets(), "timesbd.ttf");
				else
			        aTypeface = Typeface.createFromAsset(context.getAssets(), "times.ttf");				
				if (aTypeface != null)
					Log.w("AudioTextView", "Typeface " + fontName + " created from System" );
			} catch (Exception e) {
		        Log.w("AudioTextView", "Typeface times could not be created. Please include times.ttf and timesbd.ttf in your assets folder" );
			}
			if (aTypeface == null) {
				Log.w("AudioTextView", "Typeface " + fontName + " could not created from system." );

				if (fontName.endsWith("Bold"))
					aTypeface = Typeface.DEFAULT_BOLD;
				else 
					aTypeface = Typeface.DEFAULT;
				
				Log.w("AudioTextView", "Default Type face is used" );
			}

			
			DisplayMetrics metrics = new DisplayMetrics();
	        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	        wm.getDefaultDisplay().getMetrics(metrics);
			boolean isLandscape = metrics.widthPixels > metrics.heightPixels;

	        double aFontScale = ((BookPagerActivity)context).book.getScale();
			
		    // The size is truncated before and after scaling, e.g. 20.7 becomes 20, and 20*1.5
		    // gives 30; the offset term scales with screen height over the reference height.
		    TypefaceStyleSpan aTypefaceSpan = new TypefaceStyleSpan(fontName, aTypeface, (int) ((int) aFrag.getScaledSize() * aFontScale) + (QBookApplication.getInstance().getFontSizeOffset() * metrics.heightPixels / QBookApplication.getInstance().getReferenceScreenHeight()) );
		    
			int color = aFrag.getColor();
			
			Log.d("AudioTextView", "Screen Height : " + metrics.heightPixels);
			
			Log.d("AudioTextView", "LineSpacingExtra : " + getLineSpacingExtra());
		
			setLineSpacing( QBookApplication.getInstance().getLineSpacing(), 1.0f);

			Map<Integer, Float> _customSpacing = ((BookPagerActivity)context).getCustomSpacing();
			// A per-page-element spacing overrides the application default.
			if (_customSpacing.containsKey(pageData.getId())){
					setLineSpacing( _customSpacing.get(pageData.getId()), 1.0f);
			}


			// Only the first paragraph style counts: 0 left, 1 center, 2 right, 4 none; other
			// values keep the current gravity.
			if(textAsset.getParagraphStyles().get(0).getAlignment() == 2){
				setGravity(Gravity.RIGHT);
			}
			
			if(textAsset.getParagraphStyles().get(0).getAlignment() == 0){
				setGravity(Gravity.LEFT);
			}
			if(textAsset.getParagraphStyles().get(0).getAlignment() == 1){
				setGravity(Gravity.CENTER);
			}
			if(textAsset.getParagraphStyles().get(0).getAlignment() == 4){
				setGravity(Gravity.NO_GRAVITY);
			}
			
			// Templated text gets one style from the first box with status 0, covering all but the
			// last character, and the loop stops there.
			if (hasTemplateTokens && aFrag.getStatus() == 0 && text.length() > 0) {
				spannable.setSpan(aTypefaceSpan, 0, text.length()-1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			    spannable.setSpan(new ForegroundColorSpan(color), 0, text.length()-1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			    break;
			} 

			if (! hasTemplateTokens) {
				ForegroundColorSpan aColorSpan = new ForegroundColorSpan(color);

				requestLayout();
				int location = aFrag.getLocation();
				int end = aFrag.getLength() + location;
				
				if(hasTemplateTokens){
					end = text.length() + location;
				} 
				spannable.setSpan(aTypefaceSpan, location, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				spannable.setSpan(aColorSpan, location, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				// Color the word that should be 'Play'
				for (ClickableWordsSpan aClickableSpan : wordSpans) {	
					// If the word corresponds to the transcription data 'play', then find aColor and set SPAN
					Label aWord = aClickableSpan.getTiming();
					// Words whose command starts with "play" are recolored with their set-0 color;
					// getCommand must not be null.
					if (aWord.getCommand().toLowerCase().startsWith("play")) {
						ForegroundColorSpan aPlayColorSpan = new ForegroundColorSpan(Color.parseColor(findColorForTiming(aWord, colorSpans)));
						spannable.setSpan(aPlayColorSpan, aWord.getLocation(), aWord.getLocation() + aWord.getLength(), android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
			}
		
		}
	}

	/**
	 * This method will schedule a sequence of events used to play back a portion 
	 * of the audio and sync highlighting of content. Highlighting is based on the 
	 * words from startElement to endElement.
	 * 
	 * @param startElement The first Outword to use
	 * @param endElement The last Outword to use
	 */
	public void scheduleSeekPlayback(Label startElement, Label endElement) {
		if (audioAsset == null)
			return;
		this.endElement	= endElement;
		
		Label startTime = null;
		Label endTime = null;
		//
		// Find the first and last word timings within the range
		Iterator<Label> it = timings.iterator();
		// With timings in ascending start order, startTime ends as the first word in range and
		// endTime as the last one.
		while (it.hasNext()) {
			Label aWord = it.next();
			
			//if word falls within our range of elements to consider
			if (aWord.getStartTime() >= startElement.getStartTime() && aWord.getStartTime() <= endElement.getStartTime()) {
				if (startTime != null) {
					if (aWord.getStartTime() > startTime.getStartTime()) {
						endTime = aWord;
						continue;
					}
					
					// if we ended up here, this subword's time is not later than the first word
					if(endTime != null)
						startTime = endTime;
					
					endTime = startTime;
				}
				startTime = aWord;
			}
		}

		
		// A single word in range is both start and end.
		if (startTime != null && endTime == null) {
			endTime = startTime;	
		}
		
		// With no word in range, nothing is scheduled and no state changes.
		if (startTime == null && endTime == null) return;
		
		
		this.startTiming   = startTime;
		this.endTiming  = endTime;
			
		// Tells playAudio and onPrepared to keep highlights and seek instead of playing from the
		// block start.
		seekPending = true;
		startTask = getDelayedStartTask();

		// Usually 0; e.g. a start element at 3.2 s and a first word at 3.5 s give 300 ms. Needs
		// the handler to exist.
		double delay =  startTiming.getStartTime() -  startElement.getStartTime();
		
		handler.postDelayed(startTask, Math.round(delay*1000));
	}
	
	
	/**
	 * Create a runnable to remove the given text span. 
	 * 
	 * @param span The span to create a removal task for
	 * @return the generated task to remove the text span
	 */
	public Runnable createRemoveSpanTask(final ForegroundColorSpan span) {
		// Removing a span also allows the activity to stop again.
		if (pendingTasks == null)
			pendingTasks = new ArrayList<Runnable>();
		Runnable task = new Runnable() {
			@Override
			public void run() {
				((BookPagerActivity)getContext()).setCanStop( true );
				((Spannable) getText()).removeSpan(span);
			}
		};
		pendingTasks.add(task);
		return task;
	}

	/**
	 * Add all of the word highlight tasks to handler objects
	 */
	public void scheduleWordHighlights() {
		// Removals are relative to this call; each secondary span is removed its duration after it
		// appears, e.g. offset 500 and time 400 give on at 500 ms and off at 900 ms.
		Handler aHandler = new Handler();
		
		Iterator<TimedHighlight> wit = timedHighlights.iterator();
		while (wit.hasNext()) {
			TimedHighlight timedHighlight = wit.next();
			aHandler.postDelayed(createRemoveSpanTask(timedHighlight.span), timedHighlight.time);
		}
		
		for (final TimedWordHighlight highlight : wordHighlights) {
			Runnable task = new Runnable() {
				@Override
				public void run() {
					spannable.setSpan(highlight.span, highlight.timing.getLocation(), highlight.timing.getLocation() + highlight.timing.getLength(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					aHandler.postDelayed(createRemoveSpanTask(highlight.span), highlight.time);
				}
			};
			highlightTasks.add(new HighlightTask(aHandler, task));
			aHandler.postDelayed(task, highlight.offset);
		}
	}
	
	/**
	 * Start Audio from the beginning
	 * 
	 * @param onComplete 	Object to be notified when the audio is prepared
	 */
	public void startPlayback(OnPreparedListener onComplete) {
		if (audioAsset != null)
			playAudio(onComplete, audioAsset.getId(),false);
	}

	/**
	 * Start audio playback
	 * 
	 * @param onComplete Object to be notified when the audio is prepared
	 * @param startPointAssetId the id of the audio asset to play
	 * @param useDefaultAudio true to play the bundled audio even when a recording is used
	 */
	public void playAudio(OnPreparedListener onComplete, int startPointAssetId, boolean useDefaultAudio ) {
		// During a pending seek, spans already applied for the range and the current player state
		// are kept.
		if (!seekPending)
			removeAppliedSpans();
		if (!seekPending)
			stopAudio();
		
		
		Uri aFile = null;
		
		useBuiltInAudio = shouldUseDefaultAudio();
		// useDefaultAudio forces the bundled asset even when a recording would be used.
		if (useBuiltInAudio || useDefaultAudio)
		{
			aFile = Uri.parse("content://" + packageName + contentPath + "?id=" + startPointAssetId); 
		}
		else
		{
			aFile = Uri.fromFile(getRecordedAudioFile());
		}
		

		// The player is shared, so reset below discards whatever another view had loaded. With no
		// player nothing is broadcast and nothing plays.
		MediaPlayer mediaPlayer = SharedMediaPlayers.getEffectPlayer();

		if (mediaPlayer == null)
		{
			return;
		}

		
		try {
			// Every registered view receives this, this view included, and clears its pending
			// tasks in response.
			Intent aIntent = new Intent("QBookNotification.action.AudioViewWillStartPlayinf");
			aIntent.putExtra("message", "This is my message!");
			LocalBroadcastManager.getInstance(getContext()).sendBroadcast(aIntent);
			
			
			mediaPlayer.reset();
			mediaPlayer.setDataSource(getContext(), aFile);
			// Set before prepare so the prepared callback goes to the caller; the completion
			// listener set after prepare can be replaced in onPrepared.
			mediaPlayer.setOnPreparedListener(onComplete);
			mediaPlayer.setLooping(false);
			mediaPlayer.prepare();
			// Only a recording restarts auto play when it completes.
			mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer aPlayer) {
					if (!useBuiltInAudio) 
					{
						if (context != null )
						{
							if (context instanceof BookPagerActivity) {
								((BookPagerActivity)context).startAutoPlay();
							}

						}
						
					}
				}
			});
			
			((BookPagerActivity)getContext()).setCanStop( false );

		} catch (Exception e) { e.printStackTrace();}
			
	}
	
	
	/**
	 * Clear all highlights for the current text
	 */
	public void clearAllHighlights() {
		// Only cancels queued tasks; spans already on the text stay until removeAppliedSpans or
		// their removal tasks run.
		cancelPendingTasks();
		prepareSpannableText();
	}
	
	private void cancelHighlightTasks() {
		if (highlightTasks!=null)
		{
			// Each task is removed from the handler it was posted on; entries stay in the list,
			// and removing them again has no effect.
			for (HighlightTask highlightTask: highlightTasks) {
				highlightTask.handler.removeCallbacks(highlightTask.task);
			}	
		}
	}	
	/**
	 * Clear any pending tasks if there are any
	 */
	private void cancelPendingTasks() {
		// Removes only from 'handler'. The list is set to null and rebuilt lazily by the create
		// methods.
		if (pendingTasks != null) {
			for (Runnable aTask : pendingTasks) {
				handler.removeCallbacks(aTask);	
			}
			pendingTasks = null;
		}		
	}
	/**
	 * Stop the current audio.
	 */
	public void stopAudio() {
		stopAudioPlayback(true);
	}
	
	/**
	 * Stop Text Animation
	 * 
	 * @param shouldRemoveTextAnimation to remove text animation
	 */
	private void stopAudioPlayback(boolean shouldRemoveTextAnimation ) {
		Log.i("AudioTextView", "stopTextAudioAnimation: shoudRemoveTextAnimation: " + shouldRemoveTextAnimation );

		if (shouldRemoveTextAnimation)
		{
			clearAllHighlights();
			cancelHighlightTasks();
		}
		
		// The shared player is reset even when not playing; clearing the prepared listener keeps a
		// late onPrepared from starting it.
		MediaPlayer mediaPlayer = SharedMediaPlayers.getEffectPlayer();

		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.reset();
			mediaPlayer.setOnPreparedListener(null);
		}
		
		// The try covers the case where the handler has not been created yet.
		if (startTask != null) {
			try {
				handler.removeCallbacks(startTask);
			} catch (Exception e) {
			}
		}
		
	}

	/**
	 * Track the given character style, so that it may be removed later
	 * @param span the character style to track
	 */
	public void trackSpan(CharacterStyle span) {
		appliedSpans.add(span);
	}
	
	/**
	 * Clean up notification of changes
	 */
	public void unregisterReceiver() {
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
		if (broadcastManager != null && notificationReceiver != null)
			broadcastManager.unregisterReceiver(notificationReceiver);
	}
	


	public BookPagerActivity getActivity() {
		return (BookPagerActivity)getContext();
	}



	/**
	 * The highlight task is used to start the word highlighting after any delays
	 * that might have been issued have elapsed
	 * @return the highlight task
	 */
	public Runnable getDelayedHighlightText() {
		// A new runnable per call, so each posting can be removed on its own.
		return new Runnable() {
			public void run() {
				Log.i("AudioTextView", "Animation will start on page " + getPageNumber() );
				startWordHighlighting();
			}
		};
	}
	/**
	 * The start task is used to trigger playback after any delays that
	 * might have been issued have elapsed
	 * @return the start task
	 */
	public Runnable getDelayedStartTask() {
		return new Runnable() {
			public void run() {
				Log.i("AudioTextView", "Animation will start on page " + getPageNumber() );
				startPlayback(AudioTextView.this);
			}
		};
	}
	

	/**
	 * Get the page number used to create this view
	 * @return the page number this is on
	 */
	public int getPageNumber() {
		return pageNumber;
	}

	/**
	 * Get the spannable text for this view
	 * @return the spannable text object
	 */
	public Spannable getSpannableText() {
		return spannable;
	}

	/**
	 * Get the text asset for this text view 
	 * @return the database asset of type 'text'
	 */
	public DatabaseAsset getTextAsset() {
		return textAsset;
	}

	/**
	 * Getter for 'timings'
	 * @return the timings for each word in this view
	 * @see timings
	 */
	public List<Label> getTimmings() {
		return timings;
	}



	/**
	 * Complete a single clip of our audio playback
	 * 
	 * @param localAudioPlayer The media player that has finished
	 */
	@Override
	public void onCompletion(MediaPlayer localAudioPlayer) {
		// A completed clip only drops the info listener.
		localAudioPlayer.setOnInfoListener(null);
		Spannable s = (Spannable)getText();
	}
	
	
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getContext());
		broadcastManager.unregisterReceiver(notificationReceiver);
		// The shared player is stopped when this view leaves the window, whichever view started
		// it.
		MediaPlayer effectPlayer = SharedMediaPlayers.getEffectPlayer();
		
		if (effectPlayer.isPlaying())
		{
			effectPlayer.stop();
		}
	}


	/* Once playback is ready to be started ; track the highlight timers */
	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {

		// Only one stop task and one page stop task may be pending; tasks from an earlier
		// preparation are dropped before new ones are scheduled.
		if (stopTask != null) {
			handler.removeCallbacks(stopTask);
			stopTask = null;
		}
		
		if (stopAudioTask != null) {
			handler.removeCallbacks(stopAudioTask);
			stopAudioTask = null;
		}

		// Auto play starts from the current position without a seek and stops after the activity's
		// highlight time in ms.
		if (((BookPagerActivity)context).isAutoPlaying()) {
			
			int highlightTimeInMS = ((BookPagerActivity)context).getHighlightTimeMs();
			stopTask = createTimingTask(null, MODE_STOP);
	        handler.postDelayed(stopTask, highlightTimeInMS);
			((BookPagerActivity) context).pauseSignLanguage();
			mediaPlayer.start();
			
			Log.i("AudioTextView", "Play Audio: mediaPlayer");
			
			return;
		}
		
		if (seekPending) {
			seekPending  = false;
			// Span from the first word's start to the last word's end, e.g. 3.5 s start and a last
			// word at 5.0 s lasting 0.8 s gives 2.3 s.
			double playDuration = (endTiming.getStartTime() + endTiming.getDuration()) - startTiming.getStartTime();
			
			mediaPlayer.seekTo( (int) Math.round(startTiming.getStartTime() *1000 ));
			PageFragment page = ((BookPagerActivity)getContext()).getCurrentFragment();
			if (page != null) {
				page.scheduleAnimations((int) (startTiming.getStartTime() * 1000), (int) ((endTiming.getStartTime() + endTiming.getDuration()) * 1000));
			}
			// Playback starts only once the seek has finished, so audio begins at the word and not
			// at the old position.
			mediaPlayer.setOnSeekCompleteListener( new OnSeekCompleteListener() {
				
				public void onSeekComplete( MediaPlayer mPlayer) {
					// Cleared first so this listener fires for this seek only.
					mediaPlayer.setOnSeekCompleteListener( null );
					
					mediaPlayer.start();
					((BookPagerActivity)getContext()).setCanStop( true );
					Log.i("AudioTextView", "Play Audio: will stop in: " + playDuration + " seconds");
					stopTask = createTimingTask(null, MODE_STOP);
					handler.postDelayed(stopTask, Math.round( playDuration * 1000 ));

					PageFragment page = ((BookPagerActivity)getContext()).getCurrentFragment();
					stopAudioTask = page.getStopPlaybackRunnable();
					// Measured to the end of the requested endElement, not endTiming, and counted
					// from the first word actually played.
					handler.postDelayed(stopAudioTask, Math.round((endElement.getStartTime() + endElement.getDuration() - startTiming.getStartTime() ) * 1000));
			  } 
			});
			return;
		}


		// Track completion using mediaplayer;
		mediaPlayer.setOnCompletionListener(this);
		
		if (useBuiltInAudio)
		{
			// Bundled audio is moved to the block's first word time; a recording plays from 0.
			mediaPlayer.seekTo( (int) Math.round(firstStartTime*1000) );
		}
		else
		{
			Spannable s = (Spannable) getText();
		}

		try {
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.start();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set tthe parent word object
	 * @param startLocation the location of the parent word
	 */
	public void setParentWordStartLocation(int startLocation) {
		// Used by child highlights with pos > 0 and must be set before those tasks run.
		parentWordStartLocation = startLocation;
	}

	/**
	 * Set the subtext timings for the clicked word
	 * 
	 * @param subWordTimings the list of subwords for a given clicked word
	 */
	public void setSubTextsClickedWord(List<SubText> subWordTimings) {
		this.subWordTimings = subWordTimings;
	}
	
	/**
	 * Only replaces the reference; the text and spans stay as built until loadPageContent runs
	 * again, and it does not rebuild the color span lists.
	 */
	public void setTextAsset(DatabaseAsset textAsset) {
		this.textAsset = textAsset;
	}
	
	/**
	 * Metadata object used to encapsulate a scheduled highlight task
	 */
	public class HighlightTask {
		/**
		 * The handler used to schedule the event, may be 'null'
		 */
		public Handler handler = null;
		/**
		 * The task to execute, should be defined.
		 */
		public Runnable task;
		
		/**
		 * The only constructor available
		 * 
		 * @param newHandler the handler to use for scheduling
		 * @param newTask the text to schedule
		 */
		public HighlightTask(Handler newHandler, Runnable newTask) {
			handler = 	newHandler;
			task = newTask;
		}
	}
	
	/**
	 * The stop audio task created by the page fragment, may be 'null'
	 */
	private Runnable stopAudioTask;
	/**
	 * The task that stops the playback once the highlight time has elapsed
	 */
	private Runnable stopTask;
	
	/**
	 * Class to maintain the time to hide and the text span
	 */
	private class TimedHighlight {
		/**
		 * Milliseconds after scheduling at which the span is removed.
		 */
		public int time;
		public ForegroundColorSpan span;
		
		/**
		 * This is the only used constructor. Used to track the span and the time.
		 * 
		 * @param newSpan The ForegroundColorSpan to us
		 * @param newTime The time to unHighlight
		 */
		public TimedHighlight(ForegroundColorSpan newSpan, int newTime) {
			time = newTime;
			span = newSpan;
		}
	};
	
	/**
	 * Class to use for tracking the offset to use for displaying highlights
	 */
	private class TimedWordHighlight extends TimedHighlight {
		/**
		 * Milliseconds after scheduling at which the span is applied; time is then how long it
		 * stays.
		 */
		public int offset;
		public Label timing;

		/**
		 * The constructor for this object
		 * 
		 * @param newSpan The span for highlighting
		 * @param newTime The hide time
		 * @param newOffset The offset to use for displaying
		 * @param newTiming The timing metadata used to create this object
		 */
		public TimedWordHighlight(ForegroundColorSpan newSpan, int newTime, int newOffset, Label newTiming) {
			super(newSpan, newTime);
			offset = 	newOffset;
			time = newTime;
			timing = newTiming;
		}
		
	};
}
