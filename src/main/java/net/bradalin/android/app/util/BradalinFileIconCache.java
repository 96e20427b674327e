/*
 * Draws file and folder icons as bitmaps in a list size and a tile size by filling vector paths on
 * a scaled canvas, and caches them in two levels: an in-memory LruCache and PNG files in an
 * "icons" folder under the app's cache directory. Both levels use the same short key string, built
 * from the size, the file's category and its link, receiver, import and export flags. get looks in
 * memory first, then on disk, then renders and writes the PNG, and finally stores the bitmap in
 * memory. The constructor may wipe the disk folder on a background thread, guarded by a stored
 * version number. Two static methods map a mount's type and origin to drawable resource ids.
 */
package net.bradalin.android.app.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.util.Log;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.files.FilesProvider;
import net.bradalin.android.foundation.util.MimeUtils;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.app.R;

/**
 * get and cleanIcons are synchronized on the instance, so a background wipe of the disk folder and
 * a lookup never interleave.
 */
public class BradalinFileIconCache {
    private final static String TAG = BradalinFileIconCache.class.getName();
    /**
     * Two-letter fragments that fileId joins into the cache key, which is also the PNG file name:
     * the size fragment comes first, then a type fragment, then any flag fragments.
     */
    private final static String SZ_LIST = "ls";
    private final static String SZ_TILE = "tl";
    private final static String TP_FOLDER = "fd";
    private final static String TP_FILE = "fl";
    /**
     * Flag fragments are always appended in the order link, receiver, import, export, so each
     * combination of flags gives exactly one key.
     */
    private final static String TAG_LINK = "ln";
    private final static String TAG_RECEIVER = "rc";
    private final static String TAG_IMPORT = "im";
    private final static String TAG_EXPORT = "ex";

    BradalinApp app;
    String root;
    /**
     * Computed once when the class loads, using the system display density and truncating. For
     * example, at density 2.75 the small icon is 93x104 pixels (34*2.75=93.5, 38*2.75=104.5) and
     * the large icon is 187x211.
     */
    private static Point smallIconSize = new Point(dpToPx(34), dpToPx(38));
    private static Point largeIconSize = new Point(dpToPx(68), dpToPx(77));
    /**
     * Capacity and entry sizes are both counted in kilobytes, because sizeOf below divides the
     * byte count by 1024.
     */
    LruCache<String, Bitmap> memCache;

    public BradalinFileIconCache(BradalinApp app) {
        this.app = app;
        // Each cached PNG sits directly in this folder, named by its key with no extension.
        root = PathUtils.join(app.getSomeCacheDir(), "icons");
        // If the folder cannot be created, get's FileOutputStream throws an IOException, which get
        // catches and logs. The rendered icon is still returned and kept in memory.
        new File(root).mkdirs();
        // Below the stored threshold, every PNG on disk is deleted and the new version is written.
        // The version is saved only after the wipe finishes, so a process killed mid-wipe repeats
        // the wipe on the next start.
        if (app.prefs().getIconsVersion() < 2017121311) {
            new Thread() {
                @Override
                public void run() {
                    cleanIcons();
                    app.prefs().setIconsVersion(2017121311);
                }
            }.start();
        }
        // freeMemory is the free part of the heap currently allocated, converted here to KB. The
        // cache takes a sixteenth of it, with a floor of 1024 KB. For example, 32 MB free gives
        // 32768/16 = 2048 KB, while 8 MB free gives 512 KB, which is raised to 1024.
        int freeMemory = (int) (Runtime.getRuntime().freeMemory() / 1024);
        int cacheSize = freeMemory / 16;
        if (cacheSize < 1024) {
            cacheSize = 1024;
        }
        memCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Integer division, so a 93x104 ARGB_8888 icon (38688 bytes) counts as 37 KB, and
                // a bitmap under 1 KB counts as zero.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    /**
     * Clears only the memory level. PNGs on disk stay and are decoded again on the next get.
     */
    public void evictAll() {
        memCache.evictAll();
    }

    public void evictHalf() {
        // size() is the current total in KB. Least-recently-used entries are dropped until the
        // total is at most half, so 600 KB trims to 300 KB.
        memCache.trimToSize(memCache.size() / 2);
    }

    /**
     * A miss in memory tries the PNG on disk. A decode that returns null or throws falls through
     * to render, and the new bitmap overwrites the file. A bitmap from either source is then put
     * in memory.
     */
    private synchronized Bitmap get(String sz, FilesProvider.FFile f) {
        Bitmap icon;
        String fileId = fileId(sz, f);
        icon = memCache.get(fileId);
        if (icon == null) {
            // The file name equals the key, so the disk level needs no index.
            File file = new File(PathUtils.join(root, fileId));
            if (file.isFile()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes with alpha in the same pixel format that render creates.
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                try {
                    icon = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                } catch (Exception e) {
                    Log.w(TAG, "Failed to load cached icon.", e);
                }
            }
            if (icon == null) {
                icon = render(sz, f);
                if (icon != null) {
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(file);
                        // PNG keeps the transparent background and is lossless; the quality
                        // argument is ignored for PNG.
                        icon.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    } catch (IOException e) {
                        Log.w(TAG, "Failed to save icon to cache.", e);
                    } finally {
                        // Closing in finally releases the stream even when compress or the open
                        // fails. A failed close is ignored, since the bitmap is already in hand.
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                                // pass
                            }
                        }
                    }
                }
            }
            if (icon != null) {
                // Reached for both disk hits and fresh renders, so the next request for the same
                // key skips file access.
                memCache.put(fileId, icon);
            }
        }
        return icon;
    }

    public Bitmap getSmall(FilesProvider.FFile f) {
        // List-size icon, drawn in a 26x29 path space.
        return get(SZ_LIST, f);
    }

    public Bitmap getLarge(FilesProvider.FFile f) {
        // Tile-size icon, drawn in a 60x68 path space.
        return get(SZ_TILE, f);
    }

    /**
     * Deletes every entry in the disk folder but leaves memCache alone. listFiles returns null
     * when the folder is missing or unreadable, and then nothing happens.
     */
    private synchronized void cleanIcons() {
        Log.d(TAG, "Cleaning icons cache.");
        File[] files = new File(root).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /**
     * The category tests run in the same order as the glyph choice in render, so a key and its
     * drawn image agree. The first match wins: a file that passes isArchive is "ar" even if later
     * tests would also match. Example: a list-size folder with a link and the export flag gives
     * "ls"+"fd"+"ln"+"ex" = "lsfdlnex".
     */
    private String fileId(String sz, FilesProvider.FFile f) {
        StringBuilder sb = new StringBuilder(sz);
        if (f.isDir) {
            sb.append(TP_FOLDER);
        } else if (MimeUtils.isArchive(f.mime)) {
            sb.append("ar");
        } else if (MimeUtils.isAudio(f.mime)) {
            sb.append("au");
        } else if (MimeUtils.isCode(f.mime)) {
            sb.append("cd");
        } else if (MimeUtils.isDocument(f.mime)) {
            sb.append("dc");
        } else if (MimeUtils.isImage(f.name) || f.mime.startsWith("image/")) {
            sb.append("im");
        } else if (MimeUtils.isPdf(f.mime)) {
            sb.append("pd");
        } else if (MimeUtils.isPresentation(f.mime)) {
            sb.append("pr");
        } else if (MimeUtils.isSheet(f.mime)) {
            sb.append("sh");
        } else if (MimeUtils.isText(f.mime)) {
            sb.append("tx");
        } else if (MimeUtils.isVideo(f.name) || f.mime.startsWith("video/")) {
            sb.append("vd");
        } else {
            sb.append(TP_FILE);
        }
        if (f.hasLink) {
            sb.append(TAG_LINK);
        }
        if (f.hasReceiver) {
            sb.append(TAG_RECEIVER);
        }
        if (f.isImport) {
            sb.append(TAG_IMPORT);
        }
        if (f.isExport) {
            sb.append(TAG_EXPORT);
        }
        return sb.toString();
    }

    /**
     * Truncates toward zero using the system density, not the app's resources. At density 1.5, 34
     * dp gives 51 px and 38 dp gives 57 px.
     */
    public static int dpToPx(int dp) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    private int color(int id) {
        // Turns a color resource id into the color int that renderPath expects.
        return app.getResources().getColor(id);
    }

    /**
     * color is a resolved color int, not a resource id. setAlpha comes after setColor, so it
     * replaces the color's own alpha with opacity times 255.
     */
    private void renderPath(Canvas canvas, boolean isSm, Path path, int color, float opacity) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setAlpha((int) (255 * opacity));
        paint.setStyle(Paint.Style.FILL);
        // The path is given in the unscaled path units; the matrix that render sets on the canvas
        // scales it to pixels.
        canvas.drawPath(path, paint);
    }

    /**
     * Paints layers from bottom to top, so the order of the calls is the stacking order:
     * background, border, folder split strip, fold, type glyph, link badge, shadow, then the
     * shared border, background and glyph for files. Moving a call changes which shape covers
     * which.
     */
    private Bitmap render(String sz, FilesProvider.FFile f) {
        float width, height;
        boolean isSm = sz.equals(SZ_LIST);
        Point iconSize = isSm ? smallIconSize : largeIconSize;
        // A fresh ARGB_8888 bitmap at the size's pixel dimensions. Alpha is needed so everything
        // outside the shapes stays transparent in the cached PNG.
        Bitmap bmp = Bitmap.createBitmap(iconSize.x, iconSize.y, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        // Makes every pixel fully transparent before any path is drawn.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        Matrix matrix = new Matrix();
        width = canvas.getWidth();
        height = canvas.getHeight();
        // scale the path coordinate space to the target bitmap size
        if (isSm) {
            // Maps path units to pixels. With a 93x104 small bitmap, the scale is 93/26 ≈ 3.58
            // horizontally and 104/29 ≈ 3.59 vertically.
            matrix.setScale(width / 26, height / 29);
        } else {
            matrix.setScale(width / 60, height / 68);
        }
        canvas.setMatrix(matrix);

        boolean hasAndroid = false;
        boolean hasIos = false;

        // Base shape: a white fill, then its outline on top.
        if (f.isDir) {
            renderPath(canvas, isSm, isSm ? BradalinFileIconPaths.smFolderBg : BradalinFileIconPaths.lgFolderBg, color(R.color.icon_white), 1f);
            renderPath(canvas, isSm, isSm ? BradalinFileIconPaths.smFolderBorder : BradalinFileIconPaths.lgFolderBorder, color(R.color.icon_i), 1f);
        } else {
            renderPath(canvas, isSm, isSm ? BradalinFileIconPaths.smFileBg : BradalinFileIconPaths.lgFileBg, color(R.color.icon_white), 1f);
            renderPath(canvas, isSm, isSm ? BradalinFileIconPaths.smFileBorder : BradalinFileIconPaths.lgFileBorder, color(R.color.icon_i), 1f);
        }

        if (f.isDir) {
            // Folder split strip: export takes precedence over import, and a folder with neither
            // flag gets the plain strip.
            if (f.isExport) {
                renderPath(canvas, isSm, isSm ? BradalinFileIconPaths.smFolderSplitExtra : BradalinFileIconPaths.lgFolderSplitExtra, color(R.color.icon_export), 1f);
            } else if (f.isImport) {
                renderPath(canvas, isSm, isSm ? BradalinFileIconPaths.smFolderSplitExtra : BradalinFileIconPaths.lgFolderSplitExtra, color(R.color.icon_import), 1f);
            } else if (hasAndroid) {
                renderPath(canvas, isSm, isSm ? BradalinFileIconPaths.smFolderSplitExtra : BradalinFileIconPaths.lgFolderSplitExtra, color(R.color.icon_android_split), 1f);
            } else if (hasIos) {
                renderPath(canvas, isSm, isSm ? BradalinFileIconPaths.smFolderSplitExtra : BradalinFileIconPaths.lgFolderSplitExtra, color(R.color.icon_ios_split), 1f);
            } else {
                renderPath(canvas, isSm, isSm ? BradalinFileIconPaths.smFolderSplitNormal : BradalinFileIconPaths.lgFolderSplitNormal, color(R.color.icon_i), 1f);
            }
        }

        // The fold is drawn for folders and files alike, over the base shape and before any glyph.
        renderPath(canvas, isSm, isSm ? BradalinFileIconPaths.smFold : BradalinFileIconPaths.lgFold, color(R.color.icon_i), 1f);

        if (f.isDir) {
            // Folder badge: for a folder that is both exported and imported, only the export glyph
            // is drawn.
            if (hasAndroid) {
                renderPath(canvas, isSm, isSm ? BradalinFileIconPaths.smFolderAndroid : BradalinFileIconPaths.lgFolderAndroid, color(R.color.icon_android), 1f);
            } else if (hasIos) {
                renderPath(canvas, isSm, isSm ? BradalinFileIconPaths.smFolderIos : BradalinFileIconPaths.lgFolderIos, color(R.color.icon_ios), 1f);
            } else if (f.isExport) {
                renderPath(canvas, isSm, isSm ? BradalinFileIconPaths.smFolderExport : BradalinFileIconPaths.lgFolderExport, color(R.color.icon_export), 1f);
            } else if (f.isImport) {
                renderPath(canvas, isSm, isSm ? BradalinFileIconPaths.smFolderImport : BradalinFileIconPaths.lgFolderImport, color(R.color.icon_import), 1f);
            }
        } else {
            // File type glyph. A file that matches none of the categories keeps only the blank
            // page and fold, which matches the "fl" key fragment.
            if (MimeUtils.isArchive(f.mime)) {
                if (isSm) {
                    renderPath(canvas, isSm, BradalinFileIconPaths.smTypeArchive1, color(R.color.icon_j), 1f);
                    renderPath(canvas, isSm, BradalinFileIconPaths.smTypeArchive2, color(R.color.icon_h), 1f);
                } else {
                    renderPath(canvas, isSm, BradalinFileIconPaths.lgTypeArchive1, color(R.color.icon_j), 1f);
                    renderPath(canvas, isSm, BradalinFileIconPaths.lgTypeArchive2, color(R.color.icon_j), 1f);
                    renderPath(canvas, isSm, BradalinFileIconPaths.lgTypeArchive3, color(R.color.icon_j), 1f);
                    renderPath(canvas, isSm, BradalinFileIconPaths.lgTypeArchive4, color(R.color.icon_j), 1f);
                    renderPath(canvas, isSm, BradalinFileIconPaths.lgTypeArchive5, color(R.color.icon_j), 1f);
                    renderPath(canvas, isSm, BradalinFileIconPaths.lgTypeArchive6, color(R.color.icon_j), 1f);
                    renderPath(canvas, isSm, BradalinFileIconPaths.lgTypeArchive7, color(R.color.icon_j), 1f);
                    renderPath(canvas, isSm, BradalinFileIconPaths.lgTypeArchive8, color(R.color.icon_j), 1f);
                    renderPath(canvas, isSm, BradalinFileIconPaths.lgTypeArchive9, color(R.color.icon_j), 1f);
                    renderPath(canvas, isSm, BradalinFileIconPaths.lgTypeArchive10, color(R.color.icon_j), 1f);
                    renderPath(canvas, isSm, BradalinFileIconPaths.lgTypeArchive11, color(R.color.icon_j), 1f);
                    renderPath(canvas, isSm, BradalinFileIconPaths.lgTypeArchive12, color(R.color.icon_j), 1f);
                    renderPath(canvas, isSm, BradalinFileIconPaths.lgTypeArchive13, color(R.color.icon_j), 1f);
                    renderPath(canvas, isSm, BradalinFileIconPaths.lgTypeArchive14, color(R.color.icon_j), 1f);
                    renderPath(canvas, isSm, BradalinFileIconPaths.lgTypeArchive15, color(R.color.icon_j), 1f);
                    renderPath(canvas, isSm, BradalinFileIconPaths.lgTypeArchive16, color(R.color.icon_h), 1f);
                }
            } else if (MimeUtils.isAudio(f.mime)) {
                if (isSm) {
                    renderPath(canvas, isSm, BradalinFileIconPaths.smTypeAudio, color(R.color.icon_j), 1f);
                } else {
                    renderPath(canvas, isSm, BradalinFileIconPaths.lgTypeAudio, color(R.color.icon_j), 1f);
                }
            } else if (MimeUtils.isCode(f.mime)) {
                if (isSm) {
                    renderPath(canvas, isSm, BradalinFileIconPaths.smTypeCode, color(R.color.icon_j), 1f);
                } else {
                    renderPath(canvas, isSm, BradalinFileIconPaths.lgTypeCode, color(R.color.icon_j), 1f);
                }
            } else if (MimeUtils.isDocument(f.mime)) {
                if (isSm) {
                    renderPath(canvas, isSm, BradalinFileIconPaths.smTypeDocument1, color(R.color.icon_a), 1f);
                    renderPath(canvas, isSm, BradalinFileIconPaths.smTypeDocument2, color(R.color.icon_j), 1f);
                    renderPath(canvas, isSm, BradalinFileIconPaths.smTypeDocument3, color(R.color.icon_j), 1f);
                } else {
                    renderPath(canvas, isSm, BradalinFileIconPaths.lgTypeDocument1, color(R.color.icon_j), 1f);
                    renderPath(canvas, isSm, BradalinFileIconPaths.lgTypeDocument2, color(R.color.icon_a), 1f);
                    renderPath(canvas, isSm, BradalinFileIconPaths.lgTypeDocument3, color(R.color.icon_j), 1f);
                    renderPath(canvas, isSm, BradalinFileIconPaths.lgTypeDocument4, color(R.color.icon_a), 1f);
                    renderPath(canvas, isSm, BradalinFileIconPaths.lgTypeDocument5, color(R.color.icon_j), 1f);
                    renderPath(canvas, isSm, BradalinFileIconPaths.lgTypeDocument6, color(R.color.icon_a), 1f);
                }
            } else if (MimeUtils.isImage(f.name) || f.mime.startsWith("image/")) {
                if (isSm) {
                    renderPath(canvas, isSm, BradalinFileIconPaths.smTypeImage1, color(R.color.icon_e), 1f);
                    renderPath(canvas, isSm, BradalinFileIconPaths.smTypeImage2, color(R.color.icon_f), 1f);
                    renderPath(canvas, isSm, BradalinFileIconPaths.smTypeImage3, color(R.color.icon_g), 1f);
                } else {
                    renderPath(canvas, isSm, BradalinFileIconPaths.lgTypeImage1, color(R.color.icon_e), 1f);
                    renderPath(canvas, isSm, BradalinFileIconPaths.lgTypeImage2, color(R.color.icon_f), 1f);
                    renderPath(canvas, isSm, BradalinFileIconPaths.lgTypeImage3, color(R.color.icon_g), 1f);
                }
            } else if (MimeUtils.isPdf(f.mime)) {
                if (isSm) {
                    renderPath(canvas, isSm, BradalinFileIconPaths.smTypePdf, color(R.color.icon_c), 1f);
                } else {
                    renderPath(canvas, isSm, BradalinFileIconPaths.lgTypePdf1, color(R.color.icon_j), 1f);
                    renderPath(canvas, isSm, BradalinFileIconPaths.lgTypePdf2, color(R.color.icon_c), 1f);
                    renderPath(canvas, isSm, BradalinFileIconPaths.lgTypePdf3, color(R.color.icon_j), 1f);
                    renderPath(canvas, isSm, BradalinFileIconPaths.lgTypePdf4, color(R.color.icon_c), 1f);
                }
            } else if (MimeUtils.isPresentation(f.mime)) {
                if (isSm) {
                    renderPath(canvas, isSm, BradalinFileIconPaths.smTypePresentation1, color(R.color.icon_b), 1f);
                    renderPath(canvas, isSm, BradalinFileIconPaths.smTypePresentation2, color(R.color.icon_j), 1f);
                    renderPath(canvas, isSm, BradalinFileIconPaths.smTypePresentation3, color(R.color.icon_j), 1f);
                } else {
                    renderPath(canvas, isSm, BradalinFileIconPaths.lgTypePresentation1, color(R.color.icon_b), 1f);
                    renderPath(canvas, isSm, BradalinFileIconPaths.lgTypePresentation2, color(R.color.icon_j), 1f);
                    renderPath(canvas, isSm, BradalinFileIconPaths.lgTypePresentation3, color(R.color.icon_j), 1f);
                    renderPath(canvas, isSm, BradalinFileIconPaths.lgTypePresentation4, color(R.color.icon_b), 1f);
                }
            } else if (MimeUtils.isSheet(f.mime)) {
                if (isSm) {
                    renderPath(canvas, isSm, BradalinFileIconPaths.smTypeSheet1, color(R.color.icon_j), 1f);
                    renderPath(canvas, isSm, BradalinFileIconPaths.smTypeSheet2, color(R.color.icon_d), 1f);
                } else {
                    renderPath(canvas, isSm, BradalinFileIconPaths.lgTypeSheet1, color(R.color.icon_j), 1f);
                    renderPath(canvas, isSm, BradalinFileIconPaths.lgTypeSheet2, color(R.color.icon_d), 1f);
                    renderPath(canvas, isSm, BradalinFileIconPaths.lgTypeSheet3, color(R.color.icon_d), 1f);
                }
            } else if (MimeUtils.isText(f.mime)) {
                if (isSm) {
                    renderPath(canvas, isSm, BradalinFileIconPaths.smTypeText, color(R.color.icon_j), 1f);
                } else {
                    renderPath(canvas, isSm, BradalinFileIconPaths.lgTypeText, color(R.color.icon_j), 1f);
                }
            } else if (MimeUtils.isVideo(f.name) || f.mime.startsWith("video/")) {
                if (isSm) {
                    renderPath(canvas, isSm, BradalinFileIconPaths.smTypeVideo, color(R.color.icon_j), 1f);
                } else {
                    renderPath(canvas, isSm, BradalinFileIconPaths.lgTypeVideo, color(R.color.icon_j), 1f);
                }
            }
        }
        // One badge background serves both flags; the white glyph on top is chosen by the pair:
        // both flags, link only, or receiver only.
        if (f.hasLink || f.hasReceiver) {
            if (f.isDir) {
                renderPath(canvas, isSm, isSm ? BradalinFileIconPaths.smFolderLinkBg : BradalinFileIconPaths.lgFolderLinkBg, color(R.color.icon_link), 1f);
            } else {
                renderPath(canvas, isSm, isSm ? BradalinFileIconPaths.smFileLinkBg : BradalinFileIconPaths.lgFileLinkBg, color(R.color.icon_link), 1f);
            }
            if (f.hasLink && f.hasReceiver) {
                renderPath(canvas, isSm, isSm ? BradalinFileIconPaths.smDlUl : BradalinFileIconPaths.lgDlUl, color(R.color.icon_white), 1f);
            } else if (f.hasLink) {
                renderPath(canvas, isSm, isSm ? BradalinFileIconPaths.smDl : BradalinFileIconPaths.lgDl, color(R.color.icon_white), 1f);
            } else if (f.hasReceiver) {
                renderPath(canvas, isSm, isSm ? BradalinFileIconPaths.smUl : BradalinFileIconPaths.lgUl, color(R.color.icon_white), 1f);
            }
        }

        // Shadow in the black color at 20% opacity: renderPath sets alpha to (int)(255*0.2) = 51,
        // replacing the color's own alpha.
        renderPath(canvas, isSm, isSm ? BradalinFileIconPaths.smShadow : BradalinFileIconPaths.lgShadow, color(R.color.icon_black), 0.2f);

        // For exported or imported files, the white outline goes first, the colored background
        // next and the white glyph last, so each piece sits above the one before.
        if (!f.isDir && (f.isExport || f.isImport)) {
            renderPath(canvas, isSm, isSm ? BradalinFileIconPaths.smFileSharedBorder : BradalinFileIconPaths.lgFileSharedBorder, color(R.color.icon_white), 1f);
        }

        // A file with both flags gets only the export background, just as folders prefer export.
        if (!f.isDir && f.isExport) {
            renderPath(canvas, isSm, isSm ? BradalinFileIconPaths.smFileExportBg : BradalinFileIconPaths.lgFileExportBg, color(R.color.icon_export), 1f);
        } else if (!f.isDir && f.isImport) {
            renderPath(canvas, isSm, isSm ? BradalinFileIconPaths.smFileImportBg : BradalinFileIconPaths.lgFileImportBg, color(R.color.icon_import), 1f);
        }

        if (!f.isDir && (f.isExport || f.isImport)) {
            renderPath(canvas, isSm, isSm ? BradalinFileIconPaths.smFileShared : BradalinFileIconPaths.lgFileShared, color(R.color.icon_white), 1f);
        }

        return bmp;
    }

    /**
     * Unknown types or origins fall back to the Bradalin list icon. mount.type and mount.origin are
     * dereferenced directly, so a null value throws NullPointerException. origin is only read for
     * "device" mounts.
     */
    public static int getIconForMount(Mounts.Mount mount) {
        int mountIcon = R.drawable.ic_list_bradalin;

        // Only "device" mounts look at origin. "hosted" is named explicitly but gives the same
        // icon as the default, and an unmatched origin also keeps the default.
        if (mount.type.equals("device")) {
            if (mount.origin.equals("hosted")) {
                mountIcon = R.drawable.ic_list_bradalin;
            } else if (mount.origin.equals("dropbox")) {
                mountIcon = R.drawable.ic_list_dropbox;
            } else if (mount.origin.equals("googledrive")) {
                mountIcon = R.drawable.ic_list_google_drive;
            } else if (mount.origin.equals("onedrive")) {
                mountIcon = R.drawable.ic_list_onedrive;
            } else if (mount.origin.equals("clouddrive")) {
                mountIcon = R.drawable.ic_list_amazon;
            } else if (mount.origin.equals("desktop")) {
                mountIcon = R.drawable.ic_list_places;
            }
        } else if (mount.type.equals("import") || mount.type.equals("export")) {
            mountIcon = R.drawable.ic_list_share;
        }

        return mountIcon;
    }


    /**
     * The same mapping as getIconForMount, but onto the smaller bar-icon set. It has the same null
     * rules for type and origin, so the two origin lists must be changed together.
     */
    public static int getSmallIconForMount(Mounts.Mount mount) {
        int mountIcon = R.drawable.ic_bar_bradalin;

        if (mount.type.equals("device")) {
            if (mount.origin.equals("hosted")) {
                mountIcon = R.drawable.ic_bar_bradalin;
            } else if (mount.origin.equals("dropbox")) {
                mountIcon = R.drawable.ic_bar_dropbox;
            } else if (mount.origin.equals("googledrive")) {
                mountIcon = R.drawable.ic_bar_google_drive;
            } else if (mount.origin.equals("onedrive")) {
                mountIcon = R.drawable.ic_bar_onedrive;
            } else if (mount.origin.equals("clouddrive")) {
                mountIcon = R.drawable.ic_bar_amazon;
            } else if (mount.origin.equals("desktop")) {
                mountIcon = R.drawable.ic_bar_places;
            }
        } else if (mount.type.equals("import") || mount.type.equals("export")) {
            mountIcon = R.drawable.ic_bar_share;
        }

        return mountIcon;
    }
}
