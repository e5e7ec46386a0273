/*
 * Forwards a click on a control view to the layout manager's static click handler, passing the
 * manager held here along with the clicked view.
 */
package com.dradario.relaxoplayer;

import android.view.View;

public final class ControlClickListener implements View.OnClickListener {
    public final int mode;
    public final StyledPlayerControlViewLayoutManager manager;
    public ControlClickListener(StyledPlayerControlViewLayoutManager manager, int id) {
        this.mode = id;
        this.manager = manager;
    }

    @Override
    public final void onClick(View view) {
        StyledPlayerControlViewLayoutManager.onLayoutViewClick(manager, view);
    }
}
