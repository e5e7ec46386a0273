/*
 * Builds the app's settings screen and the preference fragment that fills it. On first creation
 * the activity sets edge-to-edge window flags on API 29+, inserts the fragment, and enables the up
 * arrow. When it is launched with a true "quickkill" extra, it also shows a waiting dialog and
 * posts a task to a main-looper handler for 4.4 seconds later. The static preferences field is
 * assigned in the activity's onCreate and read by the fragment, so the activity must be created
 * before the fragment reads it. The fragment loads preferences from XML, trims and fills list
 * preferences for the device, wires listeners, and applies the stored adblocker preset to a group
 * of logo and blur switches.
 */
package com.dradario.relaxoplayer;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;

import actor.proto.ProtoHelpers;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.media3.common.util.UnstableApi;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;

import timber.log.Timber;

@UnstableApi
public class SettingsActivity extends AppCompatActivity {
    /**
     * Assigned by the fragment's onViewCreated only on API 29 and up, and shared statically across
     * instances.
     */
    public static RecyclerView recyclerView;
    /**
     * Static flag shared by every instance; onCreate resets it to false each time the activity is
     * created.
     */
    public static  boolean quickKillHandled = false;
    /**
     * Default shared preferences, assigned in onCreate before the fragment exists;
     * applyAdblockerPreset and onCreatePreferences read it.
     */
    public static SharedPreferences preferences;
    /**
     * Created only on the quickkill path; onDestroy dismisses it if it is still showing.
     */
    public AlertDialog quickKillDialog;
    /**
     * Bound to the main looper in onCreate, so the delayed quickKillTask runs on the UI thread.
     */
    public Handler handler;
    /**
     * Built at field initialisation with code 5 and this activity; posted with a delay on the
     * quickkill path and removed again when the dialog is dismissed.
     */
    public ActionRunnable quickKillTask = new ActionRunnable(5,this);


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        handler = new Handler(this.getApplicationContext().getMainLooper());
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Bundle.getBoolean returns false when the key is absent, so only an explicit true extra
        // takes the quickkill path.
        boolean isquickkill = getIntent().getExtras().getBoolean("quickkill");
        Timber.d(RelaxHelpers.concatBoolean("on create quickkill ",isquickkill));
        // Draws the layout under a transparent navigation bar; the insets listener attached to
        // settings_layout further down is guarded by the same API check.
        if (Build.VERSION.SDK_INT >= 29) {
            this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            this.getWindow().setNavigationBarColor(Color.TRANSPARENT);
        }
        super.onCreate(savedInstanceState);
        quickKillHandled = false;
        setContentView(R.layout.settings_activity);
        // On recreation the fragment manager restores the existing fragment, so replacing it again
        // would throw away that restored instance.
        if (savedInstanceState == null) {
            SettingsFragment settingsFragment = new SettingsFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.settings,settingsFragment);
            transaction.commit();

            }
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            // show the home-as-up indicator
            int options = actionBar.getDisplayOptions();
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The & binds before the |, so this clears and then sets bit 4, which is
            // DISPLAY_HOME_AS_UP, and keeps every other option; for example, options 8 becomes (8
            // & ~4) | 4 = 12.
            actionBar.setDisplayOptions(options & ~4 | 4);
        }
        if (Build.VERSION.SDK_INT >= 29) {
            LinearLayout settingsLayout = findViewById(R.id.settings_layout);
            settingsLayout.setOnApplyWindowInsetsListener(new SettingsInsetsListener());
        }
        // Shows a dialog with OK and Back buttons, handled by SettingsDialogClickListener with
        // codes 0 and 1, then schedules quickKillTask.
        if (isquickkill) {
            Timber.d("we quickkilled!!");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.request_waitingforsettingschange));
            builder.setPositiveButton(getString(R.string.confirm_ok), new SettingsDialogClickListener(this,0));
            builder.setNegativeButton(getString(R.string.confirm_back), new SettingsDialogClickListener(this,1));
            // Runs however the dialog closes, including the dismiss in onDestroy; removing the
            // callback stops quickKillTask from running after the dialog is gone.
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Timber.d("onDismiss called, presumably manually");
                    handler.removeCallbacks(quickKillTask);
                    // Skips the extra back press when the activity is already finishing.
                    if (!isFinishing()) {
                        onBackPressed();
                    }
                }
            });
            // Only logs; a cancelled dialog is also dismissed, so the cleanup is left to the
            // dismiss listener above.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Timber.d("onCancel called, presumably automatic");
                }
            });
            quickKillDialog = builder.create();
            quickKillDialog.show();
            // 4400 ms after the dialog appears, unless the dismiss listener removes the task
            // first.
            handler.postDelayed(quickKillTask, 4400L);
        }
        Timber.d("after  quickkill check");
    }

    /**
     * Dismissing a still-showing dialog here keeps its window from outliving the activity, and
     * this also fires the dismiss listener.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (quickKillDialog != null) {
            if (quickKillDialog.isShowing()) {
                quickKillDialog.dismiss();
            }
        }
    }
    /**
     * A new intent that reaches this existing instance with quickkill true closes the screen
     * instead of opening a second dialog.
     */
    @Override
    public final void  onNewIntent(Intent intent) {
        Timber.d("onNewIntent");
        super.onNewIntent(intent);
        boolean isquickkill = intent.getExtras().getBoolean("quickkill");
        if (isquickkill) {
             finish();
        }
    }
    /**
     * Only request code 100 is interpreted; every other code is just logged.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Timber.d("onRequestPermissionsResult");
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        // check callback code
        switch (requestCode) {
            case 100:
                // check permission results
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Timber.d("final permission granted");
                } else {
                    Timber.d("final permission not granted");

                }
                break;
            default:
                Timber.d(ProtoHelpers.concatInt("code not prepared", requestCode));
        }
    }
    /**
     * registerForActivityResult must be called before the fragment is created, which is why it
     * sits in the constructor with SettingsCallbacks code 9.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat {   // fragment needed to set preferences
        public static final int DEFAULT_VALUE = 0;

        public SettingsFragment() {
            super();
            final ActivityResultContract permissionContract = new ActivityResultContracts.RequestPermission();
            final ActivityResultCallback permissionCallback = new SettingsCallbacks(9);
            this.registerForActivityResult(permissionContract, permissionCallback);
        }
        /**
         * Maps each available locale's three-letter ISO language code to its display name, with
         * the first letter capitalised and the code appended. For example, with an English device
         * locale, "fr" becomes key "fra" with value "French [fra]". Locales that share a language
         * code, such as en and en_US, write the same key, so the last one wins.
         */
        public static LinkedHashMap getLanguageMap() {
            final Locale[] availableLocales = Locale.getAvailableLocales();
            final LinkedHashMap<String, String> languageMap = new LinkedHashMap<>();
            for (Locale l : availableLocales) {
                try {
                    // Throws MissingResourceException when no three-letter code exists; that
                    // locale is logged and skipped.
                    final String language3 = l.getISO3Language();
                    String language = l.getDisplayLanguage();
                    if (!language.isEmpty()) {
                        // Uses code points rather than char positions, so a first letter stored as
                        // a surrogate pair is uppercased whole.
                        final int begin = language.offsetByCodePoints(0, 1);
                        language = language.substring(0, begin).toUpperCase(l) + language.substring(begin);
                    }
                    languageMap.put(language3, language+" ["+language3+"]");
                } catch (MissingResourceException ignored) {
                    ignored.printStackTrace();
                }
            }
            // PRIMARY strength ignores case and accent differences, so names that differ only in
            // those compare equal when sorting.
            final Collator collator = Collator.getInstance();
            collator.setStrength(Collator.PRIMARY);
            Comparator<Map.Entry<String, String>> bestKeyLocale = new ComparatorAdapter(collator,1);
            List<Map.Entry<String, String>> listedMap = new ArrayList<>(languageMap.entrySet());
            Collections.sort(listedMap, new ComparatorAdapter(bestKeyLocale,0));
            // LinkedHashMap keeps insertion order, so clearing the map and reinserting the sorted
            // entries makes its iteration follow the sort.
            languageMap.clear();
            for (Map.Entry<String, String> entry : listedMap) {
                languageMap.put(entry.getKey(), entry.getValue());
            }

            return languageMap;
        }
        /**
         * Sets the enabled, visible and checked state of seven switches from a preset id: "9", "1"
         * and "6" have their own branches, and any other id disables all seven. Branches only
         * touch the states they set, so anything a branch leaves alone keeps its current value.
         */
        public static void applyAdblockerPreset(String presetId,SwitchPreferenceCompat matchingSP,SwitchPreferenceCompat bluringSP,SwitchPreferenceCompat blotblackSP,SwitchPreferenceCompat splittingSP,SwitchPreferenceCompat streamSP, SwitchPreferenceCompat spiralSP, SwitchPreferenceCompat dropInBlurSP) {
            // Enables all seven switches and restores the stream switch from its stored value.
            // notifyDependencyChange(true) disables dependents, so passing !streamToggle enables
            // them only while the toggle is on.
            if(presetId.equals("9")) { // all advanced ON
                matchingSP.setEnabled(true);
                matchingSP.setVisible(true);

                bluringSP.setEnabled(true);

                blotblackSP.setEnabled(true);

                splittingSP.setEnabled(true);

                streamSP.setEnabled(true);
                streamSP.setVisible(true);
                // Reads the static preferences field, so the activity's onCreate must already have
                // run.
                final boolean streamToggle = preferences.getBoolean("streamSwitchToggle",false);
                streamSP.setChecked(streamToggle); // visual toggle state
                streamSP.notifyDependencyChange(!streamToggle);

                spiralSP.setEnabled(true);

                dropInBlurSP.setEnabled(true);

            }else if(presetId.equals("1")) {  // matching stuffs
                matchingSP.setEnabled(true);
                matchingSP.setVisible(true);

                bluringSP.setEnabled(true);

                blotblackSP.setEnabled(true);

                splittingSP.setEnabled(true);

                // commit() writes synchronously, so the stored false is in place before the switch
                // is hidden and its dependents are disabled.
                streamSP.getSharedPreferences().edit().putBoolean("streamSwitchToggle", false).commit();
                streamSP.setEnabled(false);
                streamSP.setVisible(false);
                streamSP.setChecked(false); // visual toggle state
                streamSP.notifyDependencyChange(true);

                // Spiral and drop-in blur are disabled here, but their stored values are left
                // untouched.
                spiralSP.setEnabled(false);

                dropInBlurSP.setEnabled(false);

            }
            else if(presetId.equals("6")) {  // stream stuffs
                // store the values and set the visual switch toggles to match them
                matchingSP.setEnabled(true);
                // Each write is followed by setChecked so that the visible toggle agrees with the
                // value just stored.
                matchingSP.getSharedPreferences().edit().putBoolean("logoMatching", true).apply();
                matchingSP.setChecked(true);

                // Blurring is stored as on but disabled, so the user cannot turn it off while this
                // preset is active.
                bluringSP.setEnabled(false);
                bluringSP.getSharedPreferences().edit().putBoolean("logoBluring", true).apply();
                bluringSP.setChecked(true);

                blotblackSP.setEnabled(true);
                blotblackSP.getSharedPreferences().edit().putBoolean("logoBlotBlack", false).apply();
                blotblackSP.setChecked(false);

                splittingSP.setEnabled(true);
                splittingSP.setVisible(true);

                streamSP.getSharedPreferences().edit().putBoolean("streamSwitchToggle", true).apply();
                streamSP.setEnabled(false);
                streamSP.setVisible(true);
                streamSP.setChecked(true); // visual toggle state
                // Passing false re-enables the dependents of the stream switch, which this preset
                // forces on.
                streamSP.notifyDependencyChange(false);

                spiralSP.setEnabled(false);
                spiralSP.getSharedPreferences().edit().putBoolean("spiralBlurToggle", false).apply();
                spiralSP.setChecked(false);

                dropInBlurSP.setEnabled(false);
                dropInBlurSP.getSharedPreferences().edit().putBoolean("dropInBlurToggle", false).apply();
                dropInBlurSP.setChecked(false);

            }
            else {  // all advanced OFF
                // Only disables the switches; their checked values and visibility stay as they
                // were.
                matchingSP.setEnabled(false);

                bluringSP.setEnabled(false);

                blotblackSP.setEnabled(false);

                splittingSP.setEnabled(false);

                streamSP.setEnabled(false);

                spiralSP.setEnabled(false);

                dropInBlurSP.setEnabled(false);

            }
        }
        @Override
        public final void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // On API 29+ publishes the list view through the activity's static recyclerView field.
            if (Build.VERSION.SDK_INT >= 29) {
                recyclerView = getListView();
            }
            // Below API 23 the && short-circuits, so isNotificationPolicyAccessGranted, which
            // needs API 23, is never called there. Both branches only log.
            if (Build.VERSION.SDK_INT >= 23 && ContextCompat.getSystemService(requireActivity(), NotificationManager.class).isNotificationPolicyAccessGranted()) {
                Timber.d("already granted permission");
            }
            else {
                Timber.d("one place where asking for permission for atv");
            }
        }

        @Override
        public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey);
            final Preference autoPiP = findPreference("autoPiP");
            if (autoPiP != null) {
                // Visibility follows Utils.isPiPSupported for the current context.
                autoPiP.setVisible(Utils.isPiPSupported(requireContext()));
            }
            final Preference frameRateMatching = findPreference("frameRateMatching");
            if (frameRateMatching != null) {
                frameRateMatching.setVisible(true);
            }
            final ListPreference fileAccessPreference = (ListPreference) findPreference("fileAccess");
            if (fileAccessPreference != null) {
                // Copied into ArrayLists because lists from Arrays.asList are fixed size and
                // remove would throw. Entries and values are removed at the same index so each
                // label stays paired with its value.
                final List<String> mapEntries = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.file_access_entries)));
                final List<String> mapValues = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.file_access_values)));
                // remove mediastore from older Android version
                if (Build.VERSION.SDK_INT < 30) {
                    int pos = mapValues.indexOf("mediastore");
                    mapEntries.remove(pos);
                    mapValues.remove(pos);
                }
                final PackageManager packageManager = requireContext().getPackageManager();
                // Probes whether any activity can handle ACTION_OPEN_DOCUMENT for video; if none
                // resolves, the "saf" option is dropped.
                final Intent fsAct = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                fsAct.addCategory(Intent.CATEGORY_OPENABLE);
                fsAct.setType("video/*");
                if (fsAct.resolveActivity(packageManager) == null) {
                    // remove framework document picker, if none provided
                    int pos = mapValues.indexOf("saf");
                    mapEntries.remove(pos);
                    mapValues.remove(pos);
                }
                fileAccessPreference.setEntries(mapEntries.toArray(new String[0]));
                fileAccessPreference.setEntryValues(mapValues.toArray(new String[0]));
            }
            final ListPreference languageSubtitlePreference = (ListPreference) findPreference("languageSubtitle");
            if (languageSubtitlePreference != null) {
                final String none = "none";
                // The three fixed options stay ahead of the sorted languages because of insertion
                // order. Language keys are three letters, so putAll cannot overwrite "none",
                // "default" or "device".
                final LinkedHashMap<String, String> languageMap = new LinkedHashMap<>();
                languageMap.put("default", getString(R.string.pref_language_track_default));
                languageMap.put("device", getString(R.string.pref_language_track_device));
                languageMap.put(none, getString(R.string.pref_language_track_none));
                languageMap.putAll(getLanguageMap());

                // values() and keySet() of one LinkedHashMap iterate in the same order, so index i
                // of the entries matches index i of the values.
                languageSubtitlePreference.setEntries(languageMap.values().toArray(new String[0]));
                languageSubtitlePreference.setEntryValues(languageMap.keySet().toArray(new String[0]));
            }

            final ListPreference languageAudioPreference = (ListPreference) findPreference("languageAudio");
            if (languageAudioPreference != null) {
                // Same construction as the subtitle list, but without a "none" choice.
                final LinkedHashMap<String, String> languageMap = new LinkedHashMap<>();
                languageMap.put("default", getString(R.string.pref_language_track_default));
                languageMap.put("device", getString(R.string.pref_language_track_device));
                languageMap.putAll(getLanguageMap());

                languageAudioPreference.setEntries(languageMap.values().toArray(new String[0]));
                languageAudioPreference.setEntryValues(languageMap.keySet().toArray(new String[0]));
            }
            SwitchPreferenceCompat testingSwitch = (SwitchPreferenceCompat )findPreference("enable_testing_switch");
            final boolean isEasterEggEnabled = preferences.getBoolean("easterEgg" , false); // for enabling api server IP
            // True when the build flag is set or the stored easterEgg flag is on; it drives the
            // testing switch and the EPG progress preference.
            final boolean dependencyInitialValue = BuildConfig.enileagent_enabled.booleanValue() || isEasterEggEnabled;
            final Preference loggedInPref = findPreference("loggedIn");
            final Preference restart = findPreference("restart");
            Timber.d(RelaxHelpers.concatBoolean("isEasterEggEnabled ", isEasterEggEnabled));
            final EditTextPreference logoInkLeftOffsetPref = (EditTextPreference)findPreference("logo_ink_left_offset");
            final Preference showEpgLoadProgressPref = findPreference("show_epg_load_progress");
            final EditTextPreference apiServerIpPreference = (EditTextPreference) findPreference("api_server_ip");
            // loggedIn and restart always start hidden and disabled here.
            if (loggedInPref != null) {
                loggedInPref.setVisible(false);
                loggedInPref.setEnabled(false);
            }
            if (restart != null ) {
                restart.setVisible(false);
                restart.setEnabled(false);
            }
            // The API server address preference is shown and editable only with the easter egg
            // flag.
            if (apiServerIpPreference != null) {
                apiServerIpPreference.setVisible(isEasterEggEnabled);
                apiServerIpPreference.setEnabled(isEasterEggEnabled);
            }
            if (showEpgLoadProgressPref != null) {
                showEpgLoadProgressPref.setVisible(dependencyInitialValue);
                showEpgLoadProgressPref.setEnabled(dependencyInitialValue);
            }
            if (restart != null ) {
                restart.setOnPreferenceClickListener(new RestartPreferenceClickListener(this,0));
            }
            if (testingSwitch != null)  {
                testingSwitch.setChecked(dependencyInitialValue);
                testingSwitch.setEnabled(dependencyInitialValue);
                // The change listener is given the dependent preferences and their initial values.
                testingSwitch.setOnPreferenceChangeListener(new DependentPreferenceToggle(loggedInPref, false, restart, showEpgLoadProgressPref, dependencyInitialValue, apiServerIpPreference,isEasterEggEnabled));
            }
            Preference ms = findPreference("myCurrResourceName");
            if (ms != null) {
                // The summary shows PlayerActivity.lastSentTag as it is when the preferences are
                // built.
                String msValue = PlayerActivity.lastSentTag;
                ms.setSummary(msValue);
            }
            SwitchPreferenceCompat orientationSP = (SwitchPreferenceCompat )findPreference("orientation");
            final SwitchPreferenceCompat matchingSP = (SwitchPreferenceCompat )findPreference("logoMatching");
            final SwitchPreferenceCompat bluringSP = (SwitchPreferenceCompat )findPreference("logoBluring");
            final SwitchPreferenceCompat blotblackSP = (SwitchPreferenceCompat )findPreference("logoBlotBlack");
            final SwitchPreferenceCompat splittingSP = (SwitchPreferenceCompat )findPreference("logoSplitting");
            final SwitchPreferenceCompat streamSP = (SwitchPreferenceCompat )findPreference("streamSwitchToggle");
            final SwitchPreferenceCompat spiralSP = (SwitchPreferenceCompat )findPreference("spiralBlurToggle");
            final SwitchPreferenceCompat dropInBlurSP = (SwitchPreferenceCompat )findPreference("dropInBlurToggle");
            final SwitchPreferenceCompat glFiltersSP = (SwitchPreferenceCompat )findPreference("glFiltersToggle");
            final SwitchPreferenceCompat glPartyFiltersSP = (SwitchPreferenceCompat )findPreference("glPartyFiltersToggle");
            final SwitchPreferenceCompat showAddPlaylistSP = (SwitchPreferenceCompat )findPreference("show_add_playlist_button");
            final Preference accountAdd = findPreference("accountAdd");
            final Preference lastPlaylist = findPreference("last_playlist");
            final Preference lastGuide = findPreference("last_guide");
            if (glFiltersSP != null) {
                // Groups drop-in blur, spiral and party filters under the GL filters switch with
                // mode 0; the matching switch below groups blurring, blot-black and splitting with
                // mode 1.
                glFiltersSP.setOnPreferenceChangeListener(new GroupToggleListener(dropInBlurSP,spiralSP,glPartyFiltersSP,0));
            }

            // SettingsCallbacks instances are told apart by their integer code; codes 2 through 9
            // are used in this file.
            if (orientationSP !=null)
                orientationSP.setOnPreferenceChangeListener(new SettingsCallbacks(3));
            if (matchingSP != null)
                matchingSP.setOnPreferenceChangeListener(new GroupToggleListener(bluringSP,blotblackSP,splittingSP,1));
            if (lastGuide !=null)
                lastGuide.setOnPreferenceChangeListener(new SettingsCallbacks(4));
            if (lastPlaylist !=null)
                lastPlaylist.setOnPreferenceChangeListener(new SettingsCallbacks(5));
            if (accountAdd !=null)
                accountAdd.setOnPreferenceClickListener(new SettingsCallbacks(6));
            if (glPartyFiltersSP !=null)
                glPartyFiltersSP.setOnPreferenceClickListener(new SettingsCallbacks(7));
            if (showAddPlaylistSP !=null)
                showAddPlaylistSP.setOnPreferenceClickListener(new SettingsCallbacks(8));
            if (apiServerIpPreference !=null)
                apiServerIpPreference.setOnPreferenceChangeListener(new SettingsCallbacks(2));
            // A preference holds one click listener, so this replaces the
            // RestartPreferenceClickListener with code 0 set above.
            if (restart !=null)
                restart.setOnPreferenceClickListener(new RestartPreferenceClickListener(this,1));
            final ListPreference presetAdblocker = (ListPreference) findPreference("adblockerPreset");
            if (presetAdblocker !=null) {
                // Applies the stored preset once at load so the switches match it before any
                // change. The same switches, plus the GL filters switch, are handed to the
                // preset's change listener.
                applyAdblockerPreset(presetAdblocker.getValue(),matchingSP,bluringSP,blotblackSP,splittingSP,streamSP,spiralSP,dropInBlurSP);
                presetAdblocker.setOnPreferenceChangeListener(new PresetChangeListener(this,matchingSP,bluringSP,blotblackSP,splittingSP,streamSP,spiralSP, dropInBlurSP,glFiltersSP));
            }


        }
    }
}
