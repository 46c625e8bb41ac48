/*
 * Image-file helpers. One derives a stable JPEG file name from a source path. The other compresses
 * an image: readAll loads the whole source file into memory once, both decode passes reuse those
 * bytes, and the bitmap is sampled down to about 1920 px on the long side and re-encoded as JPEG
 * under a size limit.
 */
package com.cytarex.android.bandou.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class ImageLocationUtil {

    /** Longest side kept when decoding; larger images are sampled down. */
    private static final int MAX_SIDE = 1920;

    /** A bare file name that is always the same for the same source path: MD5 hex + ".jpg". */
    public static String getLocationImageFileName(String sourcePath) {
        try {
            // String.valueOf turns a null path into "null", so null gets the same name as that
            // string.
            byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(sourcePath).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Each of the 16 digest bytes becomes two lowercase hex digits, giving 32
                // characters before ".jpg".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.append(".jpg").toString();
        } catch (Exception e) {
            // Fallback name from the string hash, used if MD5 or UTF-8 is unavailable.
            return Integer.toHexString(String.valueOf(sourcePath).hashCode()) + ".jpg";
        }
    }

    /**
     * Writes src to dest as a JPEG of at most n KB, lowering the quality step by step (down to 10).
     * Returns true only when dest was written.
     */
    public static boolean compressImage(File src, File dest, int n) {
        try {
            byte[] data = readAll(src);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            // The bounds-only pass reports no positive size when the bytes are not a decodable
            // image.
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return false;
            }
            int sample = 1;
            // Only powers of two are tried. A 4000x3000 image gives 4000, then 2000, then 1000, so
            // it decodes with sample 4 at about 1000x750.
            while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
                sample *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            if (bitmap == null) {
                return false;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int quality = 90;
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            // Size is compared in whole KB using integer division. Quality steps through 90, 80
            // ... 10, and at 10 the bytes are written even if they are still above n.
            while (out.size() / 1024 > n && quality > 10) {
                quality -= 10;
                out.reset();
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            }
            bitmap.recycle();
            if (dest.getParentFile() != null) {
                dest.getParentFile().mkdirs();
            }
            FileOutputStream fos = new FileOutputStream(dest);
            try {
                out.writeTo(fos);
            } finally {
                fos.close();
            }
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    private static byte[] readAll(File file) throws Exception {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
