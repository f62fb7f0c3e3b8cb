/*
 * Shows each color string of the list as a filled circle and marks one row as selected. The
 * selected row's color is also sent to the hosting PaintActivity's paint view as the brush color
 * each time that row is drawn, so setSelectedPosition only records the position and asks the list
 * to redraw.
 */
package com.welbebex.android.qbook.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.welbebex.android.qbook.TAN0006a.R;
import com.welbebex.android.qbook.activities.PaintActivity;
import com.welbebex.android.qbook.views.RingGradientDrawable;

import java.util.ArrayList;

public class ColorPickerAdapter extends ArrayAdapter<String> {
    /**
     * Starts at 0, so the first color becomes the brush as soon as its row is drawn.
     */
    private int selectedPosition = 0;

    public ColorPickerAdapter(Context context, ArrayList<String> arrayList) {
        super(context, 0, arrayList);
    }

    public void setSelectedPosition(int position){
        selectedPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            Log.d("Debug", "Color testing - " + position);
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.colorselector_list_item, parent, false);
        }
        String item = getItem(position);

        ShapeDrawable ring = new ShapeDrawable(new OvalShape());
        // Color.parseColor throws for strings it cannot read, so each item needs a form such as
        // #RRGGBB or #AARRGGBB.
        ring.getPaint().setColor(Color.parseColor(item));
        ring.setPadding(1,1,1,1);
        ImageView circle = convertView.findViewById(R.id.imageCircle);
        circle.clearColorFilter();
        circle.setColorFilter(Color.argb(255, 255, 255, 255));
        circle.setBackground(ring);

        if (position == selectedPosition) {
            ((PaintActivity)getContext()).paintView.setBrushColor(Color.parseColor(item));
            RingGradientDrawable d = new RingGradientDrawable(63, 2,0,0);
            d.setColor(Color.WHITE);
            convertView.setBackground(d);
        }else {
            // Rows are reused, so a row that once held the selection ring must be reset to
            // transparent here.
            convertView.setBackgroundColor(Color.parseColor("#00000000"));
        }

        return convertView;
    }

}
