/*
 * Loads a book from an SQLite file on disk. open reads the first BOOKS row, derives a scale from
 * the target size, then reads the book's pages for the language saved under Main.CurrentLanguage
 * and attaches them. getElementTimings later opens the same file again through the stored path and
 * caches, per page number, the element with the longest summed text timing.
 */
package com.welbebex.android.qbook.model;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import com.welbebex.android.qbook.QBookApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class Book extends BaseAsset {
    String path = null;

    private String title = null;
    List<Page> pages = null;
    Map<Integer,PageTiming> elementTimings = null;

    int width;
    int height;

    /**
     * Returns null when the path is missing, is a directory or the BOOKS table has no rows;
     * otherwise the returned book has its pages set, possibly to an empty list.
     */
    public static Book open(String path, float targetWidth, float targetHeight, Activity activity) {
        Log.d("QBookPath: ", " "+path);
        Book book = null;

        File file = new File(path);
        if(file.exists() && !file.isDirectory()) {
            Log.d("File exists: ", " "+file.getPath());

            SQLiteDatabase d = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            Cursor cursor = d.rawQuery("SELECT DISTINCT * FROM BOOKS", new String[]{});
            try {
                if (cursor.moveToNext()) {
                    int id = cursor.getInt(0);
                    String title = cursor.getString(1);
                    String subtitle = cursor.getString(2);

                    int bookHeight = cursor.getInt(3);
                    int bookWidth = cursor.getInt(4);
                    int publisherId = cursor.getInt(5);
                    String audioType = cursor.getString(6);


                    book = new Book(path, id, title, subtitle, bookWidth, bookHeight, publisherId, audioType);

                    // targetWidth is a float, so these divide in floating point and a zero size
                    // gives infinity, leaving the other factor to win in Math.min. For example,
                    // target 1024 by 768 with column values 768 (index 3) and 1024 (index 4) gives
                    // factors 1.333 and 0.75, so scale is 0.75.
                    double widthFactor = targetWidth / bookHeight;
                    double heightFactor = targetHeight / bookWidth;
                    book.scale = Math.min(widthFactor, heightFactor);
                    Log.i("Gravity:", "scaleFactor is " + book.scale + " (w: " + widthFactor + " h: " + heightFactor + ")");
                }
            } finally {
                cursor.close();
            }


            if (book != null) {
                // Pages come only from the matching language filter and are ordered by page
                // number, so list order is reading order.
                cursor = d.rawQuery("SELECT  p.* FROM pages p, pages_filters pf, filters f WHERE pf.page_id = p.id and pf.filter_id=f.id and f.name=? and p.book_id=? ORDER BY page_number",
                        new String[]{PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                                .getString("Main.CurrentLanguage", QBookApplication.getInstance().getDefaultLanguage()), String.valueOf(book.getId())});

                List<Page> pages = new ArrayList<Page>();

                try {
                    while (cursor.moveToNext()) {
                        int id = cursor.getInt(0);
                        String identifier = cursor.getString(1);
                        int BookId = cursor.getInt(2);
                        int pageWidth = cursor.getInt(3);
                        int pageHeight = cursor.getInt(4);
                        int page_number = cursor.getInt(5);
                        String additionalInfo = "";
                        int addInfoColumnIndex = cursor.getColumnIndex("additional_info");
                        // getColumnIndex gives -1 when the column is absent, leaving
                        // additionalInfo empty.
                        if (addInfoColumnIndex > 0) {
                            additionalInfo = cursor.getString(addInfoColumnIndex);
                        }
                        if (book.getId() == BookId) {
                            // Each page starts at position 0,0 and takes the book's scale.
                            pages.add(new Page(id, identifier, book, page_number, book.scale, 0, 0, pageWidth, pageHeight, additionalInfo));
                        }

                    }
                } finally {
                    cursor.close();
                }

                book.setPages(pages);
            }

            d.close();
        }
        return book;
    }

    public Book(String path, int id, String title, String subtitle, int height, int width, int publisherId, String audioType) {
        super(id);
        this.path = path;
        this.title = title;
        // open passes bookWidth into the height parameter, so width ends up holding BOOKS column
        // index 4 and height column index 3.
        this.width = height;
        this.height = width;
    }

    // synchronized: the pages beside the shown one load on threads of their own and ask for it at the same time
    public synchronized Map<Integer,PageTiming> getElementTimings() {
        // Built once and kept for the life of this Book, using the language current at the first
        // call; later language changes do not rebuild it.
        if (elementTimings==null) {
            SQLiteDatabase d = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            // The inner query sums text_timings durations per element of type 300 in the current
            // language on each page; the outer one keeps one row per page number, and SQLite fills
            // bare columns beside max() from the row holding the maximum, so element_id is the
            // element with the longest total.
            Cursor cursor =
                    d.rawQuery("select x.page_number as id, x.element_id as element_id, max(sum) from (" +
                                    "select p.page_number , e.id as element_id, sum(tt.duration) as sum from " +
                                    " pages p,  elements e, text_timings tt, elements_filters ef, filters f " +
                                    " where e.type = 300 AND e.page_id = p.id AND tt.element_id = e.id " +
                                    " AND e.id = ef.element_id AND f.id = ef.filter_id AND f.name = ? " +
                                    " group by p.page_number, e.id order by sum) x " +
                                    "group by x.page_number"
                            , new String[]{QBookApplication.getInstance().getCurrentLanguage()});
            try {
                elementTimings = new Hashtable<Integer, PageTiming>();
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(0);
                    int elementId = cursor.getInt(1);
                    double maxDuration = cursor.getDouble(2);

                    PageTiming element = new PageTiming(id, elementId, maxDuration);
                    // Keyed by page number, so each page holds one entry.
                    elementTimings.put(id, element);
                }
            } finally {
                cursor.close();
            }
            d.close();
        }
        return elementTimings;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getPath() {
        return path;
    }

    public List<Page> getPages() {
        return pages;
    }

    public void setPages(List<Page> pages) {
        this.pages = pages;
    }

    @Override
    public String toString() {
        // Requires pages to be set, as open does for any book it returns.
        return title + " (" + pages.size() + " pages)";
    }
}
