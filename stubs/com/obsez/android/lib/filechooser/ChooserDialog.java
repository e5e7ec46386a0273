// Stand-in for com.obsez.android.lib.filechooser.ChooserDialog (android-file-chooser), which no
// registry serves: only the back-press callback interface that SettingsCallbacks implements.
package com.obsez.android.lib.filechooser;

import androidx.appcompat.app.AlertDialog;

public class ChooserDialog {
    public interface OnBackPressedListener {
        void onBackPressed(AlertDialog dialog);
    }
}
