package net.bradalin.android.app.util;

import android.graphics.Path;

/**
 * The shapes that BradalinFileIconCache paints a file or folder icon from: plain placeholder
 * rectangles, frames and circles, small ones in a 26 by 29 unit space and large ones in 60 by 68.
 * A type glyph of several parts is a stack of bars in the middle of the icon.
 */
public class BradalinFileIconPaths {
    /**
     * Sizes of the small and large unit spaces. Every shape below is given as fractions of width
     * and height and scaled by these.
     */
    private static final float SW = 26, SH = 29, LW = 60, LH = 68;

    /**
     * l, t, r and b are fractions of w and h. For smFileBg in 26 by 29 this gives 3.9, 1.45, 22.1,
     * 27.55.
     */
    private static Path rect(float w, float h, float l, float t, float r, float b) {
        Path p = new Path();
        p.addRect(l * w, t * h, r * w, b * h, Path.Direction.CW);
        return p;
    }

    /**
     * The outer rectangle and an inner one inset by d, filled even-odd, so only the ring between
     * them is painted.
     */
    private static Path frame(float w, float h, float l, float t, float r, float b) {
        Path p = rect(w, h, l, t, r, b);
        // The border is one unit wide in the small space (26 / 26). In the large space it is 60 /
        // 26, about 2.31, so it scales with the width.
        float d = w / SW;
        p.addRect(l * w + d, t * h + d, r * w - d, b * h - d, Path.Direction.CW);
        p.setFillType(Path.FillType.EVEN_ODD);
        return p;
    }

    /**
     * The radius scales with the width only, so the circle stays round although w and h differ.
     * For example, .15 of 26 is 3.9.
     */
    private static Path circle(float w, float h, float cx, float cy, float r) {
        Path p = new Path();
        p.addCircle(cx * w, cy * h, r * w, Path.Direction.CW);
        return p;
    }

    /**
     * A triangle in the top right corner of the file body. In the small space its corners are
     * (16.9, 1.45), (22.1, 1.45) and (22.1, 6.38).
     */
    private static Path fold(float w, float h) {
        Path p = new Path();
        p.moveTo(.65f * w, .05f * h);
        p.lineTo(.85f * w, .05f * h);
        p.lineTo(.85f * w, .22f * h);
        p.close();
        return p;
    }

    /** Bar i of n, from the top of the glyph area down. */
    private static Path stripe(float w, float h, int i, int n) {
        // The glyph area runs from .35 to .75 of the height. Each of the n bars gets a .4 / n slot
        // and fills 80% of it, which leaves a gap. For n = 3, i = 1 the bar spans .483 to .59. n
        // must be at least 1.
        float top = .35f + .4f * i / n;
        return rect(w, h, .3f, top, .7f, top + .4f / n * .8f);
    }

    /**
     * Each shape is one shared Path instance, so changing one at run time changes that icon
     * everywhere it is painted.
     */
    public static final Path smFileBg = rect(SW, SH, .15f, .05f, .85f, .95f);
    public static final Path smFileBorder = frame(SW, SH, .15f, .05f, .85f, .95f);
    public static final Path smFolderBg = rect(SW, SH, .05f, .2f, .95f, .9f);
    public static final Path smFolderBorder = frame(SW, SH, .05f, .2f, .95f, .9f);
    public static final Path smFolderSplitNormal = rect(SW, SH, .05f, .3f, .95f, .34f);
    public static final Path smFolderSplitExtra = rect(SW, SH, .05f, .3f, .95f, .38f);
    public static final Path smFold = fold(SW, SH);
    /**
     * The four folder marks are the same circle, but each is its own Path; changing one leaves the
     * others as they are.
     */
    public static final Path smFolderAndroid = circle(SW, SH, 0.5f, 0.6f, .15f);
    public static final Path smFolderIos = circle(SW, SH, 0.5f, 0.6f, .15f);
    public static final Path smFolderExport = circle(SW, SH, 0.5f, 0.6f, .15f);
    public static final Path smFolderImport = circle(SW, SH, 0.5f, 0.6f, .15f);
    public static final Path smFolderLinkBg = circle(SW, SH, .8f, .8f, .18f);
    public static final Path smFileLinkBg = circle(SW, SH, .8f, .8f, .18f);
    /**
     * DlUl covers the area of both arrows: Dl is its lower part, Ul its upper part, and the two
     * overlap between .78 and .82.
     */
    public static final Path smDlUl = rect(SW, SH, .72f, .72f, .88f, .88f);
    public static final Path smDl = rect(SW, SH, .72f, .78f, .88f, .88f);
    public static final Path smUl = rect(SW, SH, .72f, .72f, .88f, .82f);
    /**
     * A strip directly below the file body, from .95 of the height to its bottom edge.
     */
    public static final Path smShadow = rect(SW, SH, .15f, .95f, .85f, 1f);
    /**
     * These four circles share the centre (.2, .8): the shared border has radius .2, the
     * backgrounds .17 and the shared dot .08.
     */
    public static final Path smFileSharedBorder = circle(SW, SH, .2f, .8f, .2f);
    public static final Path smFileExportBg = circle(SW, SH, .2f, .8f, .17f);
    public static final Path smFileImportBg = circle(SW, SH, .2f, .8f, .17f);
    public static final Path smFileShared = circle(SW, SH, .2f, .8f, .08f);
    /**
     * The large set repeats the small fractions in 60 by 68, so only the scale differs.
     */
    public static final Path lgFileBg = rect(LW, LH, .15f, .05f, .85f, .95f);
    public static final Path lgFileBorder = frame(LW, LH, .15f, .05f, .85f, .95f);
    public static final Path lgFolderBg = rect(LW, LH, .05f, .2f, .95f, .9f);
    public static final Path lgFolderBorder = frame(LW, LH, .05f, .2f, .95f, .9f);
    public static final Path lgFolderSplitNormal = rect(LW, LH, .05f, .3f, .95f, .34f);
    public static final Path lgFolderSplitExtra = rect(LW, LH, .05f, .3f, .95f, .38f);
    public static final Path lgFold = fold(LW, LH);
    public static final Path lgFolderAndroid = circle(LW, LH, 0.5f, 0.6f, .15f);
    public static final Path lgFolderIos = circle(LW, LH, 0.5f, 0.6f, .15f);
    public static final Path lgFolderExport = circle(LW, LH, 0.5f, 0.6f, .15f);
    public static final Path lgFolderImport = circle(LW, LH, 0.5f, 0.6f, .15f);
    public static final Path lgFolderLinkBg = circle(LW, LH, .8f, .8f, .18f);
    public static final Path lgFileLinkBg = circle(LW, LH, .8f, .8f, .18f);
    public static final Path lgDlUl = rect(LW, LH, .72f, .72f, .88f, .88f);
    public static final Path lgDl = rect(LW, LH, .72f, .78f, .88f, .88f);
    public static final Path lgUl = rect(LW, LH, .72f, .72f, .88f, .82f);
    public static final Path lgShadow = rect(LW, LH, .15f, .95f, .85f, 1f);
    public static final Path lgFileSharedBorder = circle(LW, LH, .2f, .8f, .2f);
    public static final Path lgFileExportBg = circle(LW, LH, .2f, .8f, .17f);
    public static final Path lgFileImportBg = circle(LW, LH, .2f, .8f, .17f);
    public static final Path lgFileShared = circle(LW, LH, .2f, .8f, .08f);
    /**
     * n must match the number of parts of that glyph: Archive1 and Archive2 are bars 0 and 1 of 2.
     */
    public static final Path smTypeArchive1 = stripe(SW, SH, 0, 2);
    public static final Path smTypeArchive2 = stripe(SW, SH, 1, 2);
    public static final Path smTypeAudio = stripe(SW, SH, 0, 1);
    public static final Path smTypeCode = stripe(SW, SH, 0, 1);
    public static final Path smTypeDocument1 = stripe(SW, SH, 0, 3);
    public static final Path smTypeDocument2 = stripe(SW, SH, 1, 3);
    public static final Path smTypeDocument3 = stripe(SW, SH, 2, 3);
    public static final Path smTypeImage1 = stripe(SW, SH, 0, 3);
    public static final Path smTypeImage2 = stripe(SW, SH, 1, 3);
    public static final Path smTypeImage3 = stripe(SW, SH, 2, 3);
    public static final Path smTypePdf = stripe(SW, SH, 0, 1);
    public static final Path smTypePresentation1 = stripe(SW, SH, 0, 3);
    public static final Path smTypePresentation2 = stripe(SW, SH, 1, 3);
    public static final Path smTypePresentation3 = stripe(SW, SH, 2, 3);
    public static final Path smTypeSheet1 = stripe(SW, SH, 0, 2);
    public static final Path smTypeSheet2 = stripe(SW, SH, 1, 2);
    public static final Path smTypeText = stripe(SW, SH, 0, 1);
    public static final Path smTypeVideo = stripe(SW, SH, 0, 1);
    /**
     * Sixteen bars: each slot is .025 of 68, which is 1.7 units, and each bar is 1.36 units.
     */
    public static final Path lgTypeArchive1 = stripe(LW, LH, 0, 16);
    public static final Path lgTypeArchive2 = stripe(LW, LH, 1, 16);
    public static final Path lgTypeArchive3 = stripe(LW, LH, 2, 16);
    public static final Path lgTypeArchive4 = stripe(LW, LH, 3, 16);
    public static final Path lgTypeArchive5 = stripe(LW, LH, 4, 16);
    public static final Path lgTypeArchive6 = stripe(LW, LH, 5, 16);
    public static final Path lgTypeArchive7 = stripe(LW, LH, 6, 16);
    public static final Path lgTypeArchive8 = stripe(LW, LH, 7, 16);
    public static final Path lgTypeArchive9 = stripe(LW, LH, 8, 16);
    public static final Path lgTypeArchive10 = stripe(LW, LH, 9, 16);
    public static final Path lgTypeArchive11 = stripe(LW, LH, 10, 16);
    public static final Path lgTypeArchive12 = stripe(LW, LH, 11, 16);
    public static final Path lgTypeArchive13 = stripe(LW, LH, 12, 16);
    public static final Path lgTypeArchive14 = stripe(LW, LH, 13, 16);
    public static final Path lgTypeArchive15 = stripe(LW, LH, 14, 16);
    public static final Path lgTypeArchive16 = stripe(LW, LH, 15, 16);
    public static final Path lgTypeAudio = stripe(LW, LH, 0, 1);
    public static final Path lgTypeCode = stripe(LW, LH, 0, 1);
    public static final Path lgTypeDocument1 = stripe(LW, LH, 0, 6);
    public static final Path lgTypeDocument2 = stripe(LW, LH, 1, 6);
    public static final Path lgTypeDocument3 = stripe(LW, LH, 2, 6);
    public static final Path lgTypeDocument4 = stripe(LW, LH, 3, 6);
    public static final Path lgTypeDocument5 = stripe(LW, LH, 4, 6);
    public static final Path lgTypeDocument6 = stripe(LW, LH, 5, 6);
    public static final Path lgTypeImage1 = stripe(LW, LH, 0, 3);
    public static final Path lgTypeImage2 = stripe(LW, LH, 1, 3);
    public static final Path lgTypeImage3 = stripe(LW, LH, 2, 3);
    public static final Path lgTypePdf1 = stripe(LW, LH, 0, 4);
    public static final Path lgTypePdf2 = stripe(LW, LH, 1, 4);
    public static final Path lgTypePdf3 = stripe(LW, LH, 2, 4);
    public static final Path lgTypePdf4 = stripe(LW, LH, 3, 4);
    public static final Path lgTypePresentation1 = stripe(LW, LH, 0, 4);
    public static final Path lgTypePresentation2 = stripe(LW, LH, 1, 4);
    public static final Path lgTypePresentation3 = stripe(LW, LH, 2, 4);
    public static final Path lgTypePresentation4 = stripe(LW, LH, 3, 4);
    public static final Path lgTypeSheet1 = stripe(LW, LH, 0, 3);
    public static final Path lgTypeSheet2 = stripe(LW, LH, 1, 3);
    public static final Path lgTypeSheet3 = stripe(LW, LH, 2, 3);
    public static final Path lgTypeText = stripe(LW, LH, 0, 1);
    public static final Path lgTypeVideo = stripe(LW, LH, 0, 1);
}
