// Stand-in for Realm, the app's database (Android-native, it cannot load on the JVM): an in-memory
// store of objects that can be counted by class.
package io.realm;

import java.util.ArrayList;
import java.util.List;

public class Realm {

    private static final Realm DEFAULT = new Realm();

    final List<Object> objects = new ArrayList<>();

    private Realm() { }

    public static Realm getDefaultInstance() { return DEFAULT; }

    public void insert(Object object) { objects.add(object); }

    /** Empties the store, as the app's loader does before it caches anew. */
    public void deleteAll() { objects.clear(); }

    public <E> RealmQuery<E> where(Class<E> clazz) { return new RealmQuery<>(this, clazz); }
}
