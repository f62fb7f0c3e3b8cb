/*
 * Button that carries a delayed click action, a trigger string and an active flag, which starts
 * false.
 */
package com.welbebex.android.qbook.views;

import android.content.Context;
import android.widget.Button;

public class ActionButton extends Button {
		 
	public Runnable delayedClick;
	public String trigger;
	public boolean active = false;
	
	public ActionButton(Context context) {
		super(context);
		active = false;
	}	
}
