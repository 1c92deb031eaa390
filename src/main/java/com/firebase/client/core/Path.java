package com.firebase.client.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A location in the data tree, such as "/users/ada". The root is "/".
 */
public class Path {
    private final List<String> pieces;

    /**
     * Empty pieces are dropped. For example, "/users//ada/" and "users/ada" both give
     * "/users/ada", and "" gives the root.
     */
    public Path(String pathString) {
        List<String> pieces = new ArrayList<String>();
        for (String piece : pathString.split("/")) {
            if (piece.length() > 0) {
                pieces.add(piece);
            }
        }
        this.pieces = Collections.unmodifiableList(pieces);
    }

    private Path(List<String> pieces) {
        this.pieces = Collections.unmodifiableList(pieces);
    }

    public Path child(String childPath) {
        // childPath is split on "/", so it may name several levels, such as "a/b".
        return new Path(this.toString() + "/" + childPath);
    }

    /**
     * Null at the root.
     */
    public Path getParent() {
        // Copies the pieces, so the parent shares no list with this path.
        return this.pieces.isEmpty() ? null : new Path(new ArrayList<String>(this.pieces.subList(0, this.pieces.size() - 1)));
    }

    /**
     * The last name on the path, or null at the root.
     */
    public String getBack() {
        return this.pieces.isEmpty() ? null : this.pieces.get(this.pieces.size() - 1);
    }

    /**
     * True when other is this path or lies below it.
     */
    public boolean contains(Path other) {
        // Compares whole pieces, so "/a" does not contain "/ab". The root contains every path.
        return other.pieces.size() >= this.pieces.size() && other.pieces.subList(0, this.pieces.size()).equals(this.pieces);
    }

    public boolean equals(Object obj) {
        return (obj instanceof Path) && this.pieces.equals(((Path) obj).pieces);
    }

    public int hashCode() {
        return this.pieces.hashCode();
    }

    public String toString() {
        return "/" + String.join("/", this.pieces);
    }
}
