/*
 * Tests narration recording. The reader's record panel starts RecordActivity, whose countdown ends
 * with the recorder writing page 1's first segment. The dialog opened by the stop button offers
 * continue, start again or finish, and finishing leaves recording_en_1.mp4. Because Robolectric's
 * MediaRecorder writes no file, record() copies a real segment from the test resources to the
 * recorder's output path. samples() counts the segments' audio samples with mp4parser, so a merged
 * file can be checked against whole multiples of one segment.
 */
package com.welbebex.android.qbook.activities;

import static com.welbebex.android.qbook.Reader.idle;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.welbebex.android.qbook.Reader;
import com.welbebex.android.qbook.TAN0006a.MainActivity;
import com.welbebex.android.qbook.TAN0006a.R;
import com.welbebex.android.qbook.views.SharedMediaPlayers;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@RunWith(RobolectricTestRunner.class)
public class RecordActivityTest {

	@Rule
	public final TestRule pagesLoaded = Reader.PAGES_LOADED;

	// A real AAC segment of 0.3 s (made once with ffmpeg): what a device's MediaRecorder would have written
	private static final String SEGMENT = "/segment.m4a";

	/**
	 * Reads only the first track, which the test files' single audio track satisfies; a file with
	 * no tracks would throw here.
	 */
	private static int samples(String path) throws Exception {
		return MovieCreator.build(path).getTracks().get(0).getSamples().size();
	}

	// The reader's menu button, then the menu's RECORDING button
	private static View openRecordPanel(MainActivity reader) {
		reader.menuButton.performClick();
		idle(500);
		reader.getWindow().getDecorView().findViewWithTag("RECORDING:OFF").performClick();
		idle(500);
		return reader.findViewById(R.id.left_drawer_2);
	}

	// The record panel's button starts RecordActivity; its countdown ends in the recorder recording segment 1
	private static RecordActivity startRecording(MainActivity reader) {
		// The permission is granted before the click, so the record button runs with RECORD_AUDIO
		// already held.
		shadowOf(reader.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		openRecordPanel(reader).findViewById(R.id.btnRecord).performClick();
		Intent intent = shadowOf(reader).getNextStartedActivity();
		RecordActivity recording = Robolectric.buildActivity(RecordActivity.class, intent).setup().get();
		// A 3500 ms wait, which the test needs to pass the countdown so that the recorder is
		// recording when this returns.
		idle(3500);
		return recording;
	}

	// Robolectric's MediaRecorder writes nothing: the segment goes where the recorder writes
	private static File record(RecordActivity recording) throws Exception {
		// recording.recorder.recorder is the wrapped MediaRecorder; its shadow reports the path
		// the activity set as the output file.
		File segment = new File(shadowOf(recording.recorder.recorder).getOutputPath());
		try (InputStream in = RecordActivityTest.class.getResourceAsStream(SEGMENT)) {
			// REPLACE_EXISTING overwrites whatever already sits at the output path.
			Files.copy(in, segment.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return segment;
	}

	// The stop button pauses the recording and asks how to go on
	private static void stopAndChoose(RecordActivity recording, int button) {
		recording.stopButton.performClick();
		// After stop the shadow is back in its initial state, so the recorder was really stopped
		// and not merely paused.
		assertEquals(ShadowMediaRecorder.STATE_INITIAL, shadowOf(recording.recorder.recorder).getState());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		idle(100);
	}

	private static void waitUntilClosed(RecordActivity recording) throws InterruptedException {
		// Polls up to 500 times, each round idling the looper 10 ms and sleeping 10 ms of real
		// time, so work done outside the main looper can end too; the whole wait comes to about 10
		// s.
		for (int i = 0; i < 500 && !recording.isFinishing(); i++) {
			idle(10);
			Thread.sleep(10);
		}
		assertTrue(recording.isFinishing());
	}

	@Test
	public void twoSegmentsOfPage1MergeIntoTheNarrationThatPlays() throws Exception {
		MainActivity reader = Reader.start();
		RecordActivity recording = startRecording(reader);
		File first = record(recording);
		// POSITIVE continues with a new segment; NEGATIVE then finishes and merges.
		stopAndChoose(recording, BUTTON_POSITIVE);
		File second = record(recording);
		stopAndChoose(recording, BUTTON_NEGATIVE);
		waitUntilClosed(recording);

		File merged = new File(first.getParentFile(), "recording_en_1.mp4");
		// Both segment files are deleted once the merge is done.
		assertFalse(first.exists() || second.exists());
		String segment = new File(getClass().getResource(SEGMENT).toURI()).getPath();
		// Two copies of the same segment, so the merged track holds exactly twice the samples of
		// one.
		assertEquals(2 * samples(segment), samples(merged.getPath()));

		// With the panel's on/off button clicked, auto-play plays the merged file through the
		// effect player.
		openRecordPanel(reader).findViewById(R.id.btnOnOff).performClick();
		reader.startAutoPlay();
		idle(1500);
		assertEquals(DataSource.toDataSource(reader, Uri.fromFile(merged)),
				shadowOf(SharedMediaPlayers.getEffectPlayer()).getDataSource());
	}

	@Test
	public void aRecordingEndsByItselfAtItsTimeLimit() throws Exception {
		MainActivity reader = Reader.start();
		RecordActivity recording = startRecording(reader);
		File first = record(recording);
		// Advances the clock by 30100 ms with no button pressed; the activity must then close and
		// merge by itself.
		idle(30100);
		waitUntilClosed(recording);
		assertTrue(new File(first.getParentFile(), "recording_en_1.mp4").exists());
	}

	@Test
	public void stopDialogContinuesStartsAgainOrFinishes() throws Exception {
		MainActivity reader = Reader.start();
		RecordActivity recording = startRecording(reader);
		File first = record(recording);

		// continue: segment 1 kept, segment 2 recording
		stopAndChoose(recording, BUTTON_POSITIVE);
		ShadowMediaRecorder recorder = shadowOf(recording.recorder.recorder);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
		File second = new File(recorder.getOutputPath());
		// A continued recording writes its next segment under the segment's number, _2 here.
		assertEquals("recording_en_1_2.mp4", second.getName());
		assertTrue(first.exists());
		record(recording);

		// start again: the segments are dropped, segment 1 recording anew
		stopAndChoose(recording, BUTTON_NEUTRAL);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
		// Starting again reuses segment 1's path after both earlier segments were deleted.
		assertEquals(first.getPath(), recorder.getOutputPath());
		assertFalse(first.exists() || second.exists());
		record(recording);

		// finish: the new take alone becomes page 1's recording and the activity closes
		stopAndChoose(recording, BUTTON_NEGATIVE);
		waitUntilClosed(recording);
		// Only the last take survives, so the result has the sample count of a single segment.
		assertEquals(samples(new File(getClass().getResource(SEGMENT).toURI()).getPath()),
				samples(new File(first.getParentFile(), "recording_en_1.mp4").getPath()));
	}
}
