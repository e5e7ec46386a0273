/*
 * Captures ArrayList<String> as a Gson type for parsing the stored URI list.
 */
package com.dradario.relaxoplayer;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

class Prefs$1 extends TypeToken < ArrayList < String >> {
  public Prefs$1() {}
}
