/*
 * Plays one video bundled in the app assets with ExoPlayer, in a full-screen screen. The file name
 * comes from the "VideoFile" intent extra or from saved state. The starting window and position
 * come from saved state, or from the intent on a first start. onPause records the position and
 * stops the player, and onResume prepares it again and seeks back. onStop copies the position into
 * the application's shared exoPlayer when one exists, and onDestroy releases the player. The
 * control bar's fullscreen button stops playback and closes the screen instead of toggling
 * anything.
 */
package com.welbebex.android.qbook.activities;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.welbebex.android.qbook.TAN0006a.R;
import com.welbebex.android.qbook.QBookApplication;

import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.SimpleExoPlayer;

public class FullScreenVideoActivity extends Activity {

    private PlayerView playerView;
    /**
     * Only saved and restored across recreation; nothing here changes it.
     */
    private boolean playerFullscreen = false;
    private FrameLayout fullscreenButton;
    private long resumePosition;
    private int resumeWindow;
    private String videoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fullscreenvideo);
        QBookApplication.attachActivity(this);

        // After recreation, restore what onSaveInstanceState wrote, so playback can continue where
        // it was.
        if (savedInstanceState != null){
            resumeWindow = savedInstanceState.getInt( "mResumeWindow" );
            resumePosition = savedInstanceState.getLong( "mResumePosition" );
            playerFullscreen = savedInstanceState.getBoolean("playerFullscreen");
            videoFile = savedInstanceState.getString("VideoFile");
        }


        // An intent file name replaces any saved one. The intent's window and position are used
        // only on a first creation, so after rotation the saved place reached during playback
        // wins.
        if ( getIntent().getStringExtra("VideoFile") != null){
            videoFile = getIntent().getStringExtra("VideoFile");
            if (savedInstanceState == null) {
                resumeWindow = getIntent().getIntExtra("mResumeWindow", 0);
                resumePosition = getIntent().getLongExtra("mResumePosition", 0);
            }


            DefaultDataSourceFactory dataSourceFactory =
                    new DefaultDataSourceFactory(this, Util.getUserAgent(this, "QBook"));
            String assetPath = "asset:///" + videoFile.toLowerCase();
            ProgressiveMediaSource videoSource =
                    new ProgressiveMediaSource.Factory(dataSourceFactory)
                            .createMediaSource(Uri.parse(assetPath));

            playerView = findViewById(R.id.exoplayer);

            SimpleExoPlayer player = new SimpleExoPlayer.Builder(this).build();


            // Prepare the player with the media source.
            player.prepare(videoSource);

            playerView.setPlayer(player);
            // Seeks to the resume point and starts playing, because forceReset is false.
            resumePlayback(false);
        }



        // If no video file is set, finish the activity
        if (videoFile == null){
            Toast.makeText(this, "Can't play the video", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }







        // The fullscreen button lives inside the player's control view, so it is looked up there
        // rather than in the activity layout.
        com.google.android.exoplayer2.ui.PlayerControlView controlView = playerView.findViewById(R.id.exo_controller);
        fullscreenButton = controlView.findViewById(R.id.exo_fullscreen_button);
        fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stop video instead of going to fullscreen
                playerView.getPlayer().stop();

                finish();
            }
        });

    }


    @Override
    protected void onPause() {
        super.onPause();

        if (playerView != null && playerView.getPlayer() != null){
            resumeWindow = playerView.getPlayer().getCurrentWindowIndex();
            // Negative positions are clamped to 0 before being stored.
            resumePosition = Math.max(0, playerView.getPlayer().getCurrentPosition());
            // stop() keeps the player instance alive, so onResume can prepare it again instead of
            // building a new one.
            playerView.getPlayer().stop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        {
            // Needed because onPause stopped the player. prepare() reloads the media, and
            // resumePlayback then seeks back to the window and position recorded in onPause.
            playerView.getPlayer().prepare();
            resumePlayback(false);
        }
    }

    /**
     * Seeks only when a window index is known, then plays when forceReset is false or stays paused
     * at that point when it is true. For example, window 0 at 42000 ms becomes seekTo(0, 42000)
     * followed by playback.
     */
    private void resumePlayback(boolean forceReset){

        // -1 means no window to resume
        boolean hasResumePosition = resumeWindow != C.INDEX_UNSET;
        if (hasResumePosition) {
            playerView.getPlayer().seekTo(resumeWindow, resumePosition);
        }
        playerView.getPlayer().setPlayWhenReady( !forceReset );



    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The position is read from the live player here rather than from the fields, so the saved
        // state holds the latest point reached.
        resumeWindow = playerView.getPlayer().getCurrentWindowIndex();
        resumePosition = Math.max(0, playerView.getPlayer().getCurrentPosition());

        outState.putInt( "mResumeWindow", resumeWindow );
        outState.putLong( "mResumePosition", resumePosition );

        outState.putBoolean("playerFullscreen", playerFullscreen);
        outState.putString("VideoFile", videoFile);
        super.onSaveInstanceState(outState);
    }


    @Override
    protected void onStop() {
        // The position is recorded again and passed to the application-wide player, when one
        // exists, so that player can continue from the same point.
        resumeWindow = playerView.getPlayer().getCurrentWindowIndex();
        resumePosition = Math.max(0, playerView.getPlayer().getCurrentPosition());

        if (((QBookApplication) getApplication()).exoPlayer != null){
            ((QBookApplication) getApplication()).exoPlayer.seekTo (resumeWindow, resumePosition);
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Guarded because playerView is never assigned when the intent had no file name.
        if (playerView != null && playerView.getPlayer() != null) {
            playerView.getPlayer().release();
        }
        super.onDestroy();
    }
}
