/*
 * Runs a step-by-step onboarding overlay on top of a screen. The host forwards clicks and key
 * codes to click and key, and calls draw every frame. Draw eases a highlight box toward the
 * current step's target and dims everything around it. It also places a speech bubble with Next
 * and Skip buttons and stores those buttons' rectangles in fields, which click then tests, so
 * clicks match what the last frame drew. Once end has run, the input methods return false and draw
 * does nothing.
 */
package dev.felix.smptrade.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Onboarding tour: dims everything except the current feature and shows a step text next to it. */
final class Tour {
	/** Step: target area to highlight + text. Empty width = centered (no target). */
	record Step(int x, int y, int w, int h, String title, String text) {
		/**
		 * Only the width decides this, so a step with w zero is centered whatever its x, y and h
		 * are.
		 */
		boolean centered() {
			return w == 0;
		}
	}

	/** Target areas in content coordinates. */
	static final Step[] STEPS = {
		new Step(0, 0, 0, 0,
			"Willkommen beim Money Market!",
			"Hier kaufst und verkaufst du Minecraft-Geld gegen Euro – anonym. Die kurze Tour zeigt dir, wie es geht."),
		new Step(10, 106, 69, 92,
			"Navigation",
			"Wechsle hier zwischen Käufer, Verkäufer, Dashboard und Einstellungen."),
		new Step(93, 25, 142, 17,
			"Server und Kurs",
			"Dein Server wird automatisch erkannt. Daneben steht der aktuelle Kurs."),
		new Step(92, 79, 220, 39,
			"Betrag wählen",
			"Gib ein, wie viel Minecraft-Geld du kaufen möchtest. „Max“ setzt die größte Menge für eine Zahlung."),
		new Step(92, 124, 220, 31,
			"Der Preis",
			"Kaufpreis für den Verkäufer plus Plattformgebühr ergibt, was du insgesamt zahlst."),
		new Step(92, 160, 220, 20,
			"Anfrage erstellen",
			"Verkäufer werden sofort benachrichtigt. Bezahlt wird erst, wenn einer annimmt – dann hast du 10 Minuten Zeit."),
		new Step(87, 189, 231, 56,
			"Deine Anfragen",
			"Sobald jemand annimmt, erscheint hier „Zahlen“. Schickt der Verkäufer das Geld per /pay, erkennt die Mod es automatisch."),
		new Step(324, 50, 148, 108,
			"Selbst verkaufen",
			"Stell deinen Status auf Online und gib an, wie viel Geld du hast. Dann siehst du passende Anfragen und nimmst sie mit einem Klick an."),
		new Step(11, 174, 68, 20,
			"Fertig!",
			"Die Tour findest du jederzeit in den Einstellungen. Enter oder Esc schließt das Menü. Viel Spaß!")
	};

	/**
	 * The wrap width is BUBBLE_W - 16, matching the 8-unit text inset on each side.
	 */
	private static final int BUBBLE_W = 176;

	/**
	 * Stays within 0..STEPS.length-1, because next ends the tour instead of stepping past the last
	 * step and back stops at 0.
	 */
	private int index;
	private final Runnable onEnd;
	/**
	 * Makes end idempotent, so onEnd runs at most once even if Esc and Skip both fire.
	 */
	private boolean ended;

	// smoothly animated highlight position (content coordinates)
	private float cx = -1;
	/**
	 * cx starts at -1 as a "never drawn" marker; draw snaps all four values to the first target
	 * instead of animating in from zero.
	 */
	private float cy, cw, ch;
	/**
	 * A value of 0 means no earlier frame, and the first dt is then taken as one second.
	 */
	private long lastFrame;

	// buttons (content coordinates of this frame, for clicks)
	private float nextX, nextY, nextW, nextH;
	/**
	 * Rewritten by every draw. On the last step skipW is 0, so inside never hits the Skip area.
	 */
	private float skipX, skipY, skipW, skipH;

	Tour(Runnable onEnd) {
		this.onEnd = onEnd;
	}

	boolean active() {
		return !ended;
	}

	int index() {
		return index;
	}

	void next() {
		if (index >= STEPS.length - 1) {
			end();
		} else {
			index++;
		}
	}

	void back() {
		if (index > 0) {
			index--;
		}
	}

	void end() {
		if (ended) {
			return;
		}
		ended = true;
		onEnd.run();
	}

	/** Click is consumed by the tour. */
	boolean click(double mx, double my) {
		if (ended) {
			return false;
		}
		// Skip is tested first and ignored on the last step, so only Next can finish the tour
		// there.
		if (inside(mx, my, skipX, skipY, skipW, skipH) && index < STEPS.length - 1) {
			end();
		} else if (inside(mx, my, nextX, nextY, nextW, nextH)) {
			next();
		}
		// Any click while the tour is active is reported as consumed, even outside the buttons, so
		// the screen underneath never sees it.
		return true;
	}

	/** Keys: forward/back through the steps, Esc ends the tour. */
	boolean key(int key) {
		if (ended) {
			return false;
		}
		switch (key) {
			case 257, 32, 262, 335 -> next(); // Enter / Space / Right / Keypad Enter
			case 256 -> end();                // Esc
			case 263 -> back();               // Left
			default -> {
			}
		}
		// Unlisted keys are swallowed too while the tour is active.
		return true;
	}

	private static boolean inside(double mx, double my, float x, float y, float w, float h) {
		// A zero width never counts as a hit, which keeps the hidden Skip button and not-yet-drawn
		// buttons inert.
		return w > 0 && mx >= x && mx < x + w && my >= y && my < y + h;
	}

	void draw(GuiGraphicsExtractor c, Font tr, int W, int H, double mx, double my, long now) {
		if (ended) {
			return;
		}
		Step s = STEPS[index];
		// Cutout target: area + padding; centered steps have no cutout
		float tx = s.centered() ? W / 2f : s.x() - 3;
		// Pads the target by 3 on every side; for example, step (10, 106, 69, 92) becomes box (7,
		// 103, 75, 98).
		float ty = s.centered() ? H / 2f : s.y() - 3;
		float tw = s.centered() ? 0 : s.w() + 6;
		float th = s.centered() ? 0 : s.h() + 6;

		// Highlight smoothly glides to the target position
		float dt = lastFrame == 0 ? 1f : (now - lastFrame) / 1000f;
		lastFrame = now;
		// The first frame jumps straight to the target.
		if (this.cx < 0) {
			this.cx = tx;
			this.cy = ty;
			this.cw = tw;
			this.ch = th;
		}
		// All four values use the same rate, so the box moves and resizes together.
		this.cx = Fx.approach(this.cx, tx, dt, 10);
		this.cy = Fx.approach(this.cy, ty, dt, 10);
		this.cw = Fx.approach(this.cw, tw, dt, 10);
		this.ch = Fx.approach(this.ch, th, dt, 10);

		// Dim screen except the highlight (four bars around the cutout)
		final int shade = 0xC8070510;
		// Four non-overlapping bars: full-width ones above and below, and side ones only between
		// y1 and y2. They overrun the screen by 200 to cover any border.
		int x1 = Math.round(cx), y1 = Math.round(cy);
		int x2 = Math.round(cx + cw), y2 = Math.round(cy + ch);
		c.fill(-200, -200, W + 200, y1, shade);
		c.fill(-200, y2, W + 200, H + 200, shade);
		c.fill(-200, y1, x1, y2, shade);
		c.fill(x2, y1, W + 200, y2, shade);

		// Skips the frame once a centered step's box has collapsed toward zero width.
		if (cw > 2) {
			// Pulsing glow frame around the highlight
			int a = 170 + Math.round(70 * (float) Math.sin(now / 300.0));
			int col = Theme.alpha(0xC4B5FD, a);
			c.fill(x1 - 1, y1 - 1, x2 + 1, y1, col);
			c.fill(x1 - 1, y2, x2 + 1, y2 + 1, col);
			c.fill(x1 - 1, y1, x1, y2, col);
			c.fill(x2, y1, x2 + 1, y2, col);
			Ui.hline(c, x1 - 2, x2 + 2, y1 - 2, Theme.alpha(Theme.GLOW, a / 3));
			Ui.hline(c, x1 - 2, x2 + 2, y2 + 1, Theme.alpha(Theme.GLOW, a / 3));
		}

		// Speech bubble
		final float ts = Ui.snap(0.6f);
		List<String> lines = wrap(tr, s.text(), ts, BUBBLE_W - 16);
		// 22 units of header, 9 per text line and 24 for the button row; three lines give 73.
		float bh = 22 + lines.size() * 9 + 24;
		float bx, by;
		if (s.centered()) {
			bx = (W - BUBBLE_W) / 2f;
			by = (H - bh) / 2f;
		} else {
			// Prefer below the target, otherwise above, otherwise beside it
			bx = Math.max(6, Math.min(W - BUBBLE_W - 6, tx + tw / 2 - BUBBLE_W / 2f));
			// Each fit test keeps 8 units to the target and at least 4 to the screen edge.
			boolean below = ty + th + bh + 8 <= H - 4;
			boolean above = ty - bh - 8 >= 4;
			if (below) {
				by = ty + th + 6;
			} else if (above) {
				by = ty - bh - 6;
			} else {
				by = Math.max(6, Math.min(H - bh - 6, ty));
				// Side placement: to the right of the target if it fits, otherwise to the left,
				// clamped to x = 6.
				bx = (tx + tw + 8 + BUBBLE_W <= W - 4) ? tx + tw + 8 : Math.max(6, tx - BUBBLE_W - 8);
			}
		}
		int ix = Math.round(bx), iy = Math.round(by);
		int iw = BUBBLE_W, ih = Math.round(bh);
		Fx.shadow(c, ix, iy, iw, ih, 5, 6, Theme.GLOW, 150, 0);
		Ui.round(c, ix, iy, iw, ih, 5, 0xFFC4B5FD);
		Ui.roundGradient(c, ix + 1, iy + 1, iw - 2, ih - 2, 4, 0xFF1D1530, 0xFF120E1C);
		Ui.textBold(c, tr, s.title(), ix + 8, iy + 7, HubScreen.HEAD, 0.75f);
		Ui.textRight(c, tr, (index + 1) + "/" + STEPS.length, ix + iw - 8, iy + 8, Theme.TEXT_MUTED, 0.5f);
		for (int i = 0; i < lines.size(); i++) {
			Ui.text(c, tr, lines.get(i), ix + 8, iy + 20 + i * 9, Theme.TEXT, 0.6f, false);
		}

		// Buttons: Skip (small) and Next
		boolean last = index == STEPS.length - 1;
		String nextLabel = last ? "Los geht's!" : (index == 0 ? "Tour starten  →" : "Weiter  →");
		float ns = Ui.snap(0.6f);
		nextW = Ui.widthF(tr, nextLabel) * ns + 16;
		nextH = 13;
		// Anchored 8 units in from the bubble's bottom-right corner.
		nextX = ix + iw - 8 - nextW;
		nextY = iy + ih - 8 - nextH;
		boolean hotNext = inside(mx, my, nextX, nextY, nextW, nextH);
		Ui.round(c, Math.round(nextX), Math.round(nextY), Math.round(nextW), Math.round(nextH), 3, hotNext ? 0xFFDDD6FE : Theme.BORDER_LIGHT);
		Ui.roundGradient(c, Math.round(nextX) + 1, Math.round(nextY) + 1, Math.round(nextW) - 2, Math.round(nextH) - 2, 2,
			hotNext ? Theme.ACCENT : Theme.BTN_TOP, Theme.BTN_BOTTOM);
		Ui.textBold(c, tr, nextLabel, nextX + 8, nextY + (nextH - 8 * ns) / 2 + 0.5f, 0xFFFFFFFF, 0.6f);

		if (!last) {
			String skip = "Überspringen";
			// The clickable width is the text plus 6, centered because the text is drawn 3 units
			// in.
			skipW = Ui.widthF(tr, skip) * ns + 6;
			skipH = 13;
			skipX = ix + 5;
			skipY = nextY;
			boolean hotSkip = inside(mx, my, skipX, skipY, skipW, skipH);
			Ui.text(c, tr, skip, skipX + 3, skipY + (skipH - 8 * ns) / 2 + 0.5f, hotSkip ? Theme.TEXT : Theme.TEXT_MUTED, 0.6f, false);
		} else {
			skipW = 0;
		}

		// Progress dots
		float dotsX = ix + iw / 2f - (STEPS.length - 1) * 2.5f;
		for (int i = 0; i < STEPS.length; i++) {
			Ui.dot(c, dotsX + i * 5, iy + ih - 5.5f, 2, i == index ? HubScreen.HEAD : 0xFF3B3355);
		}
	}

	/** Greedy word wrap at the given text scale. */
	static List<String> wrap(Font tr, String text, float scale, float maxWidth) {
		List<String> out = new ArrayList<>();
		StringBuilder line = new StringBuilder();
		for (String word : text.split(" ")) {
			String test = line.isEmpty() ? word : line + " " + word;
			// A word wider than maxWidth is still placed alone on an empty line rather than
			// looping or being split.
			if (Ui.widthF(tr, test) * scale <= maxWidth || line.isEmpty()) {
				line.setLength(0);
				line.append(test);
			} else {
				out.add(line.toString());
				line.setLength(0);
				line.append(word);
			}
		}
		if (!line.isEmpty()) {
			out.add(line.toString());
		}
		return out;
	}
}
