/*
 * Clears PlayerActivity's shared isPreparing flag whenever the account menu popup closes, after
 * logging that it closed.
 */
package com.dradario.relaxoplayer;

import android.widget.PopupWindow;

import timber.log.Timber;

public final class AccountMenuDismissListener implements PopupWindow.OnDismissListener {
    public AccountMenuDismissListener() {
    }

    @Override
    public final void onDismiss() {
        Timber.d("accountMenuWindow dismissed", new Object[0]);
        PlayerActivity.isPreparing = false;
    }
}
