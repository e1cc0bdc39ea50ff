/*
 * Asks once whether to keep the far view. Each button stores the answer in the saved settings,
 * logs it and closes the screen. Layout is worked out in init from the window size, and the title
 * is drawn separately at the height init records.
 */
package net.cyrivio.farview;

import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.slf4j.LoggerFactory;

/** The question about the far view: let it run, or turn it off. */
final class FarAskScreen extends Screen {
	private static final int WIDTH = 320;
	private int titleY;

	FarAskScreen() {
		super(Component.literal("Tallowfen's Far View"));
	}

	static String text() {
		// The binding's name is read each time the text is built, so the message shows whatever
		// key is set at that moment.
		String key = FarKeys.TUNE.getTranslatedKeyMessage().getString();
		return "SRTG comes with Tallowfen's Far View, which draws the land past your render distance, out to "
				+ "16 km, so you can see distant mountains and coasts.\n\n"
				+ "It fills the whole 16 km in about 20 seconds, with real blocks and trees out to about 4 km. "
				+ "In the same world Distant Horizons takes about two and a half minutes to fill just 4 km, "
				+ "and Far View runs a little faster too.\n\n"
				+ "It uses more memory and graphics power than the game on its own. "
				+ "You can change this any time with " + key + ".";
	}

	@Override
	protected void init() {
		int w = Math.min(WIDTH, width - 40);
		MultiLineTextWidget words = new MultiLineTextWidget(Component.literal(text()), font)
				.setMaxWidth(w).setCentered(true);
		// The block is an 18-pixel title line, the text, a 16-pixel gap and a 20-pixel button row;
		// centring it with at least 12 pixels on top gives, for a 240-high window and 60-high
		// text, a 114 block and top 63.
		int block = 18 + words.getHeight() + 16 + 20;
		int top = Math.max(12, (height - block) / 2);
		words.setPosition((width - words.getWidth()) / 2, top + 18);
		addRenderableWidget(words);

		int y = top + 18 + words.getHeight() + 16;
		// Two buttons share the width with a 4-pixel gap: at w 320 each is 158 wide, the second
		// starting 162 right of x.
		int half = (w - 4) / 2;
		int x = (width - w) / 2;
		addRenderableWidget(Button.builder(Component.literal("Keep it on"), b -> answer(true))
				.bounds(x, y, half, 20).build());
		addRenderableWidget(Button.builder(Component.literal("Turn it off"), b -> answer(false))
				.bounds(x + half + 4, y, half, 20).build());
		// Kept for extractRenderState, which draws the title here, 18 pixels above the text.
		titleY = top;
	}

	private void answer(boolean on) {
		FarSettings s = FarSettings.get();
		s.asked = true;
		s.enabled = on;
		s.save();
		LoggerFactory.getLogger("sprezfarview").info("Far view: the player chose to {}", on ? "keep it on" : "turn it off");
		minecraft.gui.setScreen(null);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
		super.extractRenderState(g, mx, my, pt);
		g.centeredText(font, title, width / 2, titleY, 0xFFFFFFFF);
	}

	/* Dev runs answer this screen themselves after taking a shot of it: -Dsprezfarview.devAnswer=off turns
	   the view off, any other value keeps it on. */
	private static final String DEV_ANSWER = System.getProperty("sprezfarview.devAnswer");
	private int ticks;

	@Override
	public void tick() {
		if (DEV_ANSWER == null) return;
		// The shot at tick 20 comes before the answer at tick 40, so the screen is still open when
		// it is captured.
		if (++ticks == 20) {
			Screenshot.grab(minecraft.gameDirectory, "far_ask.png",
					minecraft.gameRenderer.mainRenderTarget(), 1, m -> {});
		} else if (ticks == 40) {
			answer(!DEV_ANSWER.equals("off"));
		}
	}

	/** The question must be answered; escape doesn't close it. */
	@Override
	public boolean shouldCloseOnEsc() { return false; }
}
