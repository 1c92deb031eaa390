/*
 * Value object describing a query's bounds. Each builder method copies the current params and
 * changes one setting, so the instance it is called on is left as it was and calls can be chained.
 * Equality and hashing cover all five fields, which lets instances serve as map keys for views.
 */
package com.firebase.client.core.view;

import com.firebase.client.snapshot.NodePriority;

import java.util.Objects;

/**
 * The limits of a query: a start and an end, each a priority with an optional name, and a limit
 * on the number of children. Default params have none of these.
 */
public class QueryParams {
    /**
     * Boxed so that null can mean no limit; getLimit unboxes it, so call that only when
     * hasLimitSet is true, because unboxing null throws NullPointerException.
     */
    private Integer limit;
    private NodePriority startPriority;
    private String startName;
    private NodePriority endPriority;
    private String endName;

    /**
     * Returns a copy with the limit replaced and the other fields carried over; for example, new
     * QueryParams().startAt(p, null).limit(10) keeps start p and adds limit 10.
     */
    public QueryParams limit(int limit) {
        QueryParams params = this.copy();
        params.limit = limit;
        return params;
    }

    /**
     * Whether a start is set depends only on the priority, so a name given with a null priority
     * still leaves hasStartSet false.
     */
    public QueryParams startAt(NodePriority priority, String name) {
        QueryParams params = this.copy();
        params.startPriority = priority;
        params.startName = name;
        return params;
    }

    public QueryParams endAt(NodePriority priority, String name) {
        QueryParams params = this.copy();
        params.endPriority = priority;
        params.endName = name;
        return params;
    }

    /**
     * Field-by-field copy; the new params share the same priority objects rather than cloning
     * them.
     */
    private QueryParams copy() {
        QueryParams params = new QueryParams();
        params.limit = this.limit;
        params.startPriority = this.startPriority;
        params.startName = this.startName;
        params.endPriority = this.endPriority;
        params.endName = this.endName;
        return params;
    }

    public boolean isDefault() {
        return !this.hasLimitSet() && !this.hasStartSet() && !this.hasEndSet();
    }

    public boolean hasStartSet() {
        return this.startPriority != null;
    }

    public NodePriority getStartPriority() {
        return this.startPriority;
    }

    public String getStartName() {
        return this.startName;
    }

    public boolean hasEndSet() {
        return this.endPriority != null;
    }

    public NodePriority getEndPriority() {
        return this.endPriority;
    }

    public String getEndName() {
        return this.endName;
    }

    public boolean hasLimitSet() {
        return this.limit != null;
    }

    public int getLimit() {
        return this.limit;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof QueryParams)) {
            return false;
        }
        QueryParams other = (QueryParams) obj;
        return Objects.equals(this.limit, other.limit) && Objects.equals(this.startPriority, other.startPriority)
                && Objects.equals(this.startName, other.startName) && Objects.equals(this.endPriority, other.endPriority)
                && Objects.equals(this.endName, other.endName);
    }

    public int hashCode() {
        return Objects.hash(this.limit, this.startPriority, this.startName, this.endPriority, this.endName);
    }

    /**
     * The same for equal params, so the server can tell listens apart by it.
     */
    public String toString() {
        return "limit=" + this.limit + ",start=" + this.startPriority + ":" + this.startName + ",end=" + this.endPriority + ":" + this.endName;
    }
}
