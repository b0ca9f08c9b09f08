/*
 * Lays out a mind-map tree as nested angular arcs radiating from a root. measureSubtree runs
 * bottom-up first and gives each node the angular measure it needs. layout then runs top-down: it
 * sets the root's arc, splits each node's widened sweep among its children in proportion to their
 * measures, and moves each node to a position from its depth and mid-angle. Nodes are grouped by
 * depth in levels, and the root is the first node at depth 1.
 */
package com.belriria.dachr.mindmap;

import java.util.Vector;

public class TreeLayout {
  private float radius;
  private float startAngle;
  private float sweepAngle;
  private boolean dirty = false;
  /**
   * Indexed by depth. Index 0 holds null, so depth 1, the root's level, starts at index 1.
   */
  private Vector<Vector<MapElement>> levels = new Vector<Vector<MapElement>>();
  private int direction;
  private Vector<MindMapNode> sortBuffer = new Vector<MindMapNode>();
  /**
   * Cached root measure, written only by updateRootExtent.
   */
  float rootExtent = 0;

  /**
   * The null placeholder must go in before addNode, so that the depth-1 level lands at index 1.
   */
  public TreeLayout(final MindMapNode root) {
    levels.add(null);
    root.setDepth(1);
    addNode(root);
    root.setAnimator(this);
  }

  /**
   * A node's measure is the angular space it needs.
   */
  private float sumMeasures(Vector<MapElement> nodes) {
    float accumulator = 0;
    for (int itm = 0; itm < nodes.size(); itm++) {
      accumulator += ((MindMapNode) nodes.get(itm)).getMeasure();
    }
    return accumulator;
  }

  /**
   * The node is centered in its span. x = sqrt((radius*depth)^2 - angle^2); for example radius
   * 100, depth 2 and angle 120 give 160. An angle beyond radius*depth gives NaN. Direction 0
   * mirrors to negative x.
   */
  private void positionChild(MindMapNode node, float layoutAngle, double time) {
    float angle = layoutAngle + node.getSweepAngle() / 2;
    float x = (float)Math.sqrt(Math.pow(radius * node.getDepth(), 2.0) - Math.pow(angle, 2.0));
    node.moveTo(node.getDirection() == 0 ? -x : x, angle, time);
  }

  /**
   * Children whose measure exceeds the average keep it unchanged. From the first smaller one,
   * which the descending order makes all the rest, the spare space is split evenly. For example,
   * with available 300 and measures 200, 50 and 30, the average is 100 and the spare is 20, so the
   * sweeps become 200, 60 and 40.
   */
  private void distributeSpace(Vector<MindMapNode> sortedItems, float averageContribution,
      float spareSpace) {
    boolean spaceAdded = false;
    float innerAverage = 0;
    for (int c = 0; c < sortedItems.size(); c++) {
      MindMapNode subNode = sortedItems.get(c);
      float finalMeasure;
      if (subNode.getMeasure() > averageContribution) {
        finalMeasure = subNode.getMeasure();
      } else {
        if (!spaceAdded) {
          innerAverage = spareSpace / (sortedItems.size() - c);
          spaceAdded = true;
        }
        finalMeasure = subNode.getMeasure() + innerAverage;
      }
      subNode.setSweepAngle(finalMeasure);
    }
  }

  /**
   * Bubble sort into descending measure. The strict comparison keeps equal measures in their
   * original order.
   */
  private void sortByMeasureDesc(Vector<MapElement> unordered, Vector<MindMapNode> ordered) {
    ordered.clear();
    for (int c = 0; c < unordered.size(); c++) {
      ordered.add((MindMapNode) unordered.get(c));
    }
    boolean needsSorting = true;
    while (needsSorting) {
      needsSorting = false;
      for (int sub = 0; sub < ordered.size() - 1; sub++) {
        if (ordered.elementAt((sub)).getMeasure() < ordered.elementAt(sub + 1).getMeasure()) {
          MindMapNode aux = ordered.elementAt(sub);
          ordered.setElementAt(ordered.elementAt(sub + 1), sub);
          ordered.setElementAt(aux, sub + 1);
          needsSorting = true;
        }
      }
    }
  }

  /**
   * Skips index 0, the null placeholder.
   */
  public int countLevels() {
    int nonEmptyLevels = 0;
    for (int itm = 1; itm < levels.size(); itm++) {
      if (!levels.get(itm).isEmpty()){
        nonEmptyLevels++;
      }
    }
    return nonEmptyLevels;
  }

  public boolean isEmpty() {
    return countLevels() == 0;
  }

  private boolean isNotConverged() {
    return getRootExtent() < sweepAngle;
  }

  public float getRootExtent() {
    return rootExtent;
  }

  public void layout(double time) {
    if (getRoot() == null) {
      return;
    }
    MindMapNode root = getRoot();
    root.setArc(startAngle, sweepAngle, 1, direction);
    positionChild(root, startAngle, time);
    layoutChildren(root, time);
  }

  public float getSweepAngle() {
    return sweepAngle;
  }

  public float getStartAngle() {
    return startAngle;
  }

  public void setSweepAngle(float sweepAngle) {
    this.sweepAngle = sweepAngle;
  }

  public void setStartAngle(float startAngle) {
    this.startAngle = startAngle;
  }

  public void setRadius(float radius) {
    this.radius = radius;
  }

  public boolean isDirty() {
    return dirty;
  }

  public void setDirection(int direction) {
    if (this.direction != direction) {
      setDirty(true);
    }
    this.direction = direction;
  }

  /**
   * A missing level is inserted at index depth, so a node can be at most one level deeper than the
   * deepest existing level.
   */
  public void addNode(MindMapNode node) {
    if (levels.size() - 1 < node.getDepth()) {
      levels.insertElementAt(new Vector<MapElement>(), node.getDepth());
    }
    node.link(levels.get(node.getDepth()), false);
  }

  /**
   * The depth factor 1/d + 1 widens both the span and the start angle; for a root at depth 1 both
   * double. Children are placed in their stored order, one after another from the scaled start,
   * each taking the sweep that distributeSpace gave it.
   */
  public void layoutChildren(MindMapNode node, double time) {
    float childSum = 0;
    float depthFactor = (1.0f / node.getDepth()) + 1.0f;
    float averageAngle;
    float childCount = node.children.size();
    float availableNodeSpace = node.getSweepAngle() * depthFactor;
    float nodeStartAngle = node.getStartAngle() * depthFactor;
    float childMeasureSum = sumMeasures(node.children);
    // sortBuffer is shared with the recursive calls below, so it is read only by distributeSpace
    // before the loop recurses.
    sortByMeasureDesc(node.children, sortBuffer);
    averageAngle = availableNodeSpace / childCount;
    float spareAngle = availableNodeSpace - childMeasureSum;
    distributeSpace(sortBuffer, averageAngle, spareAngle);
    float cumulativeAngle = 0.0f;
    for (int i = 0; i < childCount; i++) {
      MindMapNode child = (MindMapNode) node.children.get(i);
      child.setDepth(node.getDepth() + 1);
      child.setDirection(node.getDirection());
      childSum = nodeStartAngle + cumulativeAngle;
      child.setStartAngle(childSum);
      cumulativeAngle += child.getSweepAngle();
      positionChild(child, childSum, time);
      layoutChildren(child, time);
    }
  }

  public void setDirty(boolean dirty) {
    this.dirty = dirty;
  }

  /**
   * A leaf needs its height plus 50. A parent at depth d needs the sum of its children's measures
   * times d/(d+1), or its own minimum if that is larger. For example, at depth 1 two leaves of 80
   * give 40 + 40 = 80, which beats a minimum of 70.
   */
  public float measureSubtree(MindMapNode node) {

    if (getRoot() == null) {
      return 0;
    } 
    float minSize = node.getHeight() + 50;
    if (!node.hasChildren()) {
      node.setMeasure(minSize);
      return minSize;
    }
    float measure = 0;
    for (int childIndex = 0; childIndex < node.children.size(); childIndex++) {
      measure += measureSubtree((MindMapNode) node.children.get(childIndex)) / ((node.getDepth() + 1.0f) / node.getDepth());
    }
    if (measure > minSize) {
      node.setMeasure(measure);
      return measure;
    } 
    node.setMeasure(minSize);
    return minSize;
  }

  public void updateRootExtent() {
    rootExtent = getRoot() != null ? getRoot().getMeasure() : 0;
  }

  /**
   * Only refreshes rootExtent from the root's current measure.
   */
  public void refresh() {
    if (getRoot() == null) {
      return;
    }
    updateRootExtent();
    if (isNotConverged()) {
      return;
    }
  }

  /**
   * The root is the first element of the depth-1 level, and an empty level gives null.
   */
  public MindMapNode getRoot() {
    if (levels.isEmpty() || levels.get(1).isEmpty()) {
      return null;
    }
    return (MindMapNode) levels.get(1).firstElement();
  }
}
