/*
 * Keeps a query's visible set of children in step with incoming data. The constructor starts from
 * an empty view and passes the initial snapshot through the inherited change pipeline.
 * filterChanges turns the query's start, end and limit parameters into predicates, applies each
 * child change to the shared snapshotNode field, and then slides a limit window over the new
 * snapshot to remove or admit children at the edge. getChildRelevance runs filterChanges on a
 * hypothetical write to label each child, then restores snapshotNode, because filterChanges
 * changes it as it goes.
 */
package com.firebase.client.core.view;

import com.firebase.client.Query;
import com.firebase.client.core.Constants;
import com.firebase.client.core.Context;
import com.firebase.client.core.Path;
import com.firebase.client.core.SnapshotHolder;
import com.firebase.client.core.utilities.Tree;
import com.firebase.client.snapshot.ChildName;
import com.firebase.client.snapshot.ChildrenNode;
import com.firebase.client.snapshot.EmptyNode;
import com.firebase.client.snapshot.Node;
import com.firebase.client.snapshot.NodePriority;
import com.firebase.client.utilities.tuple.NameAndPriority;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class QueryView extends View {

    /**
     * Labels that getChildRelevance gives a child, comparing the view before and after a
     * hypothetical write.
     */
    public enum ViewState {
        ENTERING_VIEW,
        LEAVING_VIEW,
        IN_VIEW,
        OUT_OF_VIEW
    }

    public QueryView(Query query, Node snapshotNode, Context ctx) {
        // Starting from an empty node means every child of the given snapshot shows up as an
        // addition, so the query constraints decide which children go into the view.
        super(query, EmptyNode.Empty(), ctx);
        List<Change> changes = this.generateChangesForSnapshot(snapshotNode);
        this.processChanges(snapshotNode, changes);
    }

    /**
     * Answers "what would this view look like if newNode were written at path", without keeping
     * the result. The path is applied to the merged root held in mergedData, not to this view's
     * own node.
     */
    public Map<ChildName, ViewState> getChildRelevance(Path path, Node newNode, SnapshotHolder mergedData) {
        final Map<ChildName, ViewState> childRelevance = new HashMap<ChildName, ViewState>();
        // Every child that is visible now starts as IN_VIEW; the later passes downgrade or add
        // entries.
        if (!this.snapshotNode.isLeafNode()) {
            ((ChildrenNode)this.snapshotNode).forEachChild(new ChildrenNode.ChildVisitor() {
                @Override
                public void visitChild(ChildName name, Node child) {
                    childRelevance.put(name, ViewState.IN_VIEW);
                }
            });
        }

        // calc all of the new snapshotNodes for this query
        final Node snapshotCopy = this.snapshotNode;
        Node queryRoot = mergedData.getRootNode();
        // The mask marks only the query's path as true, so the differ looks only at that subtree.
        Tree<Boolean> diffMask = new Tree<Boolean>();
        Path queryPath = this.query.getPath();
        Tree<Boolean> querySubTree = diffMask.subTree(queryPath);
        querySubTree.setValue(true);
        // The hypothetical state is the merged data with newNode written at path.
        Node newSnap = queryRoot.updateChild(path, newNode);
        // Diffs the current merged root against the root with newNode written at path, so the
        // listener sees what the write would change.
        SnapshotDiffer.diff(queryRoot, newSnap, path, diffMask, new SnapshotDiffer.DiffListener() {
            @Override
            public void onDiff(Path path, Node newSnapshot, List<Change> changes) {

                // only a diff at this query's own path is relevant to this view
                if (changes != null && path.equals(QueryView.this.query.getPath())) {
                    // The returned list is ignored; what matters is that this call leaves the
                    // hypothetical view in snapshotNode for the passes below.
                    QueryView.this.filterChanges(newSnapshot, changes);
                }
            }
        });

        // require childRelevance to be a complete map. each child of this.snapshotNode should have an entry
        if (!this.snapshotNode.isLeafNode()) {
            ((ChildrenNode)this.snapshotNode).forEachChild(new ChildrenNode.ChildVisitor() {
                @Override
                public void visitChild(ChildName name, Node child) {
                    // A child now present in the hypothetical view that was not visible before is
                    // entering. Existing IN_VIEW entries stay unchanged.
                    if (!childRelevance.containsKey(name)) {
                        childRelevance.put(name, ViewState.ENTERING_VIEW);
                    }
                }
            });
            Iterator<Map.Entry<ChildName, ViewState>> iter = childRelevance.entrySet().iterator();
            while(iter.hasNext()) {
                Map.Entry<ChildName, ViewState> entry = iter.next();
                // A child that is absent from the hypothetical view is leaving, whether it was
                // visible before or not. For example, if a child "a" was visible but the write
                // pushed it out of the limit window, it ends up LEAVING_VIEW here.
                if (this.snapshotNode.getImmediateChild(entry.getKey()).isEmpty()) {
                    entry.setValue(ViewState.LEAVING_VIEW);
                }
            }
        } else {
            // If the hypothetical view is a leaf, it has no children, so every recorded child is
            // leaving.
            Iterator<Map.Entry<ChildName, ViewState>> iter = childRelevance.entrySet().iterator();
            while(iter.hasNext()) {
                iter.next().setValue(ViewState.LEAVING_VIEW);
            }
        }

        // Puts back the real view, so this method has no lasting effect on snapshotNode.
        this.snapshotNode = snapshotCopy;

        return childRelevance;
    }

    public boolean hasChild(String name) {
        // A child counts as present only if the node at that name is non-empty.
        return !this.snapshotNode.getImmediateChild(ChildName.fromString(name)).isEmpty();
    }

    /**
     * This filters the changes 
     *
     * @param snapshotNode The snapshotNode prior to computing the changes
     * @param changes A list of changes.
     * @return A filtered list of changes, null if the empty set should be sent.
     */
    @Override
    protected List<Change> filterChanges(Node snapshotNode, List<Change> changes) {
        // Returns null here, which the javadoc describes as sending the empty set.
        if (changes == null || changes.isEmpty()) {
            return null;
        }
        List<Constraint> constraints = new ArrayList<Constraint>();
        QueryParams params = this.query.getParams();
        // A start bound gives two constraints: one on name and priority together when a start name
        // is given, and one that always compares against the start priority alone.
        if (params.hasStartSet()) {
            if (params.getStartName() != null) {
                final NameAndPriority startPost = new NameAndPriority(ChildName.fromString(params.getStartName()), params.getStartPriority());
                constraints.add(new Constraint() {
                    @Override
                    public boolean meetsConstraint(ChildName name, NodePriority priority) {
                        // A compareTo result below 1 means the start post is less than or equal to
                        // the child, so a child exactly at the start passes.
                        return startPost.compareTo(new NameAndPriority(name, priority)) < 1;
                    }
                });
            }
            // This constraint is added even when a start name was given, so the priority must also
            // be at or after the start priority.
            constraints.add(new Constraint() {
                @Override
                public boolean meetsConstraint(ChildName name, NodePriority priority) {
                    return params.getStartPriority().compareTo(priority) < 1;
                }
            });
        }
        if (params.hasEndSet()) {
            if (params.getEndName() != null) {
                final NameAndPriority endPost = new NameAndPriority(ChildName.fromString(params.getEndName()), params.getEndPriority());
                constraints.add(new Constraint() {
                    @Override
                    public boolean meetsConstraint(ChildName name, NodePriority priority) {
                        // A result above -1 means the end post is greater than or equal to the
                        // child, so a child exactly at the end passes.
                        return endPost.compareTo(new NameAndPriority(name, priority)) > -1;
                    }
                });
            } else if (params.getEndPriority() != null) {
                // Only used when no end name exists; with neither name nor priority, the end bound
                // adds no constraint.
                constraints.add(new Constraint() {
                    @Override
                    public boolean meetsConstraint(ChildName name, NodePriority priority) {
                        return params.getEndPriority().compareTo(priority) > -1;
                    }
                });
            }
        }

        // At most one of these gets set. A start bound makes the limit count forward from the
        // start. Without a start bound, the limit counts backward from the end.
        ChildName limitEndName = null;
        ChildName limitStartName = null;
        if (params.hasLimitSet()) {
            if (params.hasStartSet()) {
                // The walk uses the bound constraints gathered so far, so only children already
                // inside the range count toward the limit.
                limitEndName = this.getLimitName(snapshotNode, constraints, params.getLimit(), false);
                if (limitEndName != null) {
                    NodePriority endPriority = snapshotNode.getImmediateChild(limitEndName).getPriority();
                    final NameAndPriority endPost = new NameAndPriority(limitEndName, endPriority);
                    // This caps the range at the limit-th matching child. For example, with limit
                    // 2 and matching children a, b, c, the child b becomes the inclusive upper
                    // edge.
                    constraints.add(new Constraint() {
                        @Override
                        public boolean meetsConstraint(ChildName name, NodePriority priority) {
                            return endPost.compareTo(new NameAndPriority(name, priority)) > -1;
                        }
                    });
                }
            } else {
                // In reverse, the limit-th matching child counted from the end becomes the
                // inclusive lower edge.
                limitStartName = this.getLimitName(snapshotNode, constraints, params.getLimit(), true);
                if (limitStartName != null) {
                    NodePriority startPriority = snapshotNode.getImmediateChild(limitStartName).getPriority();
                    final NameAndPriority startPost = new NameAndPriority(limitStartName, startPriority);
                    constraints.add(new Constraint() {
                        @Override
                        public boolean meetsConstraint(ChildName name, NodePriority priority) {
                            return startPost.compareTo(new NameAndPriority(name, priority)) < 1;
                        }
                    });
                }
            }
        }

        // Removals go straight into filteredChanges. Additions, moves and changes are held back so
        // their predecessor names can be worked out after the view is final.
        Iterator<Change> iter = changes.iterator();
        final List<Change> addedChildren = new ArrayList<Change>();

        final List<Change> filteredChanges = new ArrayList<Change>();
        final List<Change> changedChildren = new ArrayList<Change>();
        final List<Change> movedChildren = new ArrayList<Change>();
        Change change;
        ChildName childName;
        Node childNode;
        while(iter.hasNext()) {
            change = iter.next();
            childName = change.getChildName();
            childNode = change.getSnapshotNode();
            switch(change.getEventType()) {
                // An added child enters the view only if it passes every constraint.
                case CHILD_ADDED:
                    if (this.meetsConstraints(childNode, childName, constraints)) {
                        this.snapshotNode = this.snapshotNode.updateImmediateChild(childName, childNode);
                        addedChildren.add(change);
                    }
                    break;
                case CHILD_REMOVED:
                    // A removal is reported only for a child the view actually holds.
                    if (!this.snapshotNode.getImmediateChild(childName).isEmpty()) {
                        this.snapshotNode = this.snapshotNode.updateImmediateChild(childName, EmptyNode.Empty());
                        filteredChanges.add(change);
                    }
                    break;
                case CHILD_CHANGED:
                    // A change to a child outside the view is dropped. A change that would push a
                    // visible child out of range is also dropped, and the view keeps its old
                    // value.
                    if (!this.snapshotNode.getImmediateChild(childName).isEmpty()) {
                        if (this.meetsConstraints(childNode, childName, constraints)) {
                            this.snapshotNode = this.snapshotNode.updateImmediateChild(childName, childNode);
                            changedChildren.add(change);
                        }
                    }
                    break;
                // A move can cross the range edge. Inside to inside stays a move. Inside to
                // outside becomes a removal. Outside to inside becomes an addition.
                case CHILD_MOVED:
                    boolean wasVisible = !this.snapshotNode.getImmediateChild(childName).isEmpty();
                    boolean isNowVisible = this.meetsConstraints(childNode, childName, constraints);
                    if (wasVisible) {
                        if (isNowVisible) {
                            this.snapshotNode = this.snapshotNode.updateImmediateChild(childName, childNode);
                            movedChildren.add(change);
                        } else {
                            // The removal carries the child's old node, read before the view entry
                            // is cleared.
                            Change removed = new Change(Constants.EventType.CHILD_REMOVED, this.snapshotNode.getImmediateChild(childName), childName);
                            filteredChanges.add(removed);
                            this.snapshotNode = this.snapshotNode.updateImmediateChild(childName, EmptyNode.Empty());
                        }
                    } else {
                        if (isNowVisible) {
                            this.snapshotNode = this.snapshotNode.updateImmediateChild(childName, childNode);
                            addedChildren.add(change);
                        }
                    }
                    break;
            }
        }

        // Picks the limit edge found above. The window pass below runs only if a limit was set and
        // a matching child was found.
        final ChildName startDeletingAt;
        if (limitEndName != null) {
            startDeletingAt = limitEndName;
        } else {
            startDeletingAt = limitStartName;
        }
        if (startDeletingAt != null) {
            // Both casts assume the view and the passed snapshot hold children rather than a leaf.
            final ChildrenNode childrenNode = (ChildrenNode)this.snapshotNode;
            final ChildrenNode newChildrenNode = (ChildrenNode)snapshotNode;
            // A lower limit edge means the limit counted back from the end, so the walk also runs
            // from the end.
            final boolean reverse = limitStartName != null;
            final ChildName startAddingAt;
            // Adding starts once the walk passes the view's outermost current child in the walk
            // direction. Children before that point are already in the view.
            if (reverse) {
                startAddingAt = childrenNode.getFirstChildName();
            } else {
                startAddingAt = childrenNode.getLastChildName();
            }
            final WindowProgress progress = new WindowProgress();

            ChildrenNode.ShortCircuitingChildVisitor visitor = new ChildrenNode.ShortCircuitingChildVisitor() {
                @Override
                public boolean shouldContinue(ChildName name, Node childNode) {
                    // An empty view has no anchor child, so adding is on from the first child
                    // visited.
                    if (!progress.isAdding() && startAddingAt == null) {
                        progress.setAdding(true);
                    }

                    // Once both flags are set, the walk stops.
                    if (progress.isAdding() && progress.isDeleting()) {
                        return false;
                    } else if (progress.isDeleting()) {
                        filteredChanges.add(new Change(Constants.EventType.CHILD_REMOVED, childNode, name));
                        QueryView.this.snapshotNode = QueryView.this.snapshotNode.updateImmediateChild(name, EmptyNode.Empty());
                    } else if (progress.isAdding() && QueryView.this.meetsConstraints(childNode, name, constraints)) {
                        addedChildren.add(new Change(Constants.EventType.CHILD_ADDED, childNode, name));
                        QueryView.this.snapshotNode = QueryView.this.snapshotNode.updateImmediateChild(name, childNode);
                    }

                    // The flags change after the child is handled, so the anchor child itself and
                    // the limit edge child are neither added nor removed by this pass.
                    if (startAddingAt != null && startAddingAt.equals(name)) {
                        progress.setAdding(true);
                    }
                    if (startDeletingAt.equals(name)) {
                        progress.setDeleting(true);
                    }
                    return true;
                }
            };

            // Walks the snapshot passed in, not the view, so children that were never in the view
            // can be admitted.
            newChildrenNode.forEachChild(visitor, reverse);
        }

        ChildName prevName;
        // Predecessor names are looked up in the final view, after all insertions and removals, so
        // each reported previous name matches the finished ordering.
        iter = addedChildren.iterator();
        while(iter.hasNext()) {
            change = iter.next();
            prevName =  this.snapshotNode.getPredecessorChildName(change.getChildName(), change.getSnapshotNode());
            filteredChanges.add(new Change(Constants.EventType.CHILD_ADDED, change.getSnapshotNode(), change.getChildName(), prevName));
        }

        iter = movedChildren.iterator();
        while(iter.hasNext()) {
            change = iter.next();
            prevName =  this.snapshotNode.getPredecessorChildName(change.getChildName(), change.getSnapshotNode());
            filteredChanges.add(new Change(Constants.EventType.CHILD_MOVED, change.getSnapshotNode(), change.getChildName(), prevName));
        }

        iter = changedChildren.iterator();
        while(iter.hasNext()) {
            change = iter.next();
            prevName =  this.snapshotNode.getPredecessorChildName(change.getChildName(), change.getSnapshotNode());
            filteredChanges.add(new Change(Constants.EventType.CHILD_CHANGED, change.getSnapshotNode(), change.getChildName(), prevName));
        }

        // A complete view follows any real change with one VALUE event carrying the whole view. No
        // VALUE event is added when nothing changed.
        if (this.complete && filteredChanges.size() > 0) {
            filteredChanges.add(new Change(Constants.EventType.VALUE, this.snapshotNode));
        }
        return filteredChanges;
    }

    /**
     * A child passes only if every constraint accepts its name and priority; an empty list accepts
     * everything. The check stops at the first failure.
     */
    private boolean meetsConstraints(Node node, ChildName name, List<Constraint> constraints) {
        Iterator<Constraint> iter = constraints.iterator();
        boolean meetsConstraints = true;
        // Constraints see only the child's priority and name, never its value.
        NodePriority priority = node.getPriority();
        while(iter.hasNext()) {
            if (!iter.next().meetsConstraint(name, priority)) {
                meetsConstraints = false;
                break;
            }
        }

        return meetsConstraints;
    }

    /**
     * Walks the children in order, or from the end when reverse is set, counting those that meet
     * the constraints. It returns the name where the count reaches limit, the last match if fewer
     * match, or null for a leaf or when nothing matches.
     */
    private ChildName getLimitName(Node node, final List<Constraint> constraints, int limit, boolean reverse) {
        ChildName limitName = null;
        if (!node.isLeafNode()) {
            final LimitProgress progress = new LimitProgress(limit, null);
            ChildrenNode.ShortCircuitingChildVisitor visitor = new ChildrenNode.ShortCircuitingChildVisitor() {
                @Override
                public boolean shouldContinue(ChildName key, Node value) {
                    if (QueryView.this.meetsConstraints(value, key, constraints)) {
                        progress.setLastChild(key);
                        // For example, with limit 3, the third matching child makes the count
                        // reach zero, and the walk stops with that child recorded.
                        if (progress.decrementLimit()) {
                            return false;
                        }
                    }
                    return true;
                }
            };

            ((ChildrenNode)node).forEachChild(visitor, reverse);

            limitName = progress.getLastChild();
        }
        return limitName;
    }

    /**
     * Mutable holder for the anonymous visitor, which cannot reassign local variables.
     */
    private static class LimitProgress {
        private int limit;
        private ChildName lastChild;

        private LimitProgress(int limit, ChildName lastChild) {
            this.limit = limit;
            this.lastChild = lastChild;
        }

        public boolean decrementLimit() {
            // Decrements first, then checks, so a starting value of n reports true on the n-th
            // call.
            return --limit == 0;
        }

        public ChildName getLastChild() {
            return this.lastChild;
        }

        public void setLastChild(ChildName lastChild) {
            this.lastChild = lastChild;
        }
    }

    /**
     * Two flags shared with the window visitor. Adding turns on past the view's old edge, and
     * deleting turns on past the limit edge.
     */
    private static class WindowProgress {
        private boolean adding;
        private boolean deleting;

        private WindowProgress() {
            this.adding = false;
            this.deleting = false;
        }

        public boolean isAdding() {
            return adding;
        }

        public void setAdding(boolean adding) {
            this.adding = adding;
        }

        public boolean isDeleting() {
            return deleting;
        }

        public void setDeleting(boolean deleting) {
            this.deleting = deleting;
        }
    }

    /**
     * Range test on a child's name and priority, built from the query parameters and the limit
     * edge.
     */
    private interface Constraint {
        boolean meetsConstraint(ChildName name, NodePriority priority);
    }
}
