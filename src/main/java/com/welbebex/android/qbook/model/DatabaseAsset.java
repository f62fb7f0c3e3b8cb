/*
 * Describes one asset row of a book database (image, text or another type) and loads its bytes,
 * bitmap, text and text styling on demand from the book's SQLite file. The file path is reached
 * through owner, its page and that page's book, so owner must be linked before any lazy read.
 * Content and paragraph styles are cached in fields after their first successful read; text
 * attributes are queried again on every call.
 */
package com.welbebex.android.qbook.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class DatabaseAsset extends PositionedAsset {

    private final String type;
    private final double duration;
    private final String filename;
    private final PageElement owner;
    /**
     * Starts null from fromCursor and is filled by getContent on first use.
     */
    private byte[] content;
    List<PageSection> paragraphs = null;

    /**
     * Added to scale in getBitmap only; it has no effect while scale is exactly 1.
     */
    private double extraScale = 0;

    private String additionalInfo;

    public DatabaseAsset(int id, String identifier, PageElement owner, String type, double scale, double width, double height, double duration, double assetScale, String filename, byte[] content, String additionalInfo) {
        super(id, identifier, scale, 0, 0, width, height);

        this.owner = owner;
        this.type = type;
        this.duration = duration;
        this.filename = filename;
        this.content = content;
        this.additionalInfo = additionalInfo;
    }

    /**
     * Reads each column by name, so the query's column order does not matter.
     */
    public static DatabaseAsset fromCursor(Cursor cursor, PageElement owner) {
        int id = cursor.getInt(cursor.getColumnIndex("id"));
        String identifier = cursor.getString(cursor.getColumnIndex("identifier"));
        String type = cursor.getString(cursor.getColumnIndex("type"));

        int wColumnIndex = cursor.getColumnIndex("width");
        if (wColumnIndex <= 0) {
            wColumnIndex = cursor.getColumnIndex("width");
        }
        double width = cursor.getDouble(wColumnIndex);

        int hColumnIndex = cursor.getColumnIndex("height");
        if (hColumnIndex <= 0) {
            hColumnIndex = cursor.getColumnIndex("height");
        }
        double height = cursor.getDouble(hColumnIndex);
        double duration = cursor.getDouble(cursor.getColumnIndex("duration"));
        double scale = cursor.getDouble(cursor.getColumnIndex("scale"));
        String filename = cursor.getString(cursor.getColumnIndex("filename"));
        String additionalInfo = cursor.getString(cursor.getColumnIndex("additional_info"));
        if(id == 5670 || id == 3705  ) {
            Log.d("Got Assit", "Asset ID: " + id + "  identifier: " +identifier + "  filename: " +filename );
        }

        // Base scale is always 1 here
        return new DatabaseAsset(id, identifier, owner, type, 1d , width, height, duration, scale, filename, null, additionalInfo);
    }

    /**
     * Scales both sides by the same factor with filtering, e.g. 400 by 300 at 0.75 gives 300 by
     * 225. When createBitmap returns a new bitmap the input is recycled, so callers must not use
     * the passed bitmap afterwards unless the same object came back.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, double scale) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        Matrix matrix = new Matrix();
        matrix.postScale((float) scale, (float) scale);

        Bitmap resizedBitmap = Bitmap.createBitmap(
                bitmap, 0, 0, width, height, matrix, true);
        if (bitmap != resizedBitmap) {
            bitmap.recycle();
        }
        return resizedBitmap;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public Bitmap getBitmap() {
        // Non-image types return null rather than decoding.
        if (!type.startsWith("image"))
            return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        // RGB_565 uses two bytes per pixel and has no alpha channel, so transparent areas decode
        // opaque; dithering softens the reduced color depth.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inDither = true;
        // getContent() is evaluated before content.length, since Java evaluates arguments left to
        // right, so the field is already loaded when its length is read.
        Bitmap bitmap = BitmapFactory.decodeByteArray(getContent(), 0, content.length, options);

        if(scale!=1.0d) {
            // For example, scale 0.5 with extraScale 0.25 gives a factor of 0.75.
            double totalScale = scale + extraScale;
            Bitmap scaledBitmap = scaleBitmap(bitmap, totalScale);
            if (scaledBitmap != bitmap) bitmap.recycle();
            bitmap = scaledBitmap;
        }

        return bitmap;
    }

    public Bitmap getSampledBitmap(int maxWidth, int maxHeight) {


        if (!type.startsWith("image"))
            return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 2 decodes at half width and half height, e.g. 800 by 600 becomes 400 by
        // 300.
        options.inSampleSize = 2;
        Bitmap bitmap = BitmapFactory.decodeByteArray(getContent(), 0, content.length, options);

       if(maxWidth != bitmap.getWidth() || maxHeight != bitmap.getHeight() ){
            // no resizing is applied
        }

        return bitmap;
    }

    public byte[] getContent() {
        // A missing row leaves content null, so the next call queries the database again.
        if (content == null) {
            content = readContent(owner.getPage().getBook().getPath(), String.valueOf(id));
        }
        return content;
    }

    /** The content of the asset with that id in the book database at that path, or null. */
    public static byte[] readContent(String bookPath, String id) {
        byte[] content = null;
        SQLiteDatabase d = SQLiteDatabase.openDatabase(bookPath, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        // With several rows for one id, the first in ascending scale order is returned.
        Cursor cursor = d.rawQuery("SELECT DISTINCT content FROM assets WHERE id=? order by scale", new String[] { id });
        try {
            if (cursor.moveToNext()) {
                content = cursor.getBlob(0);
            }
        } finally {
            // Both cursor and database close in the finally block, even when reading the blob
            // fails.
            cursor.close();
            d.close();
        }
        return content;
    }

    public double getDuration() {
        return duration;
    }

    public String getFilename() {
        return filename;
    }

    public List<PageSection> getParagraphStyles() {
        // Non-text assets return null; text assets query once and then return the cached list,
        // which is empty if no rows exist.
        if (type.startsWith("text") && paragraphs == null) {
            SQLiteDatabase d = SQLiteDatabase.openDatabase(owner.getPage().getBook().getPath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            Cursor cursor = d.rawQuery("SELECT  * from paragraph_attributes WHERE asset_id=?", new String[]{String.valueOf(id)});

            try {
                paragraphs = new ArrayList<PageSection>();
                while (cursor.moveToNext()) {
                    // Columns are read by position, so paragraph_attributes must keep this column
                    // order.
                    int genfile_id = cursor.getInt(0);
                    int asset_id = cursor.getInt(1);
                    int leading = cursor.getInt(2);
                    int first_indent = cursor.getInt(3);
                    int alignment = cursor.getInt(4);
                    int right_indent = cursor.getInt(5);
                    int space_before = cursor.getInt(6);
                    int space_after = cursor.getInt(7);

                    PageSection p = new PageSection(genfile_id, asset_id, leading, first_indent, alignment, right_indent, space_before, space_after);
                    paragraphs.add(p);
                    // Each section inherits this asset's scale.
                    p.scale = scale;
                }
            } finally {
                cursor.close();
            }

            d.close();
        }
        return paragraphs;
    }

    public String getText() {
        // Non-text types get an error string instead of an exception.
        if (!type.startsWith("text"))
            return "Error: " + type;
        byte[] c = getContent();
        if(id == 5670  ) {
            Log.d("Got Assit", "Asset ID: " + id + "  identifier: " +identifier + "  filename: " +filename );
        }
        // Bytes are decoded with the platform default charset.
        return new String(c, Charset.defaultCharset());
    }

    /**
     * The type parameter is a status value matched against text_attributes.status, while this.type
     * is the asset type. Non-text assets get an empty list, not null.
     */
    public List<ColorBox> getTextAttributes(int type) {
        List<ColorBox> r = new ArrayList<ColorBox>();
        if (this.type.startsWith("text")) {

            SQLiteDatabase d = SQLiteDatabase.openDatabase(owner.getPage().getBook().getPath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);

            Cursor cursor = d.rawQuery("SELECT  * from text_attributes WHERE asset_id=? and status=?",
                    new String[] { String.valueOf(id), String.valueOf(type) });

            try {
                while (cursor.moveToNext()) {
                    int genfileId = cursor.getInt(0);
                    int assetId = cursor.getInt(1);
                    int start = cursor.getInt(2);
                    int len = cursor.getInt(3);

                    int fontId = cursor.getInt(4);
                    String fontName = cursor.getString(5);
                    double fontSize = cursor.getDouble(6);
                    double leading = cursor.getDouble(7);
                    String rgb = cursor.getString(8);
                    // Fonts are looked up by id, then by name, then by the filename of the asset
                    // whose identifier equals the font name; a font built here gets id 0 and is
                    // stored in the shared static name map so later attributes reuse it, and its
                    // filename stays null when no such asset exists.
                    FontEntry font =FontEntry.fontsById.get(fontId);
                    if (font == null) {
                        font = FontEntry.fontsByName.get(fontName);
                        if (font == null) {
                            Cursor cursor2 = d.rawQuery("SELECT  filename from assets WHERE identifier=?",
                                    new String[] { fontName });
                            String filename = null;
                            try {
                                if (cursor2.moveToNext()) {
                                    filename = cursor2.getString(0);
                                }
                            } finally {
                                cursor2.close();
                            }
                            font = new FontEntry(0, fontName, filename);
                            FontEntry.fontsByName.put(fontName, font);
                        }
                    }
                    int status 	= cursor.getInt(cursor.getColumnIndex("status"));

                    ColorBox textAttribute = new ColorBox(genfileId, this, start, len, font, fontSize, rgb, status);
                    r.add(textAttribute);
                    // Each attribute inherits this asset's scale.
                    textAttribute.scale = scale;
                }
            } finally {
                cursor.close();
            }
            d.close();
        }
        return r;
    }

    public String getType() {
        return type;
    }

    public void setExtraScale(double extraScale) {
        this.extraScale = extraScale;
    }
}
