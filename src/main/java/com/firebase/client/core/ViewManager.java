package com.firebase.client.core;

import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.Query;
import com.firebase.client.core.utilities.Tree;
import com.firebase.client.core.utilities.TreeNode;
import com.firebase.client.core.view.Change;
import com.firebase.client.core.view.DefaultView;
import com.firebase.client.core.view.QueryMap;
import com.firebase.client.core.view.QueryParams;
import com.firebase.client.core.view.QueryView;
import com.firebase.client.core.view.SnapshotDiffer;
import com.firebase.client.core.view.View;
import com.firebase.client.snapshot.ChildName;
import com.firebase.client.snapshot.ChildrenNode;
import com.firebase.client.snapshot.EmptyNode;
import com.firebase.client.snapshot.Node;
import com.firebase.client.utilities.LogWrapper;
import com.firebase.client.utilities.tuple.NodeAndPath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

//TODO: Is this marked to be public for a reason? Why not leave it package private? Do we need to change to package private?
/**
 * This class manages the views, incoming events, and adding or removing of listens.
 */
public class ViewManager {
    private Context ctx;
    private LogWrapper logger;
    //TODO: Why do we keep this separate from viewsTree? Should we just be asking viewsTree?
    private PersistentConnection connection;
    private SnapshotHolder data;

    // We'll be using viewsTree to store the QueryMap associated with each path.
    private Tree<QueryMap> viewsTree;
    //The old cache, before the newest snapshot was received
    private Node oldDataNode;

	ViewManager(PersistentConnection connection, SnapshotHolder data, Context ctx) {
        this.ctx = ctx;
        logger = ctx.getLogger("ViewManager");
        this.connection = connection;
        this.data = data;
        viewsTree = new Tree<QueryMap>();
        // The first diff compares against the data held when this manager was created.
        oldDataNode = data.getRootNode();
	}

    /**
     * True while any path still holds a query map; removeQueries clears a map once it has no
     * views.
     */
    public boolean hasListeners() {
        return !this.viewsTree.isEmpty();
    }

    public void addEventCallback(Query query, ListenerContainer eventListener) {
        Path path = query.getPath();
        Tree<QueryMap> viewsNode = viewsTree.subTree(path);

        if (logger.logsDebug()) {
            logger.debug("Adding " + eventListener.toString() + " callback for path: " + path);
        }

        // If we don't already have a View for this query, make it.
        QueryMap queryMap = viewsNode.getValue();
        if (queryMap == null) {
            queryMap = new QueryMap(query.getPath());
            viewsNode.setValue(queryMap);
        }
        // Queries with equal params share one view, so only the callback is added and no new
        // listen is sent.
        if (queryMap.contains(query.getParams())) {
            queryMap.getView(query.getParams()).addCallback(eventListener);
        }
        else {
            // A new view starts from the data already held locally for this path.
            Node snapNode = this.data.getNode(path);
            View view = createView(query, snapNode, this.ctx);
            ensureListening(viewsNode, view);

            view.addCallback(eventListener);
            // Stops at the first ancestor whose default view is complete and returns true.
            boolean foundAncestorDefault = viewsNode.forEachAncestor(new Tree.TreeFilter<QueryMap>() {
                @Override
                public boolean filterTreeNode(Tree<QueryMap> tree) {
                    QueryMap childQueryMap = tree.getValue();
                    if (childQueryMap != null) {
                        View defaultView = childQueryMap.getDefaultView();
                        if (defaultView != null && defaultView.isComplete()) {
                            return true;
                        }
                    }
                    return false;
                }
            }, true);
            // Without a connection no listen ever completes, so a view counts as complete only if
            // local data already exists at the path. A complete default view above also makes it
            // complete.
            if (foundAncestorDefault || (this.connection == null && !data.getNode(path).isEmpty())) {
                view.markComplete();
            }
        }
	}

    /**
     * Returns null when there is no query map at the path, when no view was removed, or when a
     * parent query still covers the path; otherwise the paths that are now listened to.
     */
    public List<Path> removeEventCallback(Query query, ListenerContainer callback) {
        Path path = query.getPath();
        Tree<QueryMap> viewNode = this.viewsTree.subTree(path);
        QueryMap queryMap = viewNode.getValue();

        if (queryMap != null) {
            //if there is a callback, then just remove that one query,
            // otherwise, remove all queries at this location
            return removeQueries(queryMap, (callback != null) ? query.getParams() : null, callback);
        }
        return null;
    }

    /**
     * Replaces the baseline that the next raiseEventsForChange diffs against.
     */
    void updateOldData(Node node) {
        this.oldDataNode = node;
    }

    private boolean hasActiveAncestor(Tree<QueryMap> viewNode) {
        return viewNode.forEachAncestor(new Tree.TreeFilter<QueryMap>() {
            @Override
            public boolean filterTreeNode(Tree<QueryMap> tree) {
                QueryMap queryMap = tree.getValue();
                return (queryMap != null && queryMap.hasActiveDefaultQuery());
            }
        });
    }

    private void ensureListening(Tree<QueryMap> viewNode, View view) {
        final QueryMap queryMap = viewNode.getValue();
        if (queryMap.hasActiveDefaultQuery() || hasActiveAncestor(viewNode)) {
            // No new listen needed, since some parent is listening
            queryMap.set(view.getParams(), view);
        } else {
            Set<QueryParams> currentParams = null;
            // Store any children active queries, since the new query will be superset of them and
            // we'll want to unlisten for them

            if (!queryMap.isEmpty()) {
                // Taken before set() adds the new view, so the set holds only the params that were
                // already being listened for and now have to be unlistened.
                currentParams = new HashSet<QueryParams>(queryMap.getParamsSet());
            }

            queryMap.set(view.getParams(), view);
            final QueryMap.StopListener stopListener = startListening(queryMap);
            queryMap.activate(stopListener);

            // The wider listen has already been sent by startListening, so the narrower listens
            // are dropped only after it.
            if (currentParams != null && this.connection != null) {
                // Unlisten for any children queries, since we are making this one larger
                this.connection.unlisten(view.getQuery().getPath().toString(), currentParams);
            }
        }

        // An active default query here covers every path below it, so the listens of descendant
        // maps are deactivated.
        if (queryMap.hasActiveDefaultQuery()) {
            viewNode.forEachDescendant(new Tree.TreeVisitor<QueryMap>() {
                @Override
                public void visitTree(Tree<QueryMap> tree) {
                    QueryMap childQueryMap = tree.getValue();
                    if (childQueryMap != null) {
                        childQueryMap.deactivate();
                    }
                }
            });
        }
    }

    private QueryMap.StopListener startListening(final QueryMap queryMap) {
        final QueryMap.StopListener listener;
        //TODO: Other than in tests, can the connection be null?
        if (this.connection != null) {
            final Path path = queryMap.getPath();
            //TODO: This could be queryMap.getParamsSet() if we don't need to change the set
            final Set<QueryParams> params = new HashSet<QueryParams>(queryMap.getParamsSet());
            // Captured at listen time as well; a later change to the map's default query does not
            // change how the success callback marks completion.
            final boolean isDefault = queryMap.hasDefaultQuery();

            class StopListener implements QueryMap.StopListener {
                public boolean stopped = false;
                @Override
                public void stopListening() {
                    // Tell the server we are no longer listening to this query
                    assert(!params.isEmpty());

                    // Set before the unlisten so that a listen success that arrives afterwards
                    // does not mark views complete for a query already stopped.
                    this.stopped = true;
                    ViewManager.this.connection.unlisten(queryMap.getPath().toString(), params);
                }
            }
            StopListener stopListener = new StopListener();
            listener = stopListener;

            this.connection.listen(queryMap, new Firebase.CompletionListener() {
                @Override
                public void onComplete(FirebaseError error, Firebase ref) {
                    // A failed listen raises cancel events on every view in the map and then
                    // removes all its queries.
                    if (error != null) {
                        if (logger.logsDebug()) {
                            logger.debug("Adding a listener failed for " + queryMap.getPath());
                        }
                        // We failed to listen, raise a cancel event
                        ViewManager.this.raiseCancelEvents(queryMap, error);
                    } else if (!stopListener.stopped) {
                        // So long as we were not cancelled, mark anything in this subtree as complete
                        if (isDefault) {
                            // A default query covers the whole subtree, so this path and
                            // everything below it is marked complete.
                            markQueriesComplete(path, true);
                        } else {
                            for (QueryParams param : params) {
                                View view = queryMap.getView(param);

                                if (view != null) { // shouldn't really be null, but being safe
                                    view.markComplete();
                                }
                            }
                        }

                    }
                }
            });
        } else {
            // No connection means no server data and nothing to unlisten, so stopping does
            // nothing.
            listener = new QueryMap.StopListener() {
                @Override
                public void stopListening() {
                    // We are listening in memory for results but we should never get any data from the
                    // server.  Just ignore
                }
            };
        }
        return listener;
    }

    private void raiseCancelEvents(QueryMap queryMap, FirebaseError error) {
        for (View v : queryMap.getViews()) {
            //TODO: The error should also include the data.
            v.raiseCancelEvents(error);
        }

        removeQueries(queryMap);
    }

    private List<Path> removeQueries(QueryMap queryMap) {
        return removeQueries(queryMap, null, null);
    }

    private List<Path> removeQueries(QueryMap queryMap, QueryParams params, ListenerContainer listener) {
        List<Path> removed = null;

        Path path = queryMap.getPath();
        Tree<QueryMap> viewsNode = this.viewsTree.subTree(path);

        List<QueryParams> foundQueryParams = doRemoveQueries(queryMap, params, listener);
        boolean ancestorViewHasChild = false;

        if (queryMap.isEmpty()) {
            //if we have no views, we are free to drop our 'views'
            viewsNode.setValue(null);
        }

        // Nothing is unlistened unless some view was really removed and no active default query
        // above this path still covers it.
        if (foundQueryParams.size() > 0 && !hasActiveAncestor(viewsNode)) {
            // Determine if there are any ancestors with a view covering this path
            Tree<QueryMap> childTree = viewsNode;
            Tree<QueryMap> parentTree = viewsNode.getParent();
            while (!ancestorViewHasChild && parentTree != null) {
                QueryMap parentQueryMap = parentTree.getValue();
                if (parentQueryMap != null) {
                    final String pathSegment = childTree.getName();
                    for (View view : parentQueryMap.getViews()) {
                        if (((QueryView) view).hasChild(pathSegment)) {
                            //we have a parent node, with a view that is a descendant of the current path,
                            // do nothing right now
                            ancestorViewHasChild = true;
                            break;
                        }
                    }
                }
                childTree = parentTree;
                parentTree = parentTree.getParent();
            }

            // The listens this map covered are restarted by collectListeners before this map's own
            // listen is stopped.
            if (!queryMap.hasActiveDefaultQuery()) {
                QueryMap.StopListener stopListener = queryMap.removeStopListener();
                // Collect all children that now need to be listened to
                removed = collectListeners(viewsNode);
                if (stopListener != null) {
                    stopListener.stopListening();
                }
            }

            // A parent's query view still includes this child, so no new listener paths are
            // reported and null is returned.
            if (ancestorViewHasChild) {
                removed = null;
            }
        }

        return removed;
    }

    private List<Path> collectListeners(Tree<QueryMap> viewsNode) {
        final List<Path> newListenerPaths = new ArrayList<Path>();

        QueryMap queryMap = viewsNode.getValue();
        // A map left with views but no running listen starts listening again here.
        if (queryMap != null && !queryMap.isActive()) {
            QueryMap.StopListener stopListener = startListening(queryMap);
            queryMap.activate(stopListener);
        }
        // A default query covers all of its children, so recursion stops at this level.
        if (queryMap != null && queryMap.hasDefaultQuery()) {
            newListenerPaths.add(queryMap.getPath());
        } else {
            // Traverse all of it's children and collect their query keys
            if (queryMap != null) {
                Set<String> childSet = new HashSet<String>();
                for (View view : queryMap.getViews()) {
                    ChildrenNode childrenNode = (ChildrenNode) view.getSnapshotNode();
                    for (Map.Entry<ChildName, Node> entry : childrenNode) {
                        ChildName childName = entry.getKey();
                        String childNameKey = childName.asString();
                        // Children are deduplicated across views; if two views both hold child
                        // "a", only one path for "a" is added.
                        if (!childSet.contains(childNameKey)) {
                            childSet.add(childNameKey);
                            newListenerPaths.add(queryMap.getPath().child(childNameKey));
                        }
                    }
                }
            }

            viewsNode.forEachChild(new Tree.TreeVisitor<QueryMap>() {
                @Override
                public void visitTree(Tree<QueryMap> tree) {
                    newListenerPaths.addAll(collectListeners(tree));
                }
            });
        }

        return newListenerPaths;
    }

    // Return a list of all of the removed query params
    private List<QueryParams> doRemoveQueries(QueryMap queryMap, QueryParams params, ListenerContainer listener) {
        List<QueryParams> foundParams = new ArrayList<QueryParams>();

        Iterator<QueryParams> iter = queryMap.getParamsSet().iterator();
        while (iter.hasNext()) {
            QueryParams queryParams = iter.next();

            // Params == null removes all the views
            if (params == null || queryParams.equals(params)) {
                View view = queryMap.getView(queryParams);
                view.removeCallback(listener);

                if (!view.hasCallbacks()) {
                    iter.remove();
                    foundParams.add(queryParams);
                    if (params != null) {
                        break;
                    }
                }
            }
        }

        return foundParams;
    }

	private View createView(Query query, Node snapNode, Context ctx) {
        // Default params get a DefaultView; any other params get a QueryView.
        if (query.getParams().isDefault()) {
            return new DefaultView(query, snapNode, ctx);
        }
        else {
            return new QueryView(query, snapNode, ctx);
        }
	}

    /**
     * The deepest tree node along the path decides. With completePaths [/a], /a/b counts as
     * complete when the tree has no node of its own for /a/b.
     */
    private static boolean shouldMarkComplete(Tree<Boolean> completePaths, Path path) {
        TreeNode<Boolean> subNode = completePaths.lastNodeOnPath(path);
        return (subNode.value != null && subNode.value);
    }

    /**
     * Raises events for the views affected by a change at the given path, marking the queries
     * under the given complete paths as complete.
     */
    public void raiseEventsForChange(Path changePath, List<Path> completePaths) {
        if (this.logger.logsDebug()) {
            this.logger.debug("Raising events for " + changePath.toString());
        }

        // Each complete path is stored as true, so its descendants can be found with
        // lastNodeOnPath.
        final Tree<Boolean> completeTree = new Tree<Boolean>();
        for (Path path : completePaths) {
            Tree<Boolean> child = completeTree.subTree(path);
            child.setValue(true);
        }
        // The new root becomes the baseline right away, so the next change is diffed against the
        // state seen here.
        final Node oldNode = this.oldDataNode;
        final Node newNode = data.getRootNode();
        this.oldDataNode = newNode;
        SnapshotDiffer.diff(oldNode, newNode, changePath, viewsTree, new SnapshotDiffer.DiffListener() {
            @Override
            public void onDiff(Path path, Node node, List<Change> changes) {
                if (logger.logsDebug()) {
                    logger.debug("Doing onDiff with changes: " +  (changes == null ? "null changes" : changes.toString()));
                }

                if (changePath.contains(path)) {
                    // we are looking at or below the path of the current event, raise event with complete = true
                    boolean shouldMarkComplete = shouldMarkComplete(completeTree, path);
                    // Views below the path are marked complete first, so they raise their events
                    // before this update's events; this path's own views are marked after
                    // processing.
                    if (shouldMarkComplete) {
                        // mark queries to be complete, so we raise events before raising
                        // the events for the current update
                        markQueriesComplete(path, false);
                    }

                    processChanges(path, node, changes);

                    if (shouldMarkComplete) {
                        markQueriesComplete(path, true);
                    }
                } else {
                    // we are looking at a parent of the current event, raise event with complete = false
                    processChanges(path, node, changes);
                }
            }
        });

        // Finally, if an ancestor of updatePath was a complete query,
        // fire those events now
        if (shouldMarkComplete(completeTree, changePath)) {
            this.markQueriesComplete(changePath, true);
        }
    }

    /**
     * Filter out any nodes and subtrees that aren't relevant to a query set. Update the query set
     * accordingly
     *
     * @param path
     * @param newNode
     * @param mergedData
     * @return The list of overwrites at the filtered level
     */
    public List<NodeAndPath> pruneUpdate(Path path, Node newNode, SnapshotHolder mergedData) {
        // Walks the ancestors first, since a default or in-view query above the path decides how
        // much of the update is kept.
        List<NodeAndPath> ancestorUpdates = getAncestorUpdate(path, newNode, mergedData);

        // A query above that still shows the child, or an empty new node, leaves nothing to prune
        // below the path; after a delete from above, the listeners at the path are still pruned.
        if (ancestorUpdates.size() == 1) {
            NodeAndPath nodeAndPath = ancestorUpdates.get(0);
            if (!nodeAndPath.getNode().isEmpty() || newNode.isEmpty()) {
                return ancestorUpdates;
            }
        }

        Tree<QueryMap> updateRoot = this.viewsTree.subTree(path);
        QueryMap queryMap = updateRoot.getValue();
        if (queryMap != null) {
            if (queryMap.hasDefaultQuery()) {
                // We have a defaultQuery at our level, we are done
                ancestorUpdates.add(new NodeAndPath(newNode, path));
            } else {
                // We have only non-default queries at this level
                ancestorUpdates.addAll(pruneNonDefaultQuery(queryMap, updateRoot, newNode, mergedData));
            }
        } else {
            // There are no listeners at this level, just traverse down
            ancestorUpdates.addAll(pruneObjectToListeners(newNode, updateRoot, mergedData));
        }

        return ancestorUpdates;
    }

    private List<NodeAndPath> getAncestorUpdate(Path path, Node newNode, SnapshotHolder mergedData) {
        Tree<QueryMap> previousTree = this.viewsTree.subTree(path);
        Tree<QueryMap> subTree = previousTree.getParent();
        ArrayList<NodeAndPath> prunedUpdates = new ArrayList<NodeAndPath>();

        // Walks from the parent of path up to the root.
        while (subTree != null) {
            QueryMap queryMap = subTree.getValue();
            if (queryMap != null) {
                // A default query above keeps the whole update unchanged.
                if (queryMap.hasDefaultQuery()) {
                    // We hit a default query before ever hitting a non-default query
                    ArrayList<NodeAndPath> upwardUpdates = new ArrayList<NodeAndPath>();
                    upwardUpdates.add(new NodeAndPath(newNode, path));
                    return upwardUpdates;
                } else {
                    // Now we want to check if the user cares about the node at this point
                    Map<ChildName, QueryView.ViewState> childRelevance = getChildRelevance(path, queryMap, newNode, mergedData);

                    ChildName childName = ChildName.fromString(previousTree.getName());
                    if (childRelevance.containsKey(childName)) {
                        QueryView.ViewState viewState = childRelevance.get(childName);
                        // A query above still showing the child on this path keeps the whole
                        // update; a child leaving that view becomes a delete at the path.
                        if (viewState == QueryView.ViewState.IN_VIEW || viewState == QueryView.ViewState.ENTERING_VIEW) {
                            ArrayList<NodeAndPath> upwardUpdates = new ArrayList<NodeAndPath>();
                            upwardUpdates.add(new NodeAndPath(newNode, path));
                            return upwardUpdates;
                        } else if (viewState == QueryView.ViewState.LEAVING_VIEW) {
                            // User no longer cares about this node
                            // Return a delete
                            prunedUpdates.add(new NodeAndPath(EmptyNode.Empty(), path));
                        }
                    }
                }
            }

            previousTree = subTree;
            subTree = subTree.getParent();
        }

        return prunedUpdates;
    }

    private List<NodeAndPath> pruneObjectToListeners(final Node newNode, final Tree<QueryMap> subTree, final SnapshotHolder mergedData) {
        final List<NodeAndPath> snapshots;
        QueryMap queryMap = subTree.getValue();
        if (queryMap != null) {
            if (queryMap.hasDefaultQuery()) {
                // We had a defaultQuery at this level, just return
                snapshots = Arrays.asList(new NodeAndPath(newNode, subTree.getPath()));
            } else {
                // We have only non-default queries at this level
                snapshots = pruneNonDefaultQuery(queryMap, subTree, newNode, mergedData);
            }
        } else {
            // see if there are any default queries down this path
            snapshots = new ArrayList<NodeAndPath>();

            subTree.forEachChild(new Tree.TreeVisitor<QueryMap>() {
                @Override
                public void visitTree(Tree<QueryMap> tree) {
                    Node childNode;
                    // A leaf has no children, so every listened child below it receives an empty
                    // node.
                    if (newNode.isLeafNode()) {
                        childNode = EmptyNode.Empty();
                    } else {
                        childNode = newNode.getImmediateChild(ChildName.fromString(tree.getName()));
                    }

                    snapshots.addAll(pruneObjectToListeners(childNode, tree, mergedData));
                }
            });
        }

        return snapshots;
    }

    private List<NodeAndPath> pruneNonDefaultQuery(QueryMap queryMap, Tree<QueryMap> viewNode, Node newNode, SnapshotHolder mergedData) {
        // No default query, so we want to check all of the child queries and try to prune them
        Path path = queryMap.getPath();
        // Map uniqueChildren -> ViewState
        Map<ChildName, QueryView.ViewState> childRelevance = getChildRelevance(path, queryMap, newNode, mergedData);
        // Only children in or entering a view are copied into this node; the rest stay out of the
        // overwrite.
        Node constructed = EmptyNode.Empty();

        Iterator<Map.Entry<ChildName, QueryView.ViewState>> iter = childRelevance.entrySet().iterator();
        List<NodeAndPath> childListeners = new ArrayList<NodeAndPath>();

        while (iter.hasNext()) {
            Map.Entry<ChildName, QueryView.ViewState> entry = iter.next();
            ChildName childName = entry.getKey();
            QueryView.ViewState viewState = entry.getValue();
            Path childPath = new Path(childName.asString());

            if (viewState == QueryView.ViewState.IN_VIEW || viewState == QueryView.ViewState.ENTERING_VIEW) {
                constructed = constructed.updateChild(childPath, newNode.getImmediateChild(childName));
            } else if (viewState == QueryView.ViewState.LEAVING_VIEW) {
                // Notify the user of deleting all listeners and data at this point.
                childListeners.add(new NodeAndPath(EmptyNode.Empty(), path.child(childName.asString())));

                // User no longer cares about this node
                // Check to see if it has listeners on it
                childListeners.addAll(pruneObjectToListeners(newNode.getChild(childPath), viewNode.subTree(childPath), mergedData));
            } else {
                childListeners.addAll(pruneObjectToListeners(newNode.getChild(childPath), viewNode.subTree(childPath), mergedData));
            }
        }

        // We short circuited for default queries above, so just add a non-default entry
        childListeners.add(0, new NodeAndPath(constructed, path));
        return childListeners;
    }

    private Map<ChildName, QueryView.ViewState> getChildRelevance(Path path, QueryMap queryMap, Node newNode, SnapshotHolder mergedData) {
        Map<ChildName, QueryView.ViewState> childRelevance = new HashMap<ChildName, QueryView.ViewState>();
        for (View queryView : queryMap.getViews()) {
            QueryView view = (QueryView) queryView;
            Map<ChildName, QueryView.ViewState> relevance = view.getChildRelevance(path, newNode, mergedData);
            Iterator<Map.Entry<ChildName, QueryView.ViewState>> iter = relevance.entrySet().iterator();

            // Merge the states; a child in view for any query, or with conflicting states, counts as in view
            while (iter.hasNext()) {
                Map.Entry<ChildName, QueryView.ViewState> entry = iter.next();
                ChildName childName = entry.getKey();
                QueryView.ViewState viewState = entry.getValue();
                if (viewState == QueryView.ViewState.IN_VIEW) {
                    childRelevance.put(childName, QueryView.ViewState.IN_VIEW);
                } else {
                    if (!childRelevance.containsKey(childName)) {
                        childRelevance.put(childName, viewState);
                    } else {
                        QueryView.ViewState oldViewState = childRelevance.get(childName);
                        if (oldViewState != viewState) {
                            childRelevance.put(childName, QueryView.ViewState.IN_VIEW);
                        }
                    }
                }
            }
        }

        // Any child of the new node not reported by a view is out of view
        if (!newNode.isLeafNode()) {
            ChildrenNode childNode = (ChildrenNode) newNode;
            childNode.forEachChild(new ChildrenNode.ChildVisitor() {
                @Override
                public void visitChild(ChildName name, Node child) {
                    if (childRelevance.containsKey(name)) {
                        return;
                    }

                    childRelevance.put(name, QueryView.ViewState.OUT_OF_VIEW);
                }
            });
        }

        return childRelevance;
    }

    /**
     * With includeSelf false only the maps below path are marked; the map at path is left for a
     * later call.
     */
    private void markQueriesComplete(Path path, boolean includeSelf) {
        if (this.logger.logsDebug()) {
            this.logger.debug("Marking queries complete for " + path.toString());
        }

        Tree<QueryMap> viewsNode = this.viewsTree.subTree(path);
        //TODO: Maybe just mark the ones at and below if !includSelf?
        viewsNode.forEachDescendant(
                new Tree.TreeVisitor<QueryMap>() {
                    @Override
                    public void visitTree(Tree<QueryMap> tree) {
                        QueryMap queryMap = tree.getValue();
                        if (ViewManager.this.logger.logsDebug()) {
                            ViewManager.this.logger.debug("Marking queryMap complete:" + queryMap);
                        }

                        if (queryMap != null) {
                            queryMap.markComplete();
                        }
                    }
                },
                includeSelf,
                true
        );
    }

    private void processChanges(Path path, Node snapNode, List<Change> changes) {
        // Null changes mean nothing to raise for this path.
        if (changes != null) {
            QueryMap queryMap = this.viewsTree.subTree(path).getValue();
            if (queryMap != null) {
                for (View queryView : queryMap.getViews()) {
                    queryView.processChanges(snapNode, changes);
                }
            }
        }
    }
}
