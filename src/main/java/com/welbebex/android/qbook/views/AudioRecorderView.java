/*
 * Records microphone audio into numbered MP4 segment files and draws a level meter and a progress
 * bar on a translucent surface above the window. Each segment starts a CountDownTimer that, every
 * 50 ms, reads the recorder's peak amplitude, moves the right edges of shared rectangles and wakes
 * a drawing thread waiting on the surface holder's monitor. That thread repaints 24 meter cells
 * and the progress track from those rectangles. surfaceCreated must run first, since it measures
 * the surface, lays out the rectangles and starts the thread. A recording begins with
 * startNewRecording, can continue with stopRecording followed by nextSegment, and mergeRecordings
 * appends all segments into one file, then deletes them.
 */
package com.welbebex.android.qbook.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.media.MediaRecorder;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.welbebex.android.qbook.ActivityHost;
import com.welbebex.android.qbook.QBookApplication;
import com.welbebex.android.qbook.AppMarker;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * View that records audio in segments and draws the recording level and progress on a <code>SurfaceView</code>.
 */

@SuppressLint("ViewConstructor")
public class AudioRecorderView extends SurfaceView implements ActivityHost, SurfaceHolder.Callback, Runnable {

    /**
     * Its monitor is shared: onTick notifies on it and the draw thread waits on it between frames.
     */
    private final SurfaceHolder holder;
    /**
     * Created on the first startRecording and reused for later segments; resetRecorder returns it
     * to idle and surfaceDestroyed releases it.
     */
    public MediaRecorder recorder;
    /**
     * Part of every segment and merged file name, together with the current language.
     */
    private final int recordId;
    /**
     * Measured in surfaceCreated; while either size is zero the draw loop paints nothing.
     */
    private int surfaceHeight = 0;
    private int surfaceWidth = 0;
    /**
     * Draw-loop flag: set in surfaceCreated, cleared on surface destruction, timer finish and
     * merge.
     */
    private boolean running = false;
    private Thread drawThread = null;

    private final RectF backgroundRect;
    /**
     * onTick moves the right edges of this and peakMarkerRect; run colors each meter cell by
     * comparing it against them.
     */
    private final RectF levelRect;
    private final RectF averageLevelRect;
    private final RectF peakMarkerRect;

    /**
     * The bar paints cover three meter zones (green, orange, red), each with a plain and a darker
     * active shade; run picks one per cell.
     */
    private final Paint idleBarPaint;

    private final Paint warnBarPaint;

    private final Paint dangerBarPaint;

    private final Paint warnActiveBarPaint;

    /**
     * Gray, used for any cell whose right edge lies beyond the peak marker.
     */
    private final Paint inactiveBarPaint;

    private final Paint dangerActiveBarPaint;

    private final Paint activeBarPaint;

    private final Paint peakBarPaint;

    private final Paint strokePaint;

    private final Paint outlinePaint;

    private final Paint progressPaint;

    /**
     * Fills backgroundRect, which is drawn before progressRect so the progress fill sits on top of
     * the track.
     */
    private final Paint backgroundPaint;

    /**
     * Pixels of the track matching the share of _maxDurationMs used so far.
     */
    private float progressWidth;

    /**
     * Meter width that maps amplitude 0..1 to pixels; layoutWaveRects sets it, then run overwrites
     * it every frame.
     */
    private float waveWidth;

    /**
     * Total recording budget of 30 s: a new recording's timer length (plus 100 ms) and the
     * denominator of the progress fraction.
     */
    private static int _maxDurationMs = 30000;

    /**
     * Width of one meter cell, the level bar width divided by 48; onTick rounds levels to whole
     * multiples of it.
     */
    private float barStrokeWidth;

    private CountDownTimer _tickTimer;

    private final RectF progressRect;

    /**
     * Peak-hold level: rises at once, decays gradually, and stays within 0.02..0.99.
     */
    private float smoothedAmplitude = 0;

    /**
     * Holds millisUntilFinished from the last tick, i.e. the time left, which nextSegment reuses
     * as the next segment's timer length.
     */
    private long elapsedMillis = 0;

    /**
     * 1-based number appended to segment file names; delete and merge scan from 1 and stop at the
     * first missing number.
     */
    private int segmentIndex = 1;

    // Constructor
    public AudioRecorderView(Context context, int recordId) {
        super(context);
        // With the translucent format set below, this lets cleared areas of the surface show what
        // lies beneath it.
        this.setZOrderOnTop(true);

        // The context must be an Activity, otherwise this cast throws ClassCastException.
        Activity activity = (Activity) context;

        this.recordId = recordId;

        // Set up a new surface holder
        holder = this.getHolder();
        holder.setFormat(PixelFormat.TRANSLUCENT);
        // Registering here means surfaceCreated will run once the surface exists, which starts the
        // draw thread.
        holder.addCallback(this);

        // Init some vars we are going to need to start
        outlinePaint = new Paint();
        strokePaint = new Paint();
        backgroundPaint = new Paint();
        idleBarPaint = new Paint();
        warnBarPaint = new Paint();
        dangerBarPaint = new Paint();
        activeBarPaint = new Paint();
        warnActiveBarPaint = new Paint();
        dangerActiveBarPaint = new Paint();
        inactiveBarPaint = new Paint();
        peakBarPaint = new Paint();
        progressPaint = new Paint();
        new Path();

        backgroundRect = new RectF();
        progressRect = new RectF();

        peakMarkerRect = new RectF();
        levelRect = new RectF();
        averageLevelRect = new RectF();

        // Runs after every Paint exists because it configures them in place; rectangle layout
        // waits for the surface size.
        initPaints();
    }

    /**
     * Gets the audio file for the current segment.
     * Creates the recording folder if it does not exist.
     * @return The audio file.
     */
    private File getRecordingAudioFile() {
        //make documents dir
        String filePath = getContext().getExternalFilesDir(null).getAbsolutePath() + "/recording/";
        File documentsFolder = new File(filePath);

        if (!documentsFolder.exists()) {
            // Created on demand so the recorder's output path points into an existing directory.
            documentsFolder.mkdirs();
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
        // The same preference key and fallback are read in delete and merge, so all three build
        // matching names.
        String currentLanguage = prefs.getString("Main.CurrentLanguage", QBookApplication.getInstance().getDefaultLanguage());

        // E.g. language "en", recordId 7, segment 2 gives recording_en_7_2.mp4 in the app's
        // external files "recording" folder.
        return new File(documentsFolder, "recording_" + currentLanguage + "_" + this.recordId + "_" + this.segmentIndex + ".mp4");
    }

    /**
     * Lays out the rectangular areas used to draw the progress and the level of the amplitude of the recording.
     *
     * @param width
     *  The surface width.
     * @param height
     *  The surface height.
     */
    private void layoutWaveRects(float width, float height) {
        // Proportions come from a 950 by 185 reference layout scaled to the surface; at width 950
        // the bar starts at x 224 and is 670 wide.
        float levelBarX = 224f * width / 950f;
        float levelBarWidth = 670f * width / 950f;

        backgroundRect.left = levelBarX;
        // The progress track spans 60 to 79 of 185 height units, 19 px tall at height 185.
        backgroundRect.top = 60f * height / 185f;
        backgroundRect.bottom = 79f * height / 185f;
        backgroundRect.right = width * 890f / 950f;

        progressRect.left = levelBarX;
        progressRect.top = backgroundRect.top;
        progressRect.bottom = backgroundRect.bottom;
        // Starts with zero width at the track's left edge; onTick extends its right edge.
        progressRect.right = levelBarX;

        float blankTop = Math.round(0.35f * height);
        float barTop = Math.round(height * 0.07f);
        // E.g. height 200: blankTop 70, barTop 14, barBottom 84.
        float barBottom = blankTop + barTop;

        // At width 950: 670 / 48 ≈ 13.96 px per cell.
        barStrokeWidth = levelBarWidth / 48f;

        // The track width here (666 at width 950); run later replaces it with the 678-unit bar
        // width.
        waveWidth = (backgroundRect.right - levelBarX);
        strokePaint.setStrokeWidth(barStrokeWidth);

        // The level rectangles start with zero width at the bar's left edge until the first tick.
        peakMarkerRect.left = levelBarX;
        peakMarkerRect.top = barTop;
        peakMarkerRect.right = levelBarX;
        peakMarkerRect.bottom = barBottom;

        levelRect.left = levelBarX;
        levelRect.top = barTop;
        levelRect.right = levelBarX;
        levelRect.bottom = barBottom;

        averageLevelRect.left = levelBarX;
        averageLevelRect.top = barTop;
        averageLevelRect.right = levelBarX;
        averageLevelRect.bottom = barBottom;
    }

    /** Initiates the <code>Paint</code> objects to be used when drawing the canvas. **/
    private void initPaints() {
        outlinePaint.setColor(Color.BLACK);
        outlinePaint.setStrokeWidth(3);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        strokePaint.setColor(Color.BLACK);
        strokePaint.setStrokeWidth(5);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        backgroundPaint.setColor(Color.argb(255, 235, 255, 213));
        backgroundPaint.setStyle(Paint.Style.FILL);

        progressPaint.setColor(Color.BLACK);
        progressPaint.setStyle(Paint.Style.FILL);

        idleBarPaint.setColor(Color.GREEN);
        idleBarPaint.setStyle(Paint.Style.FILL);

        inactiveBarPaint.setColor(Color.GRAY);
        inactiveBarPaint.setStyle(Paint.Style.FILL);

        activeBarPaint.setColor(Color.argb(255, 0, 185, 0));
        activeBarPaint.setStyle(Paint.Style.FILL);

        warnBarPaint.setColor(Color.argb(255, 255, 146, 0));
        warnBarPaint.setStyle(Paint.Style.FILL);

        warnActiveBarPaint.setColor(Color.argb(255, 199, 114, 0));
        warnActiveBarPaint.setStyle(Paint.Style.FILL);

        dangerBarPaint.setColor(Color.RED);
        dangerBarPaint.setStyle(Paint.Style.FILL);

        dangerActiveBarPaint.setColor(Color.argb(255, 203, 0, 0));
        dangerActiveBarPaint.setStyle(Paint.Style.FILL);

        peakBarPaint.setColor(Color.argb(255, 0, 102, 0));
        peakBarPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Awakens the thread that draws the amplitude level.
     */
    private void wakeDrawThread() {
        synchronized (holder) {
            // notify needs the holder's monitor; it ends the draw thread's wait early so each 50
            // ms tick yields a frame.
            holder.notify();
        }
    }

    /**
     * Deletes the recorded segment files of this recording.
     */
    private void deleteOldRecordings() {
        String filePath = getContext().getExternalFilesDir(null).getAbsolutePath() + "/recording/";
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
        String currentLanguage = prefs.getString("Main.CurrentLanguage", QBookApplication.getInstance().getDefaultLanguage());

        File documentsFolder = new File(filePath);
        File recordingFile;
        boolean hasMoreRecordings = true;

        if (documentsFolder.exists()) {
            // Delete segments until one is missing, at most 50 segments
            for (int i = 1; i <= 50; i++) {
                recordingFile = new File(documentsFolder, "recording_" + currentLanguage + "_" + this.recordId + "_" + i + ".mp4");

                if (!recordingFile.exists()) {
                    hasMoreRecordings = false;
                } else {
                    recordingFile.delete();
                }

                if (!hasMoreRecordings) {
                    break;
                }
            }
        }
    }

    /**
     * Makes the draw thread to wait on a signal for defined waiting time.
     */
    private void waitFrame() {
        try {
            // Must run while holding the holder's monitor, as run does; wait releases it so onTick
            // can notify, and the 2.5 s bound still forces a frame.
            holder.wait(2500);
        } catch (InterruptedException ex) {
            Log.e("AudioRecorderView", ex.getMessage());
        }
    }

    /**
     * Merges the tracks of the recorded segments into a single file and deletes the segments.
     */
    public void mergeRecordings() {
        // Stops the draw loop before the merge.
        running = false;
        String filePath = getContext().getExternalFilesDir(null).getAbsolutePath() + "/recording/";
        List<Movie> movies = new ArrayList<Movie>();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
        String currentLanguage = prefs.getString("Main.CurrentLanguage", QBookApplication.getInstance().getDefaultLanguage());

        File documentsFolder = new File(filePath);
        File mergedFile;
        File recordingFile;
        boolean hasMoreRecordings = true;

        try {
            if (documentsFolder.exists()) {

                // Segments are collected in index order, which sets the concatenation order of the
                // merged track.
                for (int i = 1; i <= 50; i++) {
                    recordingFile = new File(documentsFolder, "recording_" + currentLanguage + "_" + this.recordId + "_" + i + ".mp4");

                    if (!recordingFile.exists()) {
                        hasMoreRecordings = false;
                    } else {
                        Log.i("KIWA_I", recordingFile.getPath());
                        Log.i("KIWA_I", recordingFile.getAbsolutePath());
                        // Parses each segment with mp4parser; an IOException here skips the rest
                        // of the merge, yet the segments are still deleted below.
                        movies.add(MovieCreator.build(recordingFile.getPath()));
                    }

                    if (!hasMoreRecordings) {
                        break;
                    }
                }
            }

            if (movies.size() > 0) {
                List<Track> videoTracks = new LinkedList<Track>();
                List<Track> audioTracks = new LinkedList<Track>();

                Container mp4file;

                for (Movie m : movies) {
                    for (Track t : m.getTracks()) {
                        // Tracks are split by handler type; startRecording configures audio only,
                        // so the audio list is the one filled.
                        if (t.getHandler().equals("soun")) {
                            audioTracks.add(t);
                        }
                        if (t.getHandler().equals("vide")) {
                            videoTracks.add(t);
                        }
                    }
                }

                Movie resultingMovie = new Movie();

                if (audioTracks.size() > 0) {
                    // AppendTrack joins the samples of every segment's audio track, in list order,
                    // into one track.
                    resultingMovie.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
                }
                if (videoTracks.size() > 0) {
                    resultingMovie.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
                }

                // Drops the segment suffix, e.g. recording_en_7.mp4.
                mergedFile = new File(documentsFolder, "recording_" + currentLanguage + "_" + this.recordId + ".mp4");
                mp4file = new DefaultMp4Builder().build(resultingMovie);
                FileChannel fc = new RandomAccessFile(mergedFile, "rw").getChannel();
                mp4file.writeContainer(fc);
                fc.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // Runs whether or not the merge succeeded.
        this.deleteOldRecordings();
    }

    /**
     * Draws the audio amplitude level in the surface holder.
     */
    @Override
    public void run() {
        while (running) {
            synchronized (holder) {

                if(this.holder == null || !this.holder.getSurface().isValid()) {
                    continue;
                }

                // lockCanvas can return null, which the check below handles.
                final Canvas canvas = this.holder.lockCanvas();

                if (canvas != null && surfaceWidth > 0 && surfaceHeight > 0) {
                    // Clears to transparent since the surface is translucent and drawn on top.
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                    // At 950 by 185: bar x 224, y 100, height 28; integer division happens before
                    // the float conversion of the width.
                    final int levelBarX = 224 * surfaceWidth / 950;
                    final int barY = 100 * surfaceHeight / 185;
                    final int barHeight = 28 * surfaceHeight / 185;
                    final float levelBarWidth = 678 * surfaceWidth / 950;
                    final float blankHeight = Math.round(0.07f * surfaceHeight);

                    // Equals levelBarWidth rounded; from the first frame on, onTick scales levels
                    // to this width.
                    waveWidth = Math.round(levelBarX + levelBarWidth - levelBarX);
                    // At width 950: 678 / 48 = 14.125 px.
                    final float segmentWidth = (levelBarWidth / 48f);
                    strokePaint.setStrokeWidth(barStrokeWidth);

                    // Only even indices are drawn, leaving a one-cell gap after each: 14 green
                    // cells (0..26), then 2 orange and 8 red below, 24 in all.
                    for (int i = 0; i < 28; i = i + 2) {
                        RectF segmentMarkerRect = new RectF();

                        segmentMarkerRect.left = (i * segmentWidth) + levelBarX;
                        segmentMarkerRect.top = barY;
                        segmentMarkerRect.right = segmentMarkerRect.left + segmentWidth;
                        segmentMarkerRect.bottom = barY + barHeight;

                        // Beyond the peak marker is gray, strictly inside the level is the darker
                        // shade, otherwise the plain zone color; cell 0 starts at or left of
                        // levelRect.left, so it never gets the darker shade.
                        if (segmentMarkerRect.right > peakMarkerRect.right) {
                            canvas.drawRect(segmentMarkerRect, inactiveBarPaint);
                        } else if (segmentMarkerRect.left > levelRect.left && segmentMarkerRect.right < levelRect.right) {
                            canvas.drawRect(segmentMarkerRect, activeBarPaint);
                        } else {
                            canvas.drawRect(segmentMarkerRect, idleBarPaint);
                        }
                    }

                    for (int i = 28; i < 32; i = i + 2) {
                        RectF segmentMarkerRect = new RectF();

                        segmentMarkerRect.left = (i * segmentWidth) + levelBarX;
                        segmentMarkerRect.top = barY;
                        segmentMarkerRect.right = segmentMarkerRect.left + segmentWidth;
                        segmentMarkerRect.bottom = barY + barHeight;

                        if (segmentMarkerRect.right > peakMarkerRect.right) {
                            canvas.drawRect(segmentMarkerRect, inactiveBarPaint);
                        } else if (segmentMarkerRect.left > levelRect.left && segmentMarkerRect.right < levelRect.right) {
                            canvas.drawRect(segmentMarkerRect, warnActiveBarPaint);
                        } else {
                            canvas.drawRect(segmentMarkerRect, warnBarPaint);
                        }
                    }

                    for (int i = 32; i < 48; i = i + 2) {
                        RectF segmentMarkerRect = new RectF();

                        segmentMarkerRect.left = (i * segmentWidth) + levelBarX;
                        segmentMarkerRect.top = barY;
                        segmentMarkerRect.right = segmentMarkerRect.left + segmentWidth;
                        segmentMarkerRect.bottom = barY + barHeight;

                        if (segmentMarkerRect.right > peakMarkerRect.right) {
                            canvas.drawRect(segmentMarkerRect, inactiveBarPaint);
                        } else if (segmentMarkerRect.left > levelRect.left && segmentMarkerRect.right < levelRect.right) {
                            canvas.drawRect(segmentMarkerRect, dangerActiveBarPaint);
                        } else {
                            canvas.drawRect(segmentMarkerRect, dangerBarPaint);
                        }
                    }

                    // Track first, then the progress fill over it.
                    canvas.drawRect(backgroundRect, backgroundPaint);
                    canvas.drawRect(progressRect, progressPaint);

                    this.holder.unlockCanvasAndPost(canvas);
                }

                // Waits inside the synchronized block, releasing the monitor until a tick or the
                // timeout.
                this.waitFrame();
            }
        }
    }

    /**
     * Changed the surface.
     *
     * @param holder
     *  The surface holder.
     * @param format
     *  The surface format
     * @param width
     *  The surface width.
     * @param height
     *  The surface height.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * Creates the surface.
     *
     * @param holder
     *  The surface holder.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHeight = (holder.getSurfaceFrame().bottom) - (holder.getSurfaceFrame().top);
        // Size comes from the holder's surface frame.
        surfaceWidth = (holder.getSurfaceFrame().right) - (holder.getSurfaceFrame().left);

        layoutWaveRects(surfaceWidth, surfaceHeight);

        running = true;
        // Each surface creation starts a fresh draw thread.
        drawThread = new Thread(this);
        drawThread.start();
    }

    /**
     * Called when the surface is destroyed.
     *
     * @param holder
     *  The surface holder.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        running = false;
        // Stops the timer and recorder before the release below.
        this.resetRecorder();

        if (this.recorder != null) {
            this.recorder.release();
        }
    }

    /** Stops the recording process. **/
    public void stopRecording() {
        this.resetRecorder();
    }

    /** Starts recording a new segment of the current recording. **/
    public void nextSegment() {
        segmentIndex ++;
        // Continues with the time left from the last tick: e.g. stopped after 12 s, about 18100 ms
        // remain, so the timer runs 18.1 s writing segment 2 and progress resumes where it
        // stopped.
        this.startRecording(elapsedMillis );
    }

    /** Starts a new recording process. **/
    public void startNewRecording() {
        // Clears earlier segments of this record so the merge scan cannot pick them up.
        deleteOldRecordings();
        segmentIndex = 1;
        // Timer of 30100 ms for a fresh recording.
        this.startRecording(_maxDurationMs + 100);
    }

    /** Begins the audio recording process. **/
    public void startRecording(long millisecondsLeft) {
        final File audioFile = this.getRecordingAudioFile();

        if (recorder == null) {
            recorder = new MediaRecorder();
        }

        try {
            // MediaRecorder needs this order: source, output format, then encoder and output file,
            // prepare, then start; AAC at 44.1 kHz and 192 kbps.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setAudioSamplingRate(44100);
            recorder.setAudioEncodingBitRate(192000);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

            recorder.setOutputFile(audioFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();

            Log.i("KIWA_I", "Set Can Stop True 3");

        } catch (Exception ex) {
            // Failures are only logged; the timer below still starts.
            Log.e("AudioRecorderView", "Error: " + ex.getMessage());
        }

        // Ticks every 50 ms until millisecondsLeft elapse.
        _tickTimer = new CountDownTimer(millisecondsLeft, 50) {

            @Override
            public void onTick(long millisUntilFinished) {
                elapsedMillis = millisUntilFinished;

                // E.g. 20000 ms left, track width 666: (30000 − 20000) × 666 / 30000 = 222 px.
                progressWidth = ((_maxDurationMs) - (millisUntilFinished)) * (backgroundRect.right - backgroundRect.left) / _maxDurationMs;
                progressRect.right = backgroundRect.left + progressWidth;

                // getMaxAmplitude gives the 16-bit peak since the previous call; dividing by 32768
                // maps it to about 0..1.
                float amplitude = recorder.getMaxAmplitude() / 32768f;

                if(amplitude < 0.02f) {
                    amplitude = 0.02f;
                } else if(amplitude > 0.90f) {
                    amplitude = 0.9f;
                }

                // A 10% boost, so at most 0.99.
                final float smoothedAmp = amplitude * 1.10f;

                if(smoothedAmp > smoothedAmplitude) {
                    smoothedAmplitude = smoothedAmp;
                } else {
                    // Decays 10% of the gap toward the raw amplitude per tick: 0.8 with amplitude
                    // 0.3 becomes 0.75.
                    smoothedAmplitude = smoothedAmplitude - ((smoothedAmplitude - amplitude) * 0.1f);
                }

                // Update the level and the peak marker
                int barMultiplier = Math.round(waveWidth * smoothedAmplitude / barStrokeWidth);
                levelRect.right = Math.round(levelRect.left + barMultiplier * barStrokeWidth);
                peakMarkerRect.right = levelRect.right;
                // The peak marker is one cell wide and ends at the level's right edge.
                peakMarkerRect.left = levelRect.right - barStrokeWidth;

                // Update the average level
                barMultiplier = Math.round(waveWidth * amplitude / barStrokeWidth);
                averageLevelRect.right = Math.round(averageLevelRect.left + barMultiplier * barStrokeWidth);

                // Wake up the thread
                wakeDrawThread();
            }

            @Override
            public void onFinish() {
                // Time is used up: stops the draw loop and posts an AppMarker on the application's
                // event bus.
                running = false;
                QBookApplication.getEventBus().post(new AppMarker());
            }
        };

        _tickTimer.start();
    }

    /** Stops the timer and resets the recorder. **/
    public void resetRecorder() {
        // Cancelled first so no tick reads the recorder after it is reset.
        this._tickTimer.cancel();

        try {
            // stop throws if recording never started or captured nothing; that is logged and the
            // reset still runs.
            recorder.stop();
        } catch(Exception ex) {
            Log.w("AudioRecorderView", "Error: " + ex.toString());
        }

        // Returns the recorder to its initial state so startRecording can configure it again.
        recorder.reset();
    }
}
