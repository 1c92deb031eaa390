package com.firebase.client.core.utilities;

import com.firebase.client.core.Path;

import java.util.ArrayList;
import java.util.Map;

/**
 * A tree of values keyed by path. Each Tree is a view of one node, and knows its name and parent.
 */
public class Tree<T> {
    private final String name;
    private final Tree<T> parent;
    private final TreeNode<T> node;

    public Tree() {
        this(null, null, new TreeNode<T>());
    }

    private Tree(String name, Tree<T> parent, TreeNode<T> node) {
        this.name = name;
        this.parent = parent;
        this.node = node;
    }

    /**
     * The tree at the path below this one, created along the way where missing.
     */
    public Tree<T> subTree(Path path) {
        // Recurses up to the root first, so missing nodes are created from the top down. The root
        // path returns this.
        Path parentPath = path.getParent();
        if (parentPath == null) {
            return this;
        }
        Tree<T> parentTree = this.subTree(parentPath);
        String childName = path.getBack();
        TreeNode<T> child = parentTree.node.children.get(childName);
        if (child == null) {
            child = new TreeNode<T>();
            parentTree.node.children.put(childName, child);
        }
        // Each call gives a new wrapper around the shared TreeNode, so a value set through any
        // wrapper is seen by all of them.
        return new Tree<T>(childName, parentTree, child);
    }

    /**
     * The deepest node that exists along the path, without creating any.
     */
    public TreeNode<T> lastNodeOnPath(Path path) {
        // Ends at the latest at the root, whose node always exists.
        TreeNode<T> found = this.existingNode(path);
        return (found != null) ? found : this.lastNodeOnPath(path.getParent());
    }

    private TreeNode<T> existingNode(Path path) {
        Path parentPath = path.getParent();
        if (parentPath == null) {
            return this.node;
        }
        TreeNode<T> parentNode = this.existingNode(parentPath);
        // Null as soon as any level along the path is missing.
        return (parentNode == null) ? null : parentNode.children.get(path.getBack());
    }

    public T getValue() {
        return this.node.value;
    }

    public void setValue(T value) {
        this.node.value = value;
    }

    /**
     * True when neither this node nor any below it holds a value.
     */
    public boolean isEmpty() {
        if (this.node.value != null) {
            return false;
        }
        for (TreeNode<T> child : this.node.children.values()) {
            // The wrapper without name or parent serves only this check. The walk stops at the
            // first value found.
            if (!new Tree<T>(null, null, child).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public Tree<T> getParent() {
        return this.parent;
    }

    public String getName() {
        return this.name;
    }

    public Path getPath() {
        // Built by walking the parent links, and the root gives "/". A Tree from the public
        // constructor counts as a root.
        return (this.parent == null) ? new Path("") : this.parent.getPath().child(this.name);
    }

    public void forEachChild(TreeVisitor<T> visitor) {
        // A copy, so that visitors may add nodes while the children are visited.
        for (Map.Entry<String, TreeNode<T>> entry : new ArrayList<Map.Entry<String, TreeNode<T>>>(this.node.children.entrySet())) {
            visitor.visitTree(new Tree<T>(entry.getKey(), this, entry.getValue()));
        }
    }

    public void forEachDescendant(TreeVisitor<T> visitor) {
        this.forEachDescendant(visitor, false, false);
    }

    /**
     * With childrenFirst, each node is visited after everything below it.
     */
    public void forEachDescendant(final TreeVisitor<T> visitor, boolean includeSelf, final boolean childrenFirst) {
        // Without childrenFirst, each node is visited before its children.
        if (includeSelf && !childrenFirst) {
            visitor.visitTree(this);
        }
        this.forEachChild(new TreeVisitor<T>() {
            @Override
            public void visitTree(Tree<T> tree) {
                tree.forEachDescendant(visitor, true, childrenFirst);
            }
        });
        if (includeSelf && childrenFirst) {
            visitor.visitTree(this);
        }
    }

    public boolean forEachAncestor(TreeFilter<T> filter) {
        return this.forEachAncestor(filter, false);
    }

    /**
     * Walks up to the root and stops at the first tree the filter accepts; true when one did.
     */
    public boolean forEachAncestor(TreeFilter<T> filter, boolean includeSelf) {
        // Follows parent links, so it sees only the ancestors this Tree was reached through.
        for (Tree<T> tree = includeSelf ? this : this.parent; tree != null; tree = tree.parent) {
            if (filter.filterTreeNode(tree)) {
                return true;
            }
        }
        return false;
    }

    public interface TreeVisitor<T> {
        void visitTree(Tree<T> tree);
    }

    public interface TreeFilter<T> {
        boolean filterTreeNode(Tree<T> tree);
    }
}
