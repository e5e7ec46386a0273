/*
 * Opens the shared movement menu on a long press and reports the press as consumed.
 */
package com.dradario.relaxoplayer;

import android.view.View;

public final class PlayerLongClickListener implements View.OnLongClickListener {

    @Override
    public final boolean onLongClick(final View view)
    {
        PlayerActivity.movementMenu.open();
        return true;
    }

}
