package actor.proto

import android.os.Parcel
import androidx.media3.common.util.Clock
import androidx.media3.common.util.Log
import androidx.media3.exoplayer.analytics.AnalyticsCollector
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector
import androidx.media3.exoplayer.offline.DownloadHelper
import androidx.media3.exoplayer.trackselection.TrackSelector
import androidx.media3.session.IMediaController

import com.google.common.base.Function

import timber.log.Timber

/**
 * Serves both as a Guava Function that builds an analytics collector from a clock and as a track
 * selector invalidation listener.
 */
class ProtoHelpers : Function<Clock, AnalyticsCollector>, TrackSelector.InvalidationListener {
    /**
     * Each call builds a new DefaultAnalyticsCollector, so no collector instance is shared between
     * callers.
     */
    override fun apply(clock: Clock?): AnalyticsCollector? {
        return DefaultAnalyticsCollector(clock!!)
    }

    override fun onTrackSelectionsInvalidated() {
        // like DownloadHelper's own invalidation listener, there is nothing to redo
    }

    companion object {
        @JvmStatic
        fun hashCombine(mixed: String, hash: Int, multi: Int): Int {
            // Int arithmetic wraps on overflow. Example: mixed "a" (hashCode 97), hash 3 and multi
            // 31 give (97 + 3) * 31 = 3100.
            return (mixed.hashCode() + hash) * multi
        }

        @JvmStatic
        fun logWarn(message: String, extra: String, tag: String) {
            // No separator is put between message and extra.
            Log.w(tag, message + extra)
        }

        /** Appends four strings to the builder */
        @JvmStatic
        fun appendAll(builder: StringBuilder, s1: String, s2: String, s3: String, s4: String) {
            builder.append(s1)
            builder.append(s2)
            builder.append(s3)
            builder.append(s4)
        }

        /** Combines a string with an int */
        @JvmStatic
        fun concatInt(prefix: String, value: Int): String {
            return prefix + value
        }

        /** Cuts `start` characters from the front and `end` characters from the back */
        @JvmStatic
        fun substringRange(str: String, end: Int, start: Int): String {
            // Note the parameter order: end comes before start. Example: "abcdef" with end 1 and
            // start 2 gives "cde". Throws StringIndexOutOfBoundsException when start + end exceeds
            // the length or either is negative.
            return str.substring(start, str.length - end)
        }

        /** Combines three strings with two ints */
        @JvmStatic
        fun concatMixed(s1: String, i1: Int, s2: String, i2: Int, s3: String): String {
            return s1 + i1 + s2 + i2 + s3
        }

        /** Combines a string with a long */
        @JvmStatic
        fun concatLong(prefix: String, value: Long): String {
            return prefix + value
        }

        /** Combines a string with a class */
        @JvmStatic
        fun concatClass(prefix: String, cls: Class<*>): String {
            // Uses Class.toString, so the text carries a kind prefix, e.g. "class
            // java.lang.String"; appendClassName appends the bare name instead.
            return prefix + cls
        }

        /** Simple string concatenation */
        @JvmStatic
        fun concat(prefix: String, suffix: String): String {
            return prefix + suffix
        }

        /** Concatenates three strings */
        @JvmStatic
        fun concat3(s1: String, s2: String, s3: String): String {
            return s1 + s2 + s3
        }

        /** Helper for StringBuilder with int and string */
        @JvmStatic
        fun appendIntAndString(builder: StringBuilder, num: Int, str: String): String {
            // The builder is changed in place, and the returned string holds its whole content,
            // not only the two values appended here.
            builder.append(num)
            builder.append(str)
            return builder.toString()
        }

        /** Helper for StringBuilder with long and string */
        @JvmStatic
        fun appendLongAndString(builder: StringBuilder, num: Long, str: String): String {
            builder.append(num)
            builder.append(str)
            return builder.toString()
        }

        /** Appends two strings */
        @JvmStatic
        fun appendTwo(builder: StringBuilder, s1: String, s2: String): String {
            builder.append(s1)
            builder.append(s2)
            return builder.toString()
        }

        /** Appends three strings */
        @JvmStatic
        fun appendThree(builder: StringBuilder, s1: String, s2: String, s3: String): String {
            builder.append(s1)
            builder.append(s2)
            builder.append(s3)
            return builder.toString()
        }

        @JvmStatic
        fun logMessage(format: String, args: Array<Any>, context: Context, tag: String): Any {
            Timber.d(format, *args)
            return context.message
        }

        @JvmStatic
        fun readMediaController(parcel: Parcel, descriptor: String): IMediaController {
            // The descriptor must be checked before the binder is read, since Parcel reads are
            // positional; a mismatched token makes enforceInterface throw SecurityException.
            parcel.enforceInterface(descriptor)
            return IMediaController.Stub.asInterface(parcel.readStrongBinder())
        }

        /** Appends the class name to the builder */
        @JvmStatic
        fun appendClassName(cls: Class<*>, builder: StringBuilder): String {
            builder.append(cls.name)
            return builder.toString()
        }

        /** Creates a StringBuilder from a char */
        @JvmStatic
        fun newBuilderFromChar(c: Char): StringBuilder {
            return StringBuilder().append(c)
        }

        /** Creates a StringBuilder from a string */
        @JvmStatic
        fun newBuilderFromString(s: String): StringBuilder {
            return StringBuilder().append(s)
        }

        /** Creates a StringBuilder with mixed types */
        @JvmStatic
        fun newBuilderMixed(s1: String, i: Int, s2: String): StringBuilder {
            return StringBuilder().append(s1).append(i).append(s2)
        }

        /** Creates a StringBuilder with 3 strings */
        @JvmStatic
        fun newBuilderThree(s1: String, s2: String, s3: String): StringBuilder {
            return StringBuilder().append(s1).append(s2).append(s3)
        }

        /** Creates a StringBuilder with 5 strings */
        @JvmStatic
        fun newBuilderFive(s1: String, s2: String, s3: String, s4: String, s5: String): StringBuilder {
            return StringBuilder().append(s1).append(s2).append(s3).append(s4).append(s5)
        }

        /** Responds to the Context with an Int */
        @JvmStatic
        fun respondInt(value: Int, context: Context) {
            context.respond(value)
        }

        /** Puts four key/value pairs into the HashMap */
        @JvmStatic
        fun putAllInts(
            val1: Int,
            map: HashMap<String, Int>,
            key1: String, val2: Int,
            key2: String, val3: Int,
            key3: String, val4: Int,
            key4: String
        ) {
            // Each value comes before its key in the argument list, so val1 pairs with key1. A
            // repeated key keeps the later value.
            map.put(key1, val1)
            map.put(key2, val2)
            map.put(key3, val3)
            map.put(key4, val4)
        }

        /** Warning with String and Int */
        @JvmStatic
        fun logWarnInt(prefix: String, value: Int, tag: String) {
            Log.w(tag, prefix + value)
        }

        /** Computes (f1 * f2 + f3) * f4 */
        @JvmStatic
        fun mixHash(f1: Int, f2: Int, f3: Int, f4: Int): Int {
            // Int arithmetic wraps on overflow. Example: f1 = 2, f2 = 3, f3 = 4, f4 = 5 gives 50.
            val h1 = f1 * f2
            val h2 = h1 + f3
            val h3 = h2 * f4
            return h3
        }
    }
}
