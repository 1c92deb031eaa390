/*
 * A mutable tree node holding one value and string-keyed children.
 */
package com.firebase.client.core.utilities;

import java.util.HashMap;
import java.util.Map;

public class TreeNode<T> {
    public Map<String, TreeNode<T>> children = new HashMap<String, TreeNode<T>>();
    public T value;
}
