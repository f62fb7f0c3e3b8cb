/*
 * Subtitle text regions of a page element, each built from one database cursor row and positioned
 * with the element's scale. fromCursor reads a row by column name and records the parent subtitle
 * id. collectChildren later groups a subtitle with those whose parent id matches its id, so
 * fromCursor must have run for all rows first.
 */
package com.welbebex.android.qbook.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class SubText extends PositionedAsset {

	public PageElement element;
	int assetId;
	String name;
    public int parentId;
    int location;
    int length;
	List<SubText> children;

	/**
	 * Appends every subtitle in allSubtitles whose parentId equals this subtitle's id, in list
	 * order, then inserts the subtitle itself at index 0, giving [self, child1, child2, ...]; a
	 * second call on the same subtitle adds everything again.
	 */
	static public void collectChildren(SubText subtitle, List<SubText> allSubtitles) {
		for (SubText childSubTitle : allSubtitles) {
			if (childSubTitle.parentId == subtitle.id) subtitle.children.add(childSubTitle);
		}
		subtitle.children.add(0,subtitle);
	}
	
	/**
	 * The cursor must already sit on a row. The command column is optional and gives an empty
	 * string when absent, and the new subtitle starts with an empty, modifiable child list.
	 */
	static public SubText fromCursor(final Cursor queryResult, final PageElement element, final SQLiteDatabase db, final DatabaseAsset assetFilter) {
		
        int idsub = queryResult.getInt(queryResult.getColumnIndex("idsub"));
        int assetId = queryResult.getInt(queryResult.getColumnIndex("asset_id"));
        String name = queryResult.getString(queryResult.getColumnIndex("name"));
        int location =  queryResult.getInt(queryResult.getColumnIndex("location"));
        int length =  queryResult.getInt(queryResult.getColumnIndex("length"));
        int track_number =  queryResult.getInt(queryResult.getColumnIndex("track_number"));
		
        double origin_x = queryResult.getDouble(queryResult.getColumnIndex("origin_x"));
        double origin_y = queryResult.getDouble(queryResult.getColumnIndex("origin_y"));
		double x = queryResult.getDouble(queryResult.getColumnIndex("x"));
		double y = queryResult.getDouble(queryResult.getColumnIndex("y"));
		double width = queryResult.getDouble(queryResult.getColumnIndex("subwidth"));
		double height = queryResult.getDouble(queryResult.getColumnIndex("subheight"));
				
        int is_prerendered = queryResult.getInt(queryResult.getColumnIndex("prerendered"));
        int parentSubtitleId = queryResult.getInt(queryResult.getColumnIndex("parent_sub_text_id"));
        int presentationAssetId = queryResult.getInt(queryResult.getColumnIndex("presentation_asset_id"));
        String command = "";
        int commandIndex = queryResult.getColumnIndex("command");
        if (commandIndex > -1) command = queryResult.getString(commandIndex);
        List<SubText> subtitles = new ArrayList<SubText>();
        SubText subtitle = new SubText(idsub, element, null,subtitles, assetFilter,assetId, name,location,length,track_number,origin_x,origin_y,x,y,width,height,is_prerendered,presentationAssetId,command);
        // parentId is set after construction because the constructor takes no parent id.
        subtitle.parentId = parentSubtitleId;
		return subtitle;
	}
	
	public SubText(int id, PageElement element, SubText parent, List<SubText> children, DatabaseAsset assetFilter, int assetId, String name, int location, int length, int trackNumber, double originX, double originY, double x, double y , double width, double height, int isPrerendered, int presentationAssetId, String command) {
        // The identifier joins the element identifier and this id; for example, element "p3_text"
        // with id 42 gives "p3_text_42".
        super(id,element.getIdentifier() + "_" + id,element.getScale(), x, y, width,height  );
		this.element = element;
		this.assetId = assetId;
		this.name = name;
        this.location = location;
        this.length = length;
		this.children = children;
	}

	public int getAssetId() {
		return assetId;
	}

	public List<SubText> getChildren() {
		return children;
	}

	public PageElement getElement() {
		return this.element;
	}

    public int getLength() {
        return length;
    }

    public int getLocation() {
        return location;
    }

    public String getName() {
		return name;
	}


}
