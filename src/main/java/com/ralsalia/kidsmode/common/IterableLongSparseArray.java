/*
 * Adds key lookup, cloning typed as this class and iteration over values to LongSparseArray; the
 * iterator reads values by index, so they come in ascending key order.
 */
package com.ralsalia.kidsmode.common;

import android.util.LongSparseArray;

import java.util.Iterator;

/**
 * LongSparseArray whose values can be iterated in key order.
 *
 * @param <E>
 */
public class IterableLongSparseArray<E> extends LongSparseArray<E> implements Iterable<E> {
    public boolean containsKey(long key) {
        // indexOfKey returns a negative index when the key is absent.
        return indexOfKey(key) >= 0;
    }

    @Override
    public IterableLongSparseArray<E> clone() {
        return (IterableLongSparseArray<E>) super.clone();
    }

    @Override public Iterator<E> iterator() {
        return new ValueIterator();
    }

    class ValueIterator implements Iterator<E> {
        /**
         * Index into the array, read on each call, so removals during iteration shift or skip
         * values.
         */
        private int position = 0;

        @Override
        public boolean hasNext() {
            return position < size();
        }

        @Override
        public E next() {
            return valueAt(position++);
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
