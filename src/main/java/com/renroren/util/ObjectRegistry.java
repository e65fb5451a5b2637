/*
 * Hands out int keys for stored objects, so an object can be passed around by number and retrieved
 * once with take. Each named registry, plus one default for a null id, is created on first request
 * and kept in static fields that never drop it.
 */
package com.renroren.util;

import android.util.SparseArray;

import java.util.HashMap;

public class ObjectRegistry {
    private static HashMap<String, ObjectRegistry> instances = new HashMap<>();
    private static ObjectRegistry defaultInstance = null;

    /**
     * Keys start at 1 and only grow, so a key is not handed out twice by one registry.
     */
    private int nextKey = 1;
    private SparseArray<Object> objects = new SparseArray<>();

    private ObjectRegistry() {}

    public static ObjectRegistry getDefault() {
        return getInstance(null);
    }

    public static ObjectRegistry getInstance(String id) {
        ObjectRegistry registry;

        if (id != null) {
            registry = instances.get(id);

            if (registry == null) {
                registry = new ObjectRegistry();
                instances.put(id, registry);
            }
        } else {
            if (defaultInstance == null) {
                defaultInstance = new ObjectRegistry();
            }

            registry = defaultInstance;
        }

        return registry;
    }

    public int add(Object obj) {
        int id = nextId();
        objects.put(id, obj);
        return id;
    }

    public Object take(int id) {
        // An unknown or already taken key yields null.
        Object object = objects.get(id);
        objects.remove(id);

        return object;
    }

    private int nextId() {
        return nextKey++;
    }
}
