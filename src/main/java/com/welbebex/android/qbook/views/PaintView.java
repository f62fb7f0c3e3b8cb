package com.welbebex.android.qbook.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.view.View;

import com.welbebex.android.qbook.model.SketchImage;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the sketch in the background as a bitmap, with the paint strokes on top.
 * Handles the logic for generating new paint strokes based on user events.
 */
public class PaintView extends View implements PaintCanvas {
	private class StrokePoint {
		public float x;
		public float y;
		public StrokePoint(float x, float y) {
			this.x = x;
			this.y = y;
		}
	}
	/**
	 * A committed stroke keeps its own Paint and points so it can be replayed after an undo.
	 */
	private class Stroke {
		public Paint paint;
		public List<StrokePoint> points;
	}
	
	private List<Stroke> strokes;
	private List<StrokePoint> currentStroke;
     
	private float lastX;
    private float lastY;

    private final Path path;
    private final Canvas canvas;

    private Paint paint;
    private Bitmap paintBitmap; 
    private Bitmap sketchBitmap;
    private Bitmap overlayBitmap;
    private SketchImage sketchImage;
   
    /**
     * Creates a new PaintView instance with a bitmap holding the paint strokes
     * @param context
     * @param width
     * @param height
     * @param brushSize
     * @param color
     */
    public PaintView(Context context, int width, int height, int brushSize, int color) {
        super(context);
        
        this.strokes = new ArrayList<Stroke>();
        configurePaint(brushSize, color);
        // Strokes are rendered into this offscreen bitmap. onDraw composes it over the background.
        paintBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(paintBitmap);
        path = new Path();
    }
    
    private void drawSegment(float x, float y, Paint paint) {
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);
        // Moves under 4px on both axes are skipped to damp jitter. Each kept point adds a curve
        // ending at the midpoint, e.g. from (0,0) to (10,0) it ends at (5,0).
        if (dx >= 4 || dy >= 4) {
            path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
            lastX = x;
            lastY = y;
        }
        canvas.drawPath(path, paint);
    }
    
    private void startPath(float x, float y, Paint paint) {
        path.reset();
        path.moveTo(x, y);
        lastX = x;
        lastY = y;
        canvas.drawPath(path, paint);    	
    }
    
    private void finishPath(Paint paint) {
        path.lineTo(lastX, lastY);
        canvas.drawPath(path, paint);  	
    }

    /**
     * Sets up the paint brush
     * @param brushSize
     * @param color
     */
    private void configurePaint(int brushSize, int color) {
        this.paint = new Paint();
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeCap(Paint.Cap.ROUND);        
        this.paint.setAntiAlias(true);
        this.paint.setStrokeWidth(brushSize);      
        // white paints fully transparent, which erases with the SRC mode
        if(color == Color.WHITE){
        	this.paint.setColor(color & 0x00000000);
        } else {
        	// The alpha is capped at 0xcc, e.g. 0xFFFF0000 becomes 0xCCFF0000. Masking an already
        	// masked color again leaves it unchanged.
        	this.paint.setColor(color & 0xccffffff); 
        }
        
        // SRC replaces destination pixels instead of blending, which lets transparent strokes
        // erase.
        this.paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    }
    
    private void redraw() {
    	this.invalidate();
    }
    
    private void addPoint(float x, float y) {
    	currentStroke.add(new StrokePoint(x, y));
    	drawSegment(x, y, this.paint);
    }
    
    private void beginStroke(float x, float y) {
    	currentStroke = new ArrayList<StrokePoint>();
        currentStroke.add(new StrokePoint(x, y));
        startPath(x, y, this.paint);    	
    }
    
    private void commitStroke() {
    	Stroke stroke = new Stroke();
    	// Each stroke keeps the Paint that was current when it was drawn. configurePaint creates a
    	// new Paint, so earlier strokes keep their settings.
    	stroke.paint = this.paint;
    	stroke.points = currentStroke;
    	
    	strokes.add(stroke);
    	finishPath(this.paint);
    }
    
    /**
     * Draws the background, sketch and overlay onto a canvas object
     * @param canvas
     */
    private void drawContent(Canvas canvas) {
    	// The canvas is cleared first so that no earlier pixels show through the white fill.
    	canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    	canvas.drawColor(Color.WHITE);
    	
    	if(sketchBitmap != null) {
            canvas.drawBitmap(sketchBitmap, 0, 0, null);
    	}
        if(overlayBitmap != null) {
            canvas.drawBitmap(overlayBitmap, 0, 0, null);
        }
    }

    private void redrawStrokes() {
    	for(int strokeIndex = 0; strokeIndex < strokes.size(); ++strokeIndex) {
    		Stroke stroke = strokes.get(strokeIndex);
    		for(int pointIndex = 0; pointIndex < stroke.points.size(); ++pointIndex) {
    			StrokePoint point = stroke.points.get(pointIndex);
    			
    			float x = point.x;
    			if(pointIndex == 0) {
    				// The first point of each stroke restarts the path before it is drawn.
    				startPath(x, point.y, stroke.paint);
    				x = point.x;
    			}
    			drawSegment(x, point.y, stroke.paint);
    		}
    		finishPath(stroke.paint);
    	}
    }
    
    /**
     * Undo the last stroke (if exists)
     */
    public void undo() {
    	if(strokes.size() > 0) {
    		strokes.remove(strokes.size() - 1);
    		// Here drawContent targets the paint bitmap's canvas. That bitmap is refilled with
    		// background, sketch and overlay, and then the remaining strokes are replayed on top.
    		drawContent(canvas);
    		redrawStrokes();
    		redraw();
    	}
    }
    
    /**
     * Clear all the strokes and the overlay
     */
    public void clear() {
    	// Only the paint bitmap is wiped; the sketch stays. The overlay is recycled, so the caller
    	// must not use it afterwards.
    	canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    	strokes.clear(); 
    	
    	if(overlayBitmap != null) {
    		overlayBitmap.recycle();
    		overlayBitmap = null;
    	}
    	
    	redraw();
    }
    
    /**
     * Assigns the overlay bitmap drawn above the sketch
     */
    @Override
    public void setOverlayBitmap(Bitmap bitmap) {
        overlayBitmap = bitmap;
        // This also draws the background, sketch and new overlay into the paint bitmap.
        drawContent(canvas);
        redraw();
    }
    
    /**
     * Release the paint bitmaps (sketch and paint)
     */
    public void release() {
    	// After release the bitmaps are recycled, so the view must not be drawn again.
    	paintBitmap.recycle();
    	
    	if(sketchBitmap != null) {
    		sketchBitmap.recycle();
    	}
    	
    	this.sketchImage = null;
    }

    /**
     * Get the foreground (paint strokes) bitmap
     */
    public Bitmap getPaintBitmap() {
        return paintBitmap;
    }

    /**
     * Get the background sketch bitmap
     */
	public Bitmap getSketchBitmap() {
		return this.sketchBitmap;
	}
	
	public SketchImage getSketchImage() {
		return sketchImage;
	}
    
	/**
	 * Draw the content, draw the paint strokes ontop
	 */
    @Override
    protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    	drawContent(canvas);
    	canvas.drawBitmap(paintBitmap, 0, 0, null);
    }
    
    /**
     * Handle drawing events from the user
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Coordinates are truncated to whole pixels.
        float eventX = (int) event.getX();
        float eventY = (int) event.getY();

        // Actions other than these three neither start nor commit a stroke.
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
        	beginStroke(eventX, eventY);
            break;
        case MotionEvent.ACTION_MOVE:
        	addPoint(eventX, eventY);
            break;
        case MotionEvent.ACTION_UP:
        	commitStroke();
            break;
        }
        
        redraw();
        // Returning true keeps the gesture, so MOVE and UP events continue to arrive.
        return true;
    }
    
    /**
     * Set the brush width.
     */
	public void setBrushWidth(int brushWidth) {
		// The current color is reused. It is already masked, and masking it again does not change
		// it.
		configurePaint(brushWidth, paint.getColor());
	}

	/**
	 * Set the brush color
	 */
	@Override
	public void setBrushColor(int brushColor) {
		configurePaint((int)paint.getStrokeWidth(), brushColor);
	}

	@Override
	public void setSketchImage(SketchImage sketch) {
		this.sketchImage = sketch;
		if(sketchBitmap != null) 
			sketchBitmap.recycle();
		
		// The previous sketch bitmap is recycled before it is replaced. sketch must not be null.
		this.sketchBitmap = sketch.getBitmap();
		redraw();
	}
}
