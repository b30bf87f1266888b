// Stand-in for Realm's RealmQuery: the stored objects of one class.
package io.realm;

public class RealmQuery<E> {

    private final Realm realm;
    private final Class<E> clazz;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public long count() {
        long n = 0;
        for (Object o : realm.objects) if (clazz.isInstance(o)) n++;
        return n;
    }
}
