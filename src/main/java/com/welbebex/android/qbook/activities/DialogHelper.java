/*
 * Builds and shows title-less dialogs from layouts that each hold a close image with id btnClose;
 * the text dialog also needs a TextView with id creditText, and the tutorial dialog a ViewPager
 * with id tutorialPager that pages through ImagePagerAdapter. Each call creates a new Dialog, and
 * its close listener captures that instance, so it dismisses only its own dialog.
 */
package com.welbebex.android.qbook.activities;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbebex.android.qbook.TAN0006a.R;

public class DialogHelper {

  public DialogHelper() {
  }

  public static void showCredits(Activity context, String creditText) {
    // The credits_new layout must contain both creditText and btnClose, or the lookups below
    // return null and throw.
    DialogHelper.showTextDialog(context, R.layout.credits_new, creditText);
  }

  public static void showTextDialog(final Activity context, final int layoutId, String text) {
    final Dialog dialog = new Dialog(context);
    // The no-title feature has to be requested before setContentView; Android rejects feature
    // requests once content is set.
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(layoutId);
    // Lookups through the dialog work only after setContentView has inflated the layout.
    TextView creditDialogText = (TextView) dialog.findViewById(R.id.creditText);
    creditDialogText.setText(text);

    ImageView closeCrDialog = (ImageView) dialog.findViewById(R.id.btnClose);
    closeCrDialog.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });

    dialog.show();
  }


  public static void showTutorial(final Activity context) {
    final Dialog dialog = new Dialog(context);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.tutorial_new);
    ((androidx.viewpager.widget.ViewPager) dialog.findViewById(R.id.tutorialPager)).setAdapter(new com.welbebex.android.qbook.adapter.ImagePagerAdapter(context));

    ImageView closeCrDialog = (ImageView) dialog.findViewById(R.id.btnClose);
    closeCrDialog.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });

    dialog.show();
  }

}
