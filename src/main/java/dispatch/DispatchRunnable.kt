/*
 * DispatchRunnable stores an integer selector and two untyped values and defers a single call
 * until run() executes. run() uses kind to pick one case, casts target and argument to the types
 * that case expects, and makes one call or throws. Every case is chosen by kind alone, so the
 * creator must pair kind with values of the matching types.
 */
package dispatch

import android.content.Context
import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.media.AudioTrack
import android.util.Log
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.strictmode.FragmentStrictMode
import androidx.fragment.app.strictmode.Violation
import androidx.media3.common.SimpleBasePlayer
import androidx.media3.common.VideoSize
import androidx.media3.common.util.ConditionVariable
import androidx.media3.common.util.NetworkTypeObserver
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.video.VideoRendererEventListener
import androidx.media3.exoplayer.video.spherical.SphericalGLSurfaceView
import androidx.profileinstaller.ProfileInstallerInitializer
import androidx.room.MultiInstanceInvalidationClient
import androidx.room.`MultiInstanceInvalidationClient$callback$1`
import androidx.room.TransactionExecutor
import androidx.window.layout.SidecarWindowBackend
import androidx.window.layout.WindowLayoutInfo
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture

/** A [Runnable] that runs one of several deferred calls, selected by [kind], on [target] with [argument].  */
class DispatchRunnable(
        val kind: Int,
        val target: Any?,
        val argument: Any?,
) : Runnable {
    /**
     * The casts run before any call, so a target or argument of the wrong type throws from run()
     * and the selected call never happens.
     */
    override fun run() {
        when (kind) {
            // The Typeface cast is nullable, so a null argument is passed through unchanged.
            0 -> (target as ResourcesCompat.FontCallback).d(argument as Typeface?)
            1 -> {
                target as FragmentStrictMode.Policy
                argument as Violation
                throw NullPointerException()
            }
            2 -> {
                // The name cast is nullable, so a null target still logs, with the message ending
                // "in null".
                val fragmentName = target as String?
                val violation = argument as Violation
                Log.e("FragmentStrictMode", "Policy violation with PENALTY_DEATH in $fragmentName", violation)
                // The violation is rethrown rather than handled, so it leaves run() on whichever
                // thread executes this runnable.
                throw violation
            }
            // Cases 3 to 13 pass target first and argument second, each through a nullable cast,
            // so nulls reach the called method.
            3 -> SimpleBasePlayer.d(target as SimpleBasePlayer?, argument as ListenableFuture<*>?)
            4 -> NetworkTypeObserver.a(target as NetworkTypeObserver?, argument as NetworkTypeObserver.Listener?)
            5 -> Util.b(target as SettableFuture<*>?, argument as ListenableFuture<*>?)
            6 -> AudioRendererEventListener.EventDispatcher.e(
                    target as AudioRendererEventListener.EventDispatcher?,
                    argument as String?)
            7 -> DefaultAudioSink.a(target as AudioTrack?, argument as ConditionVariable?)
            8 -> VideoRendererEventListener.EventDispatcher.d(
                    target as VideoRendererEventListener.EventDispatcher?,
                    argument as Exception?)
            9 -> VideoRendererEventListener.EventDispatcher.f(
                    target as VideoRendererEventListener.EventDispatcher?,
                    argument as VideoSize?)
            10 -> VideoRendererEventListener.EventDispatcher.g(
                    target as VideoRendererEventListener.EventDispatcher?,
                    argument as String?)
            11 -> SphericalGLSurfaceView.b(target as SphericalGLSurfaceView?, argument as SurfaceTexture?)
            12 -> ProfileInstallerInitializer.c(target as ProfileInstallerInitializer?, argument as Context?)
            13 -> `MultiInstanceInvalidationClient$callback$1`.W(
                    target as MultiInstanceInvalidationClient?,
                    argument as Array<String>?)
            // The order is reversed here: target is cast to the Runnable and argument to the
            // executor.
            14 -> TransactionExecutor.a(target as Runnable?, argument as TransactionExecutor?)
            else -> {
                // Any kind outside 0 to 14, negative values included, reaches this branch; both
                // casts are to non-null types, so a null target or argument throws before accept
                // runs.
                val wrapper = target as SidecarWindowBackend.WindowLayoutChangeCallbackWrapper
                val newLayoutInfo = argument as WindowLayoutInfo
                wrapper.c.accept(newLayoutInfo)
            }
        }
    }
}
