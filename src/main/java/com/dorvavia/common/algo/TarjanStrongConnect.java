/*
 * Finds the strongly connected components of a directed graph using Tarjan's depth-first
 * algorithm. stronglyConnected walks the given nodes and starts strongConnect on each one not yet
 * visited. strongConnect then recurses along the edges that a Connections callback supplies. A
 * TarjanState created per call holds the shared index counter, the node stack, the result list and
 * a map that keeps one reference per distinct node, so a node's visit data is found again by
 * equality.
 */
package com.dorvavia.common.algo;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class TarjanStrongConnect<T> {

    /**
     * Wraps a node with its visit data; equality and hash use only the node, so ref can look up
     * the stored wrapper for an equal node.
     */
    private static class TarjanReference<T> {
        /**
         * -1 marks a node not yet visited.
         */
        int index = -1;

        int lowlink;

        T node;

        public TarjanReference(T node) {
            this.node = node;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((node == null) ? 0 : node.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            @SuppressWarnings("rawtypes")
            TarjanReference other = (TarjanReference) obj;
            if (node == null) {
                if (other.node != null) {
                    return false;
                }
            } else if (!node.equals(other.node)) {
                return false;
            }
            return true;
        }

    }

    private static class TarjanState<T> {
        int index = 0;

        Stack<TarjanReference<T>> S = new Stack<TarjanReference<T>>();

        List<Set<T>> R = new LinkedList<Set<T>>();

        Map<TarjanReference<T>, TarjanReference<T>> references =
            new HashMap<TarjanReference<T>, TarjanReference<T>>();

        Connections<T> connections;

        public TarjanState(Connections<T> connections) {
            this.connections = connections;
        }
    }

    public interface Connections<T> {
        Iterable<T> connected(T node);
    }

    /**
     * Find all strongly connected components in a graph. The graph consists of
     * a set of nodes in <code>nodes</code> parameter and the connection between
     * these nodes given by the <code>connections</code> parameter. This implements
     * Tarjan's algorithm for SCC detection.
     * 
     * @return The list of all SCCs in the given graph.
     */
    public List<Set<T>> stronglyConnected(Collection<? extends T> nodes,
            Connections<T> connections) {

        final TarjanState<T> state = new TarjanState<T>(connections);

        for (T t : nodes) {
            TarjanReference<T> v = ref(state, t);

            if (v.index == -1) {
                strongConnect(state, v);
            }
        }

        return state.R;
    }

    private void strongConnect(final TarjanState<T> state,
            final TarjanReference<T> v) {
        v.index = state.index;
        v.lowlink = state.index;
        state.index = state.index + 1;
        state.S.push(v);
        for (T node : state.connections.connected(v.node)) {
            TarjanReference<T> w = ref(state, node);
            // For an unvisited neighbour, recurse and take its lowlink; a neighbour still on the
            // stack lies on the current search path, so its index can lower v's lowlink.
            if (w.index == -1) {
                strongConnect(state, w);
                v.lowlink = Math.min(v.lowlink, w.lowlink);
            } else if (state.S.contains(w)) {
                v.lowlink = Math.min(v.lowlink, w.index);
            }
        }
        // v roots a component, so pop the stack down to v and prepend the set. For edges a->b,
        // b->a, a->c, starting at a, {c} completes first and {b,a} second, giving [{b,a},{c}].
        if (v.index == v.lowlink) {
            Set<T> scc = new LinkedHashSet<T>();
            T last = null;
            do {
                last = state.S.pop().node;
                scc.add(last);
            } while (!last.equals(v.node));
            state.R.add(0, scc);
        }
    }

    /**
     * Returns the single wrapper stored for a node equal to n, creating and storing one the first
     * time the node is seen.
     */
    private TarjanReference<T> ref(final TarjanState<T> state, T n) {
        TarjanReference<T> ref = new TarjanReference<T>(n);
        if (state.references.containsKey(ref)) {
            ref = state.references.get(ref);
        } else {
            state.references.put(ref, ref);
        }
        return ref;
    }
}
