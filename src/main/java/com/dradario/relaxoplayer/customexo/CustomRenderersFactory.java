/*
 * Builds the ExoPlayer renderer list: video renderers first, then audio, then text, metadata and
 * camera-motion renderers, with optional decoder extensions loaded by reflection according to
 * rendererMode. In siphon mode, the audio renderer hands decoded buffers to AudioSiphonListener,
 * which fills accumulatedBuffer and, once it holds a whole chunk, copies it into chunkBuffer and
 * posts convertRunnable to a background HandlerThread. That runnable resamples the chunk with SSRC
 * from sampleRate and passes the bytes to parsingFinishedListener. The flags sendPending,
 * lastConvertTimeMs and doubleUpDownsample are shared between the listener and the conversion
 * thread. audioHandler must exist before the first siphon callback, so appendAudioRenderers starts
 * the thread when it wires up a siphon.
 */
package com.dradario.relaxoplayer.customexo;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.widget.Toast;

import androidx.media3.common.Format;
import androidx.media3.common.util.Log;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.decoder.av1.Libgav1VideoRenderer;
import androidx.media3.decoder.ffmpeg.AudioSiphon;
import androidx.media3.decoder.ffmpeg.FfmpegAudioRenderer;
import androidx.media3.decoder.ffmpeg.FfmpegVideoRenderer;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.audio.AudioCapabilities;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.mediacodec.DefaultMediaCodecAdapterFactory;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.metadata.MetadataOutput;
import androidx.media3.exoplayer.metadata.MetadataRenderer;
import androidx.media3.exoplayer.text.TextOutput;
import androidx.media3.exoplayer.text.TextRenderer;
import androidx.media3.exoplayer.video.VideoRendererEventListener;
import androidx.media3.exoplayer.video.spherical.CameraMotionRenderer;

import com.dradario.relaxoplayer.PlayerActivity;
import com.dradario.relaxoplayer.RelaxHelpers;
import com.dradario.relaxoplayer.player.Parser;
import com.dradario.relaxoplayer.utils.SSRC;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import timber.log.Timber;

/**
 * Factory passed to ExoPlayer; createRenderers is the entry point and reads the public fields each
 * time it runs, so changes to them only apply to renderers built afterwards.
 */
@UnstableApi
public class CustomRenderersFactory implements RenderersFactory {
    /**
     * Joining time given to every video renderer; the constructor sets it to 19000 ms.
     */
    public long allowedJoiningTimeMs;
    public final Context context;
    public final DefaultMediaCodecAdapterFactory mediaCodecAdapterFactory;
    /**
     * Chooses the renderer set: 0 uses media codec renderers only; 2 inserts extensions ahead of
     * the media codec renderer; other values except 3, 4 and 5 append them after it; 4 builds only
     * extension renderers; 3 and 5 are mapped in createRenderers.
     */
    public int rendererMode;
    public MediaCodecSelector mediaCodecSelector;
    public int playerNum;
    /**
     * Never assigned here, so it keeps Java's default of false when passed to the video renderer.
     */
    public boolean decoderFallbackEnabled;
    /**
     * Duration of the last SSRC run. From 6100 ms upward, the listener stops copying audio and
     * drops the next chunk, then resets the value to 0.
     */
    public volatile int lastConvertTimeMs = 0;
    /**
     * Set after one slow conversion so the next run is not dropped by the check in
     * convertRunnable; any later run clears it, so at most one run is forced in a row.
     */
    public volatile boolean doubleUpDownsample = false;
    /**
     * Initial sizes only; the first buffer after onBufferGatheringStarted replaces both arrays
     * with sizes derived from the incoming buffer size.
     */
    public byte[] accumulatedBuffer = new byte[412416 * 2];
    public volatile byte[] chunkBuffer = new byte[410112 * 2];
    /**
     * Number of incoming buffers copied into the current chunk; reset at each chunk boundary and
     * at each new format.
     */
    public int bufferIndex = 0;
    public int chunkCount = 0;
    public Handler audioHandler;
    public HandlerThread audioThread;
    /**
     * Input rate handed to SSRC, replaced by the format's rate when gathering starts.
     */
    public int sampleRate = 48000;
    public Parser.ParsingFinishedListener parsingFinishedListener;
    public boolean firstRun = true;
    public boolean siphonMode = false; // set from the constructor

    /**
     * True while a conversion is in flight. It stops the listener from posting another chunk, and
     * clearing it from appendAudioRenderers discards the result of a conversion already running.
     */
    public volatile boolean sendPending = false;

    /**
     * Runs on audioThread: it may drop the chunk, resamples the current chunkBuffer, records the
     * duration, and delivers the output only if sendPending is still set.
     */
    public Runnable convertRunnable = new Runnable() {
        @Override
        public void run() {
            ++chunkCount;
            final long startTime = System.currentTimeMillis();
            // A slow previous run drops this chunk unless the run is forced, e.g.
            // lastConvertTimeMs 7000 with the flag clear returns here and resets the value to 0.
            if (lastConvertTimeMs > 6100 && !doubleUpDownsample) {
                Timber.d("too slow last time... dropping this chunk" + chunkCount);
                lastConvertTimeMs = 0;
                return;
            }

            if (doubleUpDownsample) {
                Timber.e("forced double up downsample to take place_" + chunkCount);
            }

            sendPending = true;
            // Takes a local reference because the listener may put a new array into chunkBuffer
            // while this run is still reading.
            final byte[] chunk = chunkBuffer;
            final ByteArrayInputStream inNonAudioSiphon = new ByteArrayInputStream(chunk);
            // Sized to the input as its initial capacity; the stream grows if SSRC writes more.
            final ByteArrayOutputStream outNonAudioSiphon = new ByteArrayOutputStream(chunk.length);
            final DataInputStream dataIn = new DataInputStream(inNonAudioSiphon);
            final DataOutputStream dataOut = new DataOutputStream(outNonAudioSiphon);
            try {
                // resample the accumulated chunk from sampleRate into dataOut
                new SSRC(sampleRate, chunk.length, dataIn, dataOut);
            } catch (Exception e) {
                // After a failure the run continues, and whatever bytes were written so far are
                // still delivered below.
                Timber.e("error with audio convert");
                e.printStackTrace();
            }
            long endTime = System.currentTimeMillis();
            long duration = endTime - startTime;
            // A run over 6100 ms forces the next one. For example, a 7000 ms run sets the flag and
            // records 7000; the listener then skips copying and drops one chunk, resets the time
            // to 0, and posts the following chunk, which converts with the flag set.
            if (duration > 6100 && !doubleUpDownsample) {
                Timber.e("testing hacks to allow consecutive back-to-back chunks of sounds rather than jutters");
                doubleUpDownsample = true;
            } else {
                doubleUpDownsample = false;
            }

            lastConvertTimeMs = (int) duration;

            // Cleared by appendAudioRenderers during a renderer rebuild, so output from a chunk
            // started before the rebuild is not sent to the new renderers' listener.
            if (sendPending) {
                parsingFinishedListener.onParsingFinished(playerNum, outNonAudioSiphon.toByteArray());
            } else {
                Log.i("CustomRenderersFactory", "refused to send package, should only happen upon new codec init and old chunk still converting");
            }
            sendPending = false;
            // Logs only every tenth chunk to limit log volume.
            if (chunkCount % 10 == 0) {
                Log.d("CustomRenderersFactory", chunkCount + "_converted accumulated buffer into 4.5s sound chunks in " + duration + " mseconds - without blocking the thread");
            }
        }
    };

    /**
     * Creates a new factory for {@link RenderersFactory}.
     *
     * @param context The {@link Context}.
     */
    public CustomRenderersFactory(Context context, int playerNumFromExoPlayer, boolean siphonModeFromExoPlayer) {
        // The same context is later cast to Parser.ParsingFinishedListener in createRenderers, so
        // it must implement that interface or a ClassCastException follows.
        this.context = context;
        mediaCodecAdapterFactory = new DefaultMediaCodecAdapterFactory();
        rendererMode = 0; // extension renderers off
        // 19 seconds, used as allowedVideoJoiningTimeMs for all video renderers.
        allowedJoiningTimeMs = 19 * 1000L;
        mediaCodecSelector = MediaCodecSelector.DEFAULT;
        playerNum = playerNumFromExoPlayer;
        siphonMode = siphonModeFromExoPlayer;
        firstRun = true;
    }

    /** Quits the previous conversion thread and starts a new background-priority one with its handler. */
    private void startAudioThread() {
        // quitSafely still runs messages that are already due on the old looper; the new handler
        // replaces audioHandler, so all later posts go to the fresh thread.
        if (audioThread != null) {
            audioThread.quitSafely();
        }
        audioThread = new HandlerThread("audioThread", Process.THREAD_PRIORITY_BACKGROUND);
        audioThread.start();
        audioHandler = new Handler(audioThread.getLooper());
    }

    /**
     * Adds audio renderers to out. In siphon mode it also resets the conversion pipeline, because
     * the new renderer will feed the same shared buffers and flags.
     */
    public final void appendAudioRenderers(
            Context context,
            int extensionRendererMode,
            MediaCodecSelector mediaCodecSelector,
            DefaultAudioSink audioSink,
            Handler eventHandler,
            AudioRendererEventListener eventListener,
            ArrayList<Renderer> out,
            Parser.ParsingFinishedListener parsingFinishedListener,
            int numPlayer) {

        // Renderer priority follows the order in which renderers are added.
        Log.i("CustomRenderersFactory", "buildAudioRenderers. player num: " + playerNum);
        Log.i("CustomRenderersFactory", "intending to stop any residual currently packaging sound chunks from sending along.");
        // Cancels delivery of any conversion still running from the previous renderers.
        sendPending = false;

        if (extensionRendererMode != 4) {
            // always added unless mode 4 leaves the audio to the extensions
            Log.i("CustomRenderersFactory", "doSiphon " + siphonMode);
            Log.i("CustomRenderersFactory", "siphonMode 1");
            // With the siphon listener attached, decoded audio also reaches onBufferGathered, so
            // the chunking and conversion path is active.
            if (siphonMode) {
                if (extensionRendererMode == 0) {
                    // Mode 0 builds no FFmpeg renderer, so the conversion thread is set up here.
                    this.parsingFinishedListener = parsingFinishedListener;
                    // Drops a queued but unstarted conversion before its thread is replaced.
                    if (audioHandler != null) {
                        audioHandler.removeCallbacks(convertRunnable);
                    }
                    startAudioThread();
                }
                out.add(new CustomMediaCodecAudioRenderer(
                        context,
                        this.mediaCodecAdapterFactory,
                        mediaCodecSelector,
                        /* enableDecoderFallback= */ true,
                        eventHandler,
                        eventListener,
                        audioSink,
                        parsingFinishedListener,
                        new AudioSiphonListener(), // Add our custom audioSiphon
                        numPlayer));
            } else {
                out.add(new CustomMediaCodecAudioRenderer(
                        context,
                        this.mediaCodecAdapterFactory,
                        mediaCodecSelector,
                        /* enableDecoderFallback= */ true,
                        eventHandler,
                        eventListener,
                        audioSink,
                        parsingFinishedListener,
                        numPlayer));
            }
        }

        if (extensionRendererMode == 0) {
            // no extensions in this mode
            return;
        }
        // Insertion point for extensions. Example: one video renderer plus the media codec audio
        // renderer gives size 2; mode 2 lowers it to 1, so extensions go before the audio renderer
        // and push it to the end, while other modes append them.
        int extensionRendererIndex = out.size();
        if (extensionRendererMode == 2) {
            // extensions go before the media codec renderer
            extensionRendererIndex--;
        }

        // A ClassNotFoundException means the extension module is absent, so it is skipped; any
        // other failure aborts renderer creation. Incrementing the index keeps the load order:
        // MIDI, Opus, FLAC, then FFmpeg.
        try {
            // Load extensions dynamically using reflection
            Class<?> midiRendererClass = Class.forName("androidx.media3.decoder.midi.MidiRenderer");
            Renderer midiRenderer = (Renderer) midiRendererClass.getConstructor().newInstance();
            out.add(extensionRendererIndex++, midiRenderer);
            Log.i("DefaultRenderersFactory", "Loaded MidiRenderer.");
        } catch (ClassNotFoundException e) {
            // MIDI extension not found, ignore
        } catch (Exception e) {
            throw new RuntimeException("Error instantiating MIDI extension", e);
        }
        try {
            Class<?> libopusRendererClass = Class.forName("androidx.media3.decoder.opus.LibopusAudioRenderer");
            Renderer libopusRenderer =
                    (Renderer)
                            libopusRendererClass
                                    .getConstructor(Handler.class, AudioRendererEventListener.class, AudioSink.class)
                                    .newInstance(eventHandler, eventListener, audioSink);
            out.add(extensionRendererIndex++, libopusRenderer);
            Log.i("DefaultRenderersFactory", "Loaded LibopusAudioRenderer.");
        } catch (ClassNotFoundException e) {
            // Opus extension not found, ignore
        } catch (Exception e) {
            throw new RuntimeException("Error instantiating Opus extension", e);
        }
        try {
            Class<?> libflacRendererClass = Class.forName("androidx.media3.decoder.flac.LibflacAudioRenderer");
            Renderer libflacRenderer =
                    (Renderer)
                            libflacRendererClass
                                    .getConstructor(Handler.class, AudioRendererEventListener.class, AudioSink.class)
                                    .newInstance(eventHandler, eventListener, audioSink);
            out.add(extensionRendererIndex++, libflacRenderer);
            Log.i("DefaultRenderersFactory", "Loaded LibflacAudioRenderer.");
        } catch (ClassNotFoundException e) {
            // Flac extension not found, ignore
        } catch (Exception e) {
            throw new RuntimeException("Error instantiating FLAC extension", e);
        }

        // FFmpeg audio is referenced by class literal rather than looked up by name, so there is
        // no skip path; any failure throws.
        try {
            Log.i("CustomRenderersFactory", "cleanup residual siphon conversion from last run");

            if (audioHandler != null) {
                audioHandler.removeCallbacks(convertRunnable);
            }

            // Stored before the renderer can deliver buffers, because convertRunnable reads it on
            // the audio thread.
            this.parsingFinishedListener = parsingFinishedListener;
            Renderer ffmpegAudioRenderer;
            if (siphonMode) {
                Log.i("CustomRenderersFactory", "FfmpegAudioRenderer with siphon");
                ffmpegAudioRenderer =
                        FfmpegAudioRenderer.class
                                .getConstructor(Handler.class, AudioRendererEventListener.class, AudioSink.class, AudioSiphon.Listener.class)
                                .newInstance(eventHandler, eventListener, audioSink, new AudioSiphonListener()); // Add our custom audioSiphon
                // Started here because the siphon listener calls audioHandler as soon as gathering
                // starts, and a null handler would fail there.
                startAudioThread();
            } else {
                Log.i("CustomRenderersFactory", "FfmpegAudioRenderer without siphon");
                ffmpegAudioRenderer =
                        FfmpegAudioRenderer.class
                                .getConstructor(Handler.class, AudioRendererEventListener.class, AudioSink.class)
                                .newInstance(eventHandler, eventListener, audioSink);
            }
            out.add(extensionRendererIndex++, ffmpegAudioRenderer);

            Log.i("CustomRenderersFactory", "Loaded pre-built FfmpegAudioRenderer.");
        } catch (Exception e) {
            throw new RuntimeException("Error instantiating FFmpeg extension", e);
        }
    }

    /**
     * Adds video renderers to out, using the same mode and insertion-index rules as
     * appendAudioRenderers.
     */
    public final void appendVideoRenderers(
            Context context,
            int extensionRendererMode,
            MediaCodecSelector mediaCodecSelector,
            boolean enableDecoderFallback,
            Handler eventHandler,
            VideoRendererEventListener eventListener,
            long allowedVideoJoiningTimeMs,
            ArrayList<Renderer> out) {
        // Every mode except 4 gets the custom media codec renderer first, using the shared adapter
        // factory.
        if (extensionRendererMode != 4) {
            // mode 4 leaves the video to the extensions

            MyCustomMediaCodecVideoRenderer mediaCodecRenderer = new MyCustomMediaCodecVideoRenderer(
                    context,
                    mediaCodecAdapterFactory,
                    mediaCodecSelector,
                    allowedVideoJoiningTimeMs,
                    enableDecoderFallback,
                    eventHandler,
                    eventListener,
                    500,
                    /* deviceNeedsNoPostProcessWorkaround= */ false
            );

            Log.i("CustomRenderersFactory", "MyCustomMediaCodecVideoRenderer loaded ");
            out.add(mediaCodecRenderer);
        }
        if (extensionRendererMode == 0) {
            return;
        }
        // Same rule as for audio: in mode 2 the extensions are inserted before the media codec
        // renderer.
        int extensionRendererIndex = out.size();
        if (extensionRendererMode == 2) {
            // extensions go before the media codec renderer
            extensionRendererIndex--;
        }


        // Each reflective lookup passes the joining time, event handler, listener and the int 50
        // to a four-argument constructor.
        try {
            // Load extensions dynamically using reflection

            Class<?> libvpxVideoRendererClass = Class.forName("androidx.media3.decoder.vp9.LibvpxVideoRenderer");
            Renderer libvpxVideoRenderer =
                    (Renderer)
                            libvpxVideoRendererClass
                                    .getConstructor(
                                            long.class, Handler.class, VideoRendererEventListener.class, int.class)
                                    .newInstance(allowedVideoJoiningTimeMs, eventHandler, eventListener, 50);
            out.add(extensionRendererIndex++, libvpxVideoRenderer);
            Log.i("CustomRenderersFactory", "Loaded LibvpxVideoRenderer.");
        } catch (ClassNotFoundException e) {
            // VP9 extension not found, ignore
        } catch (Exception e) {
            throw new RuntimeException("Error instantiating VP9 extension", e);
        }
        try {
            Class<?> libgav1VideoRendererClass = Class.forName("androidx.media3.decoder.av1.Libgav1VideoRenderer");
            int maxDecodedFrames = Libgav1VideoRenderer.THREAD_COUNT_AUTODETECT; // Automatically determine the number of threads
            Renderer libgav1VideoRenderer =
                    (Renderer)
                            libgav1VideoRendererClass
                                    .getConstructor(
                                            long.class, Handler.class, VideoRendererEventListener.class, int.class)
                                    .newInstance(allowedVideoJoiningTimeMs, eventHandler, eventListener, 50);
            out.add(extensionRendererIndex++, libgav1VideoRenderer);
            Log.i("CustomRenderersFactory", "Loaded Libgav1VideoRenderer.");
        } catch (ClassNotFoundException e) {
            // AV1 extension not found, ignore
        } catch (Exception e) {
            throw new RuntimeException("Error instantiating AV1 extension", e);
        }
        // Unlike the other extensions, a missing FFmpeg video class shows a toast before
        // continuing, and any other failure shows a toast and then throws.
        try {
            Class<?> ffmpegVideoRendererClass = Class.forName("androidx.media3.decoder.ffmpeg.FfmpegVideoRenderer");
            int threadCount = FfmpegVideoRenderer.b;
            Renderer ffmpegVideoRenderer =
                    (Renderer)
                            ffmpegVideoRendererClass
                                    .getConstructor(
                                            long.class, Handler.class, VideoRendererEventListener.class, int.class)
                                    .newInstance(allowedVideoJoiningTimeMs, eventHandler, eventListener, 50);
            out.add(extensionRendererIndex++, ffmpegVideoRenderer);
            Log.i("CustomRenderersFactory", "Loaded ffmpegVideoRenderer.");
        } catch (ClassNotFoundException e) {
            Toast.makeText(context, "ffmpegvideo extension class not found", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(context, "Error instantiating ffmpegvideo extension", Toast.LENGTH_SHORT).show();
            throw new RuntimeException("Error instantiating ffmpegvideo extension", e);
        }
    }

    /**
     * Renderer priority follows list order: video, audio, text, metadata, camera motion.
     */
    @Override
    public Renderer[] createRenderers(
            Handler eventHandler,
            VideoRendererEventListener videoRendererEventListener,
            AudioRendererEventListener audioRendererEventListener,
            TextOutput textRendererOutput,
            MetadataOutput metadataRendererOutput) {
        ArrayList<Renderer> renderers = new ArrayList<>();
        Log.e("CustomRenderersFactory", " creating renderer, siphonMode." + 1 + ", extentionrendmode" + rendererMode);
        // Mode 3 builds no video renderers, mode 5 builds the media codec video renderer only, and
        // every other mode passes rendererMode through.
        if (rendererMode == 3) {
            // no video renderers in this mode
        } else if (rendererMode != 5) {
            appendVideoRenderers(
                    context,
                    rendererMode,
                    mediaCodecSelector,
                    decoderFallbackEnabled,
                    eventHandler,
                    videoRendererEventListener,
                    allowedJoiningTimeMs,
                    renderers);
        } else {
            // mode 5 uses the media codec video renderer only
            appendVideoRenderers(
                    context,
                    0,
                    mediaCodecSelector,
                    decoderFallbackEnabled,
                    eventHandler,
                    videoRendererEventListener,
                    allowedJoiningTimeMs,
                    renderers);
        }

        // Built again on every call, with float output and AudioTrack playback parameters turned
        // off.
        DefaultAudioSink audioSink = new DefaultAudioSink.Builder()
                .setAudioCapabilities(AudioCapabilities.getCapabilities(context))
                .setEnableFloatOutput(false) // Disable float output
                .setEnableAudioTrackPlaybackParams(false) // Disable playback parameters
                // offloading stays off: media3 1.2 dropped setOffloadMode and leaves it off by default
                .build();

        if (audioSink != null) {
            // Modes 3, 4 and 5 pass 4, so the media codec audio renderer is left out and only
            // extension audio renderers are added, FFmpeg included.
            if (rendererMode == 3 || rendererMode == 4 || rendererMode == 5) {
                appendAudioRenderers(context, 4, mediaCodecSelector, audioSink,
                        eventHandler, audioRendererEventListener, renderers, (Parser.ParsingFinishedListener) context, playerNum);
            } else {
                appendAudioRenderers(
                        context,
                        rendererMode,
                        mediaCodecSelector,
                        audioSink,
                        eventHandler,
                        audioRendererEventListener,
                        renderers,
                        (Parser.ParsingFinishedListener) context,
                        playerNum);
            }
        }

        // Text and metadata output are delivered on the event handler's looper.
        renderers.add(
                new TextRenderer(textRendererOutput, eventHandler.getLooper()));
        renderers.add(
                new MetadataRenderer(metadataRendererOutput, eventHandler.getLooper()));
        renderers.add(new CameraMotionRenderer());
        Log.i("CustomRenderersFactory", " all renderers created. player num: " + playerNum + " vidRendMode: " + rendererMode);
        return renderers.toArray(new Renderer[0]);
    }

    /**
     * Gathers the small decoded buffers into fixed-size chunks and schedules their conversion on
     * audioThread.
     */
    public final class AudioSiphonListener implements AudioSiphon.Listener {
        @Override
        public void onBufferGathered(ByteBuffer byteBuffer) {
            // While PlayerActivity.logoMatchPending is set, the buffer is ignored and bufferIndex
            // does not advance.
            if (!PlayerActivity.logoMatchPending) {
                // Works on a duplicate so that reading the bytes does not move the caller's buffer
                // position.
                final ByteBuffer duplicatedByteBuffer = byteBuffer.duplicate();

                if (duplicatedByteBuffer == null) {
                    return;
                }

                int bufferSize = duplicatedByteBuffer.remaining();

                // Sizes the chunk to a whole number of incoming buffers. Example: bufferSize 4096
                // gives 200 buffers, or 819200 bytes; bufferSize 3000 gives 273 buffers, or 819000
                // bytes.
                if (firstRun) {
                    Timber.d("bufferSize is " + bufferSize);
                    // size both buffers to a whole number of incoming buffers, at most 819200 bytes
                    int buffersPerChunk = 819200 / bufferSize;
                    Timber.d("buffersPerChunk is " + buffersPerChunk);
                    chunkBuffer = new byte[buffersPerChunk * bufferSize];
                    accumulatedBuffer = new byte[buffersPerChunk * bufferSize];
                    firstRun = false;
                    Timber.d("storeBytesAccum2 size is " + accumulatedBuffer.length);
                }

                byte[] bytes = new byte[bufferSize];
                if (duplicatedByteBuffer.hasRemaining()) {
                    // add the small buffers nice and easily to a larger one
                    if (lastConvertTimeMs < 6100) {
                        duplicatedByteBuffer.get(bytes, 0, bufferSize);
                        // Both the offset and the copy length are clamped to the array. Example:
                        // index 199 with 4096-byte buffers gives offset 815104 and copies the last
                        // 4096 bytes exactly.
                        int offset = Math.min(bufferIndex * bufferSize, accumulatedBuffer.length);
                        System.arraycopy(bytes, 0, accumulatedBuffer, offset, Math.min(bufferSize, accumulatedBuffer.length - offset));
                    }
                    // Advances even when copying was skipped after a slow run, so chunk boundaries
                    // keep arriving at the same rate.
                    ++bufferIndex;
                }

                // Boundary check. With 4096-byte buffers, index 200 gives 819200, which equals the
                // chunk length.
                if ((bufferIndex * bufferSize) >= chunkBuffer.length) {
                    // skip while a previous chunk is still being converted and sent
                    if (!sendPending) {
                        if (lastConvertTimeMs >= 6100) {
                            Timber.d("too slow last time... doing nothing with this chunk" + chunkCount);
                            lastConvertTimeMs = 0;
                        } else {
                            // Copying into a new array leaves the input of a running
                            // conversion untouched while it reads.
                            byte[] chunk = new byte[chunkBuffer.length];
                            System.arraycopy(accumulatedBuffer, 0, chunk, 0, chunk.length);
                            chunkBuffer = chunk;
                            // Removing first keeps at most one conversion queued before the new
                            // post.
                            audioHandler.removeCallbacks(convertRunnable);

                            audioHandler.post(convertRunnable);
                        }
                    }
                    // Resets whether or not the chunk was posted, so audio gathered while a send
                    // was pending is overwritten.
                    bufferIndex = 0;
                }
            }
        }

        @Override
        public void onBufferGatheringStarted(Format myForm) {
            Timber.d(RelaxHelpers.logAndStartBuilder("myForm sample rate: " + myForm.sampleRate, new Object[0], "firstRun was")
                    .append(firstRun).toString());
            firstRun = true;
            bufferIndex = 0; // initial, at each new form
            sampleRate = myForm.sampleRate;
            audioHandler.removeCallbacks(convertRunnable); // we want to be safe the old one isn't in progress
        }
    }
}
