/*
 * Captures screen pixels in two ways: by mirroring the display through a MediaProjection virtual
 * display into an ImageReader, or by reading one View's contents directly. Call setHandler and
 * setMediaProjectionManager before registerMediaProjection, because the projection lookup, the
 * stop callback and the image listener all use them. After registration, each frame of the virtual
 * display reaches ImageAvailableListener on that handler. Only a frame that arrives while
 * snapPending is set becomes a Bitmap, which is kept in lastBitmap and written as JPEG files.
 * captureView instead reports through a ScreenshotProcessor callback, and mediaProjection sits in
 * the companion object, so every instance shares it.
 */
package com.dradario.relaxoplayer.utils

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.view.Display
import android.view.PixelCopy
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import androidx.media3.common.util.UnstableApi
import com.dradario.relaxoplayer.ScreenshotProcessor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import screenshot.PixelCopyCallback
import timber.log.Timber
import java.io.File
import java.io.FileOutputStream

@UnstableApi class ScreenPixels {
    private var projectionManager: MediaProjectionManager? = null
    var imageReader: ImageReader? = null
    private var handler: Handler? = null
    private var display: Display? = null
    var virtualDisplay: VirtualDisplay? = null
    private var density = 0
    private var displayWidth = 0
    private var displayHeight = 0
    // TODO: these aren't for switching it off, its for detecting the projection being turned off. maybe nothing we can do about that.
    var capturing = false
    /**
     * Set this to request one snapshot; the listener clears it on the first non-null frame it
     * converts.
     */
    var snapPending = false


    /**
     * Runs on the handler given at registration; the handler!! here throws if setHandler was never
     * called.
     */
    inner class MediaProjectionStopCallback : MediaProjection.Callback() {
        override fun onStop() {
            Timber.e("ScreenCapture stopping projection. did ${imageCounter}")
            capturing = false
            handler!!.post(
                ScreenCaptureCleanup(this@ScreenPixels, this)
            )
        }
    }

    inner class ImageAvailableListener : ImageReader.OnImageAvailableListener {
        override fun onImageAvailable(reader: ImageReader) {

             // Reset to 0 at registration and logged on every 100th frame.
             imageCounter++
             if (imageCounter % 100 == 0) {
               Timber.e(("imageAvailabilityCounter: $imageCounter"))
              }
            var image: Image? = null
            try {
                // acquireLatestImage drops older queued frames. The reader holds at most 2 images,
                // so the close in the finally block is what keeps new frames coming.
                image = reader.acquireLatestImage()

                if (snapPending && image != null) {
                    snapPending = false
                    Timber.e("onsnappage imageAvailabilityCounter: $imageCounter")

                    Timber.e("got an image der new way: ${image.format}")
                    val planes = image.planes
                    val buffer = planes[0].buffer

                    Timber.e(("plane buffer: ${buffer.limit()}"))

                    val pixelStride = planes[0].pixelStride
                    val rowStride = planes[0].rowStride
                    // rows may be padded beyond the visible width
                    val rowPadding = rowStride - pixelStride * displayWidth

                    val bitmap = Bitmap.createBitmap(
                        displayWidth + rowPadding / pixelStride,
                        displayHeight,
                        Bitmap.Config.ARGB_8888,
                    )
                    bitmap.copyPixelsFromBuffer(buffer)

                    // runBlocking holds the handler thread until the file is written; only opening
                    // and closing the stream move to Dispatchers.IO.
                    runBlocking { launch {
                        saveJpg(bitmap, "testingvirtualdisplay")
                    } }
                    // The immutable copy survives the recycle below, so lastBitmap stays usable.
                    val solidBm = bitmap.copy(Bitmap.Config.ARGB_8888, false)
                    lastBitmap = solidBm

                    runBlocking { launch {
                        saveJpg(solidBm, "testingconversion")
                    } }

                    bitmap.recycle()
                }
            } catch (e: Exception) {
                // Any failure, including a failed save, is only printed; the image is still
                // closed.
                e.printStackTrace()
            }
            finally {
                if (image != null) {
                    image!!.close()
                }

            }

        }
    }

    /**
     * If getMediaProjection returns null, or no manager was set, nothing is changed and capturing
     * stays false.
     */
    fun registerMediaProjection(
        resultCode: Int,
        data: Intent,
        density: Int,
        win: Display
    ) {
        Timber.e("doFullRegisterMediaProj")
        mediaProjection =
            projectionManager?.getMediaProjection(resultCode, data)
        if (mediaProjection != null) {
            Timber.e("got the sMediaProjection set by a non-null mProjectionManager, ")

            this.density = density
            this.display = win

            val size = Point()
            display!!.getSize(size)
            displayWidth = size.x
            displayHeight = size.y
            Timber.e("the display size: ${displayWidth} ${displayHeight}")

            imageReader =
                ImageReader.newInstance(displayWidth, displayHeight, PixelFormat.RGBA_8888, 2)
            // The stop callback is registered before the virtual display is created, so a stop is
            // always reported through it.
            mediaProjection!!.registerCallback(MediaProjectionStopCallback(), handler)
            virtualDisplay = mediaProjection!!.createVirtualDisplay(
                "Capture",
                displayWidth,
                displayHeight,
                this.density,
                VIRTUAL_DISPLAY_FLAGS,
                imageReader!!.surface,
                null,
                handler
            )
            imageReader!!.setOnImageAvailableListener(
                ImageAvailableListener(),
                handler
            )

            capturing = true
            imageCounter = 0
        }
    }

    fun setHandler(h: Handler) {
        handler = h
    }

    fun setMediaProjectionManager(med: MediaProjectionManager) {
        projectionManager = med
    }

    companion object {
        var mediaProjection: MediaProjection? = null

        /* there are more, including ones for private display stuff we don't want */
        private const val VIRTUAL_DISPLAY_FLAGS =
            DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC or DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY
    }

    private var buffers = ArrayList<Any>()
    var lastBitmap: Bitmap? = null
    private var imageCounter = 0

    /**
     * Zero-size views report null at once. The RGB_565 bitmap is filled only on the SurfaceView
     * path.
     */
    fun captureView(view: View, callback: ScreenshotProcessor) {
        val bitmap: Bitmap

        if (view.width <= 0 || view.height <= 0) {
            Timber.e("bad surface grab - caught an inbetween grab after surface killed i suppose.")
            callback.invoke(null)
            return
        }
        bitmap = Bitmap.createBitmap(
            view.width,
            view.height, Bitmap.Config.RGB_565
        )

        try {
            if (view is TextureView) {
                Timber.d("attempt TextureView bitmap pull direct")
                // TextureView supplies its own bitmap, so the one created above goes unused here.
                callback.invoke(view.bitmap)
            } else if (view is SurfaceView) {
                Timber.d("attempt surface bitmap pull PixelCopy")
                // Each SurfaceView capture starts its own thread. It is quit here only if the
                // request throws; otherwise it goes to PixelCopyCallback together with the bitmap.
                val handlerThread = HandlerThread("PixelCopier")
                handlerThread.start()
                try {
                    PixelCopy.request(
                        view,
                        bitmap, PixelCopyCallback(callback, bitmap, this, handlerThread),
                        Handler(handlerThread.looper)
                    )
                } catch (e: Exception) {
                    handlerThread.quitSafely()
                    throw e
                }
            } else {
                Timber.d("attempt fallback View bitmap draw cache")
                callback.invoke(view.getDrawingCache())
            }
        } catch (e: IllegalArgumentException) {
            callback.invoke(null)
            e.printStackTrace()
        } catch (ee: Exception) {
            callback.invoke(null)
            ee.printStackTrace()
        }
    }

    fun getMediaProjectionManager(): MediaProjectionManager? {
        return projectionManager
    }

    /**
     * path is a bare file name. The file is written to the public Downloads folder with a .jpg
     * extension, and an existing file is truncated.
     */
    suspend fun saveJpg(bitmap: Bitmap,path: String){
        val fos = withContext(Dispatchers.IO) {
            FileOutputStream(File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS
            ).toString() + File.separator + path + ".jpg"))
        }
        // Compression at quality 80 runs on the caller's thread, not on Dispatchers.IO.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos)
        withContext(Dispatchers.IO) {
            fos.close()
        }

    }
}
