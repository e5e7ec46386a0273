/*
 * Opens a nested MediaStoreChooserActivity for the bucket picked in a dialog list, passing the
 * parent's subtitles flag so the child lists the same kind of media.
 */
package com.dradario.relaxoplayer;

import android.content.DialogInterface;
import android.content.Intent;

public final class BucketChooserClickListener implements DialogInterface.OnClickListener {
    public final MediaStoreChooserActivity activity;
    /**
     * Parallel to titles: index which in onClick selects from both, so the two arrays must match
     * in length and order.
     */
    public final Integer[] bucketIds;
    public final String[] titles;
    public BucketChooserClickListener(MediaStoreChooserActivity activity, Integer[] bucketIds, String[] titles) {
        this.activity = activity;
        this.bucketIds = bucketIds;
        this.titles = titles;
    }
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Request code 0 returns the child's result to this activity.
        activity.startActivityForResult(
            new Intent(activity, MediaStoreChooserActivity.class)
            .putExtra("SUBTITLES", activity.subtitles)
            .putExtra("BUCKET_ID", bucketIds[which])
            .putExtra("TITLE", titles[which])
            , 0);
    }
}
