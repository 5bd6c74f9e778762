package com.belvivan.belvivan.collect;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Two parallel lists: the first and second values added together share one index.
 * Serializable so it can be stored whole.
 */
public class TwinList<K, V> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ArrayList<K> first = new ArrayList<K>();
    private final ArrayList<V> second = new ArrayList<V>();

    public void add(K firstValue, V secondValue) {
        first.add(firstValue);
        second.add(secondValue);
    }

    public void add(int index, K firstValue, V secondValue) {
        first.add(index, firstValue);
        second.add(index, secondValue);
    }

    public K getFirst(int index) {
        return first.get(index);
    }

    public V getSecond(int index) {
        return second.get(index);
    }

    /**
     * A copy of the second values, in index order.
     */
    public ArrayList<V> getSecondList() {
        return new ArrayList<V>(second);
    }

    public boolean firstListContains(K value) {
        return first.contains(value);
    }

    public boolean secondListContains(V value) {
        return second.contains(value);
    }

    /**
     * The index of the first pair whose first value equals value, or -1.
     */
    public int indexFirst(K value) {
        return first.indexOf(value);
    }

    /**
     * The index of the first pair whose second value equals value, or -1.
     */
    public int indexSecond(V value) {
        return second.indexOf(value);
    }

    /**
     * Removes the pair at index.
     */
    public void remove(int index) {
        first.remove(index);
        second.remove(index);
    }

    public int size() {
        return first.size();
    }

    public void clear() {
        first.clear();
        second.clear();
    }
}
