package dev.felix.smptrade.gui;

import java.util.HashMap;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;

/** Drawing helpers built on {@link McApi}. */
public final class Ui {
	private Ui() {}

	// ==================== HIGH-DPI PIXEL STEP ====================
	/** Device pixels per logical GUI unit.
	 *  Primitives snap their positions/sizes to the device pixel grid. */
	public static int px = 1;

	/** Filled rounded corners. Radius in logical units, at most min(w,h)/2. */
	public static void round(GuiGraphicsExtractor c, int x, int y, int w, int h, int r, int color) {
		// Negative radii become 0, and large ones are capped at half the shorter side. Example:
		// w=20, h=7, r=5 gives r=3.
		r = Math.max(0, Math.min(r, Math.min(w, h) / 2));
		int p = px;
		McApi.push(c);
		// Drawing at 1/p with coordinates times p puts every edge on a whole device pixel.
		McApi.scale(c, 1f / p, 1f / p);
		roundDevice(c, x * p, y * p, w * p, h * p, r * p, color, color);
		McApi.pop(c);
	}

	/** Like {@link #round} but with a vertical gradient (top/bottom colors). */
	public static void roundGradient(GuiGraphicsExtractor c, int x, int y, int w, int h, int r, int top, int bottom) {
		r = Math.max(0, Math.min(r, Math.min(w, h) / 2));
		int p = px;
		McApi.push(c);
		McApi.scale(c, 1f / p, 1f / p);
		roundDevice(c, x * p, y * p, w * p, h * p, r * p, top, bottom);
		McApi.pop(c);
	}

	/** Rounded rect in device pixels, drawn via RoundTex. Radius in device pixels. */
	static void roundDevice(GuiGraphicsExtractor c, int x, int y, int w, int h, int r, int top, int bottom) {
		RoundTex.draw(c, x, y, w, h, r, 1, top, bottom);
	}

	/** Linear blend of two ARGB colors (t = 0..1). */
	static int mix(int a, int b, float t) {
		// All four channels, alpha included, are blended. Example: mix(0xFF000000, 0xFFFFFFFF,
		// 0.5f) gives 0xFF808080.
		t = Math.max(0, Math.min(1, t));
		int r = 0;
		for (int shift = 0; shift <= 24; shift += 8) {
			int ca = (a >>> shift) & 0xFF;
			int cb = (b >>> shift) & 0xFF;
			r |= Math.round(ca + (cb - ca) * t) << shift;
		}
		return r;
	}

	/** Hairline thickness in device pixels. */
	public static int hair() {
		// px 1 or 2 gives 1, and px 4 gives 2; never 0.
		return Math.max(1, px / 2);
	}

	/** Rect with border: rounded frame plus filled middle. */
	public static void box(GuiGraphicsExtractor c, int x, int y, int w, int h, int r, int fill, int border) {
		r = Math.max(0, Math.min(r, Math.min(w, h) / 2));
		int p = px;
		int b = hair();
		McApi.push(c);
		McApi.scale(c, 1f / p, 1f / p);
		roundDevice(c, x * p, y * p, w * p, h * p, r * p, border, border);
		// The border is drawn first, with the fill inset by one hair on top. Shrinking the radius
		// by the same hair keeps the border band even at the corners.
		roundDevice(c, x * p + b, y * p + b, w * p - 2 * b, h * p - 2 * b, Math.max(0, r * p - b), fill, fill);
		McApi.pop(c);
	}

	/** One-unit rectangle outline in the given color, corners left out. */
	public static void outline(GuiGraphicsExtractor c, int x, int y, int w, int h, int color) {
		c.fill(x + 1, y, x + w - 1, y + 1, color);
		c.fill(x + 1, y + h - 1, x + w - 1, y + h, color);
		c.fill(x, y + 1, x + 1, y + h - 1, color);
		c.fill(x + w - 1, y + 1, x + w, y + h - 1, color);
	}

	/** Soft outer glow around a rect: concentric outlines with falling alpha. */
	public static void glow(GuiGraphicsExtractor c, int x, int y, int w, int h, int rgb, int strength, int layers) {
		for (int k = 1; k <= layers; k++) {
			// Alpha falls linearly outward. Example: strength 120 with 3 layers gives 90, 60, 30.
			int a = Math.max(0, strength * (layers - k + 1) / (layers + 1));
			outline(c, x - k, y - k, w + 2 * k, h + 2 * k, Theme.alpha(rgb, a));
		}
	}

	// Default text style using the "clean" font.
	private static final Style STYLE = McApi.font("clean");

	/** Supported glyph densities (device pixels per logical unit); each maps to
	 *  its own font "clean_<d*10>". */
	static final float[] DENSITIES = {1f, 1.5f, 2f, 2.5f, 3f, 3.5f, 4f, 5f, 6f, 8f};

	private static final Style[] STYLES = new Style[DENSITIES.length];
	static {
		for (int i = 0; i < DENSITIES.length; i++) {
			// Example: density 2.5 maps to "clean_25", 1.5 to "clean_15".
			String name = "clean_" + Math.round(DENSITIES[i] * 10);
			STYLES[i] = McApi.font(name);
		}
	}

	/** Index of the smallest density not below the given device pixels per unit;
	 *  falls back to the largest available. */
	static int densityIndex(float devicePerUnit) {
		for (int i = 0; i < DENSITIES.length; i++) {
			// The 0.01 tolerance keeps float error such as 1.4999 on 1.5 instead of 2.
			if (DENSITIES[i] >= devicePerUnit - 0.01f) return i;
		}
		return DENSITIES.length - 1;
	}

	/** Entry limit per cache; a full cache is simply cleared. */
	private static final int CACHE_MAX = 2048;

	/**
	 * These are shared static maps with no locking.
	 */
	private static final HashMap<String, Component> TEXT_CACHE = new HashMap<>();
	private static final HashMap<String, Component> DRAW_CACHE = new HashMap<>();
	private static final HashMap<String, Float> WIDTH_CACHE = new HashMap<>();

	/** String as a cached component with the default style (used for widths). */
	public static Component styled(String s) {
		Component t = TEXT_CACHE.get(s);
		if (t == null) {
			if (TEXT_CACHE.size() >= CACHE_MAX) TEXT_CACHE.clear();
			t = Component.literal(s).setStyle(STYLE);
			TEXT_CACHE.put(s, t);
		}
		return t;
	}

	/** String in the glyph density matching the given scale, cached by density. */
	static Component styled(String s, float scale) {
		int idx = densityIndex(px * scale);
		// The density prefix keeps a separate component per density for the same string.
		String key = idx + "|" + s;
		Component t = DRAW_CACHE.get(key);
		if (t == null) {
			if (DRAW_CACHE.size() >= CACHE_MAX) DRAW_CACHE.clear();
			t = Component.literal(s).setStyle(STYLES[idx]);
			DRAW_CACHE.put(key, t);
		}
		return t;
	}

	/** Integer logical width at default scale (layout/centering). */
	public static int width(Font tr, String s) {
		return (int) Math.ceil(widthF(tr, s));
	}

	/** Exact logical width at default scale, measured through the font's splitter and cached. */
	public static float widthF(Font tr, String s) {
		// Keyed by string only: a width is measured with whichever Font comes first and kept until
		// a clear.
		Float w = WIDTH_CACHE.get(s);
		if (w == null) {
			if (WIDTH_CACHE.size() >= CACHE_MAX) WIDTH_CACHE.clear();
			// Measured in the default style, so widths are logical units at scale 1, whatever
			// density font draws the text.
			w = tr.getSplitter().stringWidth(styled(s));
			WIDTH_CACHE.put(s, w);
		}
		return w;
	}

	/** Drops all cached textures and components. */
	public static void clearCaches() {
		RoundTex.clear();
		TEXT_CACHE.clear();
		DRAW_CACHE.clear();
		WIDTH_CACHE.clear();
	}

	/** Rounds the scale to half-steps of device pixels per unit, at least 1/px. */
	public static float snap(float scale) {
		// Examples for 0.6: px=1 gives 1.0 (never below 1/px), px=2 gives 0.5, px=3 gives 0.667. A
		// snapped value passes through unchanged.
		return Math.max(2, Math.round(scale * px * 2)) / (2f * px);
	}

	/** Logical x/y position snapped to whole device pixels. */
	private static float grid(float v) {
		// Example: px=2 turns 3.3 into 3.5.
		return (float) Math.round(v * px) / px;
	}

	/** Scaled text in logical units. Snapped to the pixel grid so text stays crisp. */
	public static void text(GuiGraphicsExtractor c, Font tr, String s, float x, float y, int color, float scale, boolean shadow) {
		scale = snap(scale);
		McApi.push(c);
		McApi.translate(c, grid(x), grid(y));
		McApi.scale(c, scale, scale);
		McApi.drawString(c, tr, styled(s, scale), 0, 0, color, shadow);
		McApi.pop(c);
	}

	public static void text(GuiGraphicsExtractor c, Font tr, String s, float x, float y, int color) {
		text(c, tr, s, x, y, color, 1f, false);
	}

	/** Scaled text right-aligned to given right edge. Keeps the snapped scale, otherwise an unsnapped width would shift the end edge. */
	public static void textRight(GuiGraphicsExtractor c, Font tr, String s, float right, float y, int color, float scale) {
		scale = snap(scale);
		// width() rounds up, so the text may end up to one scaled unit short of right.
		text(c, tr, s, right - width(tr, s) * scale, y, color, scale, false);
	}

	/** Scaled text centered on cx. Keeps the snapped scale, otherwise an unsnapped width would shift the center. */
	public static void textCenter(GuiGraphicsExtractor c, Font tr, String s, float cx, float y, int color, float scale, boolean shadow) {
		scale = snap(scale);
		text(c, tr, s, cx - width(tr, s) * scale / 2f, y, color, scale, shadow);
	}

	/** Draws the text at the largest snapped scale up to maxScale that fits maxWidth, truncating if needed,
	 *  vertically centered on the maxScale line height. */
	public static float textFit(GuiGraphicsExtractor c, Font tr, String s, float x, float y, int color, float maxScale, float maxWidth) {
		return textFit(c, tr, s, x, y, color, maxScale, maxWidth, false);
	}

	/** textFit, optionally emboldened (text+text offset 1/px). Returns the drawn width. */
	public static float textFit(GuiGraphicsExtractor c, Font tr, String s, float x, float y, int color, float maxScale, float maxWidth, boolean bold) {
		float max = snap(maxScale);
		float scale = max;
		// px=1 gives 2 steps (scale 1.0), so only truncation applies. px=4 gives 4 steps, a
		// minimum scale of 0.5.
		int minSteps = Math.max(2, (int) Math.ceil(0.4f * px * 2)); // smallest legible step, is snapped
		for (int steps = Math.round(max * px * 2); steps >= minSteps; steps--) {
			scale = steps / (2f * px);
			if (width(tr, s) * scale <= maxWidth) break;
		}
		// If the text is still too wide at the smallest scale, it is truncated to maxWidth
		// converted into scale-1 units.
		if (width(tr, s) * scale > maxWidth) s = fit(tr, s, (int) (maxWidth / scale));
		// Moves smaller text down by half the lost line height. Example: max 1 and scale 0.5 give
		// dy = 2.
		float dy = (8f * max - 8f * scale) / 2f;
		text(c, tr, s, x, y + dy, color, scale, false);
		if (bold) text(c, tr, s, x + 1f / px, y + dy, color, scale, false);
		return width(tr, s) * scale + (bold ? 1f / px : 0f);
	}

	/** Pseudo-bold: text drawn twice, offset by 1/px logical units (one device pixel). */
	public static void textBold(GuiGraphicsExtractor c, Font tr, String s, float x, float y, int color, float scale) {
		text(c, tr, s, x, y, color, scale, false);
		text(c, tr, s, x + 1f / px, y, color, scale, false);
	}

	public static void textCenterBold(GuiGraphicsExtractor c, Font tr, String s, float cx, float y, int color, float scale) {
		scale = snap(scale);
		textBold(c, tr, s, cx - (width(tr, s) * scale + 1f / px) / 2f, y, color, scale);
	}

	/** Truncates to max width with an ellipsis. */
	public static String fit(Font tr, String s, int maxWidth) {
		if (width(tr, s) <= maxWidth) return s;
		while (s.length() > 1 && width(tr, s + "…") > maxWidth) s = s.substring(0, s.length() - 1);
		return s + "…";
	}

	/** Icon from textures/gui/icon/<name>.png (16x16), scaled by whole device pixels
	 *  per texel and centered in the given size. */
	public static void icon(GuiGraphicsExtractor c, String name, float x, float y, float size) {
		// Whole device pixels per texel; the drawn size never drops below 16/px. Example: at px=1
		// a size of 12 draws 16 units, 2 beyond each side.
		int perPixel = Math.max(1, Math.round(size * px / 16f));
		float snapped = perPixel * 16f / px;
		float ix = grid(x + (size - snapped) / 2f);
		float iy = grid(y + (size - snapped) / 2f);
		Identifier id = Identifier.fromNamespaceAndPath("smptrade", "textures/gui/icon/" + name + ".png");
		McApi.push(c);
		McApi.translate(c, ix, iy);
		McApi.scale(c, snapped / 16f, snapped / 16f);
		McApi.blit(c, id, 0, 0, 0f, 0f, 16, 16, 16, 16, 16, 16, -1);
		McApi.pop(c);
	}

	// ==================== CUSTOM ILLUSTRATIONS (no pixel text) ====================

	/** Checkmark in a square of side {@code size}. */
	public static void check(GuiGraphicsExtractor c, float x, float y, float size, int color) {
		float t = Math.max(1.25f, size / 7f);
		line(c, x + size * 0.12f, y + size * 0.52f, x + size * 0.40f, y + size * 0.80f, color, t);
		line(c, x + size * 0.40f, y + size * 0.80f, x + size * 0.90f, y + size * 0.22f, color, t);
	}

	/** Thin line between two points. */
	public static void line(GuiGraphicsExtractor c, float x1, float y1, float x2, float y2, int color) {
		line(c, x1, y1, x2, y2, color, 1.5f);
	}

	/** Line of the given thickness: a rotated rect in device pixels plus round end caps. */
	public static void line(GuiGraphicsExtractor c, float x1, float y1, float x2, float y2, int color, float thickness) {
		int p = px;
		float dx = (x2 - x1) * p, dy = (y2 - y1) * p;
		int len = Math.round((float) Math.sqrt(dx * dx + dy * dy));
		int th = Math.max(1, Math.round(thickness * p));
		McApi.push(c);
		McApi.translate(c, x1, y1);
		McApi.scale(c, 1f / p, 1f / p);
		McApi.rotate(c, (float) Math.atan2(dy, dx));
		// Splitting th into -th/2 .. th - th/2 keeps odd widths whole: 3 spans -1..2.
		c.fill(0, -th / 2, len, th - th / 2, color);
		McApi.pop(c);
		// Round caps of the stroke's diameter cover the square ends, so joined strokes as in
		// check() meet smoothly.
		dotDevice(c, x1, y1, th, color);
		dotDevice(c, x2, y2, th, color);
	}

	/** Small filled dot, snapped to the pixel grid. */
	public static void dot(GuiGraphicsExtractor c, float cx, float cy, int size, int color) {
		// size is in logical units, so a size of 2 becomes 2·px device pixels.
		dotDevice(c, cx, cy, size * px, color);
	}

	/** Filled dot, snapped to the device grid. {@code sizeDevice} is the
	 *  full width in device pixels (centered on the logical center). */
	static void dotDevice(GuiGraphicsExtractor c, float cx, float cy, int sizeDevice, int color) {
		int p = px;
		int x = Math.round(cx * p - sizeDevice / 2f);
		int y = Math.round(cy * p - sizeDevice / 2f);
		McApi.push(c);
		McApi.scale(c, 1f / p, 1f / p);
		// The top-left is rounded to the device grid, and a radius of half the size makes a
		// circle.
		roundDevice(c, x, y, sizeDevice, sizeDevice, sizeDevice / 2, color, color);
		McApi.pop(c);
	}

	/** Hairline horizontal line in logical x coordinates. */
	public static void hline(GuiGraphicsExtractor c, int x1, int x2, int y, int color) {
		int p = px;
		McApi.push(c);
		McApi.scale(c, 1f / p, 1f / p);
		// x2 is exclusive; the height is one hair in device pixels.
		c.fill(x1 * p, y * p, x2 * p, y * p + hair(), color);
		McApi.pop(c);
	}

	/** Hairline vertical line in logical y coordinates. */
	public static void vline(GuiGraphicsExtractor c, int x, int y1, int y2, int color) {
		int p = px;
		McApi.push(c);
		McApi.scale(c, 1f / p, 1f / p);
		c.fill(x * p, y1 * p, x * p + hair(), y2 * p, color);
		McApi.pop(c);
	}
}
