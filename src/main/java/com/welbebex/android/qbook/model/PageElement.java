/*
 * Represents one positioned element of a page and loads its children from the book database on
 * demand. The constructor stores layout and ordering data. loadChildren, called with an open
 * database, always fills the asset and basic-interaction lists. Depending on elementType, it then
 * also loads trigger options, the audio loop and autostart flags, animation flags, or text timings
 * with nested sub texts. Each query runs in its own try/catch, so a failing table leaves its own
 * list partly filled or empty without stopping the others. The Android View is attached later
 * through setView and is transient, so Java serialization leaves it out.
 */
package com.welbebex.android.qbook.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class PageElement extends PositionedAsset {
    /**
     * loop and autoStart are set only by the audio branch of loadChildren, so for every other
     * element type they stay false.
     */
    private boolean loop = false;
    private boolean autoStart = false;
    private transient View view;

    private String options = "";
    private boolean parallax = false;
    private int elementType;
    private int parallaxIntensity;
    private int parentElementId = 0;
    private int sortOrder = 0;
    private Page page;
    /**
     * assets doubles as the loaded marker and stays null until loadChildren runs. Type-specific
     * lists stay null for element types that never load them, so their getters can return null.
     */
    private List<DatabaseAsset> assets = null;
    private List<ElementFlags> animations = null;
    private List<TriggerOptions> triggers = null;
    private List<NamedFlag> interactions = null;
    private List<com.welbebex.android.qbook.model.Label> textTimings = null;
    public List<com.welbebex.android.qbook.model.SubText> subTexts = null;

    /**
     * parallax is unboxed into a primitive field, so passing null throws NullPointerException.
     */
    PageElement(int id, String identifier, int elementType, Page page, int zOrder, double scale, double x, double y, double width, double height, double angle, int loadingPriority, double appearanceStartTime, boolean underAudio, String options, Boolean parallax, int parallaxIntensity, int sortOrder, int parentElementId) {
        super(id, identifier, scale, x, y, width, height);
        this.elementType = elementType;
        this.page  = page;
        this.parallaxIntensity  = parallaxIntensity;
        this.sortOrder  = sortOrder;
        this.parentElementId  = parentElementId;
        this.options  = options;
        this.parallax  = parallax;
        // Types 200 and 201 only get extra debug logging here.
        if(elementType == 200 || elementType==201){
            Log.d("Here:", "Element Type:" + elementType);
            Log.d("Here:", "Element exclusive:" + options);
        }
    }



    public String getOptions() {
        return options;
    }

    public List<ElementFlags> getAnimations() {
        return animations;
    }

    public List<DatabaseAsset> getAssets() {
        return assets;
    }

    public List<NamedFlag> getInteractions() {
        return interactions;
    }

    public List<TriggerOptions> getTriggers() {
        return triggers;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public boolean isParallax() {
        return parallax;
    }

    public Page getPage() {
        return page;
    }

    public int getParallaxIntensity() {
        return parallaxIntensity;
    }

    public int getParentElementId() {
        return parentElementId;
    }

    public List<com.welbebex.android.qbook.model.SubText> getSubTexts() {
        return subTexts;
    }

    public List<com.welbebex.android.qbook.model.Label> getTextTimings() {
        return textTimings;
    }

    public int getElementType() {
        return elementType;
    }

    public View getView() {
        return view;
    }
    public boolean isLoop() {
        return loop;
    }

    public boolean isAutoStart() {
        return autoStart;
    }
    // Loads the assets, interactions and type-specific options of this element, once.
    public void loadChildren(SQLiteDatabase db) {
        // Returns at once once assets is set, so repeated calls query only once. If the first
        // rawQuery throws, the exception leaves this method with assets still null, and a later
        // call tries again.
        if (this.assets != null)
            return;


        Log.d("WhatAss","Loaded Assets for  Page Number: " + this.page.getPageNumber() + " Element " + this.getIdentifier() + "  Element Type: " + elementType + " ");
        // Assets are joined through elements_assets and ordered by sort_order. Each row becomes a
        // DatabaseAsset that is given this element.
        Cursor csr = db.rawQuery("SELECT  a.id, identifier, type, width, height, duration, scale, filename, ea.additional_info FROM assets a, elements_assets ea WHERE ea.asset_id=a.id and ea.element_id=? ORDER BY sort_order", new String[] {String.valueOf(id)});
        try {

            // The list is created before rows are read, so after a mid-loop error it holds the
            // rows read so far and the element still counts as loaded.
            assets = new ArrayList<DatabaseAsset>();
            while (csr.moveToNext()) {
                assets.add(DatabaseAsset.fromCursor(csr, this));

            }
        } catch (Exception e) {
            // Errors are logged at info level and swallowed, so loading continues with the
            // interactions query.
            Log.i("KIWA_I", "PageId: " + page.getId() + " Element " + this.getIdentifier() + " error loading element" + e.getMessage());
        }
        finally {csr.close();}

        String BASIC_INTERACTIONS_SQL_STR ="SELECT * FROM basic_interactions WHERE element_id = ?";

        Log.i("KIWA_I", "BASIC_INTERACTIONS_SQL_STR: started" );

        // basic_interactions is read with SELECT * by position, so this depends on its column
        // order: index, element id, three 0/1 flags, volume, identifier.
        csr = db.rawQuery(BASIC_INTERACTIONS_SQL_STR, new String[] {String.valueOf(id)});
        try {
            interactions = new ArrayList<NamedFlag>();
            while (csr.moveToNext()) {
                int interactionIndex = csr.getInt(0);
                int interactionElementId = csr.getInt(1);
                //Let's cast these to booleans
                boolean highlightable = csr.getInt(2) == 0 ? false : true;
                boolean deactivateOnExit = csr.getInt(3) == 0 ? false : true;
                boolean trueOnExit = csr.getInt(4) == 0 ? false : true;
                int volume = csr.getInt(5);
                String identifier = csr.getString(6);
                NamedFlag interaction = new NamedFlag(interactionIndex,this,highlightable,deactivateOnExit,trueOnExit, volume,identifier);
                interactions.add(interaction);

            }
        } catch (Exception e) {
            Log.i("KIWA_I", "PageId: " + page.getId() + " Element " + this.getIdentifier() + " error loading element" + e.getMessage());
        }
        finally {csr.close();}

        Log.i("KIWA_I", "BASIC_INTERACTIONS_SQL_STR: finished" );



            if (elementType == 400){
            // ifnull turns a NULL options column into '', so TriggerOptions always receives a
            // string to split.
            csr = db.rawQuery("SELECT autostart, repeat, target_identifiers, ifnull(options, '') AS options FROM event_trigger_options WHERE element_id = ?", new String[] {String.valueOf(id)});
            try {
                triggers = new ArrayList<TriggerOptions>();
                // Only the first matching row is used; further trigger rows for the same element
                // are ignored.
                if (csr.moveToNext()) {
                    String identifiers = csr.getString(csr.getColumnIndex("target_identifiers"));
                    // autostart and repeat count as true for any positive value, so 0 and
                    // negatives give false.
                    Boolean autostart = csr.getInt(csr.getColumnIndex("autostart")) > 0;
                    TriggerOptions trigger = new TriggerOptions(autostart, csr.getInt(csr.getColumnIndex("repeat")) > 0, identifiers, csr.getString(csr.getColumnIndex("options")));
                    triggers.add(trigger);

                }
            } catch (Exception e) {
                Log.i("KIWA_I", "PageId: " + page.getId() + " Element " + this.getIdentifier() + " error loading element" + e.getMessage());
            }
            finally {csr.close();}

        }
            //Audio options of this element.
        if (elementType == 100){
            // Only the first row is read. If there is none, loop and autoStart keep their false
            // defaults.
            csr = db.rawQuery("SELECT DISTINCT loop, auto_start FROM audio_options WHERE element_id = ?", new String[] {String.valueOf(id)});
            try {
                animations = new ArrayList<ElementFlags>();
                if (csr.moveToNext()) {
                    loop = csr.getInt(0) != 0;
                    autoStart = csr.getInt(1) != 0;
            }
        } catch (Exception e) {
            Log.i("KIWA_I", "PageId: " + page.getId() + " Element " + this.getIdentifier() + " error loading element" + e.getMessage());
        }
            finally {csr.close();}

    }
    //Animation options of this element.
        if (elementType == 2){
                // Columns are looked up by name, so this branch does not depend on the column
                // order of animation_options.
                csr = db.rawQuery("SELECT * FROM animation_options WHERE element_id = ?", new String[] {String.valueOf(id)});
                try {
                    animations = new ArrayList<ElementFlags>();
                    while (csr.moveToNext()) {
                        int flagId = csr.getInt(csr.getColumnIndex("id"));
                        int flagElementId = csr.getInt(csr.getColumnIndex("element_id"));
                        int frame_interval = csr.getInt(csr.getColumnIndex("frame_interval")) ;
                        // This local loop shadows the field; the value goes into ElementFlags and
                        // does not change the element's own loop flag.
                        boolean loop = csr.getInt(csr.getColumnIndex("loop")) != 0;
                        int loop_interval = csr.getInt(csr.getColumnIndex("loop_interval"));
                        boolean freeze = csr.getInt(csr.getColumnIndex("freezes_when_done")) != 0;
                        boolean auto_start = csr.getInt(csr.getColumnIndex("auto_start")) != 0;

                        ElementFlags flags = new ElementFlags(flagId,this,frame_interval,loop,loop_interval,freeze,auto_start);
                        animations.add(flags);

            }
        } catch (Exception e) {
            Log.i("KIWA_I", "PageId: " + page.getId() + " Element " + this.getIdentifier() + " error loading element" + e.getMessage());
        }
            finally {csr.close();}

    }
            //This is a text element handler
            if (elementType == 300) {

                Log.d("KIWA_I", "TextTiming: Started" );
                // The first eight columns of text_timings are read by position: id, element id,
                // text, relative x and y, width, height, font size.
                csr = db.rawQuery("SELECT * FROM text_timings WHERE element_id = ?", new String[] {String.valueOf(id)});
                try {
                    textTimings = new ArrayList<com.welbebex.android.qbook.model.Label>();
                    while (csr.moveToNext()) {
                        int TextTiminId = csr.getInt(0);
                        int ElementId = csr.getInt(1);
                        String Text = csr.getString(2);
                        double RelativeX = csr.getDouble(3);
                        double RelativeY = csr.getDouble(4);
                        int RelativeWidth = csr.getInt(5);
                        int RelativeHeight = csr.getInt(6);
                        int FontSize = csr.getInt(7);
                        String command = "";
                        // use the column index to handle the cases where command might not be present
                        int colIndex = csr.getColumnIndex("command");
                        if( colIndex > -1){
                            command = csr.getString(colIndex);
                        }

                        // Each Label is given this element along with its text, placement, size
                        // and command, in row order.
                        com.welbebex.android.qbook.model.Label theLabel = new com.welbebex.android.qbook.model.Label(TextTiminId,this,Text,RelativeX,RelativeY,RelativeWidth, RelativeHeight, FontSize,command);
                        textTimings.add(theLabel);

                    }
                } catch (Exception e) {
                    Log.i("KIWA_I", "PageId: " + page.getId() + " Element " + this.getIdentifier() + " error loading element" + e.getMessage());

                }
                finally {
                    if(! csr.isClosed()){csr.close();}
                }


                Log.d("KIWA_I", "TextTiming: Finished");
                //Sub texts of this text element, joined with their assets.

                Log.d("KIWA_I", "SUB_TEXTS_SQL_STR: Started, elementid: " + this.id);
                // The left join keeps sub texts that have no asset. s.id, s.width and s.height get
                // aliases because the joined assets columns share those names.
                csr = db.rawQuery("SELECT  s.*, a.*,s.id as idsub, s.width as subwidth, s.height as subheight FROM sub_texts s  left join assets a on s.asset_id = a.id WHERE s.element_id = ?", new String[] {String.valueOf(id)});

                try {
                    subTexts = new ArrayList<com.welbebex.android.qbook.model.SubText>();
                    while (csr.moveToNext()) {
                        // The same cursor row feeds both a DatabaseAsset and SubText.fromCursor,
                        // which also receives the database.
                        com.welbebex.android.qbook.model.SubText thisSubText = com.welbebex.android.qbook.model.SubText.fromCursor(csr, this, db, DatabaseAsset.fromCursor(csr, this));
                        subTexts.add(thisSubText);
                    }
                    // The cursor is closed before the tree pass, and the isClosed check in finally
                    // prevents a second close.
                    csr.close();

                    for (int i = 0; i < subTexts.size(); i++) {
                        com.welbebex.android.qbook.model.SubText subText = subTexts.get(i);

                        // Entries with parentId 0 are treated as roots. collectChildren is called
                        // once per root with the whole flat list.
                        if (subText.parentId == 0) {
                            com.welbebex.android.qbook.model.SubText.collectChildren(subText, subTexts);
                        }
                    }

                } catch (Exception e) {
                    // An exception from fromCursor or collectChildren is logged, and sub texts
                    // read before it stay in the list.
                    Log.i("KIWA_I", "PageId: " + page.getId() + " Element " + this.getIdentifier() + " error loading element" + e.getMessage());
                }
                finally {
                    if(! csr.isClosed()){csr.close();}
                }

                Log.d("KIWA_I", "SUB_TEXTS_SQL_STR: Finished, elementid: " + this.id);
            }
        }
    /**
     * The view is set separately from loadChildren; getView returns null until this is called.
     */
    public void setView(View view) {
        this.view = view;
    }
}
