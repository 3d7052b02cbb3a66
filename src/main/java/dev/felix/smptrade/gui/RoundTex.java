/*
 * Draws rounded rectangles by blitting quarters of a generated white alpha-mask texture, then
 * filling the remaining edges and centre. texture builds and registers one mask per radius and
 * feather pair in a static cache. The cache is emptied entirely when it reaches its limit or when
 * clear is called. draw maps large radii to a coarser texture radius and scales the blits back to
 * the requested size, tinting the mask with the given colour.
 */
package dev.felix.smptrade.gui;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/** Cached rounded-corner alpha textures and rounded-rectangle drawing. */
final class RoundTex {
    static final int MAX = 128;
    private static final int CACHE_MAX = 160;
    private RoundTex() {}

    private static final Map<Long, Identifier> CACHE = new HashMap<>();

    /**
     * Pixel (i, j) is measured from the circle centre (r, r). Hard edges ramp over 1 px: with r =
     * 4, pixel (0,0) has d ≈ 4.95, so 4.5 − 4.95 clamps to 0. Feathered edges square the clamped
     * (r − d)/feather.
     */
    static float coverage(int r, int feather, int i, int j) {
        double dx = i + 0.5 - r;
        double dy = j + 0.5 - r;
        double d = Math.sqrt(dx * dx + dy * dy);
        if (feather <= 1) return (float) Math.max(0.0, Math.min(1.0, r + 0.5 - d));
        double t = Math.max(0.0, Math.min(1.0, (r - d) / feather));
        return (float) (t * t); // quadratic falloff across the feather width
    }

    static int textureRadius(int r) {
        // Radii up to 48 stay exact. Larger ones round to a multiple of 8, capped at 128: r = 53
        // gives 56, and r = 300 gives 128.
        if (r <= 48) return r;
        return Math.min(MAX, Math.round(r / 8f) * 8);
    }

    private static Identifier texture(int r, int feather) {
        // Packs r into the upper 32 bits and feather into the lower ones; with non-negative values
        // each pair gets its own key.
        long key = ((long) r << 32) | feather;
        Identifier id = CACHE.get(key);
        if (id != null) return id;
        Minecraft mc = Minecraft.getInstance();
        // When full, every cached texture is released and the map emptied, instead of evicting a
        // single entry.
        if (CACHE.size() >= CACHE_MAX) {
            for (Identifier old : CACHE.values()) mc.getTextureManager().release(old);
            CACHE.clear();
        }
        int size = 2 * r;
        NativeImage img = new NativeImage(size, size, true);
        for (int j = 0; j < size; j++) for (int i = 0; i < size; i++) {
            int alpha = Math.round(255f * coverage(r, feather, i, j));
            // The RGB stays white and only alpha varies, so the blit colour tints the mask.
            McApi.setPixel(img, i, j, (alpha << 24) | 0x00ffffff);
        }
        // The id depends only on r and feather, so rebuilding the same pair gives the same id.
        id = Identifier.fromNamespaceAndPath("smptrade", "dyn/round_" + r + "_" + feather);
        McApi.registerTexture(id, img);
        CACHE.put(key, id);
        return id;
    }

    static void clear() {
        Minecraft mc = Minecraft.getInstance();
        if (mc != null) for (Identifier old : CACHE.values()) mc.getTextureManager().release(old);
        CACHE.clear();
    }

    /** Draw one vertical-gradient rounded rectangle from four corner blits plus edges and centre. */
    static void draw(GuiGraphicsExtractor c, int x, int y, int w, int h,
                     int r, int feather, int top, int bottom) {
        if (w <= 0 || h <= 0) return;
        // Clamps the radius to half the shorter side: w = 20, h = 10, r = 8 gives 5.
        r = Math.max(0, Math.min(r, Math.min(w, h) / 2));
        if (r == 0) {
            if (top == bottom) c.fill(x, y, x + w, y + h, top);
            else c.fillGradient(x, y, x + w, y + h, top, bottom);
            return;
        }
        feather = Math.max(1, Math.min(feather, r));
        int tr = textureRadius(r);
        // Scales the feather by the same ratio as the radius: r = 100 gives tr = 104, so feather
        // 10 becomes 10. A soft feather is at least 2.
        int tf = feather <= 1 ? 1 : Math.max(2, Math.round((float) (feather * tr) / r));
        Identifier id = texture(tr, tf);
        int ts = 2 * tr;
        boolean soft = tf > 1;
        // In soft mode the whole shape is tinted with top, so bottom has no effect.
        int cBottom = soft ? top : bottom;
        // Each corner samples a tr-sized quadrant of the mask and draws it at size r.
        McApi.blit(c, id, x, y, 0, 0, r, r, tr, tr, ts, ts, top);
        McApi.blit(c, id, x + w - r, y, tr, 0, r, r, tr, tr, ts, ts, top);
        McApi.blit(c, id, x, y + h - r, 0, tr, r, r, tr, tr, ts, ts, cBottom);
        McApi.blit(c, id, x + w - r, y + h - r, tr, tr, r, r, tr, tr, ts, ts, cBottom);
        int iw = w - 2 * r;
        int ih = h - 2 * r;
        if (!soft) {
            // Hard mode splits the gradient into three bands and interpolates at r/h and (h − r)/h
            // so the colours meet; h = 40, r = 10 gives 0.25 and 0.75.
            int midTop = top == bottom ? top : Ui.mix(top, bottom, r / (float) h);
            int midBottom = top == bottom ? top : Ui.mix(top, bottom, (h - r) / (float) h);
            if (iw > 0) {
                grad(c, x + r, y, x + w - r, y + r, top, midTop);
                grad(c, x + r, y + h - r, x + w - r, y + h, midBottom, bottom);
            }
            if (ih > 0) grad(c, x, y + r, x + w, y + h - r, midTop, midBottom);
            return;
        }
        if (iw > 0) {
            // Soft edges stretch the one-texel column or row at u or v = tr, so the alpha falls
            // off only across the edge.
            McApi.blit(c, id, x + r, y, tr, 0, iw, r, 1, tr, ts, ts, top);
            McApi.blit(c, id, x + r, y + h - r, tr, tr, iw, r, 1, tr, ts, ts, top);
        }
        if (ih > 0) {
            McApi.blit(c, id, x, y + r, 0, tr, r, ih, tr, 1, ts, ts, top);
            McApi.blit(c, id, x + w - r, y + r, tr, tr, r, ih, tr, 1, ts, ts, top);
        }
        // The inner rectangle is always fully opaque mask, so a plain fill covers it.
        if (iw > 0 && ih > 0) c.fill(x + r, y + r, x + w - r, y + h - r, top);
    }
    private static void grad(GuiGraphicsExtractor c, int x1, int y1, int x2, int y2,
                             int top, int bottom) {
        if (top == bottom) c.fill(x1, y1, x2, y2, top);
        else c.fillGradient(x1, y1, x2, y2, top, bottom);
    }
}
