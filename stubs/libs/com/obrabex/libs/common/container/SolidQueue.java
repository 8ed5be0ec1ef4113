/* Stand-in for the maker's common library (com.obrabex.libs.common): a small working replacement. */
package com.obrabex.libs.common.container;

import android.content.Context;

import com.obrabex.libs.common.util.SwitchLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A bounded queue saved under its name in app storage (Java serialization), so every instance
 * with the same name shares the contents. New elements go to the head; past capacity the oldest
 * at the tail are dropped.
 */
public class SolidQueue<E extends Serializable> {

    public interface SolidQueueCallback<E> {
        void onAdd(E e);

        void onRemove(E e);
    }

    private File _file;
    private int _capacity;
    private SolidQueueCallback<E> _cb;

    public SolidQueue(Context ctx, String name, int capacity, SolidQueueCallback<E> cb) {
        _file = new File(ctx.getDir("solid_queue", Context.MODE_PRIVATE), name);
        _capacity = capacity;
        _cb = cb;
    }

    /**
     * Puts e at the head and saves at once. An element equal to one already queued is ignored.
     */
    public void enqueue(E e) {
        List<E> removed = new ArrayList<E>();
        synchronized (SolidQueue.class) {
            LinkedList<E> queue = load();
            if (queue.contains(e)) {
                return;
            }
            queue.addFirst(e);
            while (queue.size() > _capacity) {
                removed.add(queue.removeLast());
            }
            save(queue);
        }
        if (_cb != null) {
            for (E old : removed) {
                _cb.onRemove(old);
            }
            _cb.onAdd(e);
        }
    }

    /**
     * A copy of the saved queue, head first.
     */
    public LinkedList<E> getQueue() {
        synchronized (SolidQueue.class) {
            return load();
        }
    }

    @SuppressWarnings("unchecked")
    private LinkedList<E> load() {
        try {
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(_file));
            try {
                return (LinkedList<E>) in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception ex) {
            // nothing saved yet, or unreadable: start empty
            return new LinkedList<E>();
        }
    }

    private void save(LinkedList<E> queue) {
        try {
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(_file));
            out.writeObject(queue);
            out.close();
        } catch (IOException ex) {
            SwitchLogger.e(ex);
        }
    }
}
