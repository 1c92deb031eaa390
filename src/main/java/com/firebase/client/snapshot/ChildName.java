/*
 * Names a child key and orders names so that integer-like names come first, in numeric order,
 * ahead of all other names, which follow String order. fromString builds an IntegerChildName when
 * Utilities.tryParseInt returns a value, and compareTo uses isInt and intValue to tell the two
 * kinds apart.
 */
package com.firebase.client.snapshot;

import com.firebase.client.utilities.Utilities;

public class ChildName implements Comparable<ChildName> {
    private final String name;

    private ChildName(String name) {
        this.name = name;
    }

    public String asString() {
        return this.name;
    }

    /**
     * The base class always reports a non-integer name; only IntegerChildName overrides these two.
     */
    protected boolean isInt() {
        return false;
    }

    protected int intValue() {
        return 0;
    }

    /**
     * Example: "9" sorts before "10" because both are ints, though String order would put "10"
     * first, and both sort before "abc".
     */
    public int compareTo(ChildName other) {
        int cmp;
        if (this.isInt()) {
            if (other.isInt()) {
                cmp = Utilities.compareInts(this.intValue(), other.intValue());
                if (cmp == 0) {
                    // Equal ints from different strings, e.g. "7" and "007", are ordered by length,
                    // then by String order, so distinct names never compare equal.
                    cmp = Utilities.compareInts(this.name.length(), other.name.length());
                }
                if (cmp == 0) {
                    cmp = this.name.compareTo(other.name);
                }
            } else {
                cmp = -1;
            }
        } else if (other.isInt()) {
            cmp = 1;
        } else {
            cmp = this.name.compareTo(other.name);
        }

        return cmp;
    }

    public String toString() {
        return "ChildName(\"" + this.name + "\")";
    }

    /**
     * Hash and equality use only the raw string, which matches compareTo: it returns 0 only for
     * identical strings.
     */
    public int hashCode() {
        return this.name.hashCode();
    }

    public boolean equals(Object obj) {
        boolean eq;
        if (!(obj instanceof ChildName)) {
            eq = false;
        } else {
            ChildName other = (ChildName) obj;
            eq = this.name.equals(other.name);
        }

        return eq;
    }

    public static ChildName fromString(String name) {
        Integer intValue = Utilities.tryParseInt(name);
        return intValue != null ? new IntegerChildName(name, intValue) : new ChildName(name);
    }

    private static class IntegerChildName extends ChildName {
        private final int intValue;

        IntegerChildName(String name, int intValue) {
            super(name);
            this.intValue = intValue;
        }

        protected boolean isInt() {
            return true;
        }

        protected int intValue() {
            return this.intValue;
        }

        public String toString() {
            return "IntegerChildName(\"" + super.name + "\")";
        }
    }
}
