/*
 * Deletes logo rows matching a name and two bounds on a background coroutine, then reports
 * completion on the main thread.
 */
package com.dradario.relaxoplayer.utils

import com.dradario.relaxoplayer.LogNukeAction
import com.dradario.relaxoplayer.logoroomdb.MyLogoDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RoomAsyncHelper(private val database: MyLogoDatabase) {
	fun nukeLogos(whoFor: String, startValue: Float, endValue: Float, callback: LogNukeAction) {
		// Each call builds its own scope, so the work is not cancelled with any caller's
		// lifecycle.
		CoroutineScope(Dispatchers.IO).launch {
			database.getMyLogoDao().deleteByNameAndScale(whoFor, startValue, endValue)
			// The callback runs only after the delete returns; if the delete throws, it is never
			// called.
			withContext(Dispatchers.Main) {
				callback()
			}
		}
	}
}
