/*
 * Static helpers that build strings, do small integer and float arithmetic, log through Timber,
 * print to a PrintWriter, show toasts, convert OpenCV matrices and send an actor message. They
 * share no state, so they can be called in any order; the helpers that take a StringBuilder append
 * to the caller's builder as well as returning text.
 */
package com.dradario.relaxoplayer;

import actor.proto.Protos;
import actor.proto.java.Actors;

import android.widget.TextView;
import android.widget.Toast;

import com.dradario.relaxoplayer.actors.HardFinish;

import java.io.PrintWriter;
import java.util.List;

import org.bytedeco.javacpp.indexer.Indexer;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.utils.Converters;

import timber.log.Timber;

public final class RelaxHelpers {
    /**
     * Division happens before the multiply, so the remainder is lost first: scaleAndOffset(7, 2,
     * 10, 1) is 7/2=3, 3*10=30, plus 1 gives 31; a divisor of 0 throws ArithmeticException.
     */
    public static int scaleAndOffset(int value, int divisor, int factor, int offset) {
        return value / divisor * factor + offset;
    }

    /**
     * Logs at error level, then starts a builder with the prefix; the format and args reach only
     * Timber, not the returned builder.
     */
    public static StringBuilder logAndStartBuilder(String message, Object[] args, String prefix) {
        Timber.e(message, args);
        return new StringBuilder().append(prefix);
    }

    /**
     * Multiplying first keeps what scaleAndOffset drops: multiplyDivideOffset(7, 10, 2, 1) is
     * 70/2+1=36, though large values can overflow int before the division.
     */
    public static int multiplyDivideOffset(int value, int multiplier, int divisor, int offset) {
        return value * multiplier / divisor + offset;
    }

    /**
     * Objects.checkIndex throws IndexOutOfBoundsException unless 0 <= index < length; index 3,
     * length 10, factor 8, offset 16 gives 40.
     */
    public static long checkedIndexOffset(long index, long length, long factor, long offset) {
        return java.util.Objects.checkIndex(index, length) * factor + offset;
    }

    public static String concatIntWithSuffix(String left, int middle, String right) {
        return left + middle + right;
    }

    public static String joinWithInts(String left, int first, String middle, int second) {
        return left + first + middle + second;
    }

    public static String concatFour(String a, String b, String c, String d) {
        return a + b + c + d;
    }

    public static String concatBoolean(String prefix, boolean value) {
        return prefix + value;
    }

    /**
     * The logAndConcat helpers log the format at debug level and return prefix and value joined,
     * apart from what was logged.
     */
    public static String logAndConcatInt(String message, Object[] args, String prefix, int value) {
        Timber.d(message, args);
        return prefix + value;
    }

    public static String logAndConcatLong(String message, Object[] args, String prefix, long value) {
        Timber.d(message, args);
        return prefix + value;
    }

    public static String logAndConcatString(String message, Object[] args, String prefix, String suffix) {
        Timber.d(message, args);
        return prefix + suffix;
    }

    /**
     * Returns the builder's whole content, not just the appended part, and leaves the builder
     * changed.
     */
    public static String appendIntChar(StringBuilder builder, int value, char delimiter) {
        builder.append(value);
        builder.append(delimiter);
        return builder.toString();
    }

    /**
     * CvType.channels gives the channel count packed in an OpenCV type, e.g. 3 for CV_8UC3.
     */
    public static String appendWithChannels(StringBuilder builder, int value, String separator, int type, String delimiter) {
        builder.append(value);
        builder.append(separator);
        builder.append(CvType.channels(type));
        builder.append(delimiter);
        return builder.toString();
    }

    public static String appendStringChar(StringBuilder builder, String value, char delimiter) {
        builder.append(value);
        builder.append(delimiter);
        return builder.toString();
    }

    public static String appendFourStrings(StringBuilder builder, String first, String second, String third, String fourth) {
        builder.append(first);
        builder.append(second);
        builder.append(third);
        builder.append(fourth);
        return builder.toString();
    }

    public static StringBuilder buildMixed(String prefix, int number, String separator, int count, String suffix) {
        return new StringBuilder().append(prefix).append(number).append(separator).append(count).append(suffix);
    }

    public static StringBuilder buildWithLong(String prefix, long value, String suffix) {
        return new StringBuilder().append(prefix).append(value).append(suffix);
    }

    public static StringBuilder buildPair(String first, String second) {
        return new StringBuilder().append(first).append(second);
    }

    public static StringBuilder logAndBuild(String message, Object[] args, String initial) {
        Timber.d(message, args);
        return new StringBuilder().append(initial);
    }

    public static void setTextColorFromRes(PlayerActivity activity, int colorRes, TextView target) {
        // Resources.getColor with only an id applies no theme and throws
        // Resources.NotFoundException for an unknown id.
        target.setTextColor(activity.getResources().getColor(colorRes));
    }

    public static void showToast(PlayerActivity activity, String message, int duration) {
        Toast.makeText(activity.getApplicationContext(), message, duration).show();
    }

    public static void printConcat(String a, String b, PrintWriter writer) {
        writer.println(a + b);
    }

    public static void printConcatThree(String a, String b, String c, PrintWriter writer) {
        writer.println(a + b + c);
    }

    public static void appendAndPrint(StringBuilder builder, int number, String suffix, PrintWriter writer) {
        builder.append(number);
        builder.append(suffix);
        writer.println(builder.toString());
    }

    public static void appendTwoAndPrint(StringBuilder builder, String part1, String part2, PrintWriter writer) {
        builder.append(part1);
        builder.append(part2);
        writer.println(builder.toString());
    }

    /**
     * Each source matrix is released right after its conversion, before the next one starts, so
     * the caller should not use either source afterwards.
     */
    public static void convertMatsToVectors(Mat source1, List list1, Mat source2, List list2) {
        Converters.Mat_to_vector_Mat(source1, list1);
        source1.release();
        Converters.Mat_to_vector_Mat(source2, list2);
        source2.release();
    }

    public static void sendHardFinish(boolean value, Protos.PID target) {
        Actors.send(target, new HardFinish(value));
    }

    /**
     * Example: scaleDelta(5, 2, 3, 1) is (5-2)*3+1 = 10.
     */
    public static float scaleDelta(float value, float subtrahend, float multiplier, float factor) {
        return (value - subtrahend) * multiplier + factor;
    }
}
