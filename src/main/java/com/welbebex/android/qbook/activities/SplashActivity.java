package com.welbebex.android.qbook.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.welbebex.android.qbook.ActivityHost;
import com.welbebex.android.qbook.QBookApplication;
import com.welbebex.android.qbook.TAN0006a.R;
import com.welbebex.android.qbook.model.Book;
import com.welbebex.android.qbook.model.FontEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class SplashActivity extends Activity implements ActivityHost {

  /** Keeps the state we must keep if Android pauses our Activity. */
  private static class RetainedState {
  }

  /** Keeps the state we must keep if Android pauses our Activity. */
  private RetainedState retainedState;

  /** The start time in ms, used for determining splash time. */
  protected long startTime;

  /** The splash duration time in ms. */
  protected long splashDuration = 5500;

  private void copyStream(InputStream input, OutputStream output) throws IOException {
    byte[] buffer = new byte[1024]; // Adjust if you want
    int bytesRead;
    while ((bytesRead = input.read(buffer)) != -1) {
      output.write(buffer, 0, bytesRead);
    }
  }

  private int getVersionCode() {
    int versionCode = 1;
    try {
      //versionCode is the current version of the app
      versionCode = getPackageManager().getPackageInfo(getPackageName(),0).versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return versionCode;
  }

  private void scheduleMainStart() {
    // find out how long we already used when we come here
    long duration = System.currentTimeMillis() - startTime;
    // remaining part of "splashDuration", only logged
    final long timeToDisplay = (duration > splashDuration) ? 0
        : splashDuration - duration;
    Log.i("QBookSplashActivity", "Will start MainActivity in " + timeToDisplay +"ms.");

    View decorView = getWindow().getDecorView();
    // use existing handler of android's View, otherwise create new one
    Handler handler = decorView.getHandler();
    if(handler == null) handler = new Handler();

    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        final Intent intent = new Intent(getApplicationContext(), getMainActivityClass());
        startActivity(intent);
      }
    }, 3000);
  }

  public void installAssets() {
    AssetManager assetManager = getAssets();
    String[] files = null;
    try {
      files = assetManager.list("");
    } catch (IOException e) {
      Log.e("tag", "Failed to get asset file list.", e);
    }

    boolean copied = true;
    if(files != null) for(String filename : files) {
      InputStream in = null;
      OutputStream out = null;
      try {
        in = assetManager.open(filename);

        File outFile = new File(getExternalFilesDir(null), filename);
        out = new FileOutputStream(outFile);
        copyStream(in, out);
      } catch(IOException e) {
        Log.e("tag", "Failed to copy asset file: " + filename, e);
        // a folder fails before its copy starts; a copy cut short must not stay as the content
        if (out != null) {
          copied = false;
          new File(getExternalFilesDir(null), filename).delete();
        }
      } finally {
        if (in != null) {
          try {
            in.close();
          } catch (IOException e) { }
        }

        if (out != null) {
          try {
            out.close();
          } catch (IOException e) { }
        }
      }
    }

    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
    // after a failed copy no version is installed, so the next start copies again
    editor.putInt("LastestInstalledVersion", copied ? getVersionCode() : 0);
    editor.apply();
  }

  protected abstract Class<?> getMainActivityClass();

  public void loadContent() {
    String filename = QBookApplication.ContentFiles.getContentFileName();

    // check if content file is already exist in sd path
    File fileInTempFolder = new File(getExternalFilesDir(null), filename);

    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    int lastInstalledVersionCode = preferences.getInt("LastestInstalledVersion", 0);

    if (!fileInTempFolder.exists() || lastInstalledVersionCode < getVersionCode()) {
      installAssets();
    }

    if (!fileInTempFolder.exists()) {
      // ALL HOPE IS LOST!
      Toast.makeText(this, "App failed to install the required content. Please free up some storage space and try again", Toast.LENGTH_LONG).show();
      finish();
      return;
    }

    DisplayMetrics metrics = getResources().getDisplayMetrics();
    int screenWidth = metrics.widthPixels;
    int screenHeight = metrics.heightPixels;

    final Book book = Book.open(fileInTempFolder.getAbsolutePath(), screenWidth, screenHeight, this);
    if (book == null || book.getPath() == null) {
      Toast.makeText(this, "App failed to install the required content. Please free up some storage space and try again", Toast.LENGTH_LONG).show();
      finish();
      return;
    }

    if (book != null) {
      FontEntry.loadFonts(book);

      QBookApplication application = ((QBookApplication)getApplication());
      application.registerObject("Book", book);
      application.book = book;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_splash);

    QBookApplication app = (QBookApplication)getApplication();
    app.storageManager = (StorageManager)getSystemService(Context.STORAGE_SERVICE);

    loadContent();
    if (!isFinishing()) {
      scheduleMainStart();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();

    View decorView = getWindow().getDecorView();
    int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE;
    decorView.setSystemUiVisibility(uiOptions);
  }

  @Override
  public Object onRetainNonConfigurationInstance() {
    return this.retainedState;
  }

  @Override
  protected void onStop() {
    super.onStop();
    finish();
  }

}
