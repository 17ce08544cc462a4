/*
 * Draws a 3×3 touch pad and turns finger positions into a selected cell. Touch events keep a map
 * of active pointers. After every change, checkfingers writes the chosen column and row into
 * MainActivity's static soft fields and then invalidates, so onDraw repaints. onDraw fills the
 * cell given by the native getdelta in a colour picked by getspeed. It overlays the cell from
 * MainActivity's hard or soft fields in yellow or white and labels the centre Fire or Jump,
 * depending on getbullets.
 */
package com.dorderix.wormwars;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

public class BottomView extends View {
    private Rect textBounds = new Rect();

    private float centrex, centrey, heightpart, widthpart, keytextx, keytexty;
    private int thirdwidth, thirdheight;
    private int []verticesWhite = {Color.WHITE, Color.WHITE, Color.WHITE, Color.BLACK, Color.BLACK, Color.BLACK};
    private int []verticesYellow = {Color.YELLOW, Color.YELLOW, Color.YELLOW, Color.BLACK, Color.BLACK, Color.BLACK};
    /**
     * Per-vertex colours for a cell fill, shading from dull to bright green by speed; the yellow
     * and white arrays mark the hard and soft overlay cells.
     */
    private int []verticesVSlow = {Color.argb(255, 85, 119, 102), Color.argb(255, 85, 119, 102), Color.argb(255, 85, 119, 102), Color.BLACK, Color.BLACK, Color.BLACK};
    private int []verticesSlow = {Color.argb(255, 96, 153, 108), Color.argb(255, 96, 153, 108), Color.argb(255, 96, 153, 108), Color.BLACK, Color.BLACK, Color.BLACK};
    private int []verticesNormal = {Color.argb(255, 108, 204, 113), Color.argb(255, 108, 204, 113), Color.argb(255, 108, 204, 113), Color.BLACK, Color.BLACK, Color.BLACK};
    private int []verticesFast = {Color.argb(255, 119, 255, 119), Color.argb(255, 119, 255, 119), Color.argb(255, 119, 255, 119), Color.BLACK, Color.BLACK, Color.BLACK};
    private int width, height, qi;
    private Paint linePaint, textPaint;
    /**
     * Column and row, 0 to 2, of the cell being filled; onDraw reuses them first for the native
     * cell and then for the overlay cell.
     */
    private int rx = 1, ry = 1, speed;
    private int delta;
    /**
     * Three x,y vertices of one triangle, rewritten by onDraw for each half of a cell.
     */
    private float[] verts = {0,0,0,0,0,0};
    /**
     * Finger positions keyed by pointer ID, so a finger keeps its entry while other fingers go
     * down and up.
     */
    private SparseArray<PointF> mActivePointers;

    public BottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        mActivePointers = new SparseArray<PointF>();
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.LEFT);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // get pointer index from the event object
        int pointerIndex = ev.getActionIndex();
        // get pointer ID
        int pointerId = ev.getPointerId(pointerIndex);
        // get masked (not specific to a pointer) action
        int maskedAction = ev.getActionMasked();
        switch (maskedAction) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                PointF f = new PointF();
                f.x = ev.getX(pointerIndex);
                f.y = ev.getY(pointerIndex);
                // A new finger is stored under its ID rather than its index, since indices shift
                // as other fingers lift.
                mActivePointers.put(pointerId, f);
                checkfingers();
                invalidate();
                break;
            }
            case MotionEvent.ACTION_MOVE: { // a pointer was moved
                // MOVE events report every pointer at once; IDs not in the map are ignored.
                for (int size = ev.getPointerCount(), i = 0; i < size; i++) {
                    PointF point = mActivePointers.get(ev.getPointerId(i));
                    if (point != null) {
                        point.x = ev.getX(i);
                        point.y = ev.getY(i);
                    }
                }
                checkfingers();
                invalidate();
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL: {
                // A cancelled gesture lets go of every finger, not only the one at the action index.
                if (maskedAction == MotionEvent.ACTION_CANCEL)
                    mActivePointers.clear();
                else
                    mActivePointers.remove(pointerId);
                checkfingers();
                invalidate();
                break;
            }
            default:
                // redraw the canvas
                invalidate();
                break;
        }
        // Consuming every event, the first DOWN included, keeps the following MOVE and UP events
        // coming to this view.
        return true;
    }

    @Override
    protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld){
        width = xNew;
        height = yNew;
        // Integer thirds: a 301-pixel width gives thirdwidth 100, grid lines at 100 and 200, and a
        // last column drawn from 200 to 300.
        thirdwidth = xNew/3;
        thirdheight = yNew/3;
        super.onSizeChanged(xNew, yNew, xOld, yOld);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        linePaint.setColor(Color.GRAY);
        canvas.drawLine(thirdwidth, 0, thirdwidth, height, linePaint);
        canvas.drawLine(thirdwidth*2, 0, thirdwidth*2, height, linePaint);
        canvas.drawLine(0, thirdheight, width, thirdheight, linePaint);
        canvas.drawLine(0, thirdheight*2, width, thirdheight*2, linePaint);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // delta numbers the cells row by row: delta 5 gives rx 2 and ry 1, the right cell of the
        // middle row.
        delta = getdelta();
        rx = delta % 3;
        ry = delta / 3;
        // The first triangle takes the cell's top-left, top-right and bottom-left corners.
        verts[0] = rx * thirdwidth;
        verts[1] = ry * thirdheight;
        verts[2] = (rx+1) * thirdwidth;
        verts[3] = ry * thirdheight;
        verts[4] = rx * thirdwidth;
        verts[5] = (ry+1) * thirdheight;
        speed = getspeed();
        // Speed 2 is drawn as fast, 4 as normal, 8 as slow, and any other value as very slow.
        if ( speed == 2 ) {
            canvas.drawVertices(Canvas.VertexMode.TRIANGLES, 6, verts, 0, null, 0, verticesFast, 0, null, 0, 0, linePaint);
        } else if ( speed == 4 ) {
            canvas.drawVertices(Canvas.VertexMode.TRIANGLES, 6, verts, 0, null, 0, verticesNormal, 0, null, 0, 0, linePaint);
        } else if ( speed == 8 ) {
            canvas.drawVertices(Canvas.VertexMode.TRIANGLES, 6, verts, 0, null, 0, verticesSlow, 0, null, 0, 0, linePaint);
        } else {
            canvas.drawVertices(Canvas.VertexMode.TRIANGLES, 6, verts, 0, null, 0, verticesVSlow, 0, null, 0, 0, linePaint);
        }
        // Swapping the first vertex for the bottom-right corner yields the other half, so the two
        // triangles cover the whole cell.
        verts[0] = (rx+1) * thirdwidth;
        verts[1] = (ry+1) * thirdheight;
        if ( speed == 2 ) {
            canvas.drawVertices(Canvas.VertexMode.TRIANGLES, 6, verts, 0, null, 0, verticesFast, 0, null, 0, 0, linePaint);
        } else if ( speed == 4 ) {
            canvas.drawVertices(Canvas.VertexMode.TRIANGLES, 6, verts, 0, null, 0, verticesNormal, 0, null, 0, 0, linePaint);
        } else if ( speed == 8 ) {
            canvas.drawVertices(Canvas.VertexMode.TRIANGLES, 6, verts, 0, null, 0, verticesSlow, 0, null, 0, 0, linePaint);
        } else {
            canvas.drawVertices(Canvas.VertexMode.TRIANGLES, 6, verts, 0, null, 0, verticesVSlow, 0, null, 0, 0, linePaint);
        }

        // With neither flag set no overlay is drawn and the label stays white; when both are set,
        // only the hard cell is drawn.
        if ( MainActivity.hardmoved == false && MainActivity.softmoved == false ) {
            textPaint.setColor(Color.WHITE);
        } else {
            if ( MainActivity.hardmoved == true ) {
                rx = MainActivity.hardx;
                ry = MainActivity.hardy;
            } else if ( MainActivity.softmoved == true ) {
                rx = MainActivity.softx;
                ry = MainActivity.softy;
            }
            verts[0] = rx * thirdwidth;
            verts[1] = ry * thirdheight;
            verts[2] = (rx+1) * thirdwidth;
            verts[3] = ry * thirdheight;
            verts[4] = rx * thirdwidth;
            verts[5] = (ry+1) * thirdheight;
            if ( MainActivity.hardmoved == true ) {
                canvas.drawVertices(Canvas.VertexMode.TRIANGLES, 6, verts, 0, null, 0, verticesYellow, 0, null, 0, 0, linePaint);
                verts[0] = (rx+1) * thirdwidth;
                verts[1] = (ry+1) * thirdheight;
                canvas.drawVertices(Canvas.VertexMode.TRIANGLES, 6, verts, 0, null, 0, verticesYellow, 0, null, 0, 0, linePaint);
            } else if ( MainActivity.softmoved == true ) {
                canvas.drawVertices(Canvas.VertexMode.TRIANGLES, 6, verts, 0, null, 0, verticesWhite, 0, null, 0, 0, linePaint);
                verts[0] = (rx+1) * thirdwidth;
                verts[1] = (ry+1) * thirdheight;
                canvas.drawVertices(Canvas.VertexMode.TRIANGLES, 6, verts, 0, null, 0, verticesWhite, 0, null, 0, 0, linePaint);
            }
            // Only the centre cell lies under the label, so the text turns black there against the
            // yellow or white fill.
            if ( rx == 1 && ry == 1 ) {
                textPaint.setColor(Color.BLACK);
            } else {
                textPaint.setColor(Color.WHITE);
            }
        }
        textPaint.setTextSize(22*(GameActivity.scaleby));
        centrex=width/2;
        centrey=height/2;
        // With one or more bullets the centre reads Fire, otherwise Jump.
        if ( getbullets() >= 1 ) {
            textPaint.getTextBounds("Fire", 0, 4, textBounds);
            // Centres the measured text box: with width 40, left 2 and centrex 100, keytextx is
            // 100 - 20 - 2 = 78; subtracting top, which is negative, moves the baseline down so
            // the glyphs sit around centrey.
            keytextx = centrex - textBounds.width() / 2.0f - textBounds.left;
            keytexty = centrey - textBounds.height() / 2.0f - textBounds.top;
            canvas.drawText("Fire", keytextx, keytexty, textPaint);
        } else {
            textPaint.getTextBounds("Jump", 0, 4, textBounds);
            keytextx = centrex - textBounds.width() / 2.0f - textBounds.left;
            keytexty = centrey - textBounds.height() / 2.0f - textBounds.top;
            canvas.drawText("Jump", keytextx, keytexty, textPaint);
        }
    }
    private void checkfingers() {
        int size = mActivePointers.size();

        // Starts from not moved and the centre cell, so lifting the last finger clears the soft
        // selection.
        MainActivity.softmoved = false;
        MainActivity.softy = 1;
        MainActivity.softx = 1;

        // SparseArray iterates in ascending ID order, so with several fingers down the one with
        // the highest ID sets the cell.
        for (int i = 0; i < size; i++) {
            PointF point = mActivePointers.valueAt(i);
            if (point != null) {
                // Needs nonzero thirdwidth and thirdheight from onSizeChanged, since the divisions
                // below use them.
                int fingerx = (int) point.x, fingery = (int) point.y;
                MainActivity.softmoved = true;
                // A finger at x 250 with thirdwidth 100 selects column 2; one on the far edge or
                // dragged off the pad keeps to the nearest cell.
                MainActivity.softx = Math.max(0, Math.min(2, fingerx / thirdwidth));
                MainActivity.softy = Math.max(0, Math.min(2, fingery / thirdheight));
            }
        }
    }
    /**
     * Native methods queried on every draw: the bullet count, the speed level and the cell index
     * that onDraw splits into column and row.
     */
    public native int getbullets();
    public native int getspeed();
    public native int getdelta();
}
