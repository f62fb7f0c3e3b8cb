/*
 * Page model that lazily loads its elements, event triggers and viewports from a SQLite book
 * database, with elements and triggers filtered to one device name. Each load method returns at
 * once if its list is already set, so repeated calls reuse the first result; clearElements drops
 * the element list so the next loadElements queries again. Loaded elements get this page's scale,
 * load their own children from the same database, and may be handed to the pager activity as its
 * video element. hideElements and showAllElements then toggle the visibility of the views attached
 * to those elements.
 */
package com.welbebex.android.qbook.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.View;

import com.welbebex.android.qbook.QBookApplication;
import com.welbebex.android.qbook.activities.BookPagerActivity;

import java.util.ArrayList;
import java.util.List;

public  class Page extends PositionedAsset {
    private List<PageElement> elements = null;
    private List<TriggerOptions> eventTriggers = null;
    /**
     * Null until loadViewports runs, which is also what lets that method run its query.
     */
    public List<Viewport> viewports = null;
    private String pageType = "";

	private Book book;
	private int pageNumber;
    /**
     * Largest group order seen while loading with parallax enabled; it starts at 0, so a page
     * whose elements all have no group (-1) keeps 0.
     */
    private int maxGroupOrder = 0;

	Page(int id, String identifier,  Book book,int pageNumber, double scale ,double x, double y, double width, double height, String pageType) {
		super(id,identifier,scale,x,y,width,height);
		this.book = book;
		this.pageNumber = pageNumber;
        this.pageType = pageType;
	}

	public Book getBook() {
		return book;
	}

	public List<PageElement> getElements(){
		return this.elements;
	}

    public List<TriggerOptions> getEventTriggers(){
        return this.eventTriggers;
    }

	public int getPageNumber() {
		return this.pageNumber;
	}

    public boolean isVideoPage(){
        return this.pageType.equals("video_page");
    }

	public void loadElements(SQLiteDatabase db, String deviceName, BookPagerActivity bookPagerActivity) {
		if (this.elements != null) return; // Elements already loaded
        // The parallax setting picks the query: the richer one left-joins the effect and group
        // tables, so elements without rows there still appear with parallax 0 and group order -1.
        Boolean hasParallax= QBookApplication.getInstance().isParallaxEnabled();
        Log.d("Page:", "Load Elements for page number " + this.pageNumber + " Page ID : " + this.getId());
        String pageElementsQueryName = "SELECT e.*, ef.*, f.*, ifnull(ce.[parallaxEnabled], 0) as parallaxEnabled , ifnull(ce.[parallaxIntensity],0) as parallaxIntensity, ifnull(eg.[group_order],-1) as groupOrder FROM elements e, elements_filters ef, filters f left join comics_effects ce on e.id = ce.element_id left join element_group eg on e.[id] = eg.[element_id] and eg.[page_id] = e.page_id WHERE e.page_id = ? AND f.name = ? AND e.id = ef.element_id AND f.id=ef.filter_id ORDER BY z_order DESC, loading_priority DESC";
        String pageElementsQuery ="SELECT * FROM elements e, elements_filters ef, filters f WHERE page_id = ? AND f.name = ? AND e.id = ef.element_id AND f.id=ef.filter_id  ORDER BY z_order desc, loading_priority desc";
        String pageQuery =  hasParallax ? pageElementsQueryName : pageElementsQuery;
		Cursor queryResult =  db.rawQuery(pageQuery, new String[] {String.valueOf(this.getId()),deviceName});
		List<PageElement> elements = new ArrayList<PageElement> ();
		while (queryResult.moveToNext()) {
			// Columns 0 to 12 are read by position, which relies on e.* placing the element
			// table's columns first in both queries.
			int elementId = queryResult.getInt(0);
			String identifier = queryResult.getString(1);
			int elementType = queryResult.getInt(2);
			int pageId = queryResult.getInt(3);
			int zOrder = queryResult.getInt(4);

			double originX = queryResult.getDouble(5);
			double originY = queryResult.getDouble(6);
			double width = queryResult.getDouble(7);
			double height = queryResult.getDouble(8);
			double angle = queryResult.getDouble(9);
			int loadingPriority = queryResult.getInt(10);
			double appearenceStartTime = queryResult.getDouble(11);
            boolean underAudio = queryResult.getInt(12) != 0;
            // getColumnIndex returns -1 for a missing column; the checks below read a column only
            // when its index is positive, otherwise the defaults just above stay.
            String additionalInfo = queryResult.getString(queryResult.getColumnIndex("additional_info"));
            boolean isParallaxEnabled  = false;
            int parallaxIntensity = 0;
            int groupOrder=0;
            int parentElementId= 0;
            int parentElementIdIndex = queryResult.getColumnIndex("parent_element_id");
            if(parentElementIdIndex > 0)
                parentElementId = queryResult.getInt(parentElementIdIndex);
            if(hasParallax)
            {
                int parallaxEnabled = queryResult.getColumnIndex("parallaxEnabled");
                isParallaxEnabled  =  parallaxEnabled> 0 && queryResult.getInt(parallaxEnabled) == 1;
                int parallaxIntensityIndex = queryResult.getColumnIndex("parallaxIntensity");
                parallaxIntensity = parallaxIntensityIndex > 0 ? queryResult.getInt(parallaxIntensityIndex) : 0;
                int groupOrderIndex  = queryResult.getColumnIndex("groupOrder");
                groupOrder = groupOrderIndex > 0 ? queryResult.getInt(groupOrderIndex) : 0;
                if(groupOrder > this.maxGroupOrder)
                    this.maxGroupOrder = groupOrder;
            }

			// Rows for another page are skipped; the query already filters on page_id, so this is
			// a second check.
			if (this.getId() == pageId) {
                if (elementId == 8934)
                    Log.i("KIWA_I","debug here");
				PageElement element = new PageElement(
                        elementId,
                        identifier,
                        elementType,
                        this,
                        zOrder,
                        this.scale,
                        originX,
                        originY,
                        width, height,
                        angle,
						loadingPriority,
                        appearenceStartTime,
                        underAudio,
                        additionalInfo,
                        isParallaxEnabled,
                        parallaxIntensity,
                        groupOrder,
                        parentElementId
				);
                // A failure loading an element's children is logged and swallowed, and the element
                // is still added to the list.
                try {
                    element.loadChildren(db);
                    Log.i("KIWA_I", "loadAssets finished: pageid:" + this.getId() + " elementid:" + element.getId());
                } catch (Exception e)
                {
                    Log.i("KIWA_I", "Error loading element assets: " + e.getMessage());
                }
				elements.add(element);
                // Type 201 elements, and type 200 elements on a page whose type is "video_page",
                // are passed to the activity, one call per match in query order.
                if (element.getElementType() == 201 || ((element.getElementType() == 200) && this.isVideoPage()))
                    if (bookPagerActivity != null)
                        bookPagerActivity.setVideoElement(element);
			}

		}
        queryResult.close();
		// Storing the list makes later loadElements calls return early until clearElements resets
		// it.
		this.setElements(elements);
	}
    public void loadEventTriggers(SQLiteDatabase db, String deviceName, BookPagerActivity bookPagerActivity) {
        if(this.eventTriggers != null) return;
        // Joins triggers to elements on this page that carry the given device filter.
        Cursor queryResult =  db.rawQuery("select event_trigger_options.autostart, event_trigger_options.repeat, event_trigger_options.target_identifiers, event_trigger_options.options from event_trigger_options, elements, pages, elements_filters, filters where elements.id = event_trigger_options.element_id  and elements.page_id = pages.id and pages.id = ? AND filters.name = ? AND elements.id = elements_filters.element_id AND filters.id=elements_filters.filter_id ",new String[] {String.valueOf(this.getId()),deviceName} );
        List<TriggerOptions> triggers = new ArrayList<TriggerOptions>();
        while (queryResult.moveToNext()) {
            // Autostart and repeat are true only when the stored integer is exactly 1.
            Boolean autoStart = queryResult.getInt(queryResult.getColumnIndex("autostart")) == 1;
            Boolean repeat = queryResult.getInt(queryResult.getColumnIndex("repeat")) == 1;
            String targetIdentifiers = queryResult.getString(queryResult.getColumnIndex("target_identifiers"));
            String options = queryResult.getString(queryResult.getColumnIndex("options"));
            // Rows whose options are null are dropped.
            if (options != null)
                triggers.add(new TriggerOptions(autoStart,repeat,targetIdentifiers,options));
        }
        queryResult.close();
        this.eventTriggers = triggers;
    }


    public void loadViewports(SQLiteDatabase db, String deviceName, BookPagerActivity bookPagerActivity) {
        if(this.viewports != null) return;
        // Viewports are not filtered by device, and each one is created with this page's scale.
        Cursor queryResult =  db.rawQuery("select id, page_id, identifier, x, y, width, height from viewports where page_id = ?",new String[] {String.valueOf(this.getId())} );
        List<Viewport> viewports = new ArrayList<Viewport>();
        while (queryResult.moveToNext()) {
            int id = queryResult.getInt(queryResult.getColumnIndex("id"));
            String identifier = queryResult.getString(queryResult.getColumnIndex("identifier"));
            double x = queryResult.getDouble(queryResult.getColumnIndex("x"));
            double y = queryResult.getDouble(queryResult.getColumnIndex("y"));
            double width = queryResult.getDouble(queryResult.getColumnIndex("width"));
            double height = queryResult.getDouble(queryResult.getColumnIndex("height"));
            viewports.add(new Viewport(id, identifier, this.getScale(),  x, y, width, height));
        }
        queryResult.close();
        this.viewports = viewports;
    }
    /**
     * Only elements with a sort order above -1 and an attached view are hidden; the rest keep
     * their current visibility.
     */
    public void hideElements() {
        Log.d("Debug","resetViewGroups");
        if (this.elements != null) {
            for (PageElement element: this.elements) {
                if (element.getSortOrder() > -1 && element.getView() != null)
                 element.getView().setVisibility(View.INVISIBLE);
            }
        }
    }
    /**
     * Replacing the element list also marks elements as loaded for loadElements.
     */
    public void setElements(List<PageElement> elements) {
        this.elements = elements;
        List<PageElement> effectiveElements = new ArrayList<PageElement>();
        for(PageElement element: elements){
            if(element.isParallax()) {
                effectiveElements.add(element);
            }
        }
    }
    /**
     * Unlike hideElements, every element with a view is made visible, whatever its sort order.
     */
    public void showAllElements(){
        Log.d("Debug","showAllItems");
        if (this.elements != null)
            for (PageElement element: this.elements)
                if(element.getView() != null)
                    element.getView().setVisibility(View.VISIBLE);
    }

    /**
     * Resetting to null lets the next loadElements call run its query again.
     */
    public void clearElements() {
        this.elements = null;
    }
}
