// Stand-in for the loading app's RealmController: one controller over the app's Realm.
package com.ibopro.ultra.helper;

import io.realm.Realm;

public class RealmController {

    private static RealmController instance;

    public final Realm realm = Realm.getDefaultInstance();

    public static RealmController with() {
        if (instance == null) instance = new RealmController();
        return instance;
    }
}
