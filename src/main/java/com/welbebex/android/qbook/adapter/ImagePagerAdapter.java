package com.welbebex.android.qbook.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.welbebex.android.qbook.TAN0006a.R;

/**
 * Shows three fixed drawables, one ImageView per page.
 */
public class ImagePagerAdapter extends PagerAdapter {
	// Keep all Images in array
	private int[] imageResIds = new int[] { R.drawable.slice1, R.drawable.slice2, R.drawable.slice3 };
	
	// Declare Context  
    Context context;  
    
    // Constructor  
    public ImagePagerAdapter(Context context) {  
        this.context = context;  
    } 

	@Override
	public int getCount() {
		return imageResIds.length;
	}
	@Override  
    public boolean isViewFromObject(View v, Object obj) {  
        // instantiateItem returns the view itself as the page key, so an identity check is enough.
        return v == ((ImageView) obj);
    }
	
	/**
	 * pos runs from 0 to 2, as getCount gives. The container is cast, so it must be a ViewPager.
	 */
	@Override  
    public Object instantiateItem(ViewGroup container, int pos) {
        // Declare a ImageView programmatically
        ImageView view = new ImageView(context);
  
        // Set the padding to 5 pixel  
        view.setPadding(5, 5, 5, 5);        
  
        // Set the ImageView scale type to center inside  
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);        
  
        // Set the ImageView image resource  
        view.setImageResource(imageResIds[pos]);
  
        // ViewGroup add the view  
        ((ViewPager) container).addView(view, 0);
  
        // Return the imageView  
        return view;
    }
	/**
	 * Removes the same ImageView that instantiateItem returned as the key.
	 */
	@Override  
    public void destroyItem(ViewGroup container, int pos, Object obj) {
		((ViewPager) container).removeView((ImageView) obj);  
    }
}
