/*
 * Fills the calling activity's left_drawer_2 container with one panel at a time: each show method
 * clears the container, inflates or builds a panel, and wires its controls to dialogs, default
 * shared preferences, a local broadcast, or methods of BookPagerActivity and PaintActivity. Panels
 * are inflated with a null parent, so they get LinearLayout params only when added; each width
 * override therefore runs after addView. Two static fields keep the paint panel's brush mode and
 * chosen color position across rebuilds, so reopening the panel restores the selection.
 */
package com.welbebex.android.qbook.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welbebex.android.qbook.QBookApplication;
import com.welbebex.android.qbook.TAN0006a.R;
import com.welbebex.android.qbook.adapter.ColorPickerAdapter;
import com.welbebex.android.qbook.adapter.LanguageAdapter;
import com.welbebex.android.qbook.model.BookOptions;
import com.welbebex.android.qbook.views.ConfirmResetDialog;
import com.welbebex.android.qbook.views.PageThumbAdapter;
import com.welbebex.android.qbook.views.ResetDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class DrawerPanels extends Activity implements OnClickListener {
 /**
  * Position in the paint panel's color list, not a color value; it starts at 0 and changes only
  * when a list item is tapped.
  */
 private static int selectedColor;
 /**
  * True means paint mode, false eraser mode; static, so the mode survives the paint panel being
  * rebuilt.
  */
 public static Boolean brushMode = true;

  /**
   * Replaces the drawer content with a centered "GAME VIEW" label.
   */
  public static void showGamePlaceholder(Activity a) {
    LinearLayout ll = (LinearLayout) a.findViewById(R.id.left_drawer_2);
    ll.removeAllViews();
    ll.addView(createPlaceholderView(a, "GAME"));
  }

  public static void showInfoPanel(final Activity activity) {
    LinearLayout ll = (LinearLayout) activity.findViewById(R.id.left_drawer_2);
    ll.removeAllViews();

    LayoutInflater litf = activity.getLayoutInflater();
    View v = litf.inflate(R.layout.drawer_info_layout, null);
    v.setBackgroundColor(Color.parseColor("#6b865f"));

    // show tutorial
    ImageView tutorialImageButton = (ImageView) v.findViewById(R.id.imageTutorial);
    tutorialImageButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        DialogHelper.showTutorial(activity);
      }
    });

    // show legal info
    Button legalsBtn = (Button) v.findViewById(R.id.info_legals);
    Log.d("Alex","Here it comes for info view");
    legalsBtn.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Each line gets its newline back so the dialog keeps the file's line breaks; if opening
        // or reading fails, the dialog still opens with whatever was read, possibly nothing.
        StringBuffer buf = new StringBuffer();
        // The try-with-resources closes the asset stream that the reader wraps.
        try (InputStream is = activity.getApplicationContext().getAssets().open("credit.txt")) {
          InputStreamReader isr = new InputStreamReader(is);
          BufferedReader reader = new BufferedReader(isr);
          String str;

          while ((str = reader.readLine()) != null) {
            buf.append(str).append('\n');
          }
        } catch (IOException e) {

        }

        DialogHelper.showCredits(activity, buf.toString());
      }
    });

    Button resetBtn = (Button) v.findViewById(R.id.info_reset);
    resetBtn.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        new ConfirmResetDialog(activity).show();
      }
    });

    // The reset button is hidden only for a BookPagerActivity whose bookOptions exist and report
    // no owner; other activities and null options keep it visible.
    if (activity instanceof BookPagerActivity) {
      BookOptions bo = ((BookPagerActivity) activity).bookOptions;
      if (bo != null) {
        if (!bo.getHasBookOwner()) {
          resetBtn.setVisibility(View.GONE);
        }
      }
    }

    Button mailBtn = (Button) v.findViewById(R.id.info_support);
    mailBtn.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // This MIME type narrows the chooser to apps that handle email.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{activity.getString(R.string.support_email)});
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.support_subject));
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.support_body));
        try {
          // When no app can take the intent, startActivity throws ActivityNotFoundException, which
          // is turned into a short toast.
          activity.startActivity(Intent.createChooser(intent, "Send mail..."));
        } catch (ActivityNotFoundException e) {
          Toast.makeText(activity, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
      }
    });
    // now add it to the drawer container
    ll.addView(v);

    // Converts 260 dp to pixels with the screen density, e.g. density 2.0 gives 520; the cast
    // drops any fraction. This only works after addView, because the view has no layout params
    // before that.
    float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 260, activity.getResources().getDisplayMetrics());
    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
    params.width = (int) px;
    v.setLayoutParams(params);
  }

  public static void showRecordPanel(final Activity activity) {
    LinearLayout ll = (LinearLayout) activity.findViewById(R.id.left_drawer_2);
    ll.removeAllViews();

    LayoutInflater litf = activity.getLayoutInflater();
    View v = litf.inflate(R.layout.drawer_record_view, null);
    Button btn = (Button) v.findViewById(R.id.btnRecord);
    btn.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        // Only a BookPagerActivity reacts: a local broadcast tells in-process receivers to close
        // the menu, then recording is requested.
        if (activity instanceof BookPagerActivity) {
          Intent intent = new Intent("QBookNotification.action.CloseMenu");
          LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
          ((BookPagerActivity) activity).requestRecordAudio();
        }
      }
    });
    ll.addView(v);

    //Read ON/OFF switch from preferences
    Boolean useMyRecording = false;
    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
    final ImageButton narrationSwitch = (ImageButton) v.findViewById(R.id.btnOnOff);
    // The switch image starts from the stored preference, which defaults to off.
    useMyRecording = preferences.getBoolean("Narration.UseMyNarration", false);
    narrationSwitch.setBackgroundResource((useMyRecording) ? R.drawable.switch_on : R.drawable.switch_off);

    //Setup button listener
    narrationSwitch.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {

        // Reads the stored value again on each click instead of using a captured copy, so the
        // toggle stays right over repeated clicks; stored true becomes false and the reverse.
        boolean isEnabled = !preferences.getBoolean("Narration.UseMyNarration", false);

        //Update preference
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("Narration.UseMyNarration", isEnabled);
        // commit writes synchronously before the image changes; its boolean result is not checked.
        editor.commit();

        narrationSwitch.setBackgroundResource((isEnabled) ? R.drawable.switch_on : R.drawable.switch_off);
      }
    });

    // Reset button
    final Button btnReset = (Button) v.findViewById(R.id.btnReset);
    btnReset.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        new ResetDialog(activity).show();
      }
    });

    // This panel is 240 dp wide, unlike the 260 dp info and paint panels.
    float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 240, activity.getResources().getDisplayMetrics());
    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
    params.width = (int) px;
    v.setLayoutParams(params);
  }

  public static void showPaintPanel(final Activity activity) {

    LayoutInflater litf = activity.getLayoutInflater();
    View v = litf.inflate(R.layout.drawer_paint_layout, null);
    // Here inflation comes before the container is cleared; the params below exist only once the
    // view has been added.
    LinearLayout ll = (LinearLayout) activity.findViewById(R.id.left_drawer_2);
    ll.removeAllViews();
    ll.addView(v);

    DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
    float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 260, displayMetrics);

    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
    params.width = (int) px;
    // Height is the full screen height in pixels from the display metrics.
    params.height = displayMetrics.heightPixels;

    v.setLayoutParams(params);

    SeekBar bar = (SeekBar) v.findViewById(R.id.seekBarDistance);
    ImageView imgMin = (ImageView) v.findViewById(R.id.imageMinBrushSize);
    ImageView imgMax = (ImageView) v.findViewById(R.id.imageMaxBrushSize);
    final ImageButton eraserButton = (ImageButton) v.findViewById(R.id.imageEraserNew);
    final ImageView paintButton = (ImageView) v.findViewById(R.id.imagePaingBtn);
    final ListView colorListView = (ListView) v.findViewById(R.id.listColorSelector);

    // The 43 entries are addressed by position through selectedColor, so reordering or inserting
    // colors changes which color a stored position points to.
    ArrayList<String> colorList = new ArrayList<String>();
    colorList.add("#FFFFFF");
    colorList.add("#EAEAEA");
    colorList.add("#CDCBCB");
    colorList.add("#B0AEAE");
    colorList.add("#858585");
    colorList.add("#4E4C4C");
    colorList.add("#000000");
    colorList.add("#FF0000");
    colorList.add("#FF0040");
    colorList.add("#FF0066");
    colorList.add("#FF0080");
    colorList.add("#FF00A6");
    colorList.add("#FF00D1");
    colorList.add("#FF00FC");
    colorList.add("#DA00FF");
    colorList.add("#B700FF");
    colorList.add("#8900FF");
    colorList.add("#5E00FF");
    colorList.add("#3C00FF");
    colorList.add("#0000FF");
    colorList.add("#002FFF");
    colorList.add("#0066FF");
    colorList.add("#009EFF");
    colorList.add("#00C9FF");
    colorList.add("#00F3FF");
    colorList.add("#00FFDA");
    colorList.add("#00FFA2");
    colorList.add("#00FF73");
    colorList.add("#00FF40");
    colorList.add("#00FF0D");
    colorList.add("#2BFF00");
    colorList.add("#6FFF00");
    colorList.add("#A6FF00");
    colorList.add("#CDFF00");
    colorList.add("#E6FF00");
    colorList.add("#FFF700");
    colorList.add("#FFDE00");
    colorList.add("#FFC000");
    colorList.add("#FF9A00");
    colorList.add("#FF7C00");
    colorList.add("#FF5100");
    colorList.add("#FF3300");
    colorList.add("#FF1A00");

    final ColorPickerAdapter adapter = new ColorPickerAdapter(activity, colorList);
    colorListView.setAdapter(adapter);

    // Restores the stored mode: paint marks the remembered color, eraser clears the list selection
    // with -1.
    if (brushMode) {
      paintButton.setSelected(true);
      eraserButton.setSelected(false);
      adapter.setSelectedPosition(selectedColor);
    } else {
      paintButton.setSelected(false);
      eraserButton.setSelected(true);
      adapter.setSelectedPosition(-1);
    }
    paintButton.setBackgroundDrawable(null);
    // Assumes the activity is a PaintActivity; the cast throws ClassCastException on click
    // otherwise. Switching to paint reselects the remembered color position.
    paintButton.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        ((PaintActivity) activity).paintView.setBrushColor(Color.WHITE);
        paintButton.setSelected(true);
        eraserButton.setSelected(false);
        brushMode = true;
        adapter.setSelectedPosition(selectedColor);
      }
    });
    eraserButton.setBackgroundDrawable(null);
    // Same PaintActivity cast as the paint button; eraser mode clears the list highlight but keeps
    // selectedColor for the next switch back.
    eraserButton.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        ((PaintActivity) activity).paintView.setBrushColor(Color.WHITE);
        eraserButton.setSelected(true);
        paintButton.setSelected(false);
        brushMode = false;
        adapter.setSelectedPosition(-1);

      }
    });

    // A tap stores the position but leaves brushMode unchanged, so in eraser mode the list can
    // show a selection while the mode stays eraser.
    colorListView.setOnItemClickListener(new OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        adapter.setSelectedPosition(position);
        selectedColor = position;
      }
    });

    // The brush size bar is wired only when the layout has it and the activity is a PaintActivity,
    // so other hosts skip this step without failing.
    if (bar != null && activity instanceof PaintActivity) {
      ((PaintActivity) activity).setupBrushSizeBar(bar, imgMin, imgMax);
    }

  }

  /**
   * Builds one radio button per language entry inside the inflated group and checks the one
   * matching the stored language.
   */
  public static void showLanguagePanel(final Activity activity, ArrayList<DrawerMenu.FilterItem> arrayLanguageList) {

    // Clear drawer
    LinearLayout ll = (LinearLayout) activity.findViewById(R.id.left_drawer_2);
    ll.removeAllViews();

    LayoutInflater litf = activity.getLayoutInflater();
    View v = litf.inflate(R.layout.drawer_language_view, null);
    RadioGroup rg = (RadioGroup) v.findViewById(R.id.languageGroup);
    // the layout also holds LanguageAdapter's row, which this panel does not show
    ((View) v.findViewById(R.id.languageButton).getParent()).setVisibility(View.GONE);
    LanguageAdapter langAdapter = new LanguageAdapter(activity, arrayLanguageList, QBookApplication.getInstance().getDefaultLanguage());

    Context context = activity.getApplicationContext();
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    // The stored language falls back to the application default when nothing has been saved.
    String selectedLanguage = preferences.getString("Main.CurrentLanguage", QBookApplication.getInstance().getDefaultLanguage());

    RadioGroup.LayoutParams rprms;

    // Sized to the list, so x runs from 0 to size minus 1; an empty list adds no buttons.
    RadioButton[] radioButton = new RadioButton[arrayLanguageList.size()];
    Handler mHandler = new Handler();

    int x = 0;
    for (final DrawerMenu.FilterItem filter : arrayLanguageList) {
      // each button its own params: the group keeps them, and only the first has no top margin
      rprms = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT, 1);
      radioButton[x] = new RadioButton(activity);
      radioButton[x].setButtonDrawable(R.drawable.radio_btn_icon);
      radioButton[x].setText(" " + filter.getFilterTitle());  //To avoid the text coming too close to icon

      // Compares the filter name, not its shown title; when no entry matches, no button starts
      // checked.
      if (selectedLanguage.equals(filter.getFilterName())) {
        radioButton[x].setChecked(true);
      }

      //Apply styles to views
      if (x == 0) {
        // Only the first button sits flush at the top; every later one gets a 15 dp gap.
        rprms.topMargin = 0;
      } else {
        rprms.topMargin = PageThumbAdapter.dpToPixels(15, activity);
      }
      //Radio button indexing
      radioButton[x].setId(x);
      // x is advanced here, so the listener and addView below refer to the current button as x -
      // 1.
      x++;

      radioButton[x - 1].setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          // Only a BookPagerActivity switches language, passing the filter name rather than the
          // title.
          if (activity instanceof BookPagerActivity) {
            ((BookPagerActivity)activity).changeLanguage(filter.getFilterName());
          }
        }
      });
      rg.addView(radioButton[x - 1], rprms);
    }
    // Unlike the other panels, this one keeps its inflated width; no params are overridden after
    // adding.
    ll.addView(v);
  }

  /**
   * Builds a white, centered label reading the given text plus " VIEW", with size 20 in scaled
   * pixels and an 80 pixel top padding.
   */
  private static TextView createPlaceholderView(Activity a, String phText) {
    TextView tv = new TextView(a);
    tv.setText(phText + " VIEW");
    tv.setGravity(Gravity.CENTER);
    tv.setTextColor(Color.WHITE);
    tv.setTextSize(20);
    tv.setPadding(0, 80, 0, 0);

    return tv;
  }

  /**
   * Required by the implemented OnClickListener interface
   */
  @Override
  public void onClick(View v) {
  }

}
