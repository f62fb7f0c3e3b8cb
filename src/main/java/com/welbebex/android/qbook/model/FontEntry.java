/*
 * Registers the fonts a book refers to and makes sure each font exists as a file next to the
 * book's database. loadFonts finds assets whose identifier matches a font name in text_attributes
 * and resolves each asset filename against the book's directory. It rejects names that resolve
 * outside that directory. When the file is missing, it writes the asset's stored content blob to
 * that path. Entries with a usable file go into the static fontsById table keyed by asset id,
 * which is shared across the process and not cleared by loadFonts.
 */
package com.welbebex.android.qbook.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class FontEntry extends BaseAsset {
    /**
     * Hashtable is synchronized, so concurrent loads and lookups do not corrupt the map. Loading
     * the same asset id again replaces the earlier entry.
     */
    public static final Hashtable<Integer, FontEntry> fontsById = new Hashtable<Integer, FontEntry>();
    public static final Hashtable<String, FontEntry> fontsByName = new Hashtable<String, FontEntry>();

    private final String fontName;
    private final String filePath;

    public FontEntry(int id, String fontName, String filePath) {
        super(id);
        this.fontName = fontName;
        this.filePath = filePath;
    }

    /**
     * Compares canonical paths so that '..' segments and symlinks are resolved before the check; a
     * null dir falls back to the working directory. The appended separator stops a sibling such as
     * /books2/f.ttf from passing for base /books. Any IOException counts as outside.
     */
    private static boolean isWithinDir(File dir, File file) {
        try {
            File base = dir != null ? dir : new File("").getAbsoluteFile();
            String basePath = base.getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Writes the whole blob in one call and returns whether it succeeded. On any failure,
     * including a null array, the partial file is deleted so a later load finds it missing and
     * extracts it again.
     */
    private static boolean writeFontFile(String path, byte[] bytes) {
        try {
            FileOutputStream out;
            Log.i("qbook.Font","Save font to " + path);
            out = new FileOutputStream(path);
            try {
                out.write(bytes);
            } finally {
                // close runs even when write throws, so the file handle is released before the
                // catch deletes the file.
                out.close();
            }
            return true;
        } catch (Exception e) {
            Log.e("qbook.Font", "dumpFontToFile: " + e.getMessage());
            new File(path).delete();
            return false;
        }
    }

    public static void loadFonts(Book book) {
        SQLiteDatabase db = null;
        Cursor cur = null;
        // DISTINCT collapses repeated text_attributes rows for one font into a single row per
        // asset.
        String FONTS_SQL_STR = "SELECT DISTINCT a.id, ta.font_name, a.filename from text_attributes ta, assets a where a.identifier = ta.font_name";

        String FONT_CONTENT_SQL_STR = "SELECT content from  assets where id=?";
        try {
            db = SQLiteDatabase.openDatabase(book.getPath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
            File bookFile = new File(book.getPath());
            File parentDir = bookFile.getParentFile();
            List<String> fontDoneName = new ArrayList<String>();
            List<String> fontDoneId = new ArrayList<String>();
            cur = db.rawQuery(FONTS_SQL_STR, new String[0]);
            while (cur.moveToNext()) {
                int assetId = cur.getInt(0);
                String fontName = cur.getString(1);
                String filename = cur.getString(2);
                // The filename comes from the database, so it is resolved against the book's
                // directory and checked before anything is written there.
                File fontFile = new File(parentDir, filename);
                if (!isWithinDir(parentDir, fontFile)) {
                    Log.w("qbook.Font", "Load font " + fontName + " not possible - invalid file name");
                    continue;
                }
                FontEntry entry = new FontEntry(assetId, fontName, fontFile.getAbsolutePath());
                // An existing file is reused as it is; its contents are not compared with the
                // stored blob.
                boolean fileExists = new File(fontFile.getAbsolutePath()).exists();
                if (!fileExists) {
                   // extract the font from the database into the file
                   Cursor curFonts = db.rawQuery(FONT_CONTENT_SQL_STR, new String[]{String.valueOf(assetId)});

                   try {
                        if(curFonts.moveToNext()){
                            byte[] fontContent = curFonts.getBlob(curFonts.getColumnIndex("content"));
                            // The entry is registered only after the write succeeds, so a failed
                            // extraction leaves no entry for that id.
                            if (writeFontFile(entry.filePath, fontContent)) {
                                fontsById.put(entry.id, entry);
                            }
                        }
                        else {
                            Log.w("qbook.Font", "Load font " + entry.fontName + " not possible - no content found");
                        }
                    } catch (Exception e) {
                        Log.e("qbook.Font", "Error: " + e.getMessage());
                    } finally {
                        curFonts.close();
                   }

                } else {
                    fontsById.put(assetId, entry);
                }
                Log.i("qbook.Font", "Load font " + fontName + " done");
            }
            // The finally block closes both again; its empty catches absorb any error from a
            // second close.
            cur.close();
            db.close();
        } catch (Exception e) {
            // A failure in the outer query ends the loop, and fonts registered before it stay in
            // fontsById.
            Log.e("qbook.Font", "Error: " + e.getMessage());
        } finally {
            if (cur != null) {
                try {
                    cur.close();
                } catch (Exception ignored) {
                }
            }
            if (db != null) {
                try {
                    db.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFontName() {
        return fontName;
    }
}
