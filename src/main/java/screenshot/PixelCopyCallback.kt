package screenshot

import android.graphics.Bitmap
import android.os.HandlerThread
import android.view.PixelCopy
import android.view.PixelCopy.OnPixelCopyFinishedListener
import com.dradario.relaxoplayer.PlayerActivity
import com.dradario.relaxoplayer.utils.ScreenPixels
import timber.log.Timber

/**
 * Handles a [PixelCopy] result: passes the copied [bitmap] to [callback], or on missing source data
 * the last bitmap kept by [screenPixels], then stops [handlerThread].
 */
class PixelCopyCallback(val callback: ((Bitmap?) -> Unit), val bitmap: Bitmap, val screenPixels: ScreenPixels, val handlerThread: HandlerThread) : OnPixelCopyFinishedListener {

    override fun onPixelCopyFinished(copyResult: Int) {

        if (copyResult == PixelCopy.SUCCESS) {
            callback(bitmap)
        } else if (copyResult == PixelCopy.ERROR_SOURCE_NO_DATA) {
            Timber.e("error pixelcopy no data, trying other")
            Timber.e("error pixelcopy no data, actually maybe fallback to software rendering")
            if (!PlayerActivity.playbackLocked) {
                PlayerActivity.desiredDecoderPriority = 2
            }

            if (screenPixels.capturing) {
                Timber.e("snap me off a piece brah")
                screenPixels.snapPending = true

            }
            val lastBitmap = screenPixels.lastBitmap
            if (lastBitmap != null) {
                callback(lastBitmap)
            } else {
                callback(null)
            }
            // Cleared after handing it out, so a kept bitmap reaches the callback at most once.
            screenPixels.lastBitmap = null

        } else {

            // Other failures pass null to callback, so the caller gets no bitmap for this copy.
            Timber.e("error pixel copyResult $copyResult ")
            callback(null)

        }
        // Runs for every result, including other failures, so the handler
        // thread stops after each copy attempt.
        handlerThread.quitSafely()
    }
}
