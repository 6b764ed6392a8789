/*
 * Holds objects in arrival order: enqueue appends at the tail, while dequeue and peek read the
 * head and throw StreamException when the queue is empty.
 */
package app.util;

import java.util.Vector;

/**
 * A simple first-in first-out queue of objects
 */
public class ObjectQueue {
    protected Vector items;


    public ObjectQueue() {
        items = new Vector();
    }


    public int size() {
        return items.size();
    }

    public synchronized void enqueue(Object o) {
        items.addElement(o);
    }

    public synchronized Object dequeue() throws StreamException {
        if (size() <= 0) {
            throw new StreamException("");
        } else {
            // Reading and removing the head both happen under one lock, so concurrent callers
            // never get the same element.
            Object o = items.elementAt(0);
            items.removeElementAt(0);
            return o;
        }
    }

    public synchronized Object peek() throws StreamException {
        if (size() <= 0) {
            throw new StreamException("");
        } else {
            return items.elementAt(0);
        }
    }
}
