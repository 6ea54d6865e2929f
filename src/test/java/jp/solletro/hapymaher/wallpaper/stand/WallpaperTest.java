/*
 * Drives the wallpaper engine frame by frame on WallpaperHost's Screen and checks what each frame
 * shows. Most checks sample one pixel against a placeholder drawable; the clock test reads the
 * legacy canvas record instead. Before each test start() builds a new engine. set() writes
 * settings and swaps in a Random, after which the engine redraws, and frames() or
 * WallpaperHost.run_for then advance it. Fixed makes every random pick known, so a test can name
 * the exact face or pose it expects, and taps and drags arrive as real touch events through
 * WallpaperHost.touch.
 */
package jp.solletro.hapymaher.wallpaper.stand;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest {
	/** Every rand(n) gives min(value, n - 1), so each random choice is known. */
	static class Fixed extends Random {
		/**
		 * Fixed(99) always takes the last choice, so nextInt(3) gives 2, while Fixed(0) always
		 * takes the first.
		 */
		final int value;

		Fixed(int value) {
			this.value = value;
		}

		@Override
		public int nextInt(int n) {
			return Math.min(value, n - 1);
		}
	}

	/**
	 * Shared with start_engine; its bitmap is replaced on every frame, so shows() always reads the
	 * newest frame.
	 */
	final WallpaperHost.Screen screen = new WallpaperHost.Screen();
	Wallpaper.MyEngine engine;
	SharedPreferences prefs;

	@Before
	public void start() throws Exception {
		engine = WallpaperHost.start_engine(screen);
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Stores settings as the settings screen does; the engine starts over with the given random choices. */
	void set(Random random, String... key_values) {
		// Set before the commit, so the engine's redraw on the change already uses these choices.
		engine.random = random;
		SharedPreferences.Editor editor = prefs.edit();
		// Arguments come as key, value pairs, and an odd count throws on the last key. Every value
		// is stored as a string, so boolean clock settings are set directly instead.
		for (int i = 0; i < key_values.length; i += 2) {
			editor.putString(key_values[i], key_values[i + 1]);
		}
		editor.commit();
	}

	/** Runs n steps of the engine's Handler loop. */
	void frames(int n) {
		for (int i = 0; i < n; i++) {
			// Calling run() directly advances the animation one step with no looper time passing.
			engine.run();
		}
	}

	/** Whether the last frame shows that drawable at (x, y): each placeholder is one solid colour of its own. */
	boolean shows(int drawable, int x, int y) {
		Bitmap art = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), drawable);
		// Compares a single pixel of the frame with the centre pixel of the decoded drawable.
		return screen.bitmap.getPixel(x, y) == art.getPixel(art.getWidth() / 2, art.getHeight() / 2);
	}

	/** What legacy graphics recorded of the last frame. */
	String drawn() {
		// Only has content in tests that run with LEGACY graphics, as j6 does.
		return shadowOf(screen.canvas).getDescription();
	}

	/** The standing character's body, and the chibi's, cover these points whatever their offsets. */
	boolean standing(int drawable) {
		return shows(drawable, 360, 700);
	}

	boolean chibi(int drawable) {
		return shows(drawable, 360, 740);
	}

	void tap() {
		// Down and up arrive with no frame between them.
		WallpaperHost.touch(engine, MotionEvent.ACTION_DOWN, 360, 640);
		WallpaperHost.touch(engine, MotionEvent.ACTION_UP, 360, 640);
	}

	/** Drags back and forth across the screen, each pass one screen width, and lets go. */
	void drag(int passes) {
		WallpaperHost.touch(engine, MotionEvent.ACTION_DOWN, 0, 640);
		for (int i = 1; i <= passes; i++) {
			// With passes = 3 the moves go to x = 720, 0 and 720, and the release comes at 720.
			WallpaperHost.touch(engine, MotionEvent.ACTION_MOVE, i % 2 * 720, 640);
		}
		WallpaperHost.touch(engine, MotionEvent.ACTION_UP, passes % 2 * 720, 640);
	}

	@Test
	public void j1_shown_it_animates_hidden_it_stops_destroyed_it_stops_listening() {
		// One frame exists before any looper time passes; one second of looper time then adds 30
		// more.
		assertEquals(1, screen.frames);
		WallpaperHost.run_for(1000);
		assertEquals(31, screen.frames);

		engine.onVisibilityChanged(false);
		// Hiding draws one last frame, then no more come.
		assertEquals(32, screen.frames);
		WallpaperHost.run_for(1000);
		assertEquals(32, screen.frames);

		engine.onVisibilityChanged(true);
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		WallpaperHost.run_for(1000);
		// While still visible, a destroyed surface gets one more frame and then none.
		assertEquals(33, screen.frames);

		// After onDestroy, a changed setting draws nothing, so the frame count stays at 33.
		engine.onDestroy();
		set(new Random(), "pref_background_color", "Cian");
		assertEquals(33, screen.frames);
	}

	@Test
	public void j2_background_colour_picks_its_patterns_and_the_bands_move() {
		// The default colour shows bg_pat0 and bg_pat1 at these points, and Cian switches both to
		// bg_pat2 and bg_pat3.
		assertTrue(shows(R.drawable.bg_pat0, 10, 640) && shows(R.drawable.bg_pat1, 600, 1100));

		set(new Random(), "pref_background_color", "Cian");
		assertTrue(shows(R.drawable.bg_pat2, 10, 640) && shows(R.drawable.bg_pat3, 600, 1100));

		// The pixel row at y = 10 is read before and after two frames; it must differ.
		int[] top_band = new int[720], moved = new int[720];
		screen.bitmap.getPixels(top_band, 0, 720, 0, 10, 720, 1);
		frames(2);
		screen.bitmap.getPixels(moved, 0, 720, 0, 10, 720, 1);
		assertFalse(Arrays.equals(top_band, moved));
	}

	@Test
	public void j3_pages_move_the_background_and_set_the_page_index() {
		// The expected offsets fit offset × (page count − 1): 0.5 × 4 = 2 and 0.75 × 4 = 3 with
		// five pages, then 0.5 × 2 = 1 with three pages and 1 × 1 = 1 with two.
		engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, -1440, 0);
		assertEquals(2, engine.screen_offset_x, 1e-4f);
		// half a screen to the left: the corner piece of the left tile spans 120 to 360
		assertTrue(shows(R.drawable.bg_pat1, 200, 1100));

		engine.onOffsetsChanged(0.75f, 0, 0, 0, 0, 0);
		assertEquals(3, engine.screen_offset_x, 1e-4f);
		set(new Random(), "pref_screen_default_page_count", "3");
		engine.onOffsetsChanged(0.5f, 0, 0, 0, 0, 0);
		assertEquals(1, engine.screen_offset_x, 1e-4f);
		// two pages: the second one is at offset 1
		set(new Random(), "pref_screen_default_page_count", "2");
		engine.onOffsetsChanged(1, 0, 0, 0, 0, 0);
		assertEquals(1, engine.screen_offset_x, 1e-4f);
	}

	@Test
	public void j4_standing_character_shows_its_pattern_touch_and_drag_faces() {
		set(new Fixed(99), "pref_standing_pattern", "B");
		// The letter B picks row B, whatever the random choice.
		assertTrue(standing(R.drawable.chr_b_01) && shows(R.drawable.chr_b_01, 360, 280));

		WallpaperHost.touch(engine, MotionEvent.ACTION_DOWN, 0, 640);
		frames(10);
		// the touched face, its head lowered by 3% of the height
		assertTrue(standing(R.drawable.chr_b_03));
		assertFalse(shows(R.drawable.chr_b_03, 360, 280));

		// One pass right and back again brings up the drag face.
		WallpaperHost.touch(engine, MotionEvent.ACTION_MOVE, 720, 640);
		WallpaperHost.touch(engine, MotionEvent.ACTION_MOVE, 0, 640);
		frames(2);
		assertTrue(standing(R.drawable.chr_b_14));
		WallpaperHost.touch(engine, MotionEvent.ACTION_UP, 0, 640);
		// The release face lasts from the first frame through 45 more and gives way on the 47th.
		frames(1);
		assertTrue(standing(R.drawable.chr_b_20));
		frames(45);
		assertTrue(standing(R.drawable.chr_b_20));
		frames(1);
		assertTrue(standing(R.drawable.chr_b_01));
	}

	@Test
	public void staring_ends_at_a_tap_and_each_blink_keeps_its_length() {
		set(new Fixed(0), "pref_standing_pattern", "A");
		// With Fixed(0), 30 frames reach column 7 of row A, the stare.
		frames(30);
		assertTrue(standing(R.drawable.chr_a_27));

		tap();
		StringBuilder faces = new StringBuilder();
		for (int i = 0; i < 24; i++) {
			frames(1);
			for (int column = 0; column < 8; column++) {
				// Each frame appends every column of row 0 whose face covers the body point.
				if (standing(engine.chr_pattern_table[0][column])) faces.append(column).append(' ');
			}
		}
		// the stare ends, then a short blink: 5 frames closed (column 2), 15 open, and the next one starts
		assertEquals("7 0 2 2 2 2 2 " + "0 ".repeat(16) + "2 ", faces.toString());
	}

	@Test
	public void standing_pattern_letter_picks_the_row_and_a_later_letter_is_random() {
		set(new Fixed(99), "pref_standing_pattern", "C");
		// Fixed(1) picks the second row, B, when the letter is Random.
		assertTrue(standing(R.drawable.chr_c_01));
		set(new Fixed(1), "pref_standing_pattern", "Random");
		assertTrue(standing(R.drawable.chr_b_01));
	}

	@Test
	public void j5_chibi_turns_to_stand_at_a_tap_and_runs_to_the_new_page() {
		set(new Fixed(99), "pref_global_main_mode", "1");
		assertTrue(chibi(R.drawable.back_a));
		engine.onOffsetsChanged(0, 0, 0.25f, 0, 0, 0);

		tap();
		frames(2);
		assertTrue(chibi(R.drawable.turn));
		frames(8);
		assertTrue(chibi(R.drawable.stand_1a));

		// Page index 2: after 30 frames the chibi is running and partway there, and after 200 more
		// it stands at x = 2.
		engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, -1440, 0);
		frames(30);
		assertEquals(MainState1.RUN, engine.main_state_1);
		assertTrue(engine.chr_x > 0 && engine.chr_x < 2);
		frames(200);
		assertEquals(2, engine.chr_x, 1e-4f);
		assertTrue(chibi(R.drawable.stand_1a));
	}

	@Test
	public void chibi_leaves_its_chair_reacts_to_taps_and_drags_and_falls_asleep() {
		set(new Fixed(0), "pref_global_main_mode", "1");
		// Fixed(0) starts the chibi on the chair; a tap and 75 frames later it stands.
		assertTrue(chibi(R.drawable.chair_cake_1));
		tap();
		frames(75);
		assertTrue(chibi(R.drawable.stand_1a));

		tap();
		frames(40);
		assertTrue(chibi(R.drawable.stand_2));
		frames(2);
		assertTrue(chibi(R.drawable.stand_1a));

		// One pass brings up stand_8 and three passes stand_5; 40 frames later it is back on
		// stand_1a.
		drag(1);
		frames(2);
		assertTrue(chibi(R.drawable.stand_8));
		frames(30);
		drag(3);
		frames(2);
		assertTrue(chibi(R.drawable.stand_5));
		frames(40);
		assertTrue(chibi(R.drawable.stand_1a));

		// 450 frames with no input lead to stand_7.
		frames(450);
		assertTrue(chibi(R.drawable.stand_7));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.LEGACY)
	public void j6_clock_shows_the_time_and_date_unless_turned_off_or_locked() {
		Calendar cal;
		do {	// redrawn until the minute is the same before and after the frame
			cal = Calendar.getInstance();
			engine.onOffsetsChanged(0, 0, 0, 0, 0, 0);
		} while (cal.get(Calendar.MINUTE) != Calendar.getInstance().get(Calendar.MINUTE));
		int hour = cal.get(Calendar.HOUR_OF_DAY), minute = cal.get(Calendar.MINUTE);
		// DAY_OF_WEEK − 1 makes Sunday 0, indexing the width table; the month piece starts at y =
		// 32 × (5 + MONTH), so March (MONTH = 2) spans 224 to 256.
		int week_day = cal.get(Calendar.DAY_OF_WEEK) - 1, month_y = 32 * (5 + cal.get(Calendar.MONTH));
		int[] week_day_widths = {52, 56, 50, 60, 52, 46, 52};
		List<String> expected = new ArrayList<>();
		// Pieces are recorded as hour tens, hour units, colon, minute units, minute tens: digit d
		// spans x = 52d to 52d + 52, so 9 is 468 to 520, and the colon is cut from 520 to 546.
		for (int digit : new int[] {hour / 10, hour % 10, -1, minute % 10, minute / 10}) {
			expected.add(digit < 0 ? "520, 0 - 546, 128" : 52 * digit + ", 0 - " + (52 * digit + 52) + ", 128");
		}
		expected.add("0, " + month_y + " - 48, " + (month_y + 32));
		// Day and year digits are listed reversed, so a day of 12 gives "21"; 'w' stands for the
		// weekday piece and 'c' for slot 10 of the small digit row, x = 160 to 176.
		String date = new StringBuilder("" + cal.get(Calendar.DAY_OF_MONTH)).reverse() + "wc"
				+ new StringBuilder("" + cal.get(Calendar.YEAR)).reverse();
		for (char c : date.toCharArray()) {
			int digit = c == 'c' ? 10 : c - '0';
			expected.add(c == 'w' ? "0, " + 32 * (17 + week_day) + " - " + week_day_widths[week_day] + ", " + 32 * (18 + week_day)
					: 16 * digit + ", 128 - " + (16 * digit + 16) + ", 160");
		}
		// Legacy graphics record each piece cut from clock_nums; no frame has run, so the bands have not moved
		List<String> crops = new ArrayList<>();
		Matcher crop = Pattern.compile("drawable/clock_nums .* taken from Rect\\((.*)\\)").matcher(drawn());
		while (crop.find()) crops.add(crop.group(1));
		assertEquals(expected, crops);

		// Each commit redraws at once. The clock shows while the screen is locked as long as it is
		// on, and is hidden once the lock-screen setting is turned off.
		prefs.edit().putBoolean("pref_clock_enable", false).commit();
		assertFalse(drawn().contains("clock_nums"));
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
		prefs.edit().putBoolean("pref_clock_enable", true).commit();
		assertTrue(drawn().contains("clock_nums"));
		prefs.edit().putBoolean("pref_clock_lock_screen_enable", false).commit();
		assertFalse(drawn().contains("clock_nums"));
	}

	@Test
	public void j8_a_changed_setting_redraws_at_once_and_bad_page_counts_are_stored_back() {
		set(new Fixed(99), "pref_global_main_mode", "1");
		// Two frames: the first one plus one redraw for the mode change.
		assertEquals(2, screen.frames);
		assertTrue(chibi(R.drawable.back_a));

		set(new Random(), "pref_screen_default_page_count", "many");
		// A value that is not a number gives 5 and is written back; " 7 " is read as 7 and stored
		// back without the spaces.
		assertEquals(5, engine.pref_screen_default_page_count);
		assertEquals("5", prefs.getString("pref_screen_default_page_count", null));
		set(new Random(), "pref_screen_default_page_count", " 7 ");
		assertEquals(7, engine.pref_screen_default_page_count);
		assertEquals("7", prefs.getString("pref_screen_default_page_count", null));
	}

	@Test
	public void bitmap_cache_moves_a_hit_to_the_front_and_frees_the_least_recently_used() throws Throwable {
		int[] ids = {R.drawable.walk_1a, R.drawable.walk_1b, R.drawable.walk_2a, R.drawable.walk_2b, R.drawable.walk_3a,
				R.drawable.walk_3b, R.drawable.run_1a, R.drawable.run_1b, R.drawable.run_2a};
		Bitmap[] loaded = new Bitmap[ids.length];
		for (int i = 0; i < 8; i++) {
			loaded[i] = engine.get_bitmap(ids[i]);
		}
		// A hit returns the same bitmap and moves it to the front.
		assertSame(loaded[0], engine.get_bitmap(ids[0]));
		// The ninth load pushes out the least recently used entry, ids[1], and recycles its
		// bitmap; ids[2] stays as the last of the eight entries.
		engine.get_bitmap(ids[8]);

		int[] order = new int[8];
		for (int i = 0; i < 8; i++) {
			order[i] = engine.bitmap_with_id_list[i].id;
		}
		assertArrayEquals(new int[] {ids[8], ids[0], ids[7], ids[6], ids[5], ids[4], ids[3], ids[2]}, order);
		assertTrue(loaded[1].isRecycled());
		assertFalse(loaded[2].isRecycled());
	}
}
