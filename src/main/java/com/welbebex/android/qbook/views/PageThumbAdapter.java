/*
 * Builds drawer thumbnail views for the pages of a painting, one per row of a cursor that every
 * instance shares statically. For each position it moves the cursor there, decodes the image blob
 * in column 3, scales it to 100 by 126 dp and shows it; with no usable image it shows a portrait
 * or landscape end-page drawable instead. A check mark appears only on the row whose position
 * equals the page given to setSelectedPage. The cursor must be assigned, and the context field
 * must hold an Activity, before the list asks for views.
 */
package com.welbebex.android.qbook.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.welbebex.android.qbook.TAN0006a.R;

public class PageThumbAdapter extends ArrayAdapter<String> {
	
	private static class ThumbTag {
		
	}
	/**
	 * Thumbnail size in dp, converted to pixels before scaling; being public and static, a change
	 * affects every adapter.
	 */
	public static int thumbWidth = 100;
	public static int thumbHeight = 126;
	
	/**
	 * Scales by densityDpi over the 160 dpi default and truncates: at 240 dpi, 100 dp gives 150 px
	 * and 126 dp gives 189 px.
	 */
	public static int dpToPixels(float dp, Context context) {
		float scale = context.getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;		
		return (int)(dp * scale);		
	}

	/**
	 * Static, so all adapters read the same cursor; getCount and createThumbView both use it
	 * without a null check.
	 */
	static Cursor cursor; 
	Context context;
	private int selectedPage;
	
	
	protected PageThumbAdapter(Context context) {
		super(context,0);
	}

	/**
	 * Returns null for a null blob, and BitmapFactory also returns null for bytes it cannot
	 * decode; either case sends the caller to the placeholder drawable.
	 */
	private Bitmap decodeThumb( byte[] bitmapBlob, ViewGroup parent ) {		
		Bitmap bitmap = null;
		if( bitmapBlob != null ) {
			bitmap = BitmapFactory.decodeByteArray(bitmapBlob, 0, bitmapBlob.length);
		}

		return bitmap;
	}
	
	@SuppressLint("NewApi")
	private View createThumbView( int position, ViewGroup parent ) {
		ThumbTag thumbTag = new ThumbTag();
		View v = ((Activity)context).getLayoutInflater().inflate(R.layout.drawer_layout_painting, null);

		
		 Log.d("Nimbus:", "****Here in Set up Thumbnail of PageThumbadapter:" ); 

			ImageView img = (ImageView) v.findViewById(R.id.Drawer_ImageView);
			ImageView imgMark = (ImageView) v.findViewById(R.id.SelectedImage);
			img.setId(position);
			
			RelativeLayout parentLayout = (RelativeLayout) v.findViewById(R.id.Drawer_Root_RelativeLayout);
			
			// Moving the cursor first makes getBlob read this position's row; column 3 must hold
			// the thumbnail bytes.
			cursor.moveToPosition(position);
	        Bitmap bitmap = decodeThumb(cursor.getBlob(3), parent);

	        if (bitmap!=null) {
	        	 Log.d("Nimbus:", "Bitmap != null"  );

	           img.setImageBitmap(Bitmap.createScaledBitmap(bitmap, dpToPixels(thumbWidth, context), dpToPixels(thumbHeight, context),false));
	           // Only the full-size decode is recycled; the scaled copy given to the ImageView
	           // stays in use.
	           bitmap.recycle();
	        }
	        else{
	        	
	        	int orientationResource;
				if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
		        	Log.d("Nimbus:" , "Bitmap == null");
		        	orientationResource =  R.drawable.endpage_thumb_portrait;
				} else {
					orientationResource =  R.drawable.endpage_thumb_landscape;
				}
				img.setBackgroundResource(orientationResource);
	        }		
		
			// Brought to front so the mark draws above the thumbnail image.
			if(position == selectedPage){
				imgMark.setVisibility(imgMark.VISIBLE);
				imgMark.bringToFront();
			} else {
				imgMark.setVisibility(imgMark.GONE);
			}
			
			v.setTag(thumbTag);
			return v;
	}
	
	/**
	 * Affects only views built afterwards, since a reused view keeps the mark visibility it was
	 * created with.
	 */
	public void setSelectedPage(int page){
		this.selectedPage = page;	
	}
	
	@Override
	public int getCount() {
		return cursor.getCount();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.d("Nimbus:", "*** GetView() of PageThumbadapter" + position ); 
		if(position <= 0){ Log.d("Debug", "This is the last page");}
		if( convertView == null ) {
			return createThumbView( position, parent );
		} else {
			// A recycled view is reused only when its id matches the position; otherwise it is
			// rebuilt from the cursor.
			if( convertView.getId() != position ) {
				convertView = createThumbView(position, parent);
			}
			ThumbTag thumbTag = (ThumbTag)convertView.getTag();
			
			return convertView;
		}
	}


}
