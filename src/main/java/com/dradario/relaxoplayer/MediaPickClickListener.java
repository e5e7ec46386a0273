/*
 * Finishes the chooser with the picked item's content URI as its result, built as a MediaStore
 * Files URI in subtitle mode and as an external video URI otherwise; the value at the dialog's
 * index is used as the row id.
 */
package com.dradario.relaxoplayer;

import android.app.Activity;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

public final class MediaPickClickListener implements DialogInterface.OnClickListener {
    public final MediaStoreChooserActivity activity;
    public final Integer[] bucketIds;
    public MediaPickClickListener(MediaStoreChooserActivity activity, Integer[] bucketIds) {
        this.activity = activity;
        this.bucketIds = bucketIds;
    }
    @Override
    public final void onClick(DialogInterface dialog, int index) {
        Uri contentUri;
        if (activity.subtitles) {
            contentUri = MediaStore.Files.getContentUri("external", bucketIds[index]);
        } else {
            contentUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, bucketIds[index]);
        }
        // The URI travels as the intent's data, with RESULT as the action.
        activity.setResult(Activity.RESULT_OK, new Intent("RESULT", contentUri));
        activity.finish();
    }
}
