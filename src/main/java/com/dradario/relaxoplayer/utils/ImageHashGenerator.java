/*
 * Fingerprints a bitmap by MD5-hashing only its middle row and middle column of pixels, returning
 * the digest as lowercase hex; pixelsToBytes flattens each ARGB pixel into four bytes for the
 * digest.
 */
package com.dradario.relaxoplayer.utils;

import android.graphics.Bitmap;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ImageHashGenerator {

    public static String hashBitmap(Bitmap bitmap) {
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            // Extract one row and one column from the middle of the image
            int[] rowPixels = new int[width];
            for (int x = 0; x < width; x++) {
                // height / 2 rounds down, so a bitmap 5 pixels tall uses row 2; pixels outside
                // this row and the middle column never affect the hash.
                rowPixels[x] = bitmap.getPixel(x, height / 2);
            }

            int[] colPixels = new int[height];
            for (int y = 0; y < height; y++) {
                colPixels[y] = bitmap.getPixel(width / 2, y);
            }

            // Generate hash from the pixel data
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] rowBytes = pixelsToBytes(rowPixels);
            byte[] colBytes = pixelsToBytes(colPixels);
            byte[] combinedBytes = new byte[rowBytes.length + colBytes.length];
            System.arraycopy(rowBytes, 0, combinedBytes, 0, rowBytes.length);
            // Row bytes come first and column bytes follow, so swapping the two would change every
            // hash.
            System.arraycopy(colBytes, 0, combinedBytes, rowBytes.length, colBytes.length);
            byte[] digest = md.digest(combinedBytes);

            StringBuilder hexString = new StringBuilder();
            for (byte b : digest) {
                // Each byte prints as two hex digits, negative bytes included, so the result is
                // always 32 characters.
                hexString.append(String.format("%02x", b));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when MD5 is unavailable; callers then receive null.
        return null;
    }

    public static byte[] pixelsToBytes(int[] pixels) {
        byte[] pixelBytes = new byte[pixels.length * 4];
        int i = 0;
        for (int pixel : pixels) {
            // Bytes are written as red, green, blue, then alpha, not in the ARGB order of the int.
            pixelBytes[i++] = (byte) ((pixel >> 16) & 0xFF);
            pixelBytes[i++] = (byte) ((pixel >> 8) & 0xFF);
            pixelBytes[i++] = (byte) (pixel & 0xFF);
            pixelBytes[i++] = (byte) ((pixel >> 24) & 0xFF);
        }
        return pixelBytes;
    }

}
