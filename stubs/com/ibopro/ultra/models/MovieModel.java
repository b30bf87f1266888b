// Stand-in for the loading app's MovieModel, a model that it stores in Realm.
package com.ibopro.ultra.models;

public class MovieModel { }
