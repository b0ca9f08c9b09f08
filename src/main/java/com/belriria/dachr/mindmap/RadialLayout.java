/*
 * Arranges a set of TreeLayouts around a root in a circle and draws concentric rings, one per
 * depth level, spaced baseRadius apart. connect runs relayout, which trims the ring list and grows
 * it to the deepest tree's level count, re-measures each tree, and splits the trees into right and
 * left sides. It then derives baseRadius from the longer side and gives each tree a start angle
 * and sweep. ringRects, baseRadius, relayoutNeeded and the scratch vectors are shared between
 * these steps, so the order inside relayout matters. The rings also supply the bounds, the SVG
 * text and the canvas drawing.
 */
package com.belriria.dachr.mindmap;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.Collections;
import java.util.Vector;

public class RadialLayout implements MapPart, AnimationLoop.FrameCallback{

	private Vector<MapElement> depthItems;
	Theme style;
    float scale = 1.0f;
    private MindMapNode rootNode;

	Vector<TreeLayout> items;
	private Paint paint;
	/**
	 * Index i is a square of half-side baseRadius*i centred on the origin. Index 0 is a zero-size
	 * rect that is never drawn.
	 */
	private Vector<Rect> ringRects;
	private Rect tempBounds;
	private double[] origin = new double[]{0.0, 0.0};

    /**
     * While true, placeSide relayouts every tree even when its angles are unchanged. It is set
     * when baseRadius changes and cleared at the end of relayout.
     */
    boolean relayoutNeeded = false;

    public enum LayoutOrder{
        CLOCKWISE, COUNTERCLOCKWISE, ALTERNATING, BEST_FIT;
    }

    /**
     * Radius of the first ring; relayout never lets it fall below 700.
     */
    private int baseRadius = 700;

    /**
     * The five vectors below are reused across calls, and each use clears or overwrites their
     * contents. sortedItems is shared by BEST_FIT and placeSide.
     */
    private Vector<TreeLayout> leftItems = new Vector<>();
    private Vector<TreeLayout> rightItems = new Vector<>();
    private Vector<TreeLayout> unusedItems = new Vector<>();
    private Vector<TreeLayout> sortedItems = new Vector<>();
    private Vector<TreeLayout> circularItems = new Vector<>();

    public RadialLayout(MindMapNode rootNode, Vector<MapElement> depthItems, Vector<TreeLayout> items, Theme style){
        this.rootNode = rootNode;
        this.style = style;
        this.paint = new Paint(style.strokePaint);
        this.ringRects = new Vector<Rect>();
        this.items = items;
        this.depthItems = depthItems;
        tempBounds = new Rect();
        // Ring 0 is added here, and trimRings never removes it, so ringRects is never empty and
        // lastElement is always defined.
        ensureRing(0);
    }


	/**
	 * A ring is appended only when size equals depth, so rings must be requested in increasing
	 * order. An already-present depth is left unchanged.
	 */
	private void ensureRing(int depth){
		if(ringRects.size() == depth) {
			ringRects.add(new Rect());
			Rect r = ringRects.get(depth);
			r.set(-baseRadius*depth,
					-baseRadius*depth,
					baseRadius*depth,
					baseRadius*depth);
		}
	}

    private void layoutItems(LayoutOrder order){
        leftItems.clear();
        rightItems.clear();

        // direction 0 places a layout on the left, 1 on the right
        switch(order){
            case CLOCKWISE:
                filterVisible(items, circularItems);

                float lengthCounter = 0.0f;
                float halfTotal = totalLength(circularItems) / 2.0f;

                int i = 0;
                // Fills the right side while the half total is not reached, at least one item
                // remains for the left, and the next item's half-extent fits in what remains.
                // Example: extents 300, 200, 400, 100 give a total of 1000 and a half of 500; 300
                // and 200 go right, and the loop stops at 500.
                while(lengthCounter < halfTotal && i + 1 < circularItems.size() && circularItems.get(i).rootExtent / 2.0f < halfTotal - lengthCounter){
                    rightItems.add(circularItems.get(i));
                    circularItems.get(i).setDirection(1);
                    lengthCounter += circularItems.get(i).getRootExtent();
                    i++;
                }

                // Whatever is left goes to the left side; in the example above, 400 and 100, which
                // are then reversed to 100, 400.
                for( ; i < circularItems.size(); i++){
                    leftItems.add(circularItems.get(i));
                    lengthCounter += circularItems.get(i).getRootExtent();
                    circularItems.get(i).setDirection(0);
                }

                Collections.reverse(leftItems);
                break;

            // Parity follows the index in the full list, so empty layouts still use up an index;
            // even indexes go left.
            case ALTERNATING:
                for(int j = 0; j < items.size(); j++){
                    if(!items.get(j).isEmpty()){
                        if((j & 1) == 0){
                            leftItems.add(items.get(j));
                            items.get(j).setDirection(0);
                        }else{
                            rightItems.add(items.get(j));
                            items.get(j).setDirection(1);
                        }
                    }
                }
                break;

            // Greedy split: sorted largest first, each layout joins the shorter side, and ties go
            // left. Example: 500 goes left, 300 goes right, then 250 goes right because 500 > 300.
            case BEST_FIT:
                filterVisible(items, sortedItems);
                sortByLengthDesc(sortedItems);

                float leftCounter = 0.0f;
                float rightCounter = 0.0f;

                for(int j = 0; j < sortedItems.size(); j++){
                    TreeLayout current = sortedItems.get(j);
                    if(leftCounter > rightCounter){
                        rightItems.add(current);
                        rightCounter += current.getRootExtent();
                        current.setDirection(1);
                    }else{
                        leftItems.add(current);
                        leftCounter += current.getRootExtent();
                        current.setDirection(0);
                    }
                }
                break;
        }
    }

    /**
     * Sorts the layouts in the vector by their extent along the root axis, largest first
     * @param layouts Vector of tree layouts
     */
    private void sortByLengthDesc(Vector<TreeLayout> layouts){
        // Bubble sort that repeats passes until one makes no swap. It swaps only on strictly
        // smaller extents, so equal extents keep their relative order.
        boolean needAnotherPass = true;
        while(needAnotherPass){
            needAnotherPass = false;
            for(int i = 0; i < layouts.size() - 1; i++){
                if(layouts.elementAt(i).getRootExtent() < layouts.elementAt(i + 1).getRootExtent()){
                    TreeLayout temp = layouts.elementAt(i);
                    layouts.setElementAt(layouts.elementAt(i + 1), i);
                    layouts.setElementAt(temp, i + 1);
                    needAnotherPass = true;
                }
            }
        }
    }

    /**
     * Angles run in the same units as root extent, starting at -baseRadius. Layouts whose extent
     * is at least radialMinArc get a sweep equal to that extent; smaller ones get their extent
     * plus arcIncrement.
     */
    private void placeSide(Vector<TreeLayout> layouts, float radialMinArc, float radialArcDifference, double time){
        float radialPosition = -baseRadius;

        sortedItems.clear();
        sortedItems.addAll(layouts);
        sortByLengthDesc(sortedItems);
        boolean firstSmallItem = false;
        float arcIncrement = 0.0f;

        for(int i = 0; i < sortedItems.size(); i++){
            // Finds the first undersized item in descending order and splits the leftover arc
            // among it and all later items. Example: diameter 1400 with extents 900 and 200 gives
            // radialMinArc 700 and a leftover of 300; the 200 item gets 300 extra, so the sweeps
            // total 1400. If no item is undersized, the increment stays 0.
            if(sortedItems.get(i).getRootExtent() < radialMinArc && !firstSmallItem){
                firstSmallItem = true;
                arcIncrement = radialArcDifference / (sortedItems.size() - i);
            }
        }

        // items smaller than the minimum arc are padded with an equal share of the remaining arc

        for(int i = 0; i < layouts.size(); i++){
            // Placement follows the side's own order, not the sorted order.
            TreeLayout current = layouts.get(i);
            current.setRadius(baseRadius);

            float oldSweepAngle = current.getSweepAngle();
            float oldStartAngle = current.getStartAngle();

            if(current.getRootExtent() >= radialMinArc){
                current.setSweepAngle(current.getRootExtent());
                current.setStartAngle(radialPosition);
                radialPosition += current.getRootExtent();
            }else{
                current.setSweepAngle(current.getRootExtent() + arcIncrement);
                current.setStartAngle(radialPosition);
                radialPosition += current.getRootExtent() + arcIncrement;
            }

            // A layout is recomputed only when its angles changed, it is marked dirty, or the
            // radius changed; otherwise its previous layout stands.
            if(current.getSweepAngle() != oldSweepAngle || current.getStartAngle() != oldStartAngle || current.isDirty() || relayoutNeeded) {
                current.layout(time);
                current.setDirty(false);
            }
        }
    }

    private void filterVisible(Vector<TreeLayout> source, Vector<TreeLayout> target){
        target.clear();
        for(int i = 0; i < source.size(); i++){
            if(!source.get(i).isEmpty()){
                target.add(source.get(i));
            }
        }
    }

    private float totalLength(Vector<TreeLayout> layouts){
        float total = 0.0f;
        for(int i = 0; i < layouts.size(); i++){
            total += layouts.get(i).getRootExtent();
        }
        return total;
    }

    /**
     * Rings must be trimmed and extended before updateRingRects, and trees must be measured before
     * the split reads their extents.
     */
    private void relayout(double time){
        trimRings();
        ensureRings(maxDepth());

        for(int i = 0; i < items.size(); i++){
            TreeLayout current = items.get(i);
            current.measureSubtree(current.getRoot());
            current.updateRootExtent();
        }

        layoutItems(LayoutOrder.CLOCKWISE);

        float totalLeft = totalLength(leftItems);
        float totalRight = totalLength(rightItems);
        float totalLength = Math.max(totalLeft, totalRight);

        float oldRadius = baseRadius;
        // Half the longer side, truncated to int, with a minimum of 700. Example: sides of 1800
        // and 1100 give 900.
        baseRadius = Math.max((int)totalLength / 2, 700);

        if(baseRadius != oldRadius){
            relayoutNeeded = true;
        }

        // The diameter covers -baseRadius to +baseRadius, the span placeSide walks. If a side is
        // empty, the float division gives infinity, but placeSide then has nothing to place.
        int diameter = baseRadius * 2;
        updateRingRects();
        placeSide(leftItems, diameter  / (float) leftItems.size(), (diameter - totalLeft), time);
        placeSide(rightItems, diameter / (float) rightItems.size(), (diameter - totalRight), time);
        relayoutNeeded = false;
    }

	/**
	 * Starts at 1 after trimming, so each ensureRing call finds size equal to its depth and
	 * appends.
	 */
	private void ensureRings(int maxDepth){
		for(int i = 1; i <= maxDepth; i++){
			ensureRing(i);
		}
	}

    /**
     * Recomputes every ring after a baseRadius change; ring 0 stays at zero size.
     */
    private void updateRingRects(){
        for(int i = 1; i < ringRects.size(); i++) {
            Rect r = ringRects.get(i);
            r.set(-baseRadius*i,
                    -baseRadius*i,
                    baseRadius*i,
                    baseRadius*i);
        }
    }

	/**
	 * Keeps indexes 0 through maxDepth and removes deeper rings from the end.
	 */
	private void trimRings(){
		int maxDepth = maxDepth();
		int segmentsSize = ringRects.size();

		if(maxDepth < segmentsSize){
			for(int i = segmentsSize - 1; i > maxDepth; i--){
				ringRects.remove(i);
			}
		}
	}

	/**
	 * Largest countLevels among all trees, or 0 when there are none.
	 */
	private int maxDepth(){
		int maxDepth = 0;
		for(int i = 0; i < items.size(); i++){
			int thisDepth = items.get(i).countLevels();
			if(thisDepth > maxDepth){
				maxDepth = thisDepth;
			}
		}
		return maxDepth;
	}

	/**
	 * r receives a copy, but the returned object is the stored outermost ring itself, so changing
	 * it changes the ring.
	 */
	@Override
	public Rect computeBounds(Rect r){
		r.set(ringRects.lastElement());
		return ringRects.lastElement();
	}

	/**
	 * One SVG circle per ring, including the zero-size ring 0, in unscaled coordinates.
	 */
	@Override
	public String getText(){
		StringBuilder result = new StringBuilder();
		for(int i = 0; i < ringRects.size(); i++){
			result.append(SvgExporter.circleElement(ringRects.get(i), paint.getColor(), paint.getStrokeWidth()));
			result.append(System.getProperty("line.separator"));
		}
		return result.toString();
	}

	/**
	 * The width is always derived from the theme's base stroke, so repeated calls do not compound.
	 */
	@Override
	public void setScale(float scale){
		this.scale = scale;
		paint.setStrokeWidth(style.strokePaint.getStrokeWidth() * scale);
	}

    private RectF tempRect = new RectF();

	/**
	 * Ring 0 is skipped, and coordinates are multiplied by scale at draw time.
	 */
	@Override
	public void draw(Canvas canvas){
		for(int i = 1; i < ringRects.size(); i++){
			Rect r = ringRects.get(i);
			tempRect.set(r.left * scale, r.top * scale, r.right * scale, r.bottom * scale);
			canvas.drawOval(tempRect, paint);
		}
	}

	/**
	 * An animFlags value of -1 passes time -1 to the layouts; any other value passes the current
	 * milliseconds. Every call runs a full relayout.
	 */
	@Override
	public void connect(MindMapNode node, int animFlags){
	    double now = animFlags == -1 ? -1 : now();

        boolean expanded = !node.isRoot;

        relayout(now);
	}

    /**
     * Monotonic clock converted to milliseconds as a double.
     */
    public double now(){
        return System.nanoTime() / 1000000.0;
    }

    @Override
    public boolean tick(double time){

        return false;
    }

}
