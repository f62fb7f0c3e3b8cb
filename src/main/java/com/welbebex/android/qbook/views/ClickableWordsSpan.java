package com.welbebex.android.qbook.views;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;

import com.welbebex.android.qbook.model.DatabaseAsset;
import com.welbebex.android.qbook.model.FilterSettings;
import com.welbebex.android.qbook.model.Label;
import com.welbebex.android.qbook.model.SubText;

import java.util.List;

/**
 * One span per word. A single tap plays the word after a 325 ms wait. A second tap within 325 ms
 * plays the word's children one after another through onPrepared.
 */
public class ClickableWordsSpan extends ClickableSpan implements MediaPlayer.OnPreparedListener {
	
	private Label timing = null;
	public SubText wordStart = null;
	private AudioTextView view = null;
	
	private boolean clicked = false;
	private boolean spoken = false;
	private int wordIndex = 0;		// the current speaking index
	private int lettersSpoken = 0;	// number of letters speaking so far
	private long lastClickTime;

	
	public ClickableWordsSpan(Label timing, SubText wordStart) {
		super();
		this.timing = timing;
		this.wordStart = wordStart;
	}
	
	public Label getTiming() {
		return timing;
	}
	
	public void resetSpoken() { 
		this.spoken = false;
	}

	@Override
	public void onClick(final View widget) {
		
		Boolean wordTouchable = true;
		Boolean letterTouchable = true;
		if (widget instanceof AudioTextView) {
			AudioTextView atv = (AudioTextView)widget;
			FilterSettings settings = atv.getActivity().getFilterSettings();
			// A caption starting with "play" names an asset whose file is played instead
			if (this.timing.getCommand().toLowerCase().startsWith("play")) {
				// The command needs at least three ';'-separated fields or this throws. The last
				// asset with matching info wins, and with no match nothing plays, but the click
				// still ends here.
				String addInfo = this.timing.getCommand().split(";")[2];
				String fn = "";
				List<DatabaseAsset> assets = atv.getActivity().getAudioElement().getAssets();
				for (DatabaseAsset a : assets) {
					Log.i("ClickableWordsSpan","AssetAddInfo: " + a.getAdditionalInfo() + " / " + addInfo);
					if (a.getAdditionalInfo().equals(addInfo))
						fn = a.getFilename();
				}
				if (fn.length() > 0)
					atv.getActivity().playAssetFile(fn);
				
				return;
			}
			wordTouchable = settings.getWordTouchable();
			letterTouchable = settings.getLetterTouchable();
		}
		
		widget.getParent();
		
		// lastClickTime starts at 0, so the first tap always takes the single-tap branch.
		long clickTime = System.currentTimeMillis();
	    long diff = clickTime - lastClickTime;

		// If already clicked once and click happened within 325 milliseconds, speak letter by letter
		if(diff<=325)
		{
			// Setting clicked cancels the word playback queued by the first tap, because that
			// message checks this flag. With letters disabled, a double tap therefore plays
			// nothing.
			this.clicked = true;
			if (!letterTouchable)
				return;
			//if the whole text block is being spoken then highlite it
			if(this.timing.getText().length()>0)
			{
				// spoken makes onCompletion continue through the remaining children. With empty
				// text only the first child plays.
				this.spoken = true;
			}
			// Set the initial word being spoken to be the first word
			wordIndex = 0;
			lettersSpoken = 0;
			// The children of the clicked word
			final List<SubText> subTexts = this.wordStart.getChildren();
			// Pass the assets and start the playing
			if(subTexts.size()>0) {
				// Pass all parent's children
				view = (AudioTextView) widget;
				view.setSubTextsClickedWord(subTexts);
				// Pass the position of where the clicked parent word begins
				SubText stx = subTexts.get(0);
				view.setParentWordStartLocation(stx.getLocation());
				// Play word audio
				view.playAudio(this, subTexts.get(0).getAssetId(),true);
			}
		}
		// Single click: play the whole word unless a second click follows in time
		else {
			final Boolean touchEnabled = wordTouchable;
			this.clicked = false;
			final ClickableWordsSpan self = this;
			Handler handler = new Handler() {
				public void handleMessage(Message msg) {
					if (!ClickableWordsSpan.this.clicked && touchEnabled) {
						
						if ((wordStart.getAssetId() != 0)) {
							spoken = false;
							view = (AudioTextView)widget;
							Log.i("ClickableWordsSpan", "Word clicked: " + timing.getText());
							view.playAudio(self, wordStart.getAssetId(), true);
						}
					}
				}
			};
			int timeUntilTimeout = 325;
			handler.sendMessageDelayed(new Message(), timeUntilTimeout);
		}
		
		// Updated in both branches, so a third tap within 325 ms of the second also counts as a
		// double tap.
		lastClickTime = clickTime;
	}

	@Override
	public void onPrepared(final MediaPlayer player) {

		player.start();
		// view is assigned in onClick before playAudio, so it is set by the time playback is
		// prepared.
		Handler handler = view.getHandler();
		final List<SubText> subTexts = wordStart.getChildren();
		handler.post(view.createHighlightTask(timing, AudioTextView.MODE_HIGHLIGHT, spoken, wordIndex));

		final ClickableWordsSpan self = this;
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// If clicked then spell out letter
				if(spoken) { 
					SubText subText = null;
					Log.d("ClickableWordsSpan", "OnCompletion: totalLettersSpoken: " + lettersSpoken + " textTiming.getName().length():  " + timing.getText().length());		
					subText = subTexts.get(wordIndex);
					// Add the length of the prior word only when it is reached and not before
					if(wordIndex >= 1) {
						lettersSpoken += subText.getLength();
					}
					// Continue while not all letters of the text block have been spoken
					if(lettersSpoken < timing.getText().length() && wordIndex + 1 < subTexts.size()) {
						wordIndex++;
						// Play the next child that has audio, skipping the ones without
						Boolean breakWhile = false;
						// Children without audio (asset 0) only add their length. Running out of
						// children or letters clears the highlight.
						while(!breakWhile) {
							subText = subTexts.get(wordIndex);
							if(subText.getAssetId() > 0) {
								breakWhile = true;
								player.stop();
								Log.i("ClickableWordsSpan", "Playing speelingIndex: " + wordIndex + " assetID: " + subTexts.get(wordIndex).getAssetId());
								view.playAudio(self,subTexts.get(wordIndex).getAssetId(), true);
							} else {
								lettersSpoken += subText.getLength();
								wordIndex++;
								if ((wordIndex < subTexts.size()) && (lettersSpoken < timing.getText().length())) {
									continue;
								}
								breakWhile = true;
								// put back to no color
								handler.post(view.createTimingTask(null, AudioTextView.MODE_CLEAR));
								self.spoken = false;
							}
						}
					} else {
						// put back to no color
						handler.post(view.createTimingTask(null, AudioTextView.MODE_CLEAR));
						self.spoken = false;
					}
				} else {
					handler.post(view.createTimingTask(null, AudioTextView.MODE_CLEAR));
				}
			}
		});
	}

	@Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(false);  
        // No underline or background, so clickable words look like plain text.
        ds.bgColor = 0; 
	}
}
