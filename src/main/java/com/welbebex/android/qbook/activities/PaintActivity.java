package com.welbebex.android.qbook.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.ActionBarDrawerToggle;

import com.welbebex.android.qbook.ActivityHost;
import com.welbebex.android.qbook.QBookApplication;
import com.welbebex.android.qbook.TAN0006a.R;
import com.welbebex.android.qbook.model.Book;
import com.welbebex.android.qbook.model.SketchImage;
import com.welbebex.android.qbook.views.PageThumbAdapter;
import com.welbebex.android.qbook.views.PaintCanvas;
import com.welbebex.android.qbook.views.PaintView;
import com.welbebex.android.qbook.views.ThumbnailAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Colouring screen that also acts as a slide-panel host: it reacts to drawer queries and to
 * thumbnail list clicks.
 */
public class PaintActivity extends SlidePanelFragment implements ActivityHost, AdapterView.OnItemClickListener{

	/**
	 * Overwritten from preferences in onCreate and again in setupBrushSizeBar.
	 */
	private int brushWidth = 25; 
    /**
     * Index into pages, and also the number in the painting file name for that page.
     */
    private int currentPage = 0; 
    /**
     * Null until the first global layout; it is filled from assets or from the database depending
     * on the intent.
     */
    public List<SketchImage> pages = null;
    public PaintCanvas paintView = null;
    private int brushColor = Color.MAGENTA;
    String bookPath = null;
    ViewGroup rootView;
    RelativeLayout pageContainer;

    /**
     * Ratio of the page container to 768 pixels. It starts from the intent and is recomputed once
     * the layout is known.
     */
    double scaleFactor = 1;

    // Drawer related objects
	public static DrawerMenu thumbnailDrawer;
    private Book assetProvider = null;
	private ActionBarDrawerToggle drawerToggle;

    /**
     * Reads "painting_<page>.png" from the parent directory of bookPath and lays it over the
     * sketch. For example, bookPath "/books/b1/book.db" with page 3 reads
     * "/books/b1/painting_3.png". The canvas is cleared first, so a page with no file shows blank.
     * Any error is logged and never thrown.
     */
    private void loadSavedPainting(){
    	try {
			
			paintView.clear();
			File bookRoot = new File(bookPath).getParentFile();
			File paintFile = new File(bookRoot, "painting_" + Integer.toString(currentPage) + ".png");
			if (paintFile.exists()){
				Bitmap bitmap = BitmapFactory.decodeFile(paintFile.getAbsolutePath());
                paintView.setOverlayBitmap(bitmap);
			}else {
				// No file, clear the canvas
				paintView.clear();
			}

		} catch (Exception e) {
			Log.e("PaintActivity", "Error: " + e.getMessage());
		}
    }
    
    /**
     * Sets only the sketch underneath; the saved strokes for that page are applied separately by
     * loadSavedPainting.
     */
    private void showCurrentPage(){
    	SketchImage si = pages.get(currentPage);
    	paintView.setSketchImage(si);
    }
    
	@Override
	public void onQueryChanged(String name) {
		// The drawer's finish query saves the current page before closing, so no strokes are lost.
		if (name == PaintActivity.THUMB_FINISH_PAINT_MODE){
			savePainting();
			finish();
		}
	}

    static final String THUMB_FINISH_PAINT_MODE =  "FINISH_PAINT_MODE";
    
	@Override
	public Cursor loadCursor(SQLiteDatabase db){
		return loadCursor(db, this);
	}

	// The page thumbnails of the current language: the reader's drawer shows them too
	static Cursor loadCursor(SQLiteDatabase db, Context context){
		
				
		// The filter language is the saved "Main.CurrentLanguage" preference, defaulting to the
		// application's current language.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
				
		// Returns one row per page that has a scale-1 thumbnail tagged with that language, ordered
		// by page number. The page number is aliased to _id, as cursor-backed list adapters
		// expect.
		return db.rawQuery("SELECT  p.page_number as _id, a.width, a.height, a.content  FROM pages p, page_thumbs pt, page_thumbs_filters ptf, filters f,assets a WHERE f.name = ?"
                		+ "  AND pt.id = ptf.page_thumb_id AND f.id=ptf.filter_id AND pt.asset_id = a.id AND p.id = pt.page_id and a.scale=1 order by p.page_number", new String[] {
                		prefs.getString("Main.CurrentLanguage", QBookApplication.getInstance().getCurrentLanguage())
		});
	}

    /**
     * Clearing happens only on the positive button and affects only the canvas. The PNG on disk is
     * replaced the next time savePainting runs.
     */
    public void showRemovePaintingDialog(){

        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(R.string.remove_painting_title);
        adb.setMessage(R.string.remove_painting_message);

        adb.setPositiveButton(R.string.remove, new android.content.DialogInterface.OnClickListener() {
            public void onClick(android.content.DialogInterface dialog, int which) {
                dialog.dismiss();
                paintView.clear();
            }
        });

        adb.setNegativeButton(R.string.no, new android.content.DialogInterface.OnClickListener() {
            public void onClick(android.content.DialogInterface dialog, int which) {
                dialog.dismiss();
            }});

        adb.create().show();
    }

    public void reloadThumbnails(){
        thumbnailDrawer.onPaintModeFinished();
    }
	
	/**
	 * Writes the stroke layer of the current page as PNG next to the book, overwriting any earlier
	 * file for that page. Failures are logged and swallowed, so switching pages or closing still
	 * goes on.
	 */
	public void savePainting(){

		try {
			
			Bitmap holder = paintView.getPaintBitmap();
			File bookRoot = new File(bookPath).getParentFile();
			File paintFile = new File(bookRoot, "painting_" + Integer.toString(currentPage) + ".png");
			FileOutputStream out = new FileOutputStream(paintFile);
			holder.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			
		} catch (Exception e) {
			Log.e("PaintActivity", "Error: " + e.getMessage());
		}				
		
	}
	
	/**
	 * The order matters: saving before currentPage changes writes the strokes into the old page's
	 * file. Only then are the new sketch and its saved strokes shown and the thumbnail selection
	 * updated.
	 */
	public void switchToPage(int position){
		
		savePainting();
		currentPage = position;
		showCurrentPage();
		loadSavedPainting();

		thumbnailDrawer.getThumbnailList().setSelection(position);
		((PageThumbAdapter) thumbnailDrawer.getThumbnailList().getAdapter()).setSelectedPage(position);
		((PageThumbAdapter) thumbnailDrawer.getThumbnailList().getAdapter()).notifyDataSetChanged();							
	}
	
    /**
     * Maps seek bar progress 0 to 100 linearly onto widths between the two icon widths, so highImg
     * must be wider than lowImg because widthRange is a divisor. For example, with min 10 and max
     * 60 the range is 50 and the default is the midpoint 35, shown as progress (35-10)*100/50 =
     * 50. Progress 80 gives 10+80*50/100 = 50.
     */
    public void setupBrushSizeBar(SeekBar seekBar, ImageView lowImg , ImageView highImg){

        int minW = lowImg.getLayoutParams().width;
        int maxW = highImg.getLayoutParams().width;
        int widthRange = maxW-minW;

        brushWidth = (highImg.getLayoutParams().width - lowImg.getLayoutParams().width)/2 + minW;

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // A saved size takes precedence over the midpoint.
        brushWidth  = prefs.getInt("PaintActivity.BRUSH_SIZE",  brushWidth);
        paintView.setBrushWidth(brushWidth);

        seekBar.setProgress((brushWidth - minW) * 100 / widthRange);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStopTrackingTouch(SeekBar seekBar) {

                // Integer arithmetic: progress 33 over a range of 50 gives 10+1650/100 = 26.
                brushWidth = minW + seekBar.getProgress() * widthRange / 100;
                Log.i("KIWA_I", minW + "-"+  maxW + "- " +  widthRange + "-" + seekBar.getProgress() + "-" + brushWidth );
                paintView.setBrushWidth(brushWidth);

                // Persist user preferences
                SharedPreferences.Editor prefsEdit = prefs.edit();
                prefsEdit.putInt("PaintActivity.BRUSH_SIZE", brushWidth);
                prefsEdit.commit();

            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Every progress step applies the new width and commits it to preferences at once, so
            // the width is persisted even if tracking never reports a stop.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                brushWidth = minW + seekBar.getProgress() * widthRange / 100;
                paintView.setBrushWidth(brushWidth);

                // Persist user preferences
                SharedPreferences.Editor prefsEdit = prefs.edit();
                prefsEdit.putInt("PaintActivity.BRUSH_SIZE", brushWidth);
                prefsEdit.commit();

            }

        });

    }

    /**
     * Composes a white background, then the sketch, then the strokes, all at the origin and at the
     * sketch's size. The result is saved as a JPEG at quality 65, named after the app label, next
     * to the book. It is shared through the FileProvider authority "<package>.fileprovider" with a
     * read grant. If writing fails, the send intent still starts, just without an attachment.
     */
    public void sharePainting() {


		QBookApplication app = (QBookApplication)getApplication();
        CharSequence appName = app.getPackageManager().getApplicationLabel(app.getApplicationInfo());

		File bookRoot = new File(bookPath).getParentFile();
		File paintFile = new File(bookRoot, appName + ".jpg");

        Bitmap finalImage = Bitmap.createBitmap(paintView.getSketchBitmap().getWidth(), paintView.getSketchBitmap().getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(finalImage);
        // JPEG has no alpha, so transparent areas are filled white first instead of turning black.
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(paintView.getSketchBitmap(), 0 , 0, null);

        canvas.drawBitmap(paintView.getPaintBitmap() , 0 , 0, null);

    	// Share
        final Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/html");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, String.format( getString(R.string.painting_mail_subject) , appName));
        sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("<h1>" + 
        		String.format( getString(R.string.painting_mail_body) , 
        				"<a href=\"https://play.google.com/store/apps/details?id=" + app.getPackageName() + "\">" + appName + "</a>") + 
        		"</h1>"));

		try {
			FileOutputStream out = new FileOutputStream(paintFile);

            finalImage.compress(Bitmap.CompressFormat.JPEG, 65, out);

			out.close();
			sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", paintFile));
			sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} catch (Exception e) {
			Log.e("PaintActivity", "Error: " + e.getMessage());						
		}
		
		// Safe to free here, because the intent carries a file URI rather than this bitmap.
		finalImage.recycle();

    	startActivity(sendIntent);		
	}

    public void setDrawerLocked(boolean status){
        thumbnailDrawer.togglePaint(status);
    }

    public void resetPaintView(){
        paintView.undo();
    }

    

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//Remove title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		//Remove notification bar
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);



		setContentView(R.layout.activity_paint);
		
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		// The saved page may be past the end of this book's pages; that is checked after layout.
		brushWidth  = prefs.getInt("PaintActivity.BRUSH_SIZE",  brushWidth);
		brushColor  = prefs.getInt("PaintActivity.BRUSH_COLOR",  brushColor);
		currentPage = prefs.getInt("PaintActivity.SKETCH_POS",  currentPage);
		
		Intent intent = getIntent();
		bookPath = intent.getStringExtra("bookPath");
		scaleFactor = intent.getDoubleExtra("scaleFactor", 1.0);
		assetProvider = ((QBookApplication) getApplication()).book;

        // Chooses between sketches listed from assets and sketches loaded from the book database.
        boolean loadAssets = intent.getBooleanExtra("loadFromAssets", false);


		pageContainer = (RelativeLayout)findViewById(R.id.pageContainer);
        rootView = (ViewGroup) pageContainer.getRootView();

		DrawerLayout drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);

        // slidingView shifts to the right when the left drawer is open
        slidingView = findViewById(R.id.mainRoot);
        final LinearLayout leftDrawer = (LinearLayout)findViewById(R.id.left_drawer);
        final ImageView hamburgerIcon = (ImageView)findViewById(R.id.Drawer_Hamburger);

		// ActionBarDrawerToggle ties together the proper interactions
		drawerToggle = new ActionBarDrawerToggle( this, drawerLayout,
				R.drawable.paint_hamburger, R.string.toggletest, R.string.toggletest ) {

            // Shifts the content by the open fraction of the drawer width, minus the hamburger
            // icon and a 10 dp margin. For example, a 300 px drawer with a 48 px icon at density 2
            // (20 px) gives 232 px fully open and 116 px half open.
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset){

                float dpsToTheLeft = 10;
                float pxToTheLeft = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpsToTheLeft, getResources().getDisplayMetrics());
                float xPos = (leftDrawer.getWidth() - hamburgerIcon.getWidth() - pxToTheLeft) * slideOffset;
                slidingView.setTranslationX(xPos);

            }



        };



        final PaintActivity hostActivity = this;
        ViewTreeObserver vto = rootView.getViewTreeObserver();

        // The canvas, scale and page list need real view sizes, so they are built here on the
        // first layout pass.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                DisplayMetrics metrics = new DisplayMetrics();
                ((WindowManager)(hostActivity.getSystemService(Context.WINDOW_SERVICE)))
                        .getDefaultDisplay().getMetrics(metrics);

                Boolean landscape = (metrics.widthPixels  > metrics.heightPixels)?true:false;


                // Removed on the first call, so this setup runs once.
                rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                // Autoscale
                if (landscape) {
                    // The shorter side is compared with 768 px: in landscape, a container 1536 px
                    // high gives a scale of 2.0.
                    scaleFactor = pageContainer.getHeight()/768d ;
                } else {
                    scaleFactor = pageContainer.getWidth()/768d ;
                }


                // Drawer menu
                thumbnailDrawer = new DrawerMenu(PaintActivity.this, assetProvider.getPath());
                thumbnailDrawer.getThumbnailList().setOnItemClickListener(PaintActivity.this);
                thumbnailDrawer.getDrawerLayout().setDrawerListener(drawerToggle);

                Log.d("PAINT", "Load Assets: " + loadAssets);
                Log.d("PAINT", "book path: " + bookPath);

                if (loadAssets){
                    // Default sketch dimensions follow the orientation, 1024x768 in landscape and
                    // 768x1024 in portrait, unless the intent supplies them.
                    double wSketch = intent.getDoubleExtra("sketchWidth", 1024D);
                    double hSketch = intent.getDoubleExtra("sketchHeight", 768D);

                    if (!landscape) {
                        wSketch = intent.getDoubleExtra("sketchWidth", 768D);
                        hSketch = intent.getDoubleExtra("sketchHeight", 1024D);
                    }

                    pages = SketchImage.listAssetImages(hostActivity, scaleFactor, wSketch, hSketch);
                }else{
                    pages = SketchImage.loadFromDatabase(bookPath, scaleFactor);
                }



                // the saved position is the last sketch of any book: this one may have fewer
                if (currentPage >= pages.size()) {
                    currentPage = 0;
                }
                SketchImage si = pages.get (currentPage);

                // Width follows from the container height and the sketch aspect ratio. For
                // example, a height of 900 with a 1024x768 sketch gives 1200.
                double newWidth = pageContainer.getHeight() * si.getWidth() / si.getHeight();
                int newHeight = pageContainer.getHeight();

                final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) Math.round(newWidth), newHeight);
                lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);


                // Built only now that its pixel size is known. The sketch must be set before
                // loadSavedPainting places the strokes over it.
                paintView = new PaintView(hostActivity, lp.width, lp.height, brushWidth, brushColor);

                // Show painting
			    showCurrentPage();
                loadSavedPainting();

                // Show the canvas
                pageContainer.addView((View) paintView, lp);



            }
        });


        Log.d("KIWA_D", "OnCreate!");

	}


	@Override
	protected void onDestroy() {
		super.onDestroy();

		// If layout never ran, paintView is null, and savePainting only logs the resulting error.
		savePainting();

		SharedPreferences.Editor prefsEdit = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
		prefsEdit.putInt("PaintActivity.BRUSH_SIZE", brushWidth);
		prefsEdit.putInt("PaintActivity.BRUSH_COLOR", brushColor);
		// Stored so the next opening starts on the same page.
		prefsEdit.putInt("PaintActivity.SKETCH_POS", currentPage);
		prefsEdit.commit();

		if (paintView != null) {
            paintView.release();
        }

		// a PaintActivity opened since then keeps its own drawer
		if (thumbnailDrawer != null && thumbnailDrawer.getDrawerLayout().getContext() == this) {
			thumbnailDrawer = null;
		}

	}

	/**
	 * Same save, switch and load order as switchToPage, but with the adapter treated as a
	 * ThumbnailAdapter.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		savePainting();
		currentPage = position;
		showCurrentPage();
		loadSavedPainting();

		thumbnailDrawer.getThumbnailList().setSelection(position);
		((ThumbnailAdapter) thumbnailDrawer.getThumbnailList().getAdapter()).setSelectedPage(position);
		((ThumbnailAdapter) thumbnailDrawer.getThumbnailList().getAdapter()).notifyDataSetChanged();

	}

	@Override
	protected void onResume() {
		super.onResume();
	
		// Dims the system bars again on every resume, since the flag does not persist once the
		// user brings them back.
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

	}
    
	
}
