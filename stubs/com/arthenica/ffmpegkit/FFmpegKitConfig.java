// Stand-in for com.arthenica.ffmpegkit.FFmpegKitConfig (FFmpegKit; no registry serves it). b(ctx,
// uri) is getSafParameterForRead, a(args) argumentsToString. The probe hands the work on to
// JavaCV's FFmpegFrameGrabber and writes what it finds as ffprobe's JSON into the session's logs.
package com.arthenica.ffmpegkit;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bytedeco.ffmpeg.avcodec.AVCodecParameters;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avformat.AVStream;
import org.bytedeco.ffmpeg.avutil.AVRational;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.json.JSONArray;
import org.json.JSONObject;

public class FFmpegKitConfig {
    private static final AtomicInteger nextSafId = new AtomicInteger(1);
    private static final Map<String, Object[]> safInputs = new ConcurrentHashMap<>();

    /** A "saf:N" name under which the probe reads the content URI through the resolver. */
    public static String b(Context context, Uri uri) {
        String name = "saf:" + nextSafId.getAndIncrement();
        safInputs.put(name, new Object[]{context.getContentResolver(), uri});
        return name;
    }

    public static String a(String[] arguments) {
        return arguments == null ? "" : String.join(" ", arguments);
    }

    /**
     * Unlike FFmpegKit, where this is a native call that runs ffprobe with every argument, this
     * stub uses only the value after the last "-i" and ignores the rest. It opens that input with
     * JavaCV's FFmpegFrameGrabber and writes one log entry holding a small ffprobe-style JSON.
     */
    public static int nativeFFprobeExecute(long sessionId, String[] arguments) {
        MediaInformationSession session = MediaInformationSession.sessions.remove(sessionId);
        String input = null;
        for (int i = 0; arguments != null && i + 1 < arguments.length; i++) {
            if ("-i".equals(arguments[i])) {
                input = arguments[i + 1];
            }
        }
        InputStream stream = null;
        FFmpegFrameGrabber grabber = null;
        try {
            Object[] saf = input == null ? null : safInputs.remove(input);
            if (saf != null) {
                stream = ((ContentResolver) saf[0]).openInputStream((Uri) saf[1]);
                grabber = new FFmpegFrameGrabber(stream);
            } else {
                grabber = new FFmpegFrameGrabber(input);
            }
            grabber.start();
            AVFormatContext formatContext = grabber.getFormatContext();
            JSONArray streams = new JSONArray();
            for (int i = 0; i < formatContext.nb_streams(); i++) {
                AVStream avStream = formatContext.streams(i);
                AVCodecParameters parameters = avStream.codecpar();
                JSONObject json = new JSONObject();
                json.put("index", i);
                json.put("codec_name", avcodec.avcodec_get_name(parameters.codec_id()).getString());
                String type = avutil.av_get_media_type_string(parameters.codec_type()) == null ? null
                        : avutil.av_get_media_type_string(parameters.codec_type()).getString();
                if (type != null) {
                    json.put("codec_type", type);
                }
                if (parameters.codec_type() == avutil.AVMEDIA_TYPE_VIDEO) {
                    json.put("width", parameters.width());
                    json.put("height", parameters.height());
                    json.put("r_frame_rate", fraction(avStream.r_frame_rate()));
                    json.put("avg_frame_rate", fraction(avStream.avg_frame_rate()));
                } else if (parameters.codec_type() == avutil.AVMEDIA_TYPE_AUDIO) {
                    json.put("sample_rate", String.valueOf(parameters.sample_rate()));
                    json.put("channels", parameters.ch_layout().nb_channels());
                }
                streams.put(json);
            }
            JSONObject format = new JSONObject();
            format.put("nb_streams", formatContext.nb_streams());
            format.put("format_name", formatContext.iformat().name().getString());
            // Unlike ffprobe, which prints six decimals, this gives Java's shortest form, such as
            // "12.5".
            format.put("duration", String.valueOf(formatContext.duration() / (double) avutil.AV_TIME_BASE));
            String json = new JSONObject().put("streams", streams).put("format", format).toString();
            if (session != null) {
                session.logs.add(new Log(sessionId, Level.AV_LOG_STDERR, json));
            }
            return 0;
        } catch (Exception | LinkageError e) {
            if (session != null) {
                session.logs.add(new Log(sessionId, Level.AV_LOG_ERROR, String.valueOf(e)));
            }
            return 1;
        } finally {
            try {
                if (grabber != null) {
                    grabber.release();
                }
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception ignored) {
                // nothing left to release
            }
        }
    }

    private static String fraction(AVRational rational) {
        return rational.num() + "/" + rational.den();
    }
}
