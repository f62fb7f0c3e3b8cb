/*
 * Runs the book's slide-out drawer: a thumbnail list, a button menu list, and a second sub-panel
 * that opens beside the menu for language, recording, game, info or paint content. Menu button
 * presses arrive as local broadcasts, are routed to toggle methods that record the open panel in
 * currentPanel and widen or collapse the sub-panel, and switching between panels closes the
 * current one first, then opens the next when the drawer's layout transition ends. Closing the
 * menu runs updateMenu, which retries until no panel is recorded, locks the drawer closed, then
 * hands any pendingAction to the activity. The hosting activity must be a SlidePanelFragment, and
 * the menu list expects a BookPagerActivity or a PaintActivity.
 */
package com.welbebex.android.qbook.activities;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welbebex.android.qbook.CustomDrawerLayout;
import com.welbebex.android.qbook.TAN0006a.R;
import com.welbebex.android.qbook.views.ImageCheckListener;
import com.welbebex.android.qbook.views.DrawerAdapter;
import com.welbebex.android.qbook.views.DrawerMenuLandscapeAdapter;
import com.welbebex.android.qbook.views.LandscapeMenuAdapter;
import com.welbebex.android.qbook.views.PortraitMenuAdapter;
import com.welbebex.android.qbook.views.QBookViewPager;
import com.welbebex.android.qbook.views.ThumbnailAdapter;

import java.util.ArrayList;

public class DrawerMenu {
	
	
	private boolean playOn;
	private String currentPanel;
	private ThumbnailAdapter thumbnailAdapter;
	private ListView thumbnailList;
	private DrawerAdapter menuAdapter;
	private ArrayList<FilterItem> filters;
	private Activity activity;
	private String databasePath;
	private ImageView hamburgerButton;
	private DrawerLayout drawerLayout;
	/**
	 * Set true by expandPanel and false by collapsePanel; handleBackPressed uses it to close the
	 * sub-panel before the drawer.
	 */
	private boolean subMenuOpen;
	/**
	 * Action string handed to onQueryChanged once the drawer has closed; empty when there is
	 * nothing to run.
	 */
	private String pendingAction;
	private RelativeLayout thumbnailsLayout = null;
	/**
	 * Panel name to open once the current panel's closing transition ends, consumed by
	 * applyPendingPanel; empty when no switch is waiting.
	 */
	private String pendingPanel = "";
	
	
	/**
	 * Registered for both the menu-button and close-menu actions, so one receiver handles both.
	 */
	BroadcastReceiver menuReceiver;
	
	public DrawerMenu(Activity ctx, String databasePath){
		thumbnailList = null;
		currentPanel = "";
		pendingAction = "";
		this.activity = ctx;
		this.databasePath = databasePath;
		this.drawerLayout = (DrawerLayout) ctx.findViewById(R.id.drawer_layout);
		drawerLayout.setScrimColor(Color.TRANSPARENT);
		View mainRoot = ctx.findViewById(R.id.mainRoot);
		// The cast requires the drawer_layout view to be a CustomDrawerLayout; it is given the
		// main content view and this menu.
		CustomDrawerLayout customLayout = ((CustomDrawerLayout)drawerLayout);
		customLayout.setDrawerViewWithoutIntercepting(mainRoot);
		customLayout.setDrawer(this);
		
		RelativeLayout drawerContainer = (RelativeLayout) drawerLayout.findViewById(R.id.drawer1container);
		BitmapDrawable oldDrawable = (BitmapDrawable) drawerContainer.getBackground();
		// Zero minimum size so the tiled background does not dictate the container's size.
		BitmapDrawable newDrawable = new BitmapDrawable(oldDrawable.getBitmap()) {
			@Override
			public int getMinimumHeight() {
				return 0;
			}
			@Override
			public int getMinimumWidth() {
				return 0;
			}
			};
			// A drawable built from the bitmap alone does not copy the old drawable's tiling, so
			// the tile modes are copied across.
			newDrawable.setTileModeXY(oldDrawable.getTileModeX(), oldDrawable.getTileModeY());
			drawerContainer.setBackgroundDrawable(newDrawable); 
		
		
		
		this.filters = loadFilters();
		LinearLayout left_drawer = (LinearLayout)ctx.findViewById(R.id.left_drawer);
		
		ImageView img = (ImageView) ctx.findViewById(R.id.Drawer_Logo);
		if (img != null) {
			img.setClickable(true);
			customLayout.setLogoImageView(img);
		}
		
		LayoutTransition transition = left_drawer.getLayoutTransition();
		
		// CHANGING must be enabled for the listener below to see CHANGING ends, which is how a
		// queued panel switch is completed.
		transition.enableTransitionType(LayoutTransition.CHANGING);
		transition.setDuration(200);
		transition.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
	
		transition.addTransitionListener(new LayoutTransition.TransitionListener(){

			@Override
			public void endTransition(LayoutTransition transition,
					ViewGroup container, View view, int type) {
				
				// Fires after a resize animation in the drawer, for example when the sub-panel has
				// just collapsed during switchToPanel; with no pending panel, applyPendingPanel
				// does nothing.
				if (type == LayoutTransition.CHANGING){
					DrawerMenu.this.applyPendingPanel();
					
				}
				
			}

			@Override
			public void startTransition(LayoutTransition arg0,
					ViewGroup arg1, View arg2, int arg3) {
				
			}
			
		}); 
		
		left_drawer.setLayoutTransition(transition);
		
		// Order matters: thumbnails and the transition listener are in place before initMenuState
		// runs updateMenu, which locks the drawer closed and, 270 ms later, passes an empty
		// pendingAction to the activity.
		this.setUpThumbnails();
		this.initMenuState();
		this.setUpMenuButton();
		this.setUpHamburger();
		this.setUpMenuList();
		this.registerReceivers();
	}
	
	private void collapsePanel(){
		this.currentPanel = "";
		LinearLayout right_drawer = (LinearLayout)activity.findViewById(R.id.left_drawer_2); 
		// Clearing the sub-panel's own transition makes the width change below take effect without
		// animating inside it.
		right_drawer.setLayoutTransition(null);
		((com.welbebex.android.qbook.activities.SlidePanelFragment)activity).hidePanel();
		
		LinearLayout.LayoutParams oldParams = (LinearLayout.LayoutParams)right_drawer.getLayoutParams();
		oldParams.width = 0; 
		right_drawer.setLayoutParams(oldParams); 
		setSubMenuOpen(false);
		
		
	}
	
	private void expandPanel(){
		LinearLayout right_drawer = (LinearLayout)activity.findViewById(R.id.left_drawer_2); 
		
		
		// 260 dp in pixels for this screen; at density 2.0 it is 520.0, truncated to int when
		// assigned below.
		float width260 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 260, activity.getResources().getDisplayMetrics());
		
		right_drawer.setLayoutTransition(null);
		((com.welbebex.android.qbook.activities.SlidePanelFragment)activity).showPanel();
		
		setSubMenuOpen(true);
		LinearLayout.LayoutParams oldParams = (LinearLayout.LayoutParams)right_drawer.getLayoutParams();
		oldParams.width = (int)width260; 
		right_drawer.setLayoutParams(oldParams);  
		
		
	}
	
	private void setSubMenuOpen(boolean isOpen){
		subMenuOpen = isOpen;
	}
	
	private void setUpHamburger(){
		ImageView hamburgerButton = (ImageView)activity.findViewById(R.id.Drawer_Hamburger); 
		hamburgerButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// Intentionally does nothing.
			}
			
		});
	}
	
	private void setUpMenuButton(){
		int orientation = activity.getResources().getConfiguration().orientation;
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		
		// Button side scales with screen height: 150/1428 of it in landscape, 100/1428 in
		// portrait. Multiplying before the integer division below keeps precision; for example a
		// portrait height of 2000 gives 200000 / 1428 = 140 px.
		int buttonSize = orientation == Configuration.ORIENTATION_LANDSCAPE ? 150 * metrics.heightPixels : 100 * metrics.heightPixels;
	
		buttonSize =  buttonSize / 1428;
		
		hamburgerButton = (ImageView)activity.findViewById(R.id.ImageView_Hamburger);
		hamburgerButton.bringToFront();
		hamburgerButton.getLayoutParams().width = buttonSize;
		hamburgerButton.getLayoutParams().height = buttonSize;
		
		hamburgerButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) { 
				DrawerMenu.this.toggleMenu();
			}
			
		});
		
		
		
		
	}
	
	private void setUpMenuList(){
		RelativeLayout container = (RelativeLayout) activity.findViewById(R.id.Drawer_LinearLayout_First);
		ListView menu = new ListView(activity);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.setMargins(0, 60, 0, 0);
		menu.setDividerHeight(0);
		menu.setVerticalScrollBarEnabled(false);
		
		menu.setLayoutParams(params);
		
		// Book pages choose the adapter by orientation; any other host is cast to PaintActivity,
		// so a different activity type fails here.
		if (activity instanceof BookPagerActivity){
			
			menuAdapter = isLandscape() ? new LandscapeMenuAdapter(activity) : new PortraitMenuAdapter(activity);
		}
		else{
			menuAdapter = new DrawerMenuLandscapeAdapter((PaintActivity)activity);
		}
		menu.setAdapter(menuAdapter);
		container.addView(menu);
	}
	
	
	
	private void setUpThumbnails() {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

		// The database stays open here because the cursor handed to the thumbnail adapter reads
		// from it.
		SQLiteDatabase database = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);

		Cursor cursor = ((SlidePanelFragment)activity).loadCursor(database);
		
		if (cursor == null) {
			Log.d("Gravity:", "Cursor is null");
		} else {
			Log.d("Gravity:", "Cursor is not null");
		}
		
		Log.d("Gravity:", "setUpThumbnails() of Drawer.java  " + databasePath);
		
		thumbnailsLayout = (RelativeLayout) activity.findViewById(R.id.Drawer_FrameLayout_Thumbnails);
		// The thumbnail column width comes from ThumbnailAdapter.measureWidth rather than the
		// layout file.
		LinearLayout.LayoutParams thumbnailParams = new LinearLayout.LayoutParams(ThumbnailAdapter.measureWidth(ThumbnailAdapter.SIZE, activity), LinearLayout.LayoutParams.MATCH_PARENT);
		thumbnailsLayout.setLayoutParams(thumbnailParams);
				
		View fillView = activity.findViewById(R.id.fill_view);				
		if (fillView != null) {
			// The fill view takes the column width less 42/648 of it; a 648 px column gives
			// scaledWidth 42 and a fill width of 606.
			int scaledWidth = ((42 * thumbnailsLayout.getLayoutParams().width)/648);
			
			fillView.getLayoutParams().width = (thumbnailsLayout.getLayoutParams().width) - scaledWidth;	
		}
		thumbnailList = new ListView(activity, null);

		thumbnailList.setLayoutParams(params);
		thumbnailList.setDividerHeight(0);
		thumbnailList.setVerticalScrollBarEnabled(false);
		thumbnailList.setSelection(0);
		thumbnailList.setBackgroundColor(Color.TRANSPARENT);
		thumbnailList.setSelector(activity.getResources().getDrawable(R.drawable.listview_selector));
		
		Log.d("Gravity:", "11111111    setUpThumbnails() of Drawer.java  " + databasePath);
		
		thumbnailAdapter = new ThumbnailAdapter(activity, cursor, this);
		thumbnailList.setAdapter(thumbnailAdapter);
		
		thumbnailAdapter.notifyDataSetChanged();

		thumbnailsLayout.addView(thumbnailList);
	}
	
	private void registerReceivers(){
		menuReceiver = new BroadcastReceiver(){

			@Override
			public void onReceive(Context arg0, Intent arg1) { 
				
				String action = arg1.getAction();
				
				// Broadcasts are ignored unless the host is a book page, since every branch below
				// uses BookPagerActivity.
				if (!(DrawerMenu.this.activity instanceof BookPagerActivity)){
					return;
				}
				
				BookPagerActivity ctx = (BookPagerActivity) DrawerMenu.this.activity;
				if (action.equalsIgnoreCase("QBookNotification.action.MenuButtonClicked")){
					
					String name = arg1.getStringExtra("NAME");
					// Only an "ON" status (any case) turns a button on; any other value means off.
					boolean status = arg1.getStringExtra("STATUS").equalsIgnoreCase("ON");
					
					
					// LANGUAGE, PLAY and BG match in any case; RECORDING, GAME, INFO and PAINT
					// must match exactly.
					if (name.equalsIgnoreCase("LANGUAGE")){
						DrawerMenu.this.toggleLanguage(status);
						
					}
					else if (name.equals("RECORDING")){
						DrawerMenu.this.toggleRecording(status);
						
					}
					else if (name.equals("GAME")){
						DrawerMenu.this.toggleGame(status);
					}
					else if (name.equals("INFO")){
						DrawerMenu.this.toggleInfo(status);
					}
					
					else if (name.equals("PAINT")){
						// Paint mode is not opened directly: updateMenu first closes any panel and
						// the drawer, then passes this action to onQueryChanged.
						pendingAction = "LAUNCH_PAINT_MODE";
						DrawerMenu.this.updateMenu();
					}
					else if (name.equalsIgnoreCase("PLAY")){
						if (status){
							playOn = true;

							ctx.startAutoPlay(); 
							// Playback starts with the menu open, so this toggle closes it.
							DrawerMenu.this.toggleMenu();
						}
						else{
							playOn = false;
							ctx.stopNarration();
						}
					}
					else if (name.equalsIgnoreCase("BG")){
						Log.i("DRAWER_I", "Button BG Music status: " + Boolean.toString(status));
						
						Context applicationContext = DrawerMenu.this.activity.getApplicationContext();
						SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(applicationContext ).edit();
						editor.putBoolean("Sound.BackgroundMusic", status);
						// commit writes synchronously, so the preference is stored before
						// listeners are notified below.
						editor.commit();
						
						// Notify listeners that the background music setting changed
						Intent intent = new Intent("QBookNotification.action.AllowBackgroundMusicChanged");
						intent.putExtra("QBookNotification.param.IsAllowBackgroundMusicOn", status);
						LocalBroadcastManager.getInstance(DrawerMenu.this.activity).sendBroadcast(intent);
					}
				}
				else if (action.equals("QBookNotification.action.CloseMenu")){
					// The 100 ms delay gives other handlers of the close action a moment before
					// the menu closes.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable(){

						@Override
						public void run() {
							DrawerMenu.this.updateMenu();
												
						}
						
					}, 100); 
				}
				
				
			}
			
		};
		
		LocalBroadcastManager.getInstance(activity).registerReceiver(menuReceiver,
			      new IntentFilter("QBookNotification.action.MenuButtonClicked"));
		
		LocalBroadcastManager.getInstance(activity).registerReceiver(menuReceiver,
			      new IntentFilter("QBookNotification.action.CloseMenu"));
		
	}
	
	private void toggleGame(boolean isGameOn){
		//if there is something else open
		if (!this.currentPanel.equals("") && isGameOn && !this.currentPanel.equals("GAME")){
			switchToPanel("GAME");
		}	
		else{
			
			if (isGameOn){
				currentPanel = "GAME";
				DrawerPanels.showGamePlaceholder(activity);
				this.expandPanel();
				
				
			}
			else{
				// Collapsing clears currentPanel and the sub-panel width, whichever panel was
				// open.
				this.collapsePanel();
			}
		}

	}
	
	private void toggleInfo(boolean isInfoOn){
		

		//if there is something else open
		if (!this.currentPanel.equals("") && isInfoOn && !this.currentPanel.equals("INFO")){
			switchToPanel("INFO");
		}	
		else{
			
			if (isInfoOn){
				
				currentPanel = "INFO";
				DrawerPanels.showInfoPanel(activity);
				this.expandPanel();
			}
			else{
				
				this.collapsePanel();
			}
		}
		
		
	}
	
	private void toggleLanguage(boolean isLanguageOn){
		
		//if there is something else open
		if (!this.currentPanel.equals("") && isLanguageOn && !this.currentPanel.equals("LANGUAGE")){
			switchToPanel("LANGUAGE");
		}	
		else{
			if (isLanguageOn){
				currentPanel = "LANGUAGE";
				// The language panel is filled from the filters loaded once in the constructor.
				DrawerPanels.showLanguagePanel(activity, this.filters);
				this.expandPanel();
			}
			else{
				this.collapsePanel();
			}

		}
	}
	
	private void toggleRecording(boolean isRecordingOn){
		
		
		//if there is something else open
		if (!this.currentPanel.equals("") && isRecordingOn && !this.currentPanel.equals("RECORDING")){
			switchToPanel("RECORDING");
		}
		else{ 	
			if (isRecordingOn){
				currentPanel = "RECORDING";
				
				DrawerPanels.showRecordPanel(activity);
				this.expandPanel();
			}
			else{
				this.collapsePanel();
			}
		}
		
		
	}
	
	private boolean isLandscape(){
		return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		
	}
	
	//called by toggleMenu
	private void showMenu(){ 
		
		if (activity instanceof BookPagerActivity){
			BookPagerActivity ctx = (BookPagerActivity) activity;
			boolean isAutoPlaying = ctx.isAutoPlaying();
			((QBookViewPager) ctx.pager).setIsScrollEnabled(false);
			ImageCheckListener listener = (ImageCheckListener) menuAdapter;
			ImageView playButton = listener.getImageViews().get("PLAY");
			
			if (playButton != null){
				
				
				// Keeps the PLAY button's checked image in step with auto-play, which can change
				// while the menu is hidden.
				listener.setImageChecked(playButton, isAutoPlaying);
				menuAdapter.notifyDataSetChanged();

			}
			
			
			// Select the thumbnail of the current page
			int index = ctx.getCurrentPageNumber() - 1;
			((ThumbnailAdapter)getThumbnailList().getAdapter()).setSelectedPage(index);
			((ThumbnailAdapter)getThumbnailList().getAdapter()).notifyDataSetChanged();
			
			getThumbnailList().setSelection(index);
			
		} 
		
		LinearLayout left_drawer = (LinearLayout)activity.findViewById(R.id.left_drawer);
		LayoutTransition transition = left_drawer.getLayoutTransition();
		// Restores the 200 ms duration, since updateMenu shortens it to 130 ms while closing
		// panels.
		transition.setDuration(200);
		
		left_drawer.setLayoutTransition(transition);
		
		// locked open
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
	}
	
	private void updateMenu(){
		// While a panel is recorded, it is closed with a quicker 130 ms transition and updateMenu
		// runs again 200 ms later; the drawer only closes once currentPanel is empty.
		if (currentPanel == null || !currentPanel.equals("")){
			LinearLayout left_drawer = (LinearLayout)activity.findViewById(R.id.left_drawer);
			LayoutTransition transition = left_drawer.getLayoutTransition();
			transition.setDuration(130);
			left_drawer.setLayoutTransition(transition);
			
			closePanel();
			Handler handler = new Handler();
			handler.postDelayed(new Runnable(){

				@Override
				public void run() {
					updateMenu();
				}
				
			}, 200);
			
			return; 
		}
		
	
		// locked closed
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		Handler handler = new Handler();
		handler.postDelayed(new Runnable(){ 

			@Override
			public void run() {
				((SlidePanelFragment)activity).onQueryChanged(pendingAction);
				DrawerMenu.this.pendingAction = "";
				
			}
			
			
		}, 270);

	}
	
	private void closePanel(){
		refreshMenuAdapter();
		// dispatchPanel routes to the matching toggle with false, which collapses the sub-panel;
		// if no panel is recorded, none of its names match and nothing collapses.
		dispatchPanel(false, this.currentPanel);
		currentPanel = "";
	}
	
	private void initMenuState(){
		updateMenu();
	}
	
	public boolean isMenuOpen(){
		// Relies on the drawer being the layout's second child (index 1), after the main content.
		return this.drawerLayout.isDrawerOpen(this.drawerLayout.getChildAt(1));
	}
	
	private boolean isSubMenuOpen(){
		return subMenuOpen;
	}
	
	private void dispatchPanel(Boolean isOpen, String panel){
		
		// When closing, currentPanel is set to the panel so the toggle's switching check does not
		// fire before it collapses.
		if (!isOpen){
			this.currentPanel = panel;
		}
		
		if (panel.equalsIgnoreCase("LANGUAGE")){
			toggleLanguage(isOpen);
		}
		else if (panel.equalsIgnoreCase("GAME")){
			toggleGame(isOpen);
		}
		else if (panel.equalsIgnoreCase("INFO")){
			toggleInfo(isOpen);
		}
		else if (panel.equalsIgnoreCase("PAINT")){
			togglePaint(isOpen);
		}
		else if (panel.equalsIgnoreCase("RECORDING")){
			toggleRecording(isOpen);
		}
		
	}
	
	// Remembers the panel to open once the current one has closed
	private void switchToPanel(String panel){
		// The actual opening happens in applyPendingPanel when the drawer's CHANGING transition
		// ends.
		this.pendingPanel = panel;
		closePanel();
	}
	
	public void toggleMenu(){
		
		
		Log.i("DRAWER_I", "showHideMenu()");
		
		
		// An open menu is closed through updateMenu so any open panel is closed first; otherwise
		// showMenu opens it.
		if (isMenuOpen()){
			
			updateMenu();
		}
		else{
			showMenu();
		}
	}

	public void togglePaint(boolean isPaintOn){
		// Unlike the other toggles, this opens the paint panel without first checking for another
		// recorded panel.
		if (isPaintOn){
			currentPanel = "PAINT";
			DrawerPanels.showPaintPanel(activity);
			this.expandPanel();
		}
		else{
			this.collapsePanel();
		}
	}
	
	private void refreshMenuAdapter(){
		menuAdapter.notifyDataSetChanged();
	}
	
	public void applyPendingPanel(){
		
		// Opening goes through the menu button's own click handler so its checked image updates
		// too; currentPanel is then set directly, whether or not a button was found.
		if (!pendingPanel.equals("")){
			
			ImageCheckListener listener = (ImageCheckListener) menuAdapter;  
			ImageView button = listener.getImageViews().get(pendingPanel);
			
			if (button != null){
				
				// The button map is keyed by panel name, the same strings used in currentPanel.
				listener.onClick(button); 
			}
			
			this.currentPanel = this.pendingPanel;
			this.pendingPanel = "";
			
		}
	
	}
	
	/**
	 * Closes the panels and drawer, then tells the activity that paint mode ended.
	 */
	public void onPaintModeFinished(){
		pendingAction = "FINISH_PAINT_MODE";
		updateMenu(); 
		
	}
	
	/**
	 * Returns an empty string when no panel is open.
	 */
	public String getCurrentPanel(){
		return this.currentPanel;
	}
	
	public DrawerLayout getDrawerLayout(){
		return this.drawerLayout;
	}
	
	public ListView getThumbnailList(){
		return this.thumbnailList;
	}
	
	public boolean handleBackPressed(){
		// Back first closes an open sub-panel, then an open drawer; false lets the caller handle
		// back itself.
		if (this.isSubMenuOpen()){
			
			closePanel();
			refreshMenuAdapter();
			return true;
		}
		else if (this.isMenuOpen()){
			toggleMenu();
			return true;
			
		}
		return false;
	}
	
	public ArrayList<FilterItem> loadFilters(){
		
		ArrayList<FilterItem> array = new ArrayList<FilterItem>();
		// Opens its own read-only connection and closes it before returning, so it can be called
		// independently of the thumbnail cursor.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		
		// Only language filters, in sort_order; an empty result gives an empty list.
		String statement = "SELECT *  FROM FILTERS where language_filter = 1 order by sort_order";
		String[] values = new String[]{};
		
		Cursor cursor = db.rawQuery(statement, values);
		
		while (cursor.moveToNext()){
			// Columns are read by position, so this depends on the FILTERS table's column order.
			int filter_id = cursor.getInt(0);
			String filter_name = cursor.getString(1);
			String filter_title = cursor.getString(2);
			String filter_note = cursor.getString(3);
			int filter_kind = cursor.getInt(4);
			int filter_flag = cursor.getInt(5);
			
			FilterItem item = new FilterItem();
			item.setFilterId(filter_id);
			item.setFilterName(filter_name);
			item.setFilterTitle(filter_title);
			item.setFilterNote(filter_note);
			item.setFilterKind(filter_kind);
			item.setFilterFlag(filter_flag);
			
			array.add(item);
			
		}
		
		cursor.close();
		db.close();
		
		return array;
	}
	
	public void openWebsite(){
		
		String url = "http://www.publisher.example";
		
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		
		// Opens the address in whatever app handles ACTION_VIEW.
		activity.startActivity(intent);
		
		
		
	}
	
	/**
	 * Carries a filter row's name and title for the language panel; both are null until their
	 * setters run.
	 */
	public class FilterItem{
		
		private String filterName;
		public void setFilterId(int filter_id) {
			
		}

		public void setFilterName(String filter_name) {
			filterName = filter_name;			
		}

		public void setFilterTitle(String filter_title) {
			filterTitle = filter_title;			
		}

		public void setFilterNote(String filter_note) {
			
		}

		public void setFilterKind(int filter_kind) {
			
		}

		public void setFilterFlag(int filter_flag) {
			
		}

		private String filterTitle;
		
		public String getFilterTitle() {
			return this.filterTitle;
		}

		public String getFilterName() {
			return this.filterName;
		}
		
	}
	

}
