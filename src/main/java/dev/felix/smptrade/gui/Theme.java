package dev.felix.smptrade.gui;

/** Dark violet theme: vertical gradient panels, framed cards, violet accents. */
public final class Theme {
	private Theme() {}

	// Page
	public static final int PANEL_TOP    = 0xFF16131F;
	public static final int PANEL_BOTTOM = 0xFF0B0A11;
	public static final int HEADER       = 0xFF1B1728;
	public static final int CARD         = 0xFF14121C;
	public static final int CARD_BORDER  = 0xFF2E2A3E;
	public static final int INPUT_BG     = 0xFF09080E;
	public static final int INPUT_BORDER = 0xFF4A4560;

	// Frame + accent (violet)
	public static final int BORDER       = 0xFF7C3AED;
	public static final int BORDER_LIGHT = 0xFFA78BFA;
	public static final int ACCENT       = 0xFF8B5CF6;
	public static final int ACCENT_DARK  = 0xFF4C1D95;
	public static final int BTN_TOP      = 0xFF7C3AED;
	public static final int BTN_BOTTOM   = 0xFF5B21B6;
	/**
	 * The alpha byte is zero, so this color drawn as-is is fully transparent. Always pass it
	 * through alpha() first, as the tour does.
	 */
	public static final int GLOW         = 0x8B5CF6;

	// Type
	public static final int TITLE      = 0xFFB794FF;
	public static final int TEXT       = 0xFFEEEBF7;
	public static final int TEXT_DIM   = 0xFFB3AEC8;
	public static final int TEXT_MUTED = 0xFF757089;

	// Status
	public static final int GREEN      = 0xFF22C55E;
	public static final int GREEN_DARK = 0xFF14532D;
	public static final int RED        = 0xFFEF4444;
	public static final int RED_DARK   = 0xFF5F1616;
	public static final int GOLD       = 0xFFF5C542;
	public static final int ORANGE     = 0xFFF59E0B;
	public static final int ORANGE_DARK= 0xFFB45309;

	// Inactive buttons
	public static final int GRAY_BTN   = 0xFF2A2735;

	/** Replaces the alpha of an RGB color (uses only the low 24 bits). */
	public static int alpha(int rgb, int a) {
		// a is not masked, so keep it within 0..255. Larger or negative values spill into the
		// color bits. Example: alpha(0x8B5CF6, 0x80) gives 0x808B5CF6.
		return (a << 24) | (rgb & 0x00FFFFFF);
	}

	/** Lightens an ARGB color by the given amount per channel. */
	public static int lighter(int argb, int amount) {
		// The unsigned shift keeps alpha at 0..255 for opaque (negative) ints. Only the upper
		// bound is clamped, so amount must not be negative. Example: lighter(0xFF14121C, 16) gives
		// 0xFF24222C.
		int a = argb >>> 24;
		int r = Math.min(255, ((argb >> 16) & 0xFF) + amount);
		int g = Math.min(255, ((argb >> 8) & 0xFF) + amount);
		int b = Math.min(255, (argb & 0xFF) + amount);
		return (a << 24) | (r << 16) | (g << 8) | b;
	}
}
