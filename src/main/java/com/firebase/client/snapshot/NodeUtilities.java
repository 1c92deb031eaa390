package com.firebase.client.snapshot;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Ordering of children, and the one place that turns plain values into nodes and back. Plain
 * values are maps, strings, numbers, booleans and null; with priorities, a map holds its own under
 * ".priority", and a leaf with a priority is the map {".value": value, ".priority": priority}.
 */
public class NodeUtilities {

    public static int nameAndPriorityCompare(ChildName aName, NodePriority aPriority, ChildName bName, NodePriority bPriority) {
        // Priority decides first and names only break ties: priority 1 sorts before priority "a",
        // whatever the names.
        int cmp = aPriority.compareTo(bPriority);
        return (cmp != 0) ? cmp : aName.compareTo(bName);
    }

    public static Node nodeFromValue(Object value) {
        return nodeFromValue(value, null);
    }

    public static Node nodeFromValue(Object value, Object priority) {
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            // A .priority in the map overrides the priority passed in.
            if (map.containsKey(".priority")) {
                priority = map.get(".priority");
            }
            if (map.containsKey(".value")) {
                // A .value map is a leaf with a priority, read back through this method.
                return nodeFromValue(map.get(".value"), priority);
            }
            Node node = EmptyNode.Empty();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                String key = entry.getKey().toString();
                // Other dotted keys are skipped and never become children.
                if (!key.startsWith(".")) {
                    node = node.updateImmediateChild(ChildName.fromString(key), nodeFromValue(entry.getValue()));
                }
            }
            // An empty map gives the empty node, losing any priority.
            return node.isEmpty() ? node : ((ChildrenNode) node).updatePriority(new NodePriority(priority));
        } else if (value == null) {
            return EmptyNode.Empty();
        } else if (value instanceof Number) {
            // Whole numbers are kept as longs and others as doubles, so that equal numbers from
            // different sources compare equal.
            Number number = (Number) value;
            // Float 2.0 is not a whole type, so it stays a double and differs from Long 2.
            boolean whole = (number instanceof Integer || number instanceof Long || number instanceof Short || number instanceof Byte);
            return new LeafNode(whole ? (Object) number.longValue() : (Object) number.doubleValue(), new NodePriority(priority));
        } else {
            return new LeafNode(value, new NodePriority(priority));
        }
    }

    /**
     * With withPriority the result keeps the priorities, in the form nodeFromValue reads.
     */
    public static Object valueFromNode(Node node, boolean withPriority) {
        // Empty is null at any depth, so empty children read back as null values.
        if (node.isEmpty()) {
            return null;
        } else if (node.isLeafNode() && (!withPriority || node.getPriority().isEmpty())) {
            return node.getValue();
        }
        // LinkedHashMap keeps the children's iteration order in the output.
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        if (node.isLeafNode()) {
            map.put(".value", node.getValue());
        } else {
            for (Map.Entry<ChildName, Node> entry : (ChildrenNode) node) {
                map.put(entry.getKey().asString(), valueFromNode(entry.getValue(), withPriority));
            }
        }
        if (withPriority && !node.getPriority().isEmpty()) {
            map.put(".priority", node.getPriority().getValue());
        }
        return map;
    }
}
