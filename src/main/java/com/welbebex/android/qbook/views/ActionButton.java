package com.welbebex.android.qbook.views;

import android.content.Context;
import android.widget.Button;

public class ActionButton extends Button {
		 
	public Runnable action;
	public String label;
	public boolean pending = false;
	
	public ActionButton(Context context) {
		super(context);
		pending = false;
	}	
}
