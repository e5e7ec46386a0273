/*
 * Lets the user pick a video, or a subtitle file when the SUBTITLES extra is set, from the device
 * media store. onCreate reads the intent extras, checks or requests the read permission and calls
 * showChooser, which onRequestPermissionsResult also calls after a grant. showChooser lists either
 * media buckets, when no BUCKET_ID extra was given, or the files in that bucket, using
 * queryColumnMap and wiring click and cancel listeners. A RESULT_OK with data in onActivityResult
 * is passed back as this activity's result and it finishes; any other result shows the chooser
 * again.
 */
package com.dradario.relaxoplayer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MediaStoreChooserActivity extends Activity {

	public static final int PERMISSION_REQUEST_CODE = 0;
	/**
	 * Null unless the intent carries BUCKET_ID; a non-null value makes showChooser list files
	 * instead of buckets.
	 */
	public Integer bucketId;
	public boolean subtitles;
	public String title;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if (intent.hasExtra("BUCKET_ID")) {
			bucketId = intent.getIntExtra("BUCKET_ID", Integer.MIN_VALUE);
		}
		subtitles = intent.getBooleanExtra("SUBTITLES", false);
		title = intent.getStringExtra("TITLE");

		final String targetSdkPermission;
		// Android 13 and up with targetSdk 33 or higher asks for READ_MEDIA_VIDEO; any other setup
		// falls back to WRITE_EXTERNAL_STORAGE.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
				getApplicationContext().getApplicationInfo().targetSdkVersion >= 33) {
			targetSdkPermission = Manifest.permission.READ_MEDIA_VIDEO;
		} else {
			targetSdkPermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		}

		if (checkSelfPermission(targetSdkPermission) == PackageManager.PERMISSION_GRANTED) {
			showChooser();
		} else {
			requestPermissions(new String[]{targetSdkPermission}, PERMISSION_REQUEST_CODE);
		}
	}

	@Override
	public final void onRequestPermissionsResult(int requestCode, String[] permissions,
												 int[] grantResults) {
		if (requestCode == PERMISSION_REQUEST_CODE) {
			// A denial, or empty results from a cancelled request, shows nothing and leaves the
			// activity open.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				showChooser();
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or one with no data reopens the chooser instead of finishing.
		if (resultCode == RESULT_OK && data != null) {
			setResult(RESULT_OK, data);
			finish();
		} else {
			showChooser();
		}
	}

	public final LinkedHashMap<Integer, String> queryColumnMap(String keyColumn, String valueColumn,
														  String whereClause) {
		// Subtitle mode queries the general files table, since subtitle files are not rows of the
		// video table.
		Uri baseUri = MediaStore.Video.Media.getContentUri("external");
		if (subtitles) baseUri = MediaStore.Files.getContentUri("external");

		// The first non-null value per id wins and later rows with the same id are skipped, so a
		// bucket holding many files appears once.
		final HashMap<Integer, String> columnMap = new HashMap<>();

		try (Cursor cursor = getContentResolver().query(baseUri,
				new String[]{keyColumn, valueColumn}, whereClause,
				null, null)) {
			if (cursor != null && cursor.moveToFirst()) {
				int iKeyColumn = cursor.getColumnIndex(keyColumn);
				int iValueColumn = cursor.getColumnIndex(valueColumn);
				do {
					int id = cursor.getInt(iKeyColumn);
					String value = cursor.getString(iValueColumn);
					if (value != null && !columnMap.containsKey(id))
						columnMap.put(id, value);
				} while (cursor.moveToNext());
			}
		}

		// Sorted with FileNameComparator(1) and copied into a LinkedHashMap, so iteration order,
		// and hence dialog order, follows that sort.
		List<Map.Entry<Integer, String>> list = new LinkedList<>(columnMap.entrySet());
		Collections.sort(list, new FileNameComparator(1));
		LinkedHashMap<Integer, String> temp = new LinkedHashMap<>();
		for (Map.Entry<Integer, String> item : list) temp.put(item.getKey(), item.getValue());

		return temp;
	}

	public final void showChooser() {
		if (bucketId == null) {
			String where = subtitles ?
					MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_SUBTITLE
					: "";
			HashMap<Integer, String> map = queryColumnMap(MediaStore.Video.VideoColumns.BUCKET_ID,
					MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME, where);
			// keySet and values of one LinkedHashMap iterate in the same order, so bucketIds[k] is
			// the id of buckets[k] for the click listener.
			final Integer[] bucketIds = map.keySet().toArray(new Integer[0]);
			final String[] buckets = map.values().toArray(new String[0]);

			final AlertDialog.Builder alert;
			// With no buckets the dialog shows only a message, but it still gets the same cancel
			// listener.
			if (map.size() == 0) {
				alert = new AlertDialog.Builder(this);
				alert.setMessage(R.string.mediastore_empty);
			} else {
				alert = new AlertDialog.Builder(this, R.style.MediaStoreChooserDialog);
				alert.setTitle(getString(R.string.choose_file));
				alert.setItems(buckets, new BucketChooserClickListener(this, bucketIds, buckets));
			}
			alert.setOnCancelListener(new FinishOnCancelListener(this, 1));
			alert.show();
		} else {
			// Example: bucketId 42 in subtitle mode gives "bucket_id=42 AND media_type=" followed
			// by the subtitle media type constant.
			String where = MediaStore.Video.VideoColumns.BUCKET_ID + "=" + bucketId;
			where = subtitles ?
					where + " AND " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_SUBTITLE
					: where;
			HashMap<Integer, String> map = queryColumnMap(MediaStore.Video.VideoColumns._ID,
					MediaStore.Video.VideoColumns.DISPLAY_NAME, where);
			// fileIds[k] is the id of files[k], the same ordering rule as for buckets.
			final Integer[] fileIds = map.keySet().toArray(new Integer[0]);
			final String[] files = map.values().toArray(new String[0]);

			AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.MediaStoreChooserDialog);
			if (title != null) alert.setTitle(title);
			alert.setItems(files, new MediaPickClickListener(this, fileIds));
			alert.setOnCancelListener(new FinishOnCancelListener(this, 0));
			alert.show();
		}
	}
}
