/*
 * Stand-in for the support library's ExifInterface (android.support.media), which no registry
 * serves and which subsampling-scale-image-view calls: the two members it uses, handed on to the
 * framework's android.media.ExifInterface.
 */
package android.support.media;

import java.io.IOException;

public class ExifInterface {
    private final android.media.ExifInterface exif;

    public ExifInterface(String filename) throws IOException {
        exif = new android.media.ExifInterface(filename);
    }

    public int getAttributeInt(String tag, int defaultValue) {
        return exif.getAttributeInt(tag, defaultValue);
    }
}
