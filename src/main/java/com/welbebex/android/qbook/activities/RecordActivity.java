/*
 * Full-screen recording screen that plays a three-image countdown, after which the listener chain
 * adds an AudioRecorderView and starts it. The stop button opens a confirm dialog and halts the
 * recorder. An AppMarker event then resets and merges the recordings in the background before the
 * activity closes, and pausing always finishes it.
 */
package com.welbebex.android.qbook.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.welbebex.android.qbook.TAN0006a.R;
import com.welbebex.android.qbook.QBookApplication;
import com.welbebex.android.qbook.AppMarker;
import com.welbebex.android.qbook.views.AudioRecorderView;
import com.welbebex.android.qbook.views.StopConfirmDialog;

public class RecordActivity extends Activity {

    /**
     * Null until RecorderLayoutListener creates it at the end of the countdown, so every method
     * here that uses it relies on that having happened.
     */
    AudioRecorderView recorder;
    int pageNumber = 0;
    private ProgressDialog progressDialog;

    Button stopButton;

    /**
     * Dialog.show returns at once, so the recorder is stopped while the dialog is still open, not
     * after the user answers.
     */
    private void showStopDialog () {
        StopConfirmDialog dlg = new StopConfirmDialog(this);
        dlg.show();

        recorder.stopRecording();
    }

    public void startRecording () {
        this.recorder.startNewRecording();
    }

    public void stopRecording () {
        this.recorder.nextSegment();
    }

    @com.squareup.otto.Subscribe
    public void onRecordingFinished (AppMarker marker) {
        progressDialog = ProgressDialog.show(this, "Recording", "Processing audio files", true);

        // Reset and merge run off the UI thread while a non-cancelable progress dialog is shown.
        // onPostExecute runs back on the UI thread to dismiss it and close the screen with no
        // transition.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                recorder.resetRecorder();
                recorder.mergeRecordings();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                progressDialog.dismiss();
                finish();
                overridePendingTransition(0, 0);
            }
        }.execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_NORMAL);

        // Defaults to 0 when the extra is absent; it is later handed to the AudioRecorderView.
        pageNumber = getIntent().getIntExtra("QBookNotification.param.PageNumber", 0);

        setContentView(R.layout.activity_record);

        stopButton = (Button)findViewById(R.id.stopBtn);
        stopButton.setOnClickListener((v) -> showStopDialog());

        // The cast assumes the stop button sits directly in a FrameLayout; the recorder view is
        // later added to this same parent.
        FrameLayout parent = (FrameLayout) stopButton.getParent();
        parent.setBackgroundColor(Color.TRANSPARENT);

        //Load Animation
        final ImageView countdown1 = (ImageView)findViewById(R.id.countdown1);
        final ImageView countdown2 = (ImageView)findViewById(R.id.countdown2);
        final ImageView countdown3 = (ImageView)findViewById(R.id.countdown3);

        // Views are passed in reverse, countdown3 first, which sets the play order of the whole
        // chain.
        countdown3.animate()
                .setDuration(1000)
                .alpha(0f)
                .setListener(new CountdownListener(this, countdown3, countdown2, countdown1, parent, this));
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog from outliving the activity; any failure is only
        // printed, so super.onDestroy still runs.
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Leaving the screen for any reason ends it, so a recording session never resumes after a
        // pause.
        finish();

        QBookApplication.getInstance().activityPaused(this);

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        QBookApplication.getInstance().activityResumed(this);

        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }
}
