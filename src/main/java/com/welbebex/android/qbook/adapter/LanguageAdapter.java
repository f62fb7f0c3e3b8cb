/*
 * Lists language filters as buttons in the drawer. A button starts selected when its filter name
 * equals the language saved under Main.CurrentLanguage, which falls back to the application's
 * default language. Tapping a button clears the selection on every button kept so far, selects
 * itself, stores its filter name and asks the hosting BookPagerActivity to change language, so the
 * context must be that activity.
 */
package com.welbebex.android.qbook.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.welbebex.android.qbook.QBookApplication;
import com.welbebex.android.qbook.TAN0006a.R;
import com.welbebex.android.qbook.activities.BookPagerActivity;
import com.welbebex.android.qbook.activities.DrawerMenu;

import java.util.ArrayList;
import java.util.List;

public class LanguageAdapter extends ArrayAdapter<DrawerMenu.FilterItem>{ 
	String selectedLanguage = "";
	private final Context context;
	List<DrawerMenu.FilterItem> languages;
	/**
	 * Every button this adapter has made, since each getView call inflates a new row and adds its
	 * button; the click handler walks all of them to clear the old selection.
	 */
	List<Button> buttons;
	
    public LanguageAdapter(Context context, List<DrawerMenu.FilterItem> languages, String selectedLanguage) {
    	super(context, R.layout.language_list_item, languages);
		this.context = context;
		this.languages = languages;
		this.buttons = new ArrayList<Button>();
		this.selectedLanguage = selectedLanguage;
	}
    
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater =
        (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Log.d("Robin", "******** in adapter View *****");
        View rowView = inflater.inflate(R.layout.drawer_language_view, parent, false);
        
        final DrawerMenu.FilterItem item =  languages.get(position);
        
        final Button button =  (Button) rowView.findViewById(R.id.languageButton);
        // The filter name travels in the tag so the click handler can read it back.
        button.setTag(item.getFilterName());
        buttons.add(button);
        
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(
        		context.getApplicationContext());       
        QBookApplication application = QBookApplication.getInstance();
        // The saved preference, not selectedLanguage, decides which button is drawn as selected.
        String currentLanguage = defaultPreferences.getString("Main.CurrentLanguage", application.getDefaultLanguage());
        if(currentLanguage.equals(item.getFilterName()))
        	button.setSelected(true);
        
        button.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				for (Button b : buttons) {
					b.setSelected(false);
				}
				button.setSelected(true);
				selectedLanguage = (String) button.getTag();
				((BookPagerActivity)context).changeLanguage(selectedLanguage);
			}
		});
        
        TextView languageTextView = (TextView) rowView.findViewById(R.id.languageText);
        languageTextView.setText(item.getFilterTitle());
        // The font is loaded from the app's assets again on each call.
        Typeface myriadRegular = Typeface.createFromAsset(context.getAssets(), "MyriadPro-Regular.ttf");
        languageTextView.setTypeface(myriadRegular);
 
        return rowView;
    }
    
}
