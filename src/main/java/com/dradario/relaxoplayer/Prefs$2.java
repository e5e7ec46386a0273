/*
 * Captures ArrayList<String> again, for updateMedia's re-read of the stored list.
 */
package com.dradario.relaxoplayer;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

class Prefs$2 extends TypeToken < ArrayList < String >> {
  public Prefs$2() {}
}
