/*
 * Classifies files by extension and by MIME type string. Extension checks lowercase the suffix and
 * compare it against fixed tables of image, raw image and video extensions. getMimeTypeFromExt
 * asks the platform MimeTypeMap first, then a built-in table filled by a static initializer, and
 * falls back to application/octet-stream. The is* predicates on MIME strings compare against fixed
 * lists or prefixes.
 */
package net.bradalin.android.foundation.util;

import android.util.Log;
import android.webkit.MimeTypeMap;

import java.util.Hashtable;
import java.util.Locale;

public class MimeUtils {
    private static final String TAG = MimeUtils.class.getName();

    /**
     * Common compressed image formats; together with rawExt these make up isImage().
     */
    public static final String[] cookedExt = {
            "jpg",
            "jpeg",
            "png",
            "gif",
    };

    /**
     * Camera raw and other less common image extensions; entries must be lowercase because hasExt
     * lowercases its input before comparing.
     */
    public static final String[] rawExt = {
            "3fr", // Hasselblad
            "arw", // Sony RAW Format, Sony Alpha Raw
            "cr2", // Canon RAW 2
            "crw", // Canon Raw Format
            "dcr", // Kodak Raw Format
            "dng", // Adobe Digital Negative
            "erf",
            "fff", // Hasselblad CFV/DV Raw Format
            "gpr",
            "iiq", // Phase One RAW
            "kdc", // Kodak RAW file
            "mdc", // Minolta RD175
            "mef", // Mamiya RAW file
            "mos", // Camera Aptus Leaf file
            "mrw", // Minolta Dimage RAW file
            "nef", // Nikon Raw Format
            "nrw", // Nikon Raw Format excluding sRAW
            "orf", // Olympus Raw Format TIFF
            "pef", // Pentax raw data format
            "raf", // Fuji RAW format
            "raw", // Raw image data format
            "rw2", // Panasonic RAW 2
            "rwl", // Leica RAW
            "sr2", // Sony RAW 2
            "srf", // Sony RAW Format
            "srw", // Samsung RAW format
            "tif", // sometimes camera raw
            "x3f", // Sigma raw
            "heic",
    };

    /**
     * Lowercase video extensions checked by isVideo().
     */
    public static final String[] videoExt = {
            "avi",
            "mp4",
            "mpeg",
            "mov",
            "webm",
            "mkv",
            "flv",
            "qt",
            "wmv",
            "m4p",
            "m4v",
            "mpg",
            "mp2",
            "mpe",
            "mpv",
            "m2v",
            "3gp",
            "3g2",
            "f4v",
            "f4p",
            "f4a",
            "f4b",
            "ogv",
    };

    /**
     * Shared platform extension and MIME map, used for lookups in both directions.
     */
    private static MimeTypeMap mime = MimeTypeMap.getSingleton();

    private static String[] imageTypesArray = {
            "image/gif",
            "image/jpeg",
            "image/png",
    };

    /**
     * Flat extension and MIME type pairs at even and odd indexes; the static block below relies on
     * this pairing, so entries must be added two at a time.
     */
    private static String[] mimeTypesArray = {
            "flv", "video/x-flv",
            "mp4", "video/mp4",
            "3gp", "video/3gpp",
            "mov", "video/quicktime",
            "avi", "video/x-msvideo",
            "wmv", "video/x-ms-wmv",
            "mkv", "video/x-matroska",
            "gif", "image/gif",
            "jpg", "image/jpeg",
            "jpeg", "image/jpeg",
            "png", "image/png",
    };

    /**
     * Fallback lookup table, filled once at class load from mimeTypesArray.
     */
    private static Hashtable<String, String> mimeTypesHash = new Hashtable<>();

    private MimeUtils() {}

    private static boolean hasExt(String ext, String[]... exts) {
        // Locale.ROOT keeps the lowercasing independent of the device locale, whose case rules can
        // differ for some letters.
        ext = ext.toLowerCase(Locale.ROOT);

        for (String[] extsArr : exts) {
            for (String e : extsArr) {
        	    if (ext.equals(e)) {
        		return true;
        	    }
            }
        }

        return false;
    }

    public static boolean isVideo(String path) {
        // A path without a dot yields an empty extension, which matches no entry and gives false.
        String ext = PathUtils.getExtension(path);

        return hasExt(ext, videoExt);
    }

    public static boolean isImage(String path) {
        String ext = PathUtils.getExtension(path);

        // Raw formats count as images, so a .cr2 path is true here and in isRawImage but false in
        // isCookedImage.
        return hasExt(ext, cookedExt, rawExt);
    }

    public static boolean isRawImage(String path) {
        String ext = PathUtils.getExtension(path);

        return hasExt(ext, rawExt);
    }

    public static boolean isCookedImage(String path) {
        String ext = PathUtils.getExtension(path);

        return hasExt(ext, cookedExt);
    }

    static {
        // Static initializers run in source order, so mimeTypesArray is already filled when this
        // loop copies each pair into the hash, for example "mov" to video/quicktime.
        for (int i = 0; i < mimeTypesArray.length; i += 2) {
            mimeTypesHash.put(mimeTypesArray[i], mimeTypesArray[i + 1]);
        }
    }

    public static String getMimeType(String path) {
        String ext = PathUtils.getExtension(path);

        return getMimeTypeFromExt(ext);
    }

    /**
     * Example: "MP4" is lowercased to mp4 and sent to MimeTypeMap; if the platform returns null or
     * throws, the built-in table gives video/mp4. An extension found in neither place, or a null
     * or empty one, gives application/octet-stream, so the result is never null.
     */
    public static String getMimeTypeFromExt(String ext) {
        String t = null;

        if ((ext == null) || (ext.length() == 0)) {
            t = "application/octet-stream";
        } else {
            ext = ext.toLowerCase(Locale.ROOT);

            try {
                t = mime.getMimeTypeFromExtension(ext);
            } catch (Exception ex) {
                Log.w(TAG, "Failed to get mime type. Using fallback.", ex);
            }

            if (t == null) {
                t = mimeTypesHash.get(ext);
            }

            if (t == null) {
                t = "application/octet-stream";
            }
        }

        return t;
    }

    /**
     * Unlike the reverse lookup, this has no fallback and returns whatever MimeTypeMap returns,
     * which can be null for unknown types.
     */
    public static String getExtFromMimeType(String mimeType) {
        return mime.getExtensionFromMimeType(mimeType);
    }



    /**
     * Archive, compressor and installer package MIME types that isArchive() matches exactly.
     */
    public final static String[] archiveTypes = {
            // tar
            "application/x-cpio",
            "application/x-shar",
            "application/x-tar",
            // compressor
            "application/x-bzip2",
            "application/x-gzip",
            "application/x-lzip",
            "application/x-lzma",
            "application/x-lzop",
            "application/x-xz",
            "application/x-compress",
            // archive
            "application/x-7z-compressed",
            "application/x-ace-compressed",
            "application/vnd.android.package-archive",
            "application/x-arj",
            "application/vnd.ms-cab-compressed",
            "application/x-cfs-compressed",
            "application/x-dar",
            "application/x-dgc-compressed",
            "application/x-apple-diskimage",
            "application/x-lzh",
            "application/x-lzx",
            "application/x-rar-compressed",
            "application/x-gtar",
            "application/x-stuffit",
            "application/x-stuffitx",
            "application/zip",
            "application/x-zoo",

    };


    /**
     * The two word-processing MIME types, binary and OOXML formats, matched by isDocument().
     */
    public final static String[] docTypes = {
            "application/msword",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",        };

    public final static String[] sheetTypes = {
            "application/excel",
            "application/x-excel",
            "application/x-msexcel",
            "application/vnd.ms-excel",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "application/vnd.ms-excel",
    };

    public final static String[] presentationTypes = {
            "application/mspowerpoint",
            "application/powerpoint",
            "application/vnd.ms-powerpoint",
            "application/x-mspowerpoint",
            "application/vnd.openxmlformats-officedocument.presentationml.presentation",
    };


    /**
     * Exact, case-sensitive comparison; each list entry is the receiver of equals, so a null
     * mimeType simply gives false.
     */
    public static boolean isOfType(String mimeType, String[] types) {
        boolean rv = false;

        for (String t : types) {
            if (t.equals(mimeType)) {
        	rv = true;
        	break;
            }
        }

        return rv;
    }

    public static boolean isArchive(String mimeType) {
        return isOfType(mimeType, archiveTypes);
    }

    /**
     * Prefix test: any audio/ subtype matches, for example audio/mpeg.
     */
    public static boolean isAudio(String mimeType) {
        return mimeType.startsWith("audio/");
    }

    /**
     * Always false: no MIME type is classed as code.
     */
    public static boolean isCode(String mimeType) {
	    return false;
    }

    public static boolean isDocument(String mimeType) {
        return isOfType(mimeType, docTypes);
    }

    public static boolean isPdf(String mimeType) {
        return mimeType.equals("application/pdf");
    }

    public static boolean isSheet(String mimeType) {
            return isOfType(mimeType, sheetTypes);
    }

    public static boolean isPresentation(String mimeType) {
	    return isOfType(mimeType, presentationTypes);
    }

    public static boolean isText(String mimeType) {
	return mimeType.startsWith("text/");
    }
}
