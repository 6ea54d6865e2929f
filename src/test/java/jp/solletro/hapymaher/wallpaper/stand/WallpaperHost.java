/*
 * Runs the real Wallpaper service and its settings activity inside Robolectric, saving PNG
 * snapshots of chosen frames and printing the settings list. Screen takes the place of the
 * engine's surface: every lockCanvas gets a fresh bitmap, and every post adds one to a frame
 * counter. start_engine wires a Screen into a new engine and replays the surface and visibility
 * callbacks, run_for advances the main looper's clock so that timed redraws run, and touch feeds
 * in motion events. run() reads settings from system properties and then walks a fixed script of
 * page changes, taps and a drag, saving a frame after each step.
 */
package jp.solletro.hapymaher.wallpaper.stand;

import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.Surface;
import android.widget.ListAdapter;

import com.android.internal.view.BaseSurfaceHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Plays Android's part for the wallpaper and its settings, with Robolectric as the host:
 * mvn -B test -Dtest=WallpaperHost [-Dpref_global_main_mode=1 ...] [-Dlocked=true]
 * Not a test: it asserts nothing, and surefire's default includes leave it out.
 * Its surface set-up (Screen, start_engine) also serves the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperHost {
	/**
	 * run() reads one system property per key, storing keys that start with pref_clock as booleans
	 * and the rest as strings; PreferenceTest checks that each key is on the settings screen.
	 */
	static final String[] pref_keys = {"pref_global_main_mode", "pref_background_color", "pref_standing_pattern",
			"pref_clock_enable", "pref_clock_lock_screen_enable", "pref_screen_default_page_count"};

	/** The surface Android gives the engine: each frame is drawn into a new 720 x 1280 bitmap. */
	static class Screen extends Surface {
		/**
		 * Null until the first lockCanvas; after that it holds the most recent frame, which save()
		 * and the tests' pixel checks read.
		 */
		Bitmap bitmap;
		/**
		 * Kept so that tests can read the shadow's record of what was drawn on the last frame.
		 */
		Canvas canvas;
		/**
		 * Counts unlockCanvasAndPost calls, so the tests can see when the engine drew and when it
		 * held still.
		 */
		int frames;

		@Override
		public Canvas lockCanvas(Rect dirty) {
			bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
			// With no density set, a Canvas made from this bitmap does no density scaling, so
			// pixel positions match the 720 x 1280 layout.
			bitmap.setDensity(Bitmap.DENSITY_NONE);
			return canvas = new Canvas(bitmap);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			frames++;
		}
	}

	/** Creates the service's engine as Android does, gives it the screen and shows it. */
	static Wallpaper.MyEngine start_engine(Screen screen) throws Exception {
		Wallpaper.MyEngine engine = (Wallpaper.MyEngine)Robolectric.setupService(Wallpaper.class).onCreateEngine();
		// mDrawingAllowed is a private field of WallpaperService.Engine, so it is reached by
		// reflection and set before any callback that draws.
		Field drawing_allowed = WallpaperService.Engine.class.getDeclaredField("mDrawingAllowed");
		drawing_allowed.setAccessible(true);
		drawing_allowed.setBoolean(engine, true);
		BaseSurfaceHolder holder = (BaseSurfaceHolder)engine.getSurfaceHolder();
		// Replacing the holder's surface makes the frames the engine draws land in Screen's
		// bitmap.
		holder.mSurface = screen;
		holder.setSurfaceFrameSize(720, 1280);
		// Create, surface created, surface changed, then visible: after this sequence one frame
		// has been posted, which WallpaperTest expects at the start.
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 720, 1280);
		engine.onVisibilityChanged(true);
		return engine;
	}

	static void run_for(long millis) {
		// Moves the paused main looper's clock forward and runs every task that falls due in that
		// span, including the engine's delayed redraws.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	static void touch(Wallpaper.MyEngine engine, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are the same instant, and the meta state is 0.
		engine.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/**
	 * Numbers the saved files in call order, so the fourth save, "touched", is written as
	 * 4-touched.png.
	 */
	int step;

	void save(Screen screen, String name) throws Exception {
		File file = new File("target/wallpaper-frames", ++step + "-" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Needs at least one drawn frame, or bitmap is still null.
			screen.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("frame: " + file.getPath() + " (" + screen.frames + " frames drawn)");
	}

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Boolean.getBoolean is true only when the property is "true", ignoring case; restricted
		// input mode stands for a locked screen.
		shadowOf(context.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(Boolean.getBoolean("locked"));
		Screen screen = new Screen();
		Wallpaper.MyEngine engine = start_engine(screen);

		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		for (String key : pref_keys) {
			String value = System.getProperty(key);
			// A property that is not set leaves that preference as it was.
			if (value != null && key.startsWith("pref_clock")) {
				editor.putBoolean(key, Boolean.parseBoolean(value));
			} else if (value != null) {
				editor.putString(key, value);
			}
		}
		// commit writes at once, so the engine sees the change before the looper runs.
		editor.commit();

		run_for(2000);
		save(screen, "shown");
		// With a step of 0.25 there are five pages, and an offset of 0.5 is the third.
		engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, -720, 0);
		save(screen, "page-3-of-5");
		run_for(2000);
		save(screen, "on-page-3");
		touch(engine, MotionEvent.ACTION_DOWN, 360, 640);
		run_for(300);
		save(screen, "touched");
		touch(engine, MotionEvent.ACTION_UP, 360, 640);
		run_for(300);
		save(screen, "tapped");
		// Four moves swing between x = 680 and x = 40 before the release.
		touch(engine, MotionEvent.ACTION_DOWN, 40, 640);
		for (int i = 0; i < 4; i++) {
			touch(engine, MotionEvent.ACTION_MOVE, i % 2 == 0 ? 680 : 40, 640);
		}
		run_for(300);
		save(screen, "dragged");
		touch(engine, MotionEvent.ACTION_UP, 40, 640);
		run_for(2000);
		save(screen, "after-drag");
		engine.onVisibilityChanged(false);
		save(screen, "hidden");

		// The settings activity is built after the engine, so it shows the values stored above.
		Preference activity = Robolectric.buildActivity(Preference.class).setup().get();
		PreferenceScreen preference_screen = activity.getPreferenceScreen();
		ListAdapter items = preference_screen.getRootAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			android.preference.Preference item = (android.preference.Preference)items.getItem(i);
			// Categories are printed as headers and skipped, since they have no setting to click.
			if (item instanceof PreferenceCategory) {
				System.out.println("[" + item.getTitle() + "]");
				continue;
			}
			System.out.println("setting: " + item.getKey() + " | " + item.getTitle() + " | " + item.getSummary()
					+ (item.isEnabled() ? " | enabled" : " | disabled"));
			if ("pref_info_text".equals(item.getKey())) {
				// The info item is clicked where it appears, and the next started activity is then
				// printed, or null if nothing started.
				preference_screen.onItemClick(activity.getListView(), null, i, 0);
			}
		}
		System.out.println("info item started: " + shadowOf(activity).getNextStartedActivity());
	}
}
