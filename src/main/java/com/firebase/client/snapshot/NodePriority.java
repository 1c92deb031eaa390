package com.firebase.client.snapshot;

/**
 * A node's priority: none, a number or a string. No priority sorts first, then numbers, then
 * strings.
 */
public class NodePriority implements Comparable<NodePriority> {
    private final Object value;

    /**
     * Numbers are kept as doubles; any other non-null value as its string.
     */
    public NodePriority(Object value) {
        if (value instanceof Number) {
            // Integer 5 and Long 5 both become 5.0, so they compare equal.
            this.value = ((Number) value).doubleValue();
        } else {
            // Booleans and other values become strings, so true becomes "true".
            this.value = (value == null) ? null : value.toString();
        }
    }

    public boolean isEmpty() {
        return this.value == null;
    }

    public Object getValue() {
        return this.value;
    }

    private int rank() {
        // 0 for none, 1 for numbers, 2 for strings; equal ranks guarantee the same-type casts
        // below.
        return (this.value == null) ? 0 : ((this.value instanceof Double) ? 1 : 2);
    }

    public int compareTo(NodePriority other) {
        int cmp = Integer.compare(this.rank(), other.rank());
        if (cmp == 0 && this.value != null) {
            cmp = (this.value instanceof Double)
                    ? ((Double) this.value).compareTo((Double) other.value)
                    : ((String) this.value).compareTo((String) other.value);
        }
        return cmp;
    }

    public boolean equals(Object obj) {
        // Equality follows compareTo, so the priorities 5 and 5.0 are equal.
        return (obj instanceof NodePriority) && this.compareTo((NodePriority) obj) == 0;
    }

    public int hashCode() {
        return (this.value == null) ? 0 : this.value.hashCode();
    }

    public String toString() {
        return String.valueOf(this.value);
    }
}
