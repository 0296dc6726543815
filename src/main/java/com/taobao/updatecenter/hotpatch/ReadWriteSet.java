/*
 * Add and clear exclude each other and every reader, while getSnapshot and getSize may run
 * together. Items keep insertion order, and an equal item is stored once.
 */
package com.taobao.updatecenter.hotpatch;

import java.util.LinkedHashSet;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A set written under a write lock; readers take a snapshot array under the read lock.
 */
public class ReadWriteSet<T> {
    /**
     * LinkedHashSet, so getSnapshot lists items in the order they were first added.
     */
    private final LinkedHashSet<T> elements = new LinkedHashSet<T>();
    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Returns false, and the item keeps its earlier position, when an equal item is already
     * present.
     */
    public boolean add(T item) {
        lock.writeLock().lock();
        try {
            return elements.add(item);
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void clear() {
        lock.writeLock().lock();
        try {
            elements.clear();
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Returns a copy, so callers can iterate it without the lock while others add or clear.
     */
    public Object[] getSnapshot() {
        lock.readLock().lock();
        try {
            return elements.toArray();
        } finally {
            lock.readLock().unlock();
        }
    }

    public int getSize() {
        lock.readLock().lock();
        try {
            return elements.size();
        } finally {
            lock.readLock().unlock();
        }
    }
}
