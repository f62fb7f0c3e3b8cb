/*
 * Sketch images come from one of two sources: image files under the app's "sketch_images" asset
 * folder, or asset rows in a SQLite book database linked to a paint extra module. Each instance
 * keeps a Context for asset files or a database path for stored rows. getBitmap decodes from
 * whichever is set and scales the result when the scale is not 1.0. Database bytes are fetched
 * lazily by loadContent and cached, so the database is reopened only until a blob has been read.
 */
package com.welbebex.android.qbook.model;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SketchImage extends PositionedAsset {

    /**
     * Exactly one of context and databasePath is non-null, depending on the constructor used;
     * getBitmap checks context to choose the source.
     */
    private final Context context;
    private final String databasePath;
    /**
     * Cached image blob, null until loadContent finds a row.
     */
    private byte[] content;

	public SketchImage(Context context, double scale, int assetId, int sortOrder, final String identifier, String type, double displayFactor, double width, double height) {
        super(assetId, identifier,scale,0.0 , 0.0 , width,height);
        this.context = context;
        this.databasePath = null;
	}

    public SketchImage(final String databasePath, double scale, int assetId, int sortOrder, final String identifier, String type, double displayFactor, double width, double height) {
        super(assetId, identifier,scale,0.0 , 0.0 , width,height);
        this.context =null;
        this.databasePath = databasePath;
    }

    /**
     * Builds one image per file in the asset folder, using the file name as identifier and asset
     * id 1 for each.
     */
    public static List<SketchImage> listAssetImages(Context context, double scale, double width, double height) {
        List<SketchImage> images = new ArrayList<SketchImage>();
        AssetManager assetManager = context.getAssets();
        try {
            String[] imageNames = assetManager.list("sketch_images");
            String ext = "";
            for (String imageName : imageNames) {
                Log.i("SketchImage", "SketchImage " + imageName);
                ext = "png";
                int extIndex = imageName.lastIndexOf('.');
                // The extension is the text after the last dot, so "cat.jpg" gives "jpg"; a name
                // with no dot, or only a leading dot, keeps "png".
                if (extIndex > 0) ext = imageName.substring(extIndex+1);
                SketchImage image = new SketchImage(context,scale,1, 1, imageName, "imgage/" + ext,1.0,width,height);
                images.add(image);
            }
        } catch (IOException e) {
            Log.w("SketchImage", "Error: " + e.toString());
        }
        return images;
    }

    /**
     * Opens the database read-only for this query alone and closes it before returning; only ids,
     * identifiers, types and dimensions are read here, not the image bytes.
     */
    public static List<SketchImage> loadFromDatabase(String databasePath, double scale) {
        List<SketchImage> images = new ArrayList<SketchImage>();
        final SQLiteDatabase db = SQLiteDatabase.openDatabase(databasePath,null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        Cursor queryResult = db.rawQuery("SELECT a.id, ea.sort_order, a.identifier, a.type, a.scale,  a.width, a.height, a.content FROM extra_modules e, extra_modules_assets ea, assets a WHERE e.type_description = 'paint' AND e.book_id = 1 AND e.id = ea.extra_module_id AND ea.asset_id = a.id and scale = 1.0 ORDER BY ea.sort_order", new String[0]);
        while(queryResult.moveToNext()) {
            int assetId = queryResult.getInt(0);
            int sortedOrder = queryResult.getInt(1);
            String identifier = queryResult.getString(2);
            String type = queryResult.getString(3);
            double displayFactor = queryResult.getDouble(4);
            double width = queryResult.getDouble(5);
            double height = queryResult.getDouble(6);
            SketchImage image = new SketchImage(databasePath,scale,assetId, sortedOrder, identifier, type,displayFactor,width,height);
            images.add(image);
        }
        queryResult.close();
        db.close();
        return images;
    }

	/**
	 * For asset files the stream is decoded directly, and an IOException yields null.
	 */
	public Bitmap getBitmap () {
        Bitmap bmImg = null;
        if (this.context == null ) {
            bmImg = BitmapFactory.decodeByteArray(this.loadContent(), 0, this.content.length);
        }
        else {
            try {
                AssetManager assetManager = context.getAssets();
                InputStream istr = assetManager.open("sketch_images/" + this.identifier);
                bmImg = BitmapFactory.decodeStream(istr);
                istr.close();
            } catch (IOException e) {
                Log.e("SketchImage",  "Error: " +  e.toString());
                return null;
            }
        }
        // A scaled copy replaces the decoded bitmap, which is recycled so its pixel memory is
        // released; at scale 1.0 the decoded bitmap is returned as is.
        if (bmImg!=null && this.scale != 1.0) {
            Bitmap scaledImage = DatabaseAsset.scaleBitmap(bmImg,this.scale);
            bmImg.recycle();
            return scaledImage;
        }
        return bmImg;
	}

    public byte[] loadContent() {
        if (this.content != null) return this.content;
        final SQLiteDatabase db = SQLiteDatabase.openDatabase(this.databasePath,null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        // Only the scale 1.0 row for this asset id is read; if none matches, content stays null
        // and null is returned.
        final Cursor queryResult = db.rawQuery("SELECT DISTINCT content FROM assets WHERE id=? and scale = 1.0", new String[]{String.valueOf(this.id)});
        if (queryResult.moveToNext()) {
            this.content = queryResult.getBlob(0);
        }
        queryResult.close();
        db.close();
        return this.content;
    }

}
