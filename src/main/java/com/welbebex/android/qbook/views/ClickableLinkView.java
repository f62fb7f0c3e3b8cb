/*
 * View that opens the first interaction command of a page element as a URL in an external
 * ACTION_VIEW activity when clicked.
 */
package com.welbebex.android.qbook.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.welbebex.android.qbook.model.NamedFlag;
import com.welbebex.android.qbook.model.PageElement;

public class ClickableLinkView extends View implements View.OnClickListener {

	public PageElement element = null;
	
	public ClickableLinkView(Context context, PageElement element) {
		super(context);
		
		this.element = element;
		
		this.setOnClickListener(this);	
	}

	@Override
	public void onClick(View widget) {
		
		// The element must have at least one interaction, or get(0) throws.
		NamedFlag namedFlag = this.element.getInteractions().get(0);
		
		if(namedFlag!=null && namedFlag.getCommand()!=null)
		{
			String command = namedFlag.getCommand();
			Log.i("ClickableLinkView","command is : " + command);
			
			Intent navigateURL = new Intent(Intent.ACTION_VIEW);
			if(!(command.contains("://") || command.toLowerCase().startsWith("http")))
			{
				command = "http://" + command;
			}
							
			// Failures such as an unparseable URI or no activity to handle it are swallowed.
			try{			
				navigateURL.setData(Uri.parse(command));
				((Activity)getContext()).startActivity(navigateURL);
			}
			catch (Exception e) {
				// links that cannot be opened are ignored
		    }
		}	
	}
}
