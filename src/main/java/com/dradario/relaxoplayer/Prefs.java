/*
 * Keeps the player's settings and recent playback state in public fields, filled from the app's
 * default SharedPreferences at construction and written back by the update methods. The
 * constructor runs loadSavedPreferences, which reads media and track state, calls loadSettings for
 * option values, then restores a serialized map of playback positions from the private file
 * "positions". updateMedia records the new media and its recent-URI list, then clears the subtitle
 * through updateSubtitle and resets track choices through updateTrackSettings. The persist flag
 * decides whether these updates store values or, in updateMedia, keep a separate
 * last/last-before-last URI history instead.
 */
package com.dradario.relaxoplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.media3.common.util.UnstableApi;

import com.google.gson.Gson;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;

@UnstableApi
public class Prefs {
  public final Context context;
  public final SharedPreferences preferences;
  public Uri mediaUri;  // URI of the most recently played media.
  /**
   * Newest first; stored as a JSON array string under "mediaUriList", and null until loaded or
   * first set by updateMedia.
   */
  public ArrayList<String> mediaUriList;  // last 3 uris
  public Uri lastMediaUri;  // URI of the second most recently played media.
  public Uri lastBeforeLastMediaUri;
  /**
   * In memory this is set only at load; updateMedia's non-persist branch may store a new value
   * that the next load picks up.
   */
  public Uri tertiaryMediaUri;
  public Uri subtitleUri;  // last subtitle uri, if any
  public String lastPlaylist; // last playlist
  public boolean playlistLoaded; // whether a playlist was loaded
  public String lastGuide;
  public String mediaType;  // Mime type of the most recently played media
  public String audioTrackId;
  public String subtitleTrackId;
  public Uri scopeUri;
  public int resizeMode = 0;
  public Utils.Orientation orientation = Utils.Orientation.VIDEO;
  public float scale = 1f;
  public float speed = 1f;
  /**
   * Raw map of URI string to boxed long position; iteration follows the order keys were first
   * inserted, which updatePosition uses to drop the oldest entries.
   */
  public LinkedHashMap positions; // playback positions keyed by media uri

  public String adjammerLengthy = "145000";

  public boolean clapperToggle = false;
  public boolean loopbackToggle = false;
  public boolean streamSwitchToggle = true;
  public boolean dropInBlurToggle = false;
  public boolean spiralBlurToggle = false;
  public boolean secondarySoundSwitchToggle = false;
  public boolean secondarySoundHotkeysSwitchToggle = false;
  public boolean audioSiphonToggle = false;
  public boolean dualPlayersToggle = false;
  public boolean glFiltersToggle = false;
  public boolean glPartyFiltersToggle = false;
  /**
   * The starting value depends on PlayerActivity.runtimeEnvironmentIsProd when the object is
   * built; loadSettings then replaces it with the integer parsed from the string key
   * "logo_ink_left_offset".
   */
  public int logoInkLeftOffset = PlayerActivity.runtimeEnvironmentIsProd ? 0 : -20;
  public boolean showAddPlaylistButton = false;
  public String username = "";
  public String apiServerIp = "";
  public int brightness = -1;
  public String inactivity = "Off";
  public String inactivityWarning = "Immediate";
  public String quietHoursTime = "-1000";
  public String playlistMaxLength = "-1000";
  public String leniencyMid = "0";
  public String leniencyEnd = "0";
  public String quietHoursVolume = "10";

  public boolean firstRun = true; // If this is the first time the app is running on this device
  public boolean askScope = true; // If user should be asked to grant folder access

  public boolean autoPiP = false;
  /**
   * The second test, SDK above O, already implies the first test's SDK at least O, so the value
   * reduces to SDK above O whatever the manufacturer: API 26 gives false, API 27 or later gives
   * true. A stored "tunneling" key overrides it in loadSettings.
   */
  public boolean tunneling = (!Build.MANUFACTURER.equalsIgnoreCase("google") || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
          && Build.VERSION.SDK_INT > Build.VERSION_CODES.O;
  public boolean workaround = false;
  public boolean screenshotWorkaround = false;

  public boolean skipSilence = false;
  public boolean frameRateMatching = false;
  public boolean adTriggerSwarm = false;
  public boolean logoMatching = true;
  public boolean logoSplitting = false;
  public boolean logoInfractions = false;
  public boolean logoBluring = false;
  public boolean logoRebuildFoundational = false;
  public boolean logoBlotBlack = false;
  public int bestSessionBlockedTotal = 0;
  public boolean progBumping = false;
  public boolean showEpgLoadProgress = false; // show progress indicator
  public boolean showOrientationButton = false;

  public boolean loggedIn = false;
  public boolean remainLoggedIn = false;
  public boolean showHelpfulTips = false;

  public boolean textureViewToggle = false;
  public boolean repeatToggle = false;
  public String fileAccess = "auto";
  /**
   * This and the next three ints are stored as strings and parsed in loadSettings, so stored
   * non-numeric text makes loadSettings throw NumberFormatException.
   */
  public int decoderPriority = 1;
  public int adblockerPreset = 6;
  public int glFilterDefault = 0;
  public int shutdownScreen = 1;
  public boolean mapDV7ToHevc = false;

  public String languageSubtitle = "default";
  public String languageAudio = "device";

  // Whether changes are written to preferences and storage
  public boolean persist = true;

  public SharedPreferences sharedPreferences; // the same store as preferences
  /**
   * The copy is taken once per loadSettings call, so later changes to adjammerLengthy don't reach
   * it until loadSettings runs again.
   */
  public String timeoutMs = adjammerLengthy; // manual advert timeout, from "adjammerLengthy"
  public boolean actorsEnabled = true;
  public boolean timerActorEnabled = true;
  public boolean updatingList = false; // set while a playlist is being rebuilt
  public boolean useAltPlayer = false; // the GL player, from "glFiltersToggle"
  public boolean promptEnabled = true;
  public boolean hideOverlayOnStop = true;
  public boolean autoStartChannel = false;
  public boolean screenshotFallbackEnabled = false; // from "screenshotWorkaround"
  public boolean overlayView = true; // cleared when the account loses its abilities
  public int stopMode = 0;
  public int adBlockMode = 0; // 1 mutes only, others kill the stream
  public int screenshotFallbackMode = 6; // 6 decoder fallback, 7 quick kill
  public int cycleMode = 0;
  public int fullscreenButton2 = 0;
  public Uri scopeSetting; // from "scopeUri"
  public String suggestionSource = "guide";

  public Prefs(Context context) {
    Log.i("prefs", "Preferences Init, mediaUriList: " + mediaUriList);
    this.context = context;
    // Both fields hold one instance, so an edit through either is seen through the other.
    preferences = sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    loadSavedPreferences();
  }

  /**
   * Keys holding URIs or optional strings are checked with contains first, because Uri.parse
   * throws on null; an absent key leaves the field null.
   */
  private void loadSavedPreferences() {
    Log.i("prefs", "loadSavedPreferences: " + mediaUriList);
    if (preferences.contains("mediaUri")) {
      mediaUri = Uri.parse(preferences.getString("mediaUri", null));
      Log.i("prefs", "found a mediaUri in prefstore: " + mediaUri);
    }

    // Parses the JSON array through the Prefs$1 token; with no key the list stays null, which
    // updateMedia treats the same as an empty list.
    if (preferences.contains("mediaUriList")) {
      Prefs$1 token = new Prefs$1();
      Gson gson = new Gson();
      mediaUriList = gson.fromJson(
              preferences.getString("mediaUriList", null),
              token.getType());
      Log.i("prefs", "found a mediaUriList in prefstore to make gsonized: " + mediaUriList);

    }


    if (preferences.contains("lastMediaUri")) {
      lastMediaUri = Uri.parse(preferences.getString("lastMediaUri", null));
    }

    if (preferences.contains("lastBeforeLastMediaUri")) {
      lastBeforeLastMediaUri = Uri.parse(preferences.getString("lastBeforeLastMediaUri", null));
    }

    if (preferences.contains("tertiaryMediaUri")) {
      tertiaryMediaUri = Uri.parse(preferences.getString("tertiaryMediaUri", null));
    }

    if (preferences.contains("mediaType")) {
      mediaType = preferences.getString("mediaType", null);
    }

    // Each default is the field initializer, so a missing key keeps the built-in value;
    // loadSettings reads several of these keys again and gets the same values.
    brightness = preferences.getInt("brightness", brightness);
    inactivity = preferences.getString("inactivity", inactivity);
    inactivityWarning = preferences.getString("inactivityWarning", inactivityWarning);
    leniencyMid = preferences.getString("leniencyMid", leniencyMid);
    leniencyEnd = preferences.getString("leniencyEnd", leniencyEnd);
    quietHoursTime = preferences.getString("quietHoursTime", quietHoursTime);
    playlistMaxLength = preferences.getString("playlistMaxLength", playlistMaxLength);
    quietHoursVolume = preferences.getString("quietHoursVolume", quietHoursVolume);
    firstRun = preferences.getBoolean("firstRun", firstRun);

    if (preferences.contains("subtitleUri")) {
      subtitleUri = Uri.parse(preferences.getString("subtitleUri", null));
    }

    if (preferences.contains("last_playlist")) {
      lastPlaylist = preferences.getString("last_playlist", null);
    }

    if (preferences.contains("playlist_loaded")) {
      playlistLoaded = preferences.getBoolean("playlist_loaded", false);
    }

    if (preferences.contains("last_guide")) {
      lastGuide = preferences.getString("last_guide", null);
    }

    if (preferences.contains("audioTrackId")) {
      audioTrackId = preferences.getString("audioTrackId", audioTrackId);
    }

    if (preferences.contains("subtitleTrackId")) {
      subtitleTrackId = preferences.getString("subtitleTrackId", subtitleTrackId);
    }

    if (preferences.contains("resizeMode")) {
      resizeMode = preferences.getInt("resizeMode", resizeMode);
    }

    // The stored int indexes values() directly, so it must lie within the enum's range or this
    // throws ArrayIndexOutOfBoundsException; with no key, the current orientation's value is used.
    orientation = Utils.Orientation.values()[preferences.getInt("orientation", orientation.value)];

    scale = preferences.getFloat("scale", scale);

    if (preferences.contains("scopeUri")) {
      scopeUri = Uri.parse(preferences.getString("scopeUri", null));
    }
    askScope = preferences.getBoolean("askScope", askScope);
    speed = preferences.getFloat("speed", speed);
    adjammerLengthy = preferences.getString("adjammerLengthy", adjammerLengthy);

    // Runs after scopeUri is read because loadSettings copies scopeUri into scopeSetting; calling
    // it earlier would leave scopeSetting null.
    loadSettings();

    // Any failure here, such as the missing file on a first run or unreadable contents, falls back
    // to an empty map so that updatePosition has a map to use.
    try (FileInputStream fis = context.openFileInput("positions");
         ObjectInputStream is = new ObjectInputStream(fis)) {
      positions = (LinkedHashMap) is.readObject();
      is.close();
      fis.close();
    } catch (Exception e) {
      positions = new LinkedHashMap(10);
    }
  }

  /**
   * Public so settings can be reloaded after construction. All reads but lastPlaylist's use the
   * field's current value as the default, so a missing key leaves that field unchanged. Numeric
   * choices kept as strings go through Integer.parseInt: a stored "2" for stopMode gives 2.
   */
  public final void loadSettings() {
    autoPiP = preferences.getBoolean("autoPiP", autoPiP);
    tunneling = preferences.getBoolean("tunneling", tunneling);
    workaround = preferences.getBoolean("workaround", workaround);
    screenshotWorkaround = preferences.getBoolean("screenshotWorkaround", screenshotWorkaround);
    skipSilence = preferences.getBoolean("skipSilence", skipSilence);
    frameRateMatching = preferences.getBoolean("frameRateMatching", frameRateMatching);
    logoMatching = preferences.getBoolean("logoMatching", logoMatching);
    bestSessionBlockedTotal = preferences.getInt("bestSessionBlockedTotal", bestSessionBlockedTotal);
    adTriggerSwarm = preferences.getBoolean("adTriggerSwarm", adTriggerSwarm);
    logoSplitting = preferences.getBoolean("logoSplitting", logoSplitting);
    logoInfractions = preferences.getBoolean("logoInfractions", logoInfractions);
    logoBluring = preferences.getBoolean("logoBluring", logoBluring);
    logoRebuildFoundational = preferences.getBoolean("logoRebuildFoundational", logoRebuildFoundational);
    logoBlotBlack = preferences.getBoolean("logoBlotBlack", logoBlotBlack);
    // Stored as a string, so "-20" parses to -20; with no key, the current value goes through
    // String.valueOf and back unchanged.
    logoInkLeftOffset = Integer.parseInt(preferences.getString("logo_ink_left_offset", String.valueOf(logoInkLeftOffset)));
    progBumping = preferences.getBoolean("progBumping", progBumping);
    loggedIn = preferences.getBoolean("loggedIn", loggedIn);
    remainLoggedIn = preferences.getBoolean("remainLoggedIn", remainLoggedIn);
    showHelpfulTips = preferences.getBoolean("showHelpfulTips", showHelpfulTips);
    textureViewToggle = preferences.getBoolean("textureViewToggle", textureViewToggle);
    repeatToggle = preferences.getBoolean("repeatToggle", repeatToggle);
    fileAccess = preferences.getString("fileAccess", fileAccess);
    decoderPriority = Integer.parseInt(preferences.getString("decoderPriority", String.valueOf(decoderPriority)));
    adblockerPreset = Integer.parseInt(preferences.getString("adblockerPreset", String.valueOf(adblockerPreset)));
    glFilterDefault = Integer.parseInt(preferences.getString("glFilterDefault", String.valueOf(glFilterDefault)));
    shutdownScreen = Integer.parseInt(preferences.getString("shutdownScreen", String.valueOf(shutdownScreen)));
    mapDV7ToHevc = preferences.getBoolean("mapDV7ToHevc", mapDV7ToHevc);
    languageSubtitle = preferences.getString("languageSubtitle", languageSubtitle);
    languageAudio = preferences.getString("languageAudio", languageAudio);
    adjammerLengthy = preferences.getString("adjammerLengthy", adjammerLengthy);
    username = preferences.getString("username", username);
    apiServerIp = preferences.getString("api_server_ip", apiServerIp);
    inactivity = preferences.getString("inactivity", inactivity);
    inactivityWarning = preferences.getString("inactivityWarning", inactivityWarning);
    leniencyMid = preferences.getString("leniencyMid", leniencyMid);
    leniencyEnd = preferences.getString("leniencyEnd", leniencyEnd);
    quietHoursTime = preferences.getString("quietHoursTime", quietHoursTime);
    quietHoursVolume = preferences.getString("quietHoursVolume", quietHoursVolume);
    playlistMaxLength = preferences.getString("playlistMaxLength", playlistMaxLength);


    clapperToggle = preferences.getBoolean("clapperToggle", clapperToggle);
    streamSwitchToggle = preferences.getBoolean("streamSwitchToggle", streamSwitchToggle);
    dropInBlurToggle = preferences.getBoolean("dropInBlurToggle", dropInBlurToggle);
    spiralBlurToggle = preferences.getBoolean("spiralBlurToggle", spiralBlurToggle);
    secondarySoundSwitchToggle = preferences.getBoolean("secondarySoundSwitchToggle", secondarySoundSwitchToggle);
    secondarySoundHotkeysSwitchToggle = preferences.getBoolean("secondarySoundHotkeysSwitchToggle", secondarySoundHotkeysSwitchToggle);
    glFiltersToggle = preferences.getBoolean("glFiltersToggle", glFiltersToggle);
    glPartyFiltersToggle = preferences.getBoolean("glPartyFiltersToggle", glPartyFiltersToggle);
    showAddPlaylistButton = preferences.getBoolean("show_add_playlist_button", showAddPlaylistButton);
    dualPlayersToggle = preferences.getBoolean("dualPlayersToggle", dualPlayersToggle);
    audioSiphonToggle = preferences.getBoolean("audioSiphonToggle", audioSiphonToggle);
    loopbackToggle = preferences.getBoolean("loopbackToggle", loopbackToggle);
    showEpgLoadProgress = preferences.getBoolean("show_epg_load_progress", showEpgLoadProgress);
    showOrientationButton = preferences.getBoolean("show_orientation_button", showOrientationButton);
    // Unlike the other reads, the default is null, so a missing "last_playlist" key clears a value
    // already held in memory.
    lastPlaylist = preferences.getString("last_playlist", null);
    // The next four lines copy values as they stand now; scopeSetting copies the field scopeUri
    // rather than a stored key.
    timeoutMs = adjammerLengthy;
    useAltPlayer = glFiltersToggle;
    screenshotFallbackEnabled = screenshotWorkaround;
    scopeSetting = scopeUri;
    actorsEnabled = preferences.getBoolean("actorsEnabled", actorsEnabled);
    timerActorEnabled = preferences.getBoolean("timerActorEnabled", timerActorEnabled);
    promptEnabled = preferences.getBoolean("promptEnabled", promptEnabled);
    hideOverlayOnStop = preferences.getBoolean("hideOverlayOnStop", hideOverlayOnStop);
    autoStartChannel = preferences.getBoolean("autoStartChannel", autoStartChannel);
    stopMode = Integer.parseInt(preferences.getString("stopMode", String.valueOf(stopMode)));
    adBlockMode = Integer.parseInt(preferences.getString("adBlockMode", String.valueOf(adBlockMode)));
    screenshotFallbackMode = Integer.parseInt(preferences.getString("screenshotFallbackMode", String.valueOf(screenshotFallbackMode)));
    cycleMode = Integer.parseInt(preferences.getString("cycleMode", String.valueOf(cycleMode)));
    fullscreenButton2 = Integer.parseInt(preferences.getString("fullscreenButton2", String.valueOf(fullscreenButton2)));
    suggestionSource = preferences.getString("suggestionSource", suggestionSource);
  }

  // The engine's names for the settings read above.
  public final String getJoltMinutes() { return inactivity; }
  /**
   * Each getter returns its field as is, under the engine's name: getInactivityMinutes yields
   * inactivityWarning, "Immediate" by default, and getSecondaryChannel yields leniencyMid, "0" by
   * default.
   */
  public final String getInactivityMinutes() { return inactivityWarning; }
  public final String getQuietHours() { return quietHoursTime; }
  public final String getQuietVolume() { return quietHoursVolume; }
  public final String getSecondaryChannel() { return leniencyMid; }
  public final String getTertiaryChannel() { return leniencyEnd; }
  public final boolean getProgrammeBumping() { return progBumping; }
  public final boolean isAutoPlayPauseEnabled() { return clapperToggle; }
  public final boolean isBPMEnabled() { return loopbackToggle; }

  /**
   * Same as updateSubtitle, so it also clears subtitleTrackId and, while persisting, its stored
   * key.
   */
  public final void setSubtitleUri(Uri uri) {
    updateSubtitle(uri);
  }

  /**
   * Nothing in this class sets persist back to true; afterwards updateTrackSettings and
   * updateSubtitle change only fields, updatePosition records nothing, and updateMedia stores its
   * URI history instead of the main keys.
   */
  public final void disablePersist() {
    persist = false;
  }
  /**
   * Writes whatever the value of persist; a null argument throws NullPointerException when it is
   * unboxed into the field.
   */
  public final void setLogoBlotBlack(Boolean unhidden) {
    SharedPreferences.Editor editor = preferences.edit();
    logoBlotBlack = unhidden;
    editor.putBoolean("logoBlotBlack", logoBlotBlack);
    editor.apply();
  }

  /**
   * Sets the current media and its MIME type, updates stored URI state according to persist, then
   * resets subtitle and track settings for the new media. Entries put on the editor created below
   * reach storage only at the closing apply.
   */
  public final void updateMedia(Context context, Uri uri, String mimeType) {
    Log.i("prefs", "updateMedia, persist: " + persist);
    mediaUri = uri;
    mediaType = mimeType;
    if (mediaType != null && mediaType.endsWith("/*")) {
      // We don't know the actual subtype, leave it null
      mediaType = null;
    }
    if (mediaType == null && mediaUri != null && "content".equals(mediaUri.getScheme())) {
      mediaType = context.getContentResolver().getType(mediaUri);
    }
    SharedPreferences.Editor editor = preferences.edit();
    if (persist) {

      if (mediaUri == null) {
        // commit writes synchronously; the same editor is reused afterwards, and its later entries
        // are flushed by the apply at the end.
        editor.remove("mediaUri").commit();
      } else {
        editor.putString("mediaUri", mediaUri.toString()).commit();
      }

      // Moves the current URI to the front and keeps three. With [a, b, c], playing b gives [b, a,
      // c]; playing d gives [d, a, b, c], then the last entry is dropped, leaving [d, a, b]. One
      // entry is removed per call, so the cap holds only if the list arrived with at most three.
      if (mediaUriList != null && !mediaUriList.isEmpty()) {
        Log.i("prefs", "existing mediaUriList, adding some " + mediaUri + " to " + mediaUriList);


        if (mediaUri != null && mediaUriList.contains(mediaUri.toString())) {
          mediaUriList.remove(mediaUri.toString());
          Log.i("prefs", "remove me " + mediaUriList);
        }

        if (mediaUri != null) {
          mediaUriList.add(0, mediaUri.toString());
        }
        Log.i("prefs", "readd me " + mediaUriList);

        if (mediaUriList.size() > 3) {
          Log.i("prefs", "too big a mediaUriList" + mediaUriList.size());
          mediaUriList.remove(mediaUriList.size()-1);
        }
        Gson gson = new Gson();

        String json = gson.toJson(mediaUriList);
        Log.i("prefs", "json of mediaUriList" + json);
        this.preferences.edit().putString("mediaUriList", json).commit();
        Log.i("prefs", "final adjustment of existing mediaUriList, adding some " + mediaUriList);
      } else {
        // no mediaUriList yet, start one with the current uri
        this.preferences.edit().remove("mediaUriList").commit();
        mediaUriList = new ArrayList<>();
        if (mediaUri != null) {
          mediaUriList.add(mediaUri.toString());
        }
        Gson gson = new Gson();
        String json = gson.toJson(mediaUriList);

        this.preferences.edit().putString("mediaUriList", json).commit();
        Log.i("prefs", "empty mediaUriList, adding some " + mediaUriList);
      }

      if (lastMediaUri != null) {
        editor.putString("lastMediaUri", lastMediaUri.toString());
      }

      // Removing the key on null lets loadSavedPreferences leave mediaType null on the next start.
      if (mediaType == null) {
        editor.remove("mediaType");
      } else {
        editor.putString("mediaType", mediaType);
      }

      if (adjammerLengthy != null) {
        editor.putString("adjammerLengthy", adjammerLengthy);
      }
    } else {
      // Only stored history changes here, apart from lastMediaUri in the same-URI case. Trace:
      // current X and last Y store last-before-last Y and last X, which become the fields on the
      // next load.
      Log.i("prefs", "during external play, mediaUri " + mediaUri + ", last: " + lastMediaUri);
      if (mediaUri == null || !mediaUri.equals(lastMediaUri)) {
        Log.i("prefs", "difference in primary/secondary uris found");
        if (mediaUri != null) {
          if (lastMediaUri != null) {
            Log.i("prefs", "overwriting last before last mediaUri with last mediaUri");
            editor.putString("lastBeforeLastMediaUri", lastMediaUri.toString());
          }
          Log.i("prefs", "overwriting last with current mediaUri");
          editor.putString("lastMediaUri", mediaUri.toString());
          // When tertiaryMediaUri matches the new or the previous URI, storage gets the previous
          // last-before-last value in its place, unless the two are already equal.
          if (tertiaryMediaUri != null && (tertiaryMediaUri.equals(mediaUri)
          || tertiaryMediaUri.equals(lastMediaUri))) {
            if (!tertiaryMediaUri.equals(lastBeforeLastMediaUri)) {
              editor.putString("tertiaryMediaUri", lastBeforeLastMediaUri.toString());
            }
          }
        }
      } else {
        // lastMediaUri and mediaUri are the same,
        // so shift lastBeforeLastMediaUri up.
        Log.i("prefs", "primary and secondary are the same, extract true secondary from secondary backup");
        // Reached only when a non-null current URI equals lastMediaUri. With last X and
        // last-before-last Z where Z differs from X, Z becomes the in-memory last and is stored
        // under both keys; if Z is null, the field becomes null and nothing is stored.
        if (lastMediaUri != null) {
          if (lastMediaUri.equals(lastBeforeLastMediaUri) ||
            mediaUri.equals(lastBeforeLastMediaUri)) {
            // already present in the backup, nothing to do
          } else {
            Log.i("prefs", "nodiff = overwriting last before last mediaUri with last mediaUri");
            lastMediaUri = lastBeforeLastMediaUri;
            if (lastMediaUri != null) {
              editor.putString("lastMediaUri", lastMediaUri.toString());
              editor.putString("lastBeforeLastMediaUri", lastMediaUri.toString());
            }
          }
        }

      }
    }
    // apply flushes the editor's pending entries asynchronously; in the persisting branch, the
    // mediaUri and list keys were already committed.
    editor.apply();
    updateSubtitle(null);
    Gson gson = new Gson();
    String next = this.preferences.getString("mediaUriList", null);
    Log.i("prefs", "doublcheck if mediaUriList in prefstore raw: " + next);
    Log.i("prefs", "doublcheck if mediaUriList in mem: " + mediaUriList);
    Type listType = new Prefs$2().getType();
    Log.i("prefs", "TypeToken: " + listType);
    ArrayList<String> storedList = gson.fromJson(
            next,
          listType);
    Log.i("prefs", "doublcheck if mediaUriList in prefstore to make gsonized: " + storedList);
    // Resets tracks to none, resizeMode to 0 and scale and speed to 1, storing that only when
    // persisting.
    updateTrackSettings(null, null, 0, 1f, 1f);
  }

  /**
   * Fields are always set; storage is written only when persist is true, and a null track id
   * removes its key so the next load leaves that field null.
   */
  public final void updateTrackSettings(String audioTrackId, String subtitleTrackId, int resizeMode, float scale, float speed) {
    this.audioTrackId = audioTrackId;
    this.subtitleTrackId = subtitleTrackId;
    this.resizeMode = resizeMode;
    this.scale = scale;
    this.speed = speed;
    if (persist) {
      SharedPreferences.Editor editor = preferences.edit();
      if (audioTrackId == null) {
        editor.remove("audioTrackId");
      } else {
        editor.putString("audioTrackId", audioTrackId);
      }
      if (subtitleTrackId == null) {
        editor.remove("subtitleTrackId");
      } else {
        editor.putString("subtitleTrackId", subtitleTrackId);
      }
      editor.putInt("resizeMode", resizeMode);
      editor.putFloat("scale", scale);
      editor.putFloat("speed", speed);
      editor.apply();
    }
  }

  /**
   * Does nothing without current media. The map is trimmed to 100 entries before the put, so it
   * can hold 101 afterwards: at 101 entries the first is removed, and a new key brings it back to
   * 101.
   */
  public final void updatePosition(long position) {
    Log.i("prefs", "updatePosition, persist: " + persist);
    if (mediaUri == null) {
      return;
    }
    // Removes from the front, which is the earliest inserted key; updating an existing URI's
    // position doesn't move it.
    while (positions.size() > 100) {
      positions.remove(positions.keySet().toArray()[0]);
    }
    // The trim above runs even when not persisting, but then the new position is neither kept nor
    // written.
    if (persist) {
      positions.put(mediaUri.toString(), position);
      // Rewrites the whole map to the private file on each call; a failure is only printed, and
      // the in-memory map keeps the new entry.
      try (FileOutputStream fos = context.openFileOutput("positions", Context.MODE_PRIVATE);
           ObjectOutputStream os = new ObjectOutputStream(fos)) {
        os.writeObject(positions);
        os.close();
        fos.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Any subtitle change drops the chosen subtitle track, in memory and, when persisting, in
   * storage.
   */
  public final void updateSubtitle(Uri uri) {
    subtitleUri = uri;
    subtitleTrackId = null;
    if (persist) {
      SharedPreferences.Editor editor = preferences.edit();
      if (uri == null) {
        editor.remove("subtitleUri");
      } else {
        editor.putString("subtitleUri", uri.toString());
      }
      editor.remove("subtitleTrackId");
      editor.apply();
    }
  }
}
