/*
 * Runs an Android live wallpaper whose engine reposts itself on a handler 33 ms after each frame
 * while visible, and redraws the whole surface each time. Each frame draws a scroll-shifted
 * patterned background with moving checker bands at the top and bottom, then one of two character
 * modes chosen by preference, then an optional clock. Lifecycle, scroll, touch and preference
 * callbacks update fields that the next draw_main reads, and most of them lock the engine itself.
 * Touch flags are one-shot: draw_main clears them after every frame, and every state change clears
 * them as well. Images come through an eight-entry LRU bitmap cache, scaled to the screen, which
 * is emptied whenever visibility or the surface changes.
 */
package jp.solletro.hapymaher.wallpaper.stand;

import android.app.KeyguardManager;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.Calendar;
import java.util.Random;

/**
 * Service side that only creates engines; each engine keeps its own animation state, bitmap cache
 * and frame handler.
 */
public class Wallpaper extends WallpaperService {

	/*
	 * ライブ壁紙本体
	 */
	@Override
	public Engine onCreateEngine() {
		Log.setDebugable(this);
		return new MyEngine();
	}

	/**
	 * Serves as both the frame Runnable and the preference listener, so
	 * handler.removeCallbacks(this) cancels exactly this engine's pending frames and the listener
	 * can be unregistered in onDestroy.
	 */
	class MyEngine extends Engine implements Runnable, SharedPreferences.OnSharedPreferenceChangeListener {

		/**
		 * Gates rescheduling in reset_callback; onSurfaceDestroyed clears it so no further frames
		 * are posted.
		 */
		boolean visible;		//スクリーンの表示状態
		/**
		 * Step from the previous onOffsetsChanged call; a different step changes what one page
		 * unit means, so the character is repositioned.
		 */
		float screen_pre_step;	//前回のスクロールステップ値
		/**
		 * Queried only when the clock is enabled but hidden on the lock screen.
		 */
		KeyguardManager keyguard_manager = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);		//キーガードマネージャ(ロック中かどうかの判定に使用)
		
        Random random = new Random();	//乱数ジェネレータ
        
        /**
         * Created with no looper argument, so it binds to the thread that constructs the engine
         * and run() executes there.
         */
        Handler handler = new Handler();
        
        /**
         * The reference 1280x720 screen gives exactly 960; bitmaps and clock drawing are scaled by
         * the ratio of the real value to this one.
         */
        float screen_area_sqrt_base = (float)Math.sqrt(1280 * 720);			//基準スクリーンの面積の平方根(density計算に使用)
        /**
         * Set in onSurfaceChanged; it also serves as the target density when decoding scaled
         * bitmaps.
         */
        float screen_area_sqrt;				//スクリーンの面積の平方根(density計算に使用)
        /**
         * For example a 1920x1080 surface gives sqrt = 1440 and a scale of 1440 / 960 = 1.5.
         */
        float screen_scale;					//画面の大きさ倍率

        //タッチ時の処理に使用
        float touch_x, touch_y;				//幅・高さで正規化されたタッチ座標値
        /**
         * Holds the position of the previous event so ACTION_MOVE can add only the step since
         * then.
         */
        float touch_pre_x, touch_pre_y;		//過去の幅・高さで正規化されたタッチ座標値 (タッチ移動量の算出に使用)
		/**
		 * Measured in normalized units, so a drag across the full screen width adds about 1.0;
		 * cleared on ACTION_DOWN and when the IDLE state consumes a drag.
		 */
		float touch_move_distance;			//タッチ移動量の累計
		/**
		 * Read by the state machines as "a press happened since the last frame".
		 */
		boolean touch_flag;					//タッチ状態変化フラグ(ダウンが行われたら立つ、描画処理が呼ばれたらリセットされる)
		/**
		 * Only ZITOME reads this flag.
		 */
		boolean touch_down_flag;			//タッチダウン状態フラグ(ダウンになったタイミングで立つ、描画処理が呼ばれたらリセットされる)
		/**
		 * Lets STAND and GOSOGOSO react once to a release, using the drag distance collected
		 * before it.
		 */
		boolean touch_up_flag;				//タッチアップ状態フラグ(アップになったタイミングで立つ、描画処理が呼ばれたらリセットされる)
		/**
		 * Level rather than edge: stays true for as long as the finger is down.
		 */
		boolean touch_state;				//現在のタッチ状態 (ダウン時に立ち、アップ時・キャンセル時にリセットされる)

		//キャラクター制御
		boolean chr_xy_set_flag;		//キャラの座標初期化済フラグ
		/**
		 * Kept in page units like screen_offset_x, so the drawn offset is (chr_x -
		 * screen_offset_x) times the screen width.
		 */
		float chr_x, chr_y;				//キャラのスクロール量の基準から見た位置
		/**
		 * Grows by 0.005 on each move step and is capped at 0.03 for WALK and 0.05 for RUN;
		 * WALK_WAIT resets it to 0.
		 */
		float walk_speed;				//歩きの速度(画面端の長さを1.0とする)
		/**
		 * Row index 0..2 into the walk, run, side and stop pattern tables; only ever set from
		 * rand(3) or a modulo of 3.
		 */
		int walk_pattern;				//歩きのパターン
		/**
		 * Besides choosing the direction, any nonzero value mirrors the sprite horizontally.
		 */
		int walk_dir;					//歩きの方向 (0=左, 1=右)
		/**
		 * Moves toward 1 while touched and decays toward 0 after release; it drives the small
		 * vertical bob of the standing character.
		 */
		float head_coord;				//顔の座標 (0～1)
		/**
		 * Raw xOffset from onOffsetsChanged; only its fractional part shifts the background tiles.
		 */
		float bg_coord;					//背景の座標
		/**
		 * Stays in [0,1); run() adds 0.02 per tick, so the bands complete one cycle every 50
		 * ticks.
		 */
		float checker_shift;			//市松模様のシフト
		/**
		 * Meaning depends on the current state: a frame toggle, a phase index or a fade step.
		 */
		int sub_state;					//サブ状態
		/**
		 * Counts frames within the current state; step_sub_counter advances it and wraps it.
		 */
		int sub_counter;				//サブ状態用カウンタ
		/**
		 * Used by the sleep states, which need a timer separate from sub_counter.
		 */
		int eff_counter;				//エフェクト用カウンタ
		/**
		 * Counts presses in STAND_NIKORI and STAND_WAKEUP; ten presses lead on to a further state.
		 */
		int click_count;				//クリック回数カウンタ
		/**
		 * Set by a press in the CHAIR states so the current loop finishes before the state leaves
		 * for STAND.
		 */
		boolean exit_flag;				//終了フラグ

		/**
		 * State of the mode-0 machine in draw_stand_chr.
		 */
		MainState0 main_state_0 = MainState0.IDLE;	//立ちキャラの状態
		/**
		 * State of the mode-1 machine in draw_chibi_chr; both machines are kept up to date
		 * whichever mode is shown.
		 */
		MainState1 main_state_1 = MainState1.BACK;	//チビキャラの状態

		/**
		 * Mode 0 draws the standing character and mode 1 the small character; any other value
		 * draws no character.
		 */
		int pref_global_main_mode = 0;			//メインモード
		/**
		 * Used to work out the page step when the launcher reports a placeholder step.
		 */
		int pref_screen_default_page_count = 5;	//スクリーン数
		boolean pref_clock_enable = true;			//時計の表示の有無
		boolean pref_clock_lock_screen_enable = true; //ロックスクリーン中も時計を表示するか（表示しない場合はホーム画面でのみ表示する）
		/**
		 * Only "Red" and "Cian" are recognised; any other value leaves both the fill and the
		 * checker colour black.
		 */
		String pref_background_color = "Red";		//背景色のモード
		/**
		 * 1..3 pick a fixed pattern and values of 0 or less pick one at random; get_preferences
		 * sets values above 3 to 0.
		 */
		int pref_standing_pattern_id;		//立ちキャラパターンID(設定値、0はランダム)
		/**
		 * Index 0..2 into chr_pattern_table, clamped by set_standing_pattern_id.
		 */
		int standing_pattern_id;			//立ちキャラパターンID

		/**
		 * コンストラクタ
		 */
		MyEngine() {
			super();
		}
		 
		/**
		 * ウィンドウの生成時に呼び出される
		 * @param surfaceHolder サーフェスホルダ
		 */
		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			// Touch events are switched on next and the listener is registered; get_preferences
			// then loads settings and sets the initial states.
			super.onCreate(surfaceHolder);

			//タッチイベントを取得する
			setTouchEventsEnabled(true);
	
			//プリファレンス変更通知を有効化
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// Registered before the first read so a change made at this point still triggers a
			// reload.
			pref.registerOnSharedPreferenceChangeListener(this);
			get_preferences(pref);
		}

		/**
		 * ウィンドウの破棄時に呼び出される
		 */
		@Override
		public void onDestroy() {
			// Stops the frame timer and recycles cached bitmaps before unregistering the
			// preference listener.
			super.onDestroy();
			remove_callback();
			dispose_bitmap_cache();
			//プリファレンス変更通知を無効化
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this);
		}
		
		/**
		 * 表示状態変化時に呼び出される
		 * @param visible 表示状態
		 */
		@Override
		public void onVisibilityChanged(boolean visible) {
			// Becoming visible draws one frame at once and starts the timer. Becoming hidden stops
			// the timer, picks new random starting states and draws them, so the next showing
			// begins from the new states. Any hidden call empties the bitmap cache.
			super.onVisibilityChanged(visible);
			synchronized(this) {
				if(visible) {
					// The check skips repeated visible calls so a second timer chain is never
					// started.
					if(!this.visible) {
						this.visible = true;
						
						draw_main();
						reset_callback();
						} }
				else {
					if(this.visible) {
						this.visible = false;

						//タイムイベント停止
						remove_callback();
					
						// The new states are picked while hidden, so they are ready before the
						// wallpaper shows again.
						set_initial_state();
						
						draw_main();
						}
						
					//表示が切り替わったタイミングで、ビットマップキャッシュを開放
					dispose_bitmap_cache();
				}} }
		
		/**
		 * サーフェスが生成された時に呼び出される
		 * @param holder サーフェスホルダ
		 */
		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			}
		
		/**
		 * サーフェスの状態が変化した場合に呼び出される
		 * @param holder サーフェスホルダ
		 * @param format ピクセルフォーマット
		 * @param width サーフェスの幅
		 * @param height サーフェスの高さ
		 */
		@Override
		public void onSurfaceChanged(SurfaceHolder holder,int format,int width,int height) {
			// Recomputes the scale from the new size and resets the page offset and the
			// character's position so both are set again from the next scroll callback or the next
			// check.
			super.onSurfaceChanged(holder, format, width, height);
			synchronized(this) {
				//顔の位置をリセット
				head_coord = 0;
				
				//スクリーンの高さ・幅を設定
				screen_width = width;
				screen_height = height;
				// Uses the float fields, so the product of large dimensions cannot overflow an
				// int.
				screen_area_sqrt = (float)Math.sqrt(screen_width * screen_height);
				screen_scale = screen_area_sqrt / screen_area_sqrt_base;
				screen_offset_x = 0;
				screen_offset_y = 0;
				// Makes the next check_chr_xy_set_flag call move the character to the current
				// page.
				chr_xy_set_flag = false;
				
				//スクリーンの大きさが変化したときに呼ばれる＝スケールが変わったのでビットマップキャッシュの内容を破棄
				dispose_bitmap_cache();

				// Cached bitmaps were decoded for the old density, so the cache is cleared first
				// and only then is a frame drawn at the new size.
				if(visible) { draw_main(); }
				}}

		/**
		 * サーフェスが破棄された時に呼び出される
		 * @param holder サーフェスホルダ
		 */
		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			
			synchronized(this) {
				// Clearing visible first means a later reset_callback will not post a frame for a
				// surface that is gone.
				visible = false;
				remove_callback();

				//サーフェスを解放したタイミングで、ビットマップキャッシュを開放
				dispose_bitmap_cache();
				}}

		/**
		 * スクリーンがスクロールされた時に呼び出される
		 * @param xOffset 0 から 1 までの範囲でのスクロールの x オフセット
		 * @param yOffset 0 から 1 までの範囲でのスクロールの y オフセット
		 * @param xStep 連続したスクリーン間の x オフセットの増加の幅
		 * @param yStep 連続したスクリーン間の y オフセットの増加の幅
		 * @param xPixels スクロールの x ピクセルオフセット
		 * @param yPixels スクロールの y ピクセルオフセット
		 */
		@Override
		public void onOffsetsChanged(float xOffset,float yOffset,float xStep,float yStep,int xPixels,int yPixels) {
			//スクロール量の取得とスクリーン数の推測
			synchronized(this) {
				// xStep is the offset gap between pages. When both steps are equal and -1, 1 or 0,
				// the step is taken as unusable and derived from the page count setting. For
				// example 5 pages give 1 / 4 = 0.25, so xOffset 0.5 becomes screen_offset_x = 2,
				// the third page; one page or fewer gives step 0 and offset 0.
				float step = Math.abs(xStep);
				//ステップ値が (-1, -1), (1, 1), (0, 0) の場合は設定されているスクリーン数からステップ値を求める
				if((step == 1 || step == 0) && ((xStep == -1 && yStep == -1) || (xStep == 1 && yStep == 1) || (xStep == 0 && yStep == 0))) {
					//step = 1 / (スクリーン数 - 1)
					if(pref_screen_default_page_count > 1) {
						step = 1.0f / (pref_screen_default_page_count - 1);
					} else {
						step = 0;
						}}
	
				//0除算防止
				screen_offset_x = step != 0 ? (Math.abs(xOffset) / step) : 0;
				// A change in step changes the meaning of a page index, so the character is moved
				// to the current page instead of keeping a stale position.
				if(step != screen_pre_step) {
					chr_xy_set_flag = false;
				}
				check_chr_xy_set_flag();
				screen_pre_step = step;
				
				// Stored separately from the page index because the background follows the raw
				// 0..1 offset.
				bg_coord = xOffset;
				if(visible) { draw_main(); }
				}}
		
		/**
		 * ライブ壁紙の初期状態をセットする
		 */
		private void set_initial_state() {
			//立ちキャラのパターンを設定
			set_standing_pattern_id();

			// The standing state is ZITOME with a 1 in 4 chance and IDLE otherwise.
			change_main_state(rand(4) == 0 ? MainState0.ZITOME : MainState0.IDLE);
			// Each of the five small-character starting states has a 1 in 5 chance.
			switch(rand(5)) {
			    case 0: change_main_state(MainState1.CHAIR_CAKE);
			    		break;
			    case 1: change_main_state(MainState1.CHAIR_CUP);
				    	break;
			    case 2: change_main_state(MainState1.CHAIR_MANGA);
					    break;
			    case 3: change_main_state(MainState1.CHAIR_NORMAL);
					    break;
			    case 4: change_main_state(MainState1.BACK);
					    break;
		    	}
	
			//キャラ位置の再設定が必要にする
			chr_xy_set_flag = false;
		}
		
		/**
		 * キャラの座標が未初期化なら現在のスクロール位置で初期化する
		 */
		private void check_chr_xy_set_flag() {
    			// Snaps the character onto the current page only once after a reset; after that it
    			// only moves by walking or running.
    			if(!chr_xy_set_flag) {
					//座標の初期化をする
    				chr_xy_set_flag = true;
    				chr_x = screen_offset_x;
    				chr_y = screen_offset_y;
    				}}
		
		/**
		 * タッチイベント発生時に呼び出される
		 * @param event イベントオブジェクト
		 */
		@Override
		public void onTouchEvent(MotionEvent event) {
			synchronized(this) {
				//タッチ座標の計算
			    touch_x = (event.getX() - screen_width / 2) / screen_width;
			    touch_y = (event.getY() - screen_height / 2) / screen_height;
			    
			    // Actions other than the four handled here leave every flag unchanged and only
			    // update the previous position below.
			    switch(event.getAction()) {				//タッチ状態の更新
				case MotionEvent.ACTION_DOWN:			//ダウン : 各種フラグの立て、移動量累積値のクリア
					touch_flag = true;
					touch_down_flag = true;
					touch_move_distance = 0;
					touch_state = true;
					break;
				case MotionEvent.ACTION_UP:				//アップ : アップフラグの立て、タッチ状態の解除
				    touch_up_flag = true;
					touch_state = false;
					break;
				case MotionEvent.ACTION_MOVE:			//移動 : 前回のタッチ位置からの移動量を移動量累積値に追加
					// Adds the straight-line step since the previous event, so the total measures
					// path length, not net displacement.
					touch_move_distance += Math.sqrt((touch_x - touch_pre_x) * (touch_x - touch_pre_x) + (touch_y - touch_pre_y) * (touch_y - touch_pre_y));
					break;
				case MotionEvent.ACTION_CANCEL:			//キャンセル : タッチ状態の解除
					touch_state = false;
					break;
					}

			    //タッチイベントに関する状態の更新
				touch_pre_x = touch_x;
				// Updated after the switch so the next MOVE measures from this event; on
				// ACTION_DOWN this sets the starting point.
				touch_pre_y = touch_y;
			}}
		
		/**
		 * Preferenceに変更があった場合に呼び出される
		 * @param sharedPreferences プリファレンスマネージャ
		 * @param key 変更されたキー
		 */
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			//設定変更を反映
			get_preferences(sharedPreferences);
			// A change to any key reloads every setting, which also resets both state machines,
			// and then a single frame is drawn.
			synchronized(this) {
				draw_main();
			}}
		
		//プリファレンス取得用ヘルパーメソッド (文字列として保存された整数値を取得する)
		private int get_pref_int(SharedPreferences pref, String key, int def) {
			// Settings are stored as strings. Surrounding spaces are trimmed, and text that does
			// not parse falls back to def. A missing key reads as the default text, so nothing is
			// written.
			String org = pref.getString(key, "" + def);
			String val = org != null ? org.trim() : "" + def;
			int result = def;
			try {
				result = Integer.parseInt(val);
			} catch(Exception e) {
				val = "" + def;
			}
			
			//取得した内容が不正だった場合はプリファレンスへの保存を行う
			if(org == null || !org.equals(val)) {
				// Writes the normalized text back when it was trimmed or replaced. For example " 3
				// " is stored again as "3", and "abc" is stored again as the default.
				SharedPreferences.Editor editor = pref.edit();
				editor.putString(key, val);
				editor.commit();
			}
			return result;
			}
		
		//プリファレンス内容の読み込み
		private void get_preferences(SharedPreferences pref) {
			// Each call also runs set_initial_state, so any settings change restarts the
			// animations.
			pref_global_main_mode = get_pref_int(pref, "pref_global_main_mode", 0);
			pref_screen_default_page_count = get_pref_int(pref, "pref_screen_default_page_count", 5);
			pref_clock_enable = pref.getBoolean("pref_clock_enable", true);
			pref_clock_lock_screen_enable = pref.getBoolean("pref_clock_lock_screen_enable", true);
			pref_background_color = pref.getString("pref_background_color", "Red");

			// The first letter of the setting maps "A" to 1, "B" to 2 and "C" to 3.
			pref_standing_pattern_id = pref.getString("pref_standing_pattern", "A").charAt(0) - 'A' + 1;
			if(pref_standing_pattern_id > 3) {
				pref_standing_pattern_id = 0;}
			
			//立ちキャラのパターンを設定
			set_standing_pattern_id();
			
			//状態は初期化
			set_initial_state();
			}
		
		void remove_callback() {
			handler.removeCallbacks(this);
			}
		
		/**
		 * Removing first keeps at most one pending frame, however often this is called; 1000 / 30
		 * is 33 ms in integer division.
		 */
		void reset_callback() {
			remove_callback();
			if(visible) { handler.postDelayed(this, 1000 / 30); }
		}

		//リソースIDで指定されたピクセルデータを読み込む(キャッシュ対応、読み込みと解放を繰り返すと
		//メモリ領域の確保に失敗してフレームレートが大きく低下するのでキャッシュする)
		Bitmap get_bitmap(int resource_id) throws Throwable {
			// Scaled by default; the clock sheet is loaded unscaled because draw_pat scales it
			// when drawing.
			return get_bitmap(resource_id, true);
		}
		//スケーリングの有無を指定して読み込み
		Bitmap get_bitmap(int resource_id, boolean scale) throws Throwable {
			// Most recently used entries sit at the front and the last slot is evicted. On a hit
			// at index i, entries 0..i-1 shift right by one over the hit slot, and the hit is put
			// into slot 0 below. For example [a,b,c,d,...] with a hit on d becomes [d,a,b,c,...].
			BitmapWithId selected = null;
			for (int i = 0; i < bitmap_with_id_list.length; i++) {
				if (bitmap_with_id_list[i] != null && bitmap_with_id_list[i].id == resource_id) {
					selected = bitmap_with_id_list[i];
					//ヒットしたキャッシュをリストの先頭に持ってくる(末尾が解放対象のLRU処理)
					if (i <= 0) {
						break;
					}
					System.arraycopy(bitmap_with_id_list, 0, bitmap_with_id_list, 1, i);
					break;
				}
			}
			
			//ヒットがない場合
			if (selected == null) {
				//キャッシュリストの最後の要素を解放
				if(bitmap_with_id_list[bitmap_with_id_list.length - 1] != null) {
					// A miss recycles the last entry, and the copy below shifts the rest right so
					// slot 0 is free for the new bitmap.
					bitmap_with_id_list[bitmap_with_id_list.length - 1].dispose();
				}
	
				//キャッシュを後ろへずらして先頭を空ける
				System.arraycopy(bitmap_with_id_list, 0, bitmap_with_id_list, 1, bitmap_with_id_list.length - 1);
				// Makes up to four decode attempts with a GC request before each one. After a
				// failure the whole cache is recycled and replaced, so the retry has more memory
				// and slot 0 is filled in the new array.
				for (int i = 0; i < 4; i++) {
					System.gc();	//Garbage Collect ＝ 不要なオブジェクトの解放
					try {
						BitmapFactory.Options opt = new BitmapFactory.Options();
						if(scale) {
							// With inDensity 960 and a target of the screen's root area, decoding
							// scales the image by screen_scale; both values are cut to ints, so a
							// 1440 target on 1920x1080 gives 1.5x.
							opt.inDensity = (int)screen_area_sqrt_base;				//オプション -> 基準密度
							opt.inTargetDensity = (int)screen_area_sqrt;			//オプション -> スクリーン密度(基準と異なる場合、倍率をかける)
							opt.inScaled = true;
							}
						selected = new BitmapWithId(resource_id, BitmapFactory.decodeResource(getResources(),resource_id,opt));
						break;
					} catch(Throwable t) {
						//生成失敗 => キャッシュを解放して何度か試す
						Log.e(getClass().toString(), t.toString());
						dispose_bitmap_cache();
					}}}
			bitmap_with_id_list[0] = selected;
			// Reached only after all four attempts fail; draw_main catches it and the frame ends
			// early.
			if(selected == null) { throw new Throwable(); }
			return selected.bitmap;
		}
		//ビットマップキャッシュをすべて解放
		private void dispose_bitmap_cache() {
			// Recycles every cached bitmap but keeps the capacity; clock drawables are separate
			// copies made by build_drawables, so they stay usable.
			for (int i = 0; i < bitmap_with_id_list.length; i++) {
				if(bitmap_with_id_list[i] != null) {
					bitmap_with_id_list[i].dispose();
				}}
			bitmap_with_id_list = new BitmapWithId[bitmap_with_id_list.length];
			}

		/**
		 * タイマーイベントに対するイベントハンドラ
		 */
		@Override
		public void run() {
			// Draws first, then reposts, which happens only while visible, and then advances the
			// checker phase for the next frame.
			synchronized(this) {
				draw_main();
				reset_callback();
				
				checker_shift += 0.02f;
				// A while loop keeps the value in [0,1) even if the step were larger than 1.
				while(checker_shift >= 1) { checker_shift -= 1; }
	
				// Takes one random value each tick, so the sequence also advances on frames that
				// never call rand.
				random.nextInt();
				}}

		/**
		 * 乱数の取得(0～n-1)
		 * @param n 乱数値の最大値+1
		 * @return 生成された乱数値
		 */
	    public int rand(int n) {
	    	// n must be positive; the result lies in 0..n-1.
	    	return random.nextInt(n); }

		//立ちキャラ用画像 : [パターン][表情]
	    final int chr_pattern_table[][] = new int[][] {
	    		{R.drawable.chr_a_01, R.drawable.chr_a_03, R.drawable.chr_a_02, R.drawable.chr_a_04,
	    		R.drawable.chr_a_20, R.drawable.chr_a_14, R.drawable.chr_a_06, R.drawable.chr_a_27},
	    		{R.drawable.chr_b_01, R.drawable.chr_b_03, R.drawable.chr_b_02, R.drawable.chr_b_04,
	    		R.drawable.chr_b_20, R.drawable.chr_b_14, R.drawable.chr_b_06, R.drawable.chr_b_27},
	    		{R.drawable.chr_c_01, R.drawable.chr_c_03, R.drawable.chr_c_02, R.drawable.chr_c_04,
	    		R.drawable.chr_c_20, R.drawable.chr_c_14, R.drawable.chr_c_06, R.drawable.chr_c_27},
		};	    
	    //ビットマップ管理用クラス
	    class BitmapWithId {
	    	/**
	    	 * Resource ID the bitmap was decoded from; it is the key used for cache lookups.
	    	 */
	    	public int id;			//ID
	    	public Bitmap bitmap;	//ビットマップデータ
	    	BitmapWithId(int id, Bitmap bitmap) {
	    		this.id = id;
	    		this.bitmap = bitmap;
				}
            /**
             * dispose sets the field to null, so calling it again here after an explicit dispose
             * does nothing.
             */
            @Override
			protected void finalize() {
				dispose();
            	}
	    	
	    	/**
	    	 * Recycles the bitmap and drops the reference, so repeated calls are harmless.
	    	 */
	    	public void dispose() {
				if(bitmap != null) {
					bitmap.recycle();
					bitmap = null;
					}}}
	    //キャッシュ関係
	    BitmapWithId bitmap_with_id_list[] = new BitmapWithId[8];			//現在読み込んでいる画像のキャッシュ
		/**
		 * Taken from onSurfaceChanged; draw_background uses the surface frame instead.
		 */
		float screen_width, screen_height;	//スクリーンの幅・高さ
		/**
		 * screen_offset_x is a fractional page index; screen_offset_y is only ever set to 0 here.
		 */
		float screen_offset_x, screen_offset_y;	//スクリーンのオフセット位置(基準位置からのスクロール量)
		
		/**
		 * Checker cell size at the reference scale; draw_background multiplies it by screen_scale
		 * and rounds.
		 */
		static final int checker_width  = 24; //チェッカーの幅
		static final int checker_height = 24; //チェッカーの高さ
		/**
		 * The same number of rows is drawn at the top and at the bottom of the screen.
		 */
		static final int checker_rows   = 5;  //縦に描画するチェック行数

		//時計用画像の切り出し位置 {x, y, 幅, 高さ(, 送り幅)}
		//時・分用
		final int[][] clock_nums_large_src = new int[][]{
			new int[]{0,0,26*2,128},	//0
			new int[]{26*2,0,26*2,128},	//1
			new int[]{26*4,0,26*2,128},	//2
			new int[]{26*6,0,26*2,128},	//3
			new int[]{26*8,0,26*2,128},	//4
			new int[]{26*10,0,26*2,128},	//5
			new int[]{26*12,0,26*2,128},	//6
			new int[]{26*14,0,26*2,128},	//7
			new int[]{26*16,0,26*2,128},	//8
			new int[]{26*18,0,26*2,128},	//9
		};
		/**
		 * Rows are {x, y, width, height} inside the clock_nums sheet. In the large digit table
		 * above, digit d sits at x = 52·d and is 52 wide, and without a fifth entry the advance
		 * equals that width. The colon follows at x = 520 and is 26 wide.
		 */
		final int[][] clock_colon_src = new int[][]{
			new int[]{26*20,0,26,128}		// :
		};
		/**
		 * Built once, on the first draw_clock call, and kept for the engine's lifetime.
		 */
		BitmapDrawable clock_nums_large[], clock_colon[];		//時・分用リソース
		/**
		 * Stays true even after the bitmap cache is cleared, because the drawables own their own
		 * bitmaps.
		 */
		boolean num_drawable_list_build = false;
		
		//日付用
		final int[][] clock_nums_small_src = new int[][]{
			new int[]{16*0,128,16,32,13},	//0
			new int[]{16*1,128,16,32,13},	//1
			new int[]{16*2,128,16,32,13},	//2
			new int[]{16*3,128,16,32,13},	//3
			new int[]{16*4,128,16,32,13},	//4
			new int[]{16*5,128,16,32,13},	//5
			new int[]{16*6,128,16,32,13},	//6
			new int[]{16*7,128,16,32,13},	//7
			new int[]{16*8,128,16,32,13},	//8
			new int[]{16*9,128,16,32,13},	//9
		};
		/**
		 * In the small digit table above, each row's fifth entry of 13 is the advance, so 16-pixel
		 * cells are placed 13 apart and overlap by 3 pixels. The comma uses the same layout.
		 */
		final int[][] clock_comma_src = new int[][]{
			new int[]{16*10,128,16,32,13}		// ,
		};
		/**
		 * Indexed directly by Calendar.MONTH (0..11); the day-of-week table below is indexed 0..6
		 * starting from Sunday.
		 */
		final int[][] clock_month_src = new int[][]{
			new int[]{0,32*5,48,32},	// 1
			new int[]{0,32*6,48,32},	// 2
			new int[]{0,32*7,48,32},	// 3
			new int[]{0,32*8,48,32},	// 4
			new int[]{0,32*9,48,32},	// 5
			new int[]{0,32*10,48,32},	// 6
			new int[]{0,32*11,48,32},	// 7
			new int[]{0,32*12,48,32},	// 8
			new int[]{0,32*13,48,32},	// 9
			new int[]{0,32*14,48,32},	//10
			new int[]{0,32*15,48,32},	//11
			new int[]{0,32*16,48,32},	//12
		};
		//0～6、日月火水木金土
		final int[][] clock_day_of_week_src = new int[][]{
			new int[]{0,32*17,52,32},	// 日
			new int[]{0,32*18,56,32},	// 月
			new int[]{0,32*19,50,32},	// 火
			new int[]{0,32*20,60,32},	// 水
			new int[]{0,32*21,52,32},	// 木
			new int[]{0,32*22,46,32},	// 金
			new int[]{0,32*23,52,32},	// 土
		};
		
		BitmapDrawable clock_nums_small[], clock_comma[], clock_month[], clock_day_of_week[];		//日付用リソース
		
		//ビットマップから指定範囲を切り出したBitmapDrawableを生成するヘルパーメソッド
		BitmapDrawable[] build_drawables(Bitmap org, int[][] src) {
			// Copies each source rectangle into its own transparent ARGB bitmap with bounds at the
			// origin, so draw_pat can place it only through the canvas matrix and it does not
			// depend on the source bitmap.
			BitmapDrawable result[] = new BitmapDrawable[src.length];
			for(int i = 0;i < src.length;i++) {
				int sx = src[i][0];
				int sy = src[i][1];
				int w = src[i][2];
				int h = src[i][3];
				
				Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				Rect src_rect = new Rect(sx, sy, sx + w, sy + h);
				Rect dst_rect = new Rect(0, 0, w, h);
				canvas.drawBitmap(org, src_rect, dst_rect, null);
				
				BitmapDrawable dr = new BitmapDrawable(bitmap);
				dr.setAntiAlias(true);
				dr.setBounds(0, 0, w, h);
				result[i] = dr;
			}
			return result;
			}
		
		//メインの描画メソッド
		void draw_main() {
			// lockCanvas returns null when the surface cannot be drawn, and then the frame is
			// skipped. Any Throwable from drawing, including a get_bitmap failure, is caught and
			// dropped. The canvas is still posted and the touch flags are cleared in finally.
			SurfaceHolder holder = getSurfaceHolder();
			Canvas canvas = null;
			try {
			    canvas = holder.lockCanvas();
			    if(canvas != null) {
			    	canvas.save();
			    	Rect screen_area = holder.getSurfaceFrame();
			    	draw_background(canvas, screen_area);
	
			    	//モード別のキャラ描画
					switch(pref_global_main_mode) {
					// Draws after the background so the character appears over it.
					case 0:
						draw_stand_chr(canvas);
						break;
					case 1:
						draw_chibi_chr(canvas);
						break;
						}
					
					//時計表示のON/OFFと、ロック中の表示の有無を設定できるように
					if(pref_clock_enable) {
						//ロック画面表示が無効の場合のみ、キーガードの判定を行う
						if(pref_clock_lock_screen_enable || !keyguard_manager.inKeyguardRestrictedInputMode()) {
							draw_clock(canvas);
						}}

			    	canvas.restore();
			    }
			} catch(Throwable e) {
			} finally {
				if (canvas != null) {
					try {
						holder.unlockCanvasAndPost(canvas);
					} catch(Exception e) {}
					}
			    // Runs even when no canvas was available, so each touch event affects at most one
			    // frame attempt.
			    reset_touch_flag();
			}}

		//背景の描画
		private void draw_background(Canvas canvas, Rect screen_area) throws Throwable {
		    // These locals hide the fields of the same name and are taken from the surface frame.
		    int screen_width = screen_area.right - screen_area.left;
		    int screen_height = screen_area.bottom - screen_area.top;
			Paint paint_context = new Paint();
			
			int bg_color = Color.rgb(0x00, 0x00, 0x00);
			int chk_color = Color.rgb(0x00, 0x00, 0x00);
			boolean bgpat_mode_b = false;
			if(pref_background_color.equals("Red")) {
				bg_color = Color.rgb(0x53, 0x09, 0x0E);
			} else if(pref_background_color.equals("Cian")) {
				bg_color = Color.rgb(0x73, 0xb6, 0xe5);
				chk_color = Color.rgb(0xf0, 0xf0, 0xf0);
				bgpat_mode_b = true;
				}
			paint_context.setColor(bg_color);
			paint_context.setStrokeWidth(0);
			
			//背景消去
			canvas.drawRect(screen_area, paint_context);

			//背景描画(スクロール位置に合わせて模様をずらす)
			float bg_index = 0 - bg_coord % 1;
			// bg_index starts at -(bg_coord % 1), which lies in (-1,0], and tiles are placed one
			// screen width apart until it reaches 1. For example bg_coord 0.25 draws tiles at
			// -0.25w and 0.75w; an offset of exactly 0 draws one tile.
			while(bg_index < 1) {
				float offset = bg_index * screen_width;
				if(bgpat_mode_b) {
					canvas.drawBitmap(get_bitmap(R.drawable.bg_pat2), offset, 0, null);
					Bitmap bMap = get_bitmap(R.drawable.bg_pat3);
					// The second image is anchored to the bottom-right corner of its tile.
					canvas.drawBitmap(bMap, offset + screen_width - bMap.getWidth(), screen_height - bMap.getHeight(), null);
				} else {
					canvas.drawBitmap(get_bitmap(R.drawable.bg_pat0), offset, 0, null);
					Bitmap bMap = get_bitmap(R.drawable.bg_pat1);
					canvas.drawBitmap(bMap, offset + screen_width - bMap.getWidth(), screen_height - bMap.getHeight(), null);
					}
				bg_index += 1;
			}

			//上下の市松模様の帯
			float bg_scale = screen_scale;
			// Rounded to the nearest pixel; at scale 1.5 each cell is 36 px.
			int dot_width  = (int)Math.floor(checker_width * bg_scale + 0.5);
			int dot_height = (int)Math.floor(checker_height * bg_scale + 0.5);
			// Moves the bands by 0 up to 2 cells. A shift of two cells leaves the alternating
			// pattern unchanged, so the wrap of checker_shift from just below 1 back to 0 is
			// seamless.
			float dot_offset = 2 * checker_shift * dot_width;

			paint_context.setColor(chk_color);
			for (int y = 0; y < checker_rows; y++) {
				int x;
				// The count covers the screen width plus the shift, rounded up. For example width
				// 1080, cell 36 and shift 18 give (1080 + 18 + 35) / 36 = 31 cells, or 1116 px.
				int n = (screen_width + (int)dot_offset + dot_width - 1) / dot_width;
				Rect dot_area = new Rect();
				for (x = 0; x < n; x++) {
					// Cells alternate between alpha 0x80 and 0x10 by the parity of x ^ y.
					paint_context.setAlpha(((x ^ y) & 1) != 0 ? 0x80 : 0x10);
					// Top band: cells are laid out from the left edge and move left as the shift
					// grows.
					dot_area.left = (int)(x * dot_width - dot_offset);
					dot_area.right = dot_area.left + dot_width;
					dot_area.top = y * dot_height;
					dot_area.bottom = dot_area.top + dot_height;
					canvas.drawRect(dot_area, paint_context);
					// Bottom band mirrors the top one: cells are laid out from the right edge and
					// move right, with row 0 starting checker_rows cells above the bottom.
					dot_area.left = (int)(screen_width + dot_offset - dot_width - x * dot_width);
					dot_area.right = dot_area.left + dot_width;
					dot_area.top = screen_height + y * dot_height - checker_rows * dot_height;
					dot_area.bottom = dot_area.top + dot_height;
					canvas.drawRect(dot_area, paint_context);
				}}}
			
		//立ちキャラの描画
	    private void draw_stand_chr(Canvas canvas) throws Throwable {
			//補間処理(タッチ中は1に近づけ、離したら0に近づける)
			if(touch_state) {
			    // Adds 0.1 per frame while pressed up to 1; after release it shrinks by a factor
			    // of 0.8 per frame, so 1.0 falls to about 0.107 after 10 frames.
			    if((head_coord += 0.1f) > 1.0f) {
			        head_coord = 1.0f;
			        }
			    } else {
				    head_coord *= 0.8f;
			        }

			int eye_id = 0;					//表示する画像
			// Base column 0 or 1 by touch state; the MEPACHI states add 2 and the WAO states add
			// 4, while KONWAKU and ZITOME set columns 6 and 7 outright.
			int eye_mode = touch_state ? 1 : 0;
		    
			//サブ状態の更新
			switch(main_state_0) {
			// Each frame in IDLE has a 1 in 80 chance to start a MEPACHI state; when one starts,
			// the drag check below is skipped for that frame.
			case IDLE:
				//1/80の確率でめぱちを開始
				if(rand(80) == 0) {
					// SHORT has a 2 in 4 chance, and DOUBLE and LONG have 1 in 4 each.
					switch(rand(4)) {
					case 0:
					case 1:
						change_main_state(MainState0.MEPACHI_SHORT);
						break;
					case 2:
						change_main_state(MainState0.MEPACHI_DOUBLE);
					    break;
					case 3:
						change_main_state(MainState0.MEPACHI_LONG);
						break;
						}
					break;
					}
				// A drag longer than one screen width is consumed here and starts KONWAKU with a 1
				// in 3 chance, or WAO otherwise.
				if(touch_move_distance > 1.0) {
					touch_move_distance = 0;
					//1/3の確率でコンワク、それ以外はワオ
					change_main_state(rand(3) == 0 ? MainState0.KONWAKU : MainState0.WAO);
					}
				break;
			case MEPACHI_SHORT:
				eye_mode += 2;
				// step_sub_counter(n) returns true on the n-th call in a state, so this state
				// lasts 5 frames.
				if(step_sub_counter(5)) {
					change_main_state(MainState0.MEPACHI_FINISH);
					}
				break;
			case MEPACHI_DOUBLE:
				// The switch reads sub_counter before it is stepped, so over frames 0..9 the
				// offset is left out only at counts 4 and 5.
				switch(sub_counter) {
				case 4:
				case 5:
					break;
			    default:
			    	eye_mode += 2;
			        }
				if(step_sub_counter(10)) {
					change_main_state(MainState0.MEPACHI_FINISH);
					}
				break;
			case MEPACHI_LONG:
				eye_mode += 2;
				if(step_sub_counter(20)) {
					change_main_state(MainState0.MEPACHI_FINISH);
					}
				break;
			case MEPACHI_FINISH:
				// Waits 15 frames before going back to IDLE, during which no new MEPACHI state can
				// start.
				if(step_sub_counter(15)) {
					change_main_state(MainState0.IDLE);
					}
				break;
			case WAO:
				eye_mode += 4;
				// Held for as long as the finger stays down.
				if(!touch_state) {
					change_main_state(MainState0.WAO_FINISH);
					}
				break;
			case WAO_FINISH:
				eye_mode += 4;
				if(step_sub_counter(45)) {
					change_main_state(MainState0.IDLE);
					}
				break;
			case KONWAKU:
				eye_mode = 6;
				if(step_sub_counter(60)) {
					change_main_state(MainState0.IDLE);
					}
				break;
			case ZITOME:
				eye_mode = 7;
				// Only a new press leaves ZITOME; a finger that stays down does not.
				if(touch_down_flag) {
					change_main_state(MainState0.IDLE);
				}
				break;
				}
			
			// standing_pattern_id is clamped to 0..2 and eye_mode ends in 0..7, so both indexes
			// stay inside the table.
			eye_id      = chr_pattern_table[standing_pattern_id][eye_mode];
			
			Bitmap chr;
			//キャラの表示
			{	chr = get_bitmap(eye_id);
				// Centred horizontally.
				float draw_x = (screen_width - chr.getWidth()) / 2;
				// Placed at 20% of the height when the clock is shown and 10% otherwise, plus up
				// to 3% more as sin(head_coord·π/2) goes from 0 to 1.
				float draw_y = screen_height * ((pref_clock_enable ? 0.2f : 0.1f) + (float)Math.sin(head_coord * 3.1415926535 * 0.5) * 0.03f);
			    canvas.drawBitmap(chr, draw_x, draw_y, null);
	    		}
		    //イベントリセット
			reset_touch_flag();
		    }

	    //キャラのチビ絵の描画
	    private void draw_chibi_chr(Canvas canvas) throws Throwable {
	    	// A resource value of -1 marks a layer that is not drawn. The layers are the body
	    	// (pat), an effect and a second effect, each with an offset and an alpha.
	    	int pat = -1;
	    	int eff_pat = -1;
	    	int pat_2 = -1;
	    	int ofs_x = 0, ofs_y = 0;
	    	int eff_ofs_x = 0, eff_ofs_y = 0;
	    	int pat_2_ofs_x = 0, pat_2_ofs_y = 0;
	    	int alp = 0xFF;
	    	int eff_alp = 0xFF;
	    	int pat_2_alp = 0xFF;
			boolean pat_flip_x = false;
	    	
	    	// Puts the character on the current page if a reset asked for it.
	    	check_chr_xy_set_flag();

	    	//状態に応じたパターンの選択
		    switch(main_state_1) {
		    // Toggles between two frames every 20 frames until a press starts TURN_TO_STAND.
		    case BACK:
	    		ofs_x = 40;
		    	switch(sub_state) {
		    	case 0:
		            pat = R.drawable.back_a;
		            break;
		    	case 1:
		            pat = R.drawable.back_b;
		            break;
		            }
	    		if(step_sub_counter(20)) {
	    			sub_state ^= 1;
	    			}
	    		
	    		if(touch_flag) {
		    		change_main_state(MainState1.TURN_TO_STAND);
	    			}
		    	break;
	    	case TURN_TO_STAND:
	    		ofs_x = 50;
	            pat = R.drawable.turn;
	    		if(step_sub_counter(8)) {
	    			change_main_state(MainState1.STAND);
	    			}
		        break;
	    	case WAKEUP_TO_STAND:
	    		ofs_x = 20;
		    	switch(sub_state) {
		    	case 0:
		            pat = R.drawable.stand_4;
		    		if(step_sub_counter(20)) {
		    			sub_state = 1;
		    			}
		            break;
		    	case 1:
		            pat = R.drawable.stand_3;
		    		if(step_sub_counter(10)) {
		    			change_main_state(MainState1.STAND);
		                }
		            break;
		            }
		        break;
	    	case STAND:
	    		ofs_x = 20;
		    	// Alternates between two frames every 20 frames while sub_counter runs up to 450.
		    	switch((sub_counter / 20) & 1) {
		    	case 0:
		            pat = R.drawable.stand_1a;
		            break;
		    	case 1:
		            pat = R.drawable.stand_1b;
		            break;
		            }
	    		// The order of checks matters: 450 idle frames lead to STAND_SLEEP first, then
	    		// leaving the page leads to WALK_WAIT, and only then is a release checked.
	    		if(step_sub_counter(450)) {
	    			change_main_state(MainState1.STAND_SLEEP);
	    			}
	    		
	    		else if(Math.abs(chr_x - screen_offset_x) > 0.05) {
		    		// Starts walking once the current page is more than 0.05 page from the
		    		// character.
		    		change_main_state(MainState1.WALK_WAIT);
		    		}

	    		else if(touch_up_flag) {
		    		// A release is classed by the drag distance since the press: under 0.5 gives
		    		// NIKORI, under 2 gives HOHE, and longer gives BIKKURI.
		    		if(touch_move_distance < 0.5) {
			    		change_main_state(MainState1.STAND_NIKORI);
		    			}
		    		else if(touch_move_distance < 2) {
			    		change_main_state(MainState1.STAND_HOHE);
		    			}
			    	else {
			    		change_main_state(MainState1.STAND_BIKKURI);
			    		}}
	    		break;
	    	case STAND_SIDE:
	    		ofs_x = 50;
	    		//横モーション
	            int side_pattern_list[][] = new int[][] { 
		            new int[] { R.drawable.side_1a, R.drawable.side_1b },
		            new int[] { R.drawable.side_2a, R.drawable.side_2b },
		            new int[] { R.drawable.side_3a, R.drawable.side_3b },
		            };
	            // Indexed by walk_pattern (0..2) and a sub_state that toggles between 0 and 1.
	            pat  = side_pattern_list[walk_pattern][sub_state];
	            pat_flip_x = walk_dir != 0;

	            if(step_sub_counter(15)) {
	            	sub_state ^= 1;
	            	}
	    		
	    		if(Math.abs(chr_x - screen_offset_x) > 0.05) {
		    		change_main_state(MainState1.WALK_WAIT);
		    		}
	    		
	    		else if(touch_flag) {
		    		change_main_state(MainState1.STAND);
	    			}
		        break;
	    	case STAND_NIKORI:
	    		ofs_x = 20;
		   		pat = R.drawable.stand_2;
	    		if(touch_flag) {
	    			// A press pauses the 40-frame timer because the else branch does not run.
	    			// Presses are counted from entry into this state, and ten of them lead to
	    			// STAND_BOO.
	    			if(++click_count >= 10) {
			    		change_main_state(MainState1.STAND_BOO);
	    				}
		    		}
	    		
	    		else if(step_sub_counter(40)) {
		    		change_main_state(MainState1.STAND);
		    		}
				break;
	    	case STAND_BOO:
	    		ofs_x = 20;
	            pat = R.drawable.stand_6;
	    		
	            eff_pat = R.drawable.stand_6_eff1;
	    		// The effect moves 1 px left and about 0.25 px down per frame and fades by 4 per
	    		// frame, while the second effect fades in by 20 per frame up to 255.
	    		eff_ofs_x = 0 - sub_counter;
	    		eff_ofs_y = sub_counter / 4;
	    		eff_alp = 0xFF - sub_counter * 4;
	    		if(eff_alp < 0) { eff_alp = 0; }
	    		
	            pat_2 = R.drawable.stand_6_eff2;
	    		pat_2_ofs_x = sub_counter / 8;
	    		pat_2_ofs_y = 0 - sub_counter / 2;
	    		pat_2_alp = sub_counter * 20;
	    		if(pat_2_alp > 0xFF) { pat_2_alp = 0xFF; }

	    		if(step_sub_counter(40)) {
		    		change_main_state(MainState1.STAND);
		    		}
		        break;
	    	case STAND_HOHE:
	    		ofs_x = 20;
	    		pat = R.drawable.stand_8;
	    		
	    		eff_pat = R.drawable.stand_8_eff;
	    		eff_ofs_x = sub_counter / 4;
	    		eff_ofs_y = 0 - sub_counter;
	    		eff_alp = 0xFF - sub_counter * 8;
	    		if(eff_alp < 0) { eff_alp = 0; }
	    		
		    	if(step_sub_counter(30)) {
		    		change_main_state(MainState1.STAND);
		    		}
	    		break;
	    	case STAND_BIKKURI:
	    		ofs_x = 20;
	            pat = R.drawable.stand_5;

	            eff_pat = R.drawable.stand_5_eff1;
				eff_ofs_y = sub_counter;
				// Fades in by 32 per frame for 8 frames, holds at full alpha through frame 10,
				// then fades out by 16 per frame.
				if(sub_counter < 8) {
					eff_alp = sub_counter * 32;
				} else
				if(sub_counter > 10) {
					eff_alp = 0xFF - (sub_counter - 10) * 16;
					if(eff_alp < 0) { eff_alp = 0; }
				} else {
					eff_alp = 0xFF;
					}

				// The second effect shows while sub_counter / 2 is 0, 2 or 6, which is frames 0-1,
				// 4-5 and 12-13.
				switch(sub_counter / 2) {
				case 0:
				case 2:
				case 6:
					pat_2 = R.drawable.stand_5_eff2;
					break;
					}

		    	if(step_sub_counter(40)) {
		    		change_main_state(MainState1.STAND);
		    		}
		    	break;
	    	case STAND_SLEEP:
	    		ofs_x = 20;
	            pat = R.drawable.stand_7;
	    		
	    		eff_pat = R.drawable.stand_7_eff;
	    		eff_ofs_x = 0 - sub_counter / 2;
	    		eff_ofs_y = sub_counter / 8;
				// Fades in over 4 frames, holds for 2, then drops by 16 per frame counted from 0,
				// so it restarts at 159.
				if(sub_counter < 4) {
					eff_alp = sub_counter * 64;
				} else
				if(sub_counter < 6) {
					eff_alp = 0xFF;
				} else {
					eff_alp = 0xFF - sub_counter * 16;
					if(eff_alp < 0) { eff_alp = 0; }
					}
				
	    		if(touch_flag) {
		    		change_main_state(MainState1.STAND_WAKEUP);
		    		}
	    		else {
	    			// The result is ignored; the counter only loops the 30-frame effect until a
	    			// press.
	    			step_sub_counter(30);
		    		}
	    		break;
	    	case STAND_WAKEUP:
	    		ofs_x = 20;
	    		pat = R.drawable.stand_9;
	    		
	    		// Works like STAND_NIKORI: ten presses lead to GOSOGOSO, and a press pauses the
	    		// 40-frame timer.
	    		if(touch_flag) {
	    			if(++click_count >= 10) {
			    		change_main_state(MainState1.GOSOGOSO);
	    				}
	    			}
	    		else if(step_sub_counter(40)) {
		    		change_main_state(MainState1.STAND);
		    		}
	    		break;
		    case GOSOGOSO:
	    		ofs_x = 20;
	            pat = R.drawable.stand_10;
				// After a 15-frame lead-in, a release after more than one width of drag leads to
				// JAAAHN and a shorter drag leads back to STAND_WAKEUP. With no drag at all, STAND
				// follows after 40 frames.
				switch(sub_state) {
				case 0:
					if(step_sub_counter(15)) {
						sub_state = 1;
						}
					break;
				case 1:
			    	if(touch_up_flag) {
				    	change_main_state(touch_move_distance > 1.0 ? MainState1.JAAAHN : MainState1.STAND_WAKEUP);
			    		}
					else if(touch_move_distance == 0) {
						if(step_sub_counter(40)) {
				    		change_main_state(MainState1.STAND);
					    	}}
					break;
				    }
			    break;
		    case JAAAHN:
	    		ofs_x = 20;
	            pat = R.drawable.stand_11;

	        	eff_pat = R.drawable.stand_11_eff1;
	        	// The first four frames fade the effect in at 60, 120, 180 and 240. The 45-frame
	        	// main phase then flashes the second effect on and off every 3 frames for its
	        	// first 18 frames.
	        	if(sub_state < 4) {
	        		sub_state++;
	        		eff_alp = sub_state * 60;
	        	} else {
		        	eff_alp = 0xFF;
		        	if((sub_counter < 18) && ((sub_counter / 3) & 1) == 0) {
		        		pat_2 = R.drawable.stand_11_eff2;
		        		}
		    		if(step_sub_counter(45)) {
		    			change_main_state(MainState1.STAND);
			        	}
		        	}
            	break;
	    	case WALK_WAIT:
	    		ofs_x = 20;
	            pat = R.drawable.stand_1a;
	            
	            // Arriving within 0.05 page snaps the character to the page. Otherwise, after 10
	            // frames it walks when less than half a page away and runs when further.
	            if(Math.abs(chr_x - screen_offset_x) < 0.05) {
		            chr_x = screen_offset_x;
		    		change_main_state(MainState1.STAND);
		    		}
	            else if(step_sub_counter(10)) {
		    		walk_pattern = rand(3);
		    		walk_speed = 0;
		    		// walk_speed is cleared so WALK or RUN starts from rest.
		    		change_main_state(Math.abs(screen_offset_x - chr_x) < 0.5 ? MainState1.WALK : MainState1.RUN);
		    		}
	            break;
	
	    	case WALK:
	        	ofs_x = 30;
	    		//ゆっくり歩きモーション
	            int walk_pattern_list[][] = new int[][] { 
		            new int[] { R.drawable.walk_1a, R.drawable.walk_1b },
		            new int[] { R.drawable.walk_2a, R.drawable.walk_2b },
		            new int[] { R.drawable.walk_3a, R.drawable.walk_3b },
		            };
	            pat = walk_pattern_list[walk_pattern][sub_state];

	    		// Movement happens only when sub_counter is 0, which is every fourth frame here.
	    		if(sub_counter == 0) {
	    			//画面端を1.0とする
	    			walk_speed = (walk_speed += 0.005f) > 0.03f ? 0.03f : walk_speed;
		    		// Speed goes 0.005, 0.010 and so on, reaching the 0.03 cap on the sixth step.
		    		// Each move is clamped to the target, so the character lands exactly on it and
		    		// the equality test below can succeed.
		    		if(screen_offset_x < chr_x) {
		    			walk_dir = 0;
		    			chr_x = chr_x - walk_speed < screen_offset_x ? screen_offset_x : chr_x - walk_speed;
		    			}
		    		else if(chr_x < screen_offset_x) {
			    		walk_dir = 1;
			    		chr_x = chr_x + walk_speed > screen_offset_x ? screen_offset_x : chr_x + walk_speed;
		    			}}
	    		if(step_sub_counter(4)) {
	    			sub_state ^= 1;
	    			}
	    		pat_flip_x = walk_dir != 0;
	    		if(chr_x == screen_offset_x) {
	    			// On arrival SHIT_START has a 1/4 chance, STAND_SIDE 3/16 and STOP the
	    			// remaining 9/16.
	    			change_main_state(rand(4) == 0 ? MainState1.SHIT_START : (rand(4) == 0 ? MainState1.STAND_SIDE : MainState1.STOP));
	    			}
	    		else if(Math.abs(screen_offset_x - chr_x) > 0.5) {
	    			// Switches to running when the target is more than half a page away; adding 1
	    			// or 2 modulo 3 always picks a different pattern row.
	    			walk_pattern = (walk_pattern + 1 + rand(2)) % 3;
	    			change_main_state(MainState1.RUN);
		    		}
	            break;
	            
	        case RUN:
	        	ofs_x = -20;
	    		//走りモーション
	            int run_pattern_list[][] = new int[][] { 
		            new int[] { R.drawable.run_1a, R.drawable.run_1b },
		            new int[] { R.drawable.run_2a, R.drawable.run_2b },
		            new int[] { R.drawable.run_3a, R.drawable.run_3b },
		            };
	            pat = run_pattern_list[walk_pattern][sub_state];

	    		// RUN moves on every second frame and is capped at 0.05 page per step.
	    		if(sub_counter == 0) {
	    			//画面端を1.0とする
	    			walk_speed = (walk_speed += 0.005f) > 0.05f ? 0.05f : walk_speed;
		    		if(screen_offset_x < chr_x) {
		    			walk_dir = 0;
		    			chr_x = chr_x - walk_speed < screen_offset_x ? screen_offset_x : chr_x - walk_speed;
		    			}
		    		else if(chr_x < screen_offset_x) {
			    		walk_dir = 1;
			    		chr_x = chr_x + walk_speed > screen_offset_x ? screen_offset_x : chr_x + walk_speed;
		    			}}
	    		if(step_sub_counter(2)) {
	    			sub_state ^= 1;
	    			}
	    		pat_flip_x = walk_dir != 0;
	    		if(chr_x == screen_offset_x) {
	    			// Arrival leads to TUMBLE with a 1 in 4 chance and to STOP otherwise.
	    			change_main_state(rand(4) == 0 ? MainState1.TUMBLE : MainState1.STOP);
	    			}
	            break;

	        case STOP:
	        	ofs_x = 50;
	    		//停止モーション
	            int stop_pattern_list[][] = new int[][] { 
		            new int[] { R.drawable.side_1a, R.drawable.side_1b, R.drawable.turn },
		            new int[] { R.drawable.side_2a, R.drawable.side_2b, R.drawable.turn},
		            new int[] { R.drawable.side_3a, R.drawable.side_3b, R.drawable.turn },
		            };
	            // Shows the two side frames and then the turn frame for 2 frames each. When
	            // sub_state reaches 3 the state changes, and that resets sub_state to 0 before it
	            // is used as an index again.
	            pat = stop_pattern_list[walk_pattern][sub_state];
	    		if(step_sub_counter(2)) {
	    			if(++sub_state >= stop_pattern_list[walk_pattern].length) {
			    		change_main_state(MainState1.STAND);
	    			    }}
	    		pat_flip_x = walk_dir != 0;
	            break;

	        case TUMBLE:
	        	// Phases 0..5 alternate two frames every 2 frames as the body shifts 10 px per
	        	// phase. Phase 6 shows the effect for 5 frames, and phase 7 waits 20 frames and
	        	// then goes to STOP.
	        	if(sub_state < 6) {
		            if((sub_state & 1) == 0) {
			    		pat = R.drawable.tumble_1;
				    	} else {
			    		pat = R.drawable.tumble_2;
				    	}
			    	pat_flip_x = walk_dir != 0;
	        		if(step_sub_counter(2)) {
	        			sub_state ++;
		    			}
			        ofs_x = sub_state * 10;
	        	} else {
			    	pat = R.drawable.tumble_3;
			    	pat_flip_x = walk_dir != 0;
			    	if(sub_state < 7) {
			    		eff_pat = R.drawable.tumble_3_eff;
		        		if(step_sub_counter(5)) {
		        			sub_state ++;
			    			}
		        	} else {
			    		// If the page has moved 0.9 page or more away by then, the character goes
			    		// to sleep instead.
			    		if(Math.abs(chr_x - screen_offset_x) < 0.9) {
			                if(step_sub_counter(20)) {
					    		change_main_state(MainState1.STOP);
			                	}
			    		} else {
				    		change_main_state(MainState1.SLEEP_START);
				    		}}}          
	        	break;
	            	
	        case SLEEP_START:
	            // Twelve phases of 20 frames alternate two images, 240 frames in all, before the
	            // sleep loop starts.
	            if((sub_state & 1) == 0) {
		    		pat = R.drawable.sleep_1a;
			    	} else {
			    		pat = R.drawable.sleep_1b;
			    	}
	            if(step_sub_counter(20)) {
	            	if(++sub_state >= 12) {
		            	change_main_state(MainState1.SLEEP_LOOP);
			        	}}
	        	break;

	        case SLEEP_LOOP:
	        	if((sub_state & 1) == 0) {
		    		pat = R.drawable.sleep_2a;
			    	} else {
			    		pat = R.drawable.sleep_2b;
			    	}
	    		if(step_sub_counter(20)) {
	    			sub_state ^= 1;
	    			}

		        eff_pat = R.drawable.sleep_2_eff;
    			// eff_counter cycles through 0..31: the effect drifts right and up while its alpha
    			// falls by 8 per frame, to 7 at the last step.
    			eff_alp = 0xFF - eff_counter * 8;
	    		eff_ofs_x = eff_counter;
	    		eff_ofs_y = 0 - eff_counter * 2;
	        	if(++eff_counter >= 32) {
		        	eff_counter = 0;
		        	}

	        	// Waking needs both a press and the character within 0.05 page of the current
	        	// page.
	        	if(Math.abs(chr_x - screen_offset_x) < 0.05f && touch_flag) {
			    	change_main_state(MainState1.SLEEP_WAKEUP);
			    	}
	        	break;

	        case SLEEP_WAKEUP:
	        	if((sub_state & 1) == 0) {
		    		pat = R.drawable.sleep_3a;
			    	} else {
			    		pat = R.drawable.sleep_3b;
			    	}
	    		if(step_sub_counter(20)) {
	    			sub_state ^= 1;
	    			}
	    		
	        	// The effect shows while eff_counter / 3 is 0, 2 or 8; after 30 frames the state
	        	// moves on to WAKEUP_TO_STAND.
	        	switch(eff_counter / 3) {
	        	case 0:
	        	case 2:
	        	case 8:
	    			eff_pat = R.drawable.sleep_3_eff;
	        		break;
	        	}
	        	
	        	if(++eff_counter >= 30) {
	        		change_main_state(MainState1.WAKEUP_TO_STAND);
			    	}
	        	break;
	        	
	        case SHIT_START:
	    		ofs_x = 20;
		    	pat = R.drawable.shit_2;
			    pat_flip_x = walk_dir != 0;
	            if(step_sub_counter(20)) {
			    	change_main_state(MainState1.SHIT_LOOP);
	            	}
	            break;
	        case SHIT_LOOP:
	    		ofs_x = 20;
	    		pat = R.drawable.shit_1;
			    pat_flip_x = walk_dir != 0;
			    
	    		// Stays near the page for 40 frames and then goes to STAND_SIDE; if the page is
	    		// 0.9 page or more away it goes to SHIT_SLEEP.
	    		if(Math.abs(chr_x - screen_offset_x) < 0.9) {
	                if(step_sub_counter(40)) {
			    		change_main_state(MainState1.STAND_SIDE);
	                	}
	    		} else {
		    		change_main_state(MainState1.SHIT_SLEEP);
		    		}
	            break;
	        case SHIT_SLEEP:
	    		ofs_x = 20;
	    		switch(sub_state) {
	    		case 0:
	    			pat = R.drawable.shit_3;
		    		eff_pat = R.drawable.shit_3_eff;
		    		break;
	    		case 1:
	    			pat = R.drawable.shit_4;
	    			eff_pat = R.drawable.shit_4_eff;
	    			break;
	    			}
			    pat_flip_x = walk_dir != 0;
	    		eff_ofs_x = 0 - sub_counter;
	    		eff_ofs_y = 0 - sub_counter;
	            // sub_counter stays below 20 here, so the alpha never falls below 27.
	            eff_alp = 0xFF - sub_counter * 12;
			    
	    		if(step_sub_counter(20)) {
	    			sub_state ^= 1;
	    			}
	    		
	    		// Waking needs a press within 0.1 page of the character.
	    		if(Math.abs(chr_x - screen_offset_x) < 0.1 && touch_flag) {
			    	change_main_state(MainState1.WAKEUP_TO_STAND);
			    	}
	            break;

	        case CHAIR_CAKE:
	        	ofs_x = -50;
	        	// A press only sets exit_flag; the 70-frame loop of phases lasting 10, 20, 10 and
	        	// 30 frames finishes before the state changes to STAND.
	        	if(touch_flag) {
		    		exit_flag = true;
		        	}
		    	switch(sub_state) {
		    	case 0:
		    		pat = R.drawable.chair_cake_1;
	    			if(step_sub_counter(10)) { sub_state = 1; }
		    		break;
		    	case 1:
		    		pat = R.drawable.chair_cake_2;
	    			if(step_sub_counter(20)) { sub_state = 2; }
		    		break;
		    	case 2:
		    		pat = R.drawable.chair_cake_3;
	    			if(step_sub_counter(10)) { sub_state = 3; }
		    		break;
		    	case 3:
		    		pat = R.drawable.chair_cake_3;
		    		eff_pat = R.drawable.chair_cake_eff;
		    		eff_ofs_x = sub_counter / 4;
		    		eff_ofs_y = 0 - sub_counter;
		    		eff_alp = 0xFF - sub_counter * 8;

	    			if(step_sub_counter(30)) {
		    			if(exit_flag) {
			    			change_main_state(MainState1.STAND);
		    			} else {
			    			sub_state = 0;
			    			}}
			    	break;
		    		}
		        break;
	        case CHAIR_CUP:
	        	ofs_x = -50;
		    	switch(sub_state) {
		    	case 0:
		    		pat = R.drawable.chair_cup_1;
	    			if(step_sub_counter(15)) { sub_state = 1; }
		    		break;
		    	case 1:
		    		pat = R.drawable.chair_cup_2;
	    			if(step_sub_counter(15)) { sub_state = 2; }
		    		break;
		    	case 2:
		    		pat = R.drawable.chair_cup_1;
		    		if(step_sub_counter(15)) { sub_state = 0; }
		    		break;
		    		}
	        	// Unlike the other CHAIR states, a press leaves at once.
	        	if(touch_flag) {
		    		change_main_state(MainState1.STAND);
		    		}
		        break;
	        case CHAIR_MANGA:
	        	ofs_x = -50;
	        	if(touch_flag) {
		    		exit_flag = true;
		        	}
		    	switch(sub_state) {
		    	case 0:
		    		pat = R.drawable.chair_manga;
	    			if(step_sub_counter(15)) { sub_state = 1; }
		    		break;
		    	case 1:
		    		pat = R.drawable.chair_manga;
	    			// The effect shows in every other 8-frame block and fades by 32 per frame
	    			// within the block.
	    			if(((sub_counter / 8) & 1) == 0) {
	    				eff_pat = R.drawable.chair_manga_eff;
	    				eff_alp = 0xFF - (sub_counter % 8) * 32;
	    				}
	    			if(step_sub_counter(25)) {
		    			if(exit_flag) {
			    			change_main_state(MainState1.STAND);
		    			} else {
			    			sub_state = 0;
			    			}}
			    	break;
		    		}
		        break;
	        case CHAIR_NORMAL:
	        	// sub_counter loops every 80 frames. The body alternates every 20 frames, and the
	        	// effect is added from count 40 onward.
	        	ofs_x = -50;
	        	//0, 1 パターンの繰り返し 20カウントごとに切り替え
		    	switch((sub_counter / 20) & 1) {
		    	case 0: pat = R.drawable.chair_normal_a; break;
		    	case 1: pat = R.drawable.chair_normal_b; break;
		    		}
		    	
		    	if(sub_counter >= 40) {
			    	switch((sub_counter / 20) & 1) {
			    	case 0: eff_pat = R.drawable.chair_onpu_a; break;
			    	case 1: eff_pat = R.drawable.chair_onpu_b; break;
			    		}
		    	
			    	int local_count = sub_counter % 20;
			    	eff_ofs_x = 0 - local_count / 4;
			    	eff_ofs_y = 0 - local_count;
					// Alpha stays full for 4 frames of each 20-frame block and then drops by 16
					// per frame, to 15 at the last frame.
					eff_alp = 0xFF - (local_count < 4 ? 0 : (local_count - 4) * 16);
					}
		    	
		    	step_sub_counter(80);

		    	if(touch_flag) {
		    		exit_flag = true;
		    		}
				// Leaving is allowed only at counts 0 and 40, so a press waits for the next
				// 40-frame boundary.
				if(((sub_counter % 40) == 0) && exit_flag) {
					change_main_state(MainState1.STAND);
		    		}
		    	break;
		    }

			Paint paint_context = new Paint();
		    Matrix matrix = new Matrix();
	    	// Mirroring negates only the body offset; the effect offsets are added afterwards
	    	// without being mirrored.
	    	if(pat_flip_x) { ofs_x = 0 - ofs_x; }
	    	
	    	// Rows are {resource, x offset, y offset, alpha}, drawn in order from back to front.
	    	int[][] pat_list = new int[][] {
	    			{ pat, ofs_x, ofs_y, alp }, 
	    			{ eff_pat, ofs_x + eff_ofs_x, ofs_y + eff_ofs_y, eff_alp }, 
	    			{ pat_2, ofs_x + pat_2_ofs_x, ofs_y + pat_2_ofs_y, pat_2_alp }, 
	    			};
			//キャラの表示
			int py_ofs = 0;
		    for(int index = 0;index < pat_list.length;index++) {
		    	//パターンが -1 の場合は描画しない (番兵)
		    	if(pat_list[index][0] == -1) { continue; }

				// Alpha is clamped to 0..255 because some effect formulas go below 0.
				int a = pat_list[index][3];
		    	if(a < 0) {
		    		a = 0; }
		    	else if(a > 0xFF) {
		    		a = 0xFF; }
		    	paint_context.setAlpha(a);
		    	
				//本体画像が画面より高い場合はY位置を調整する
				Bitmap bMap = get_bitmap(pat_list[index][0]);
				int sx = bMap.getWidth();
				int sy = bMap.getHeight();
				// Only the body sets py_ofs, and it is used for every layer. For example a 1200 px
				// body on a 1000 px screen gives -100, which with the centring below puts the
				// body's bottom on the screen's bottom edge.
				if(index == 0) {
					if(screen_height < sy) {
						py_ofs = (int)(screen_height - sy) / 2;
						}}
		    	float chr_scale_sx = pat_flip_x ? -1 : 1;
		    	float chr_scale_sy = 1;
		    	
		    	// Scaling by -1 around the bitmap centre mirrors it in place. The translation then
		    	// centres it on screen and moves it by the character's distance from the current
		    	// page in screen widths, so chr_x 2 against offset 2.5 shifts it half a screen to
		    	// the left.
		    	matrix.setScale(chr_scale_sx, chr_scale_sy, (sx / 2), (sy / 2));
				//centering
				matrix.postTranslate(((screen_width / 2) - (sx / 2)) + (chr_x - screen_offset_x) * screen_width + pat_list[index][1], 
						((screen_height / 2) - (sy / 2)) + (chr_y - screen_offset_y) * screen_height + pat_list[index][2] + py_ofs);
				
		    	canvas.drawBitmap(bMap, matrix, paint_context);
		        }}

	    //画面の大きさに合わせてスケールしたパターンの描画(戻り値は元画像の幅)
	    float draw_pat(Canvas canvas, float offset, float y, BitmapDrawable draw_resource, boolean rev) {
	    	float scale = screen_scale;
	    	// Positions are given in reference pixels measured from the screen centre and scaled
	    	// outward from it. For example width 1080, scale 1.5 and offset 400 give (400 -
	    	// 540)·1.5 + 540 = 330.
	    	float ofs = (offset - screen_width / 2) * scale + screen_width / 2;
	    	float ofs_y = y * scale;
	    	float total_width = 0;
	    	float src_width;
	    	float scale_width;
	    	{
		    	// The canvas matrix is replaced outright below, so save and restore are needed to
		    	// keep later drawing unaffected.
		    	canvas.save();
			    Matrix matrix = new Matrix();
			    //数字も画面全体に合わせて補正する
		    	src_width  = draw_resource.getBitmap().getWidth();
		    	scale_width  = src_width * scale;
		    	matrix.setScale(scale, scale);
		    	// rev anchors the right edge of the image at the offset rather than the left edge.
		    	if(rev) {
					matrix.postTranslate(ofs - scale_width, ofs_y);
		    		}
		    	else {
					matrix.postTranslate(ofs, ofs_y);
		    		}
				canvas.setMatrix(matrix);
			    draw_resource.draw(canvas);
			    canvas.restore();
			    total_width += src_width;
		        }
	    	// Returns the unscaled source width; callers work in reference pixels.
	    	return total_width;
	        }
	    //数字を右寄せor左寄せで表示
	    float draw_num(Canvas canvas, float offset, float y, BitmapDrawable[] draw_resource_list, int resource_list[][], int num, int count, boolean rev) {
	    	// Caps the value at 999999999 and pads it with zeros to at least count digits, so hour
	    	// 7 with count 2 becomes "07".
	    	String num_str = "" + (num > 999999999 ? 999999999 : num);
	    	while(num_str.length() < count) {
	    		num_str = "0" + num_str;
	    		}
	    	float total_width = 0;
	    	for(int i = 0;i < num_str.length();i++) {
	    		// With rev the digits are taken from last to first and move leftward, so the
	    		// number ends at the offset. For "42" the 2 ends at the offset and the 4 ends 52
	    		// px further left.
	    		int index = num_str.charAt(rev ? (num_str.length() - 1 - i) : i) - '0';
	    		int[] attr = resource_list[index];
	    		total_width += draw_pat(canvas, offset, y, draw_resource_list[index], rev);
	    		// Uses the fifth entry as the advance when present, otherwise the cell width.
	    		int width = attr.length < 5 ? attr[2] : attr[4];
	    		offset += (rev ? 0 - width : width);
	    		}
	    	return total_width;
	    	}
	    //時計の描画
	    void draw_clock(Canvas canvas) throws Throwable {
	    	//初回時のみ描画リソースの生成
	    	if(!num_drawable_list_build) {
				// Decoded unscaled because draw_pat applies screen_scale itself; the drawables
				// built here are copies, so later cache clearing does not affect them.
				Bitmap clock_nums_bitmap = get_bitmap(R.drawable.clock_nums, false);
	    		clock_nums_large = build_drawables(clock_nums_bitmap, clock_nums_large_src);
	    		clock_colon = build_drawables(clock_nums_bitmap, clock_colon_src);
	    		clock_nums_small = build_drawables(clock_nums_bitmap, clock_nums_small_src);
	    		clock_comma = build_drawables(clock_nums_bitmap, clock_comma_src);
	    		clock_month = build_drawables(clock_nums_bitmap, clock_month_src);
	    		clock_day_of_week = build_drawables(clock_nums_bitmap, clock_day_of_week_src);
	    		num_drawable_list_build = true;
	    		}
	    	
	    	Calendar cal = Calendar.getInstance();
	    	// Vertical positions are in reference pixels and are scaled by draw_pat.
	    	int clock_nums_large_ofs_y = 120;
	    	// Width of two 104 px digit pairs. The hours run left-aligned from centre - 13 - 104
	    	// up to centre - 13, the 26 px colon fills centre ± 13, and the minutes end
	    	// right-aligned at centre + 13 + 104.
	    	float metrics_width = 52 * 2 * 2;
	    	
	    	//時:分
	    	draw_num(canvas, screen_width / 2 - 13 - metrics_width / 2, clock_nums_large_ofs_y, clock_nums_large, clock_nums_large_src, cal.get(Calendar.HOUR_OF_DAY), 2, false);
	    	draw_pat(canvas, screen_width / 2 - 13, clock_nums_large_ofs_y, clock_colon[0], false);
	    	draw_num(canvas, screen_width / 2 + 13 + metrics_width / 2, clock_nums_large_ofs_y, clock_nums_large, clock_nums_large_src, cal.get(Calendar.MINUTE), 2, true);

	    	//月 日 曜日, 年
			int clock_nums_small_ofs_y = clock_nums_large_ofs_y + 120;
			// The date row sits 120 reference pixels below the time and is inset 10 px from the
			// time's left and right edges.
			float metrics_width_start_offset = screen_width / 2 - 13 - metrics_width / 2;
	    	metrics_width_start_offset += 10;
			float metrics_width_end_offset = screen_width / 2 + 13 + metrics_width / 2;
	    	metrics_width_end_offset -= 10;
	    	draw_pat(canvas, metrics_width_start_offset, clock_nums_small_ofs_y, clock_month[cal.get(Calendar.MONTH)], false);
	    	// The day number is right-aligned so that it ends 26 px after the 48 px month image.
	    	draw_num(canvas, 48 + metrics_width_start_offset + 26, clock_nums_small_ofs_y, clock_nums_small, clock_nums_small_src, cal.get(Calendar.DAY_OF_MONTH), 1, true);
	    	//0～6、日月火水木金土
	    	int day_of_week = cal.get(Calendar.DAY_OF_WEEK) - 1;
	    	// Calendar.DAY_OF_WEEK runs 1..7 from Sunday, so the index computed above is 0..6. The
	    	// weekday starts 13 px after the day number, and the comma follows it by that
	    	// weekday's own width.
	    	draw_pat(canvas, 48 + metrics_width_start_offset + 26 + 13, clock_nums_small_ofs_y, clock_day_of_week[day_of_week], false);
	    	draw_pat(canvas, 48 + metrics_width_start_offset + 26 + 13 + clock_day_of_week_src[day_of_week][2], clock_nums_small_ofs_y, clock_comma[0], false);
	    	// The year is right-aligned to the inset end of the row.
	    	draw_num(canvas, metrics_width_end_offset, clock_nums_small_ofs_y, clock_nums_small, clock_nums_small_src, cal.get(Calendar.YEAR), 1, true);
	        }

		/**
		 * Each state change, in either machine, also resets the shared counters and touch flags
		 * through init_sub_state.
		 */
		void change_main_state(MainState0 state) {
			main_state_0 = state;
			init_sub_state();
		}
		/**
		 * Settings 1..3 map to pattern indexes 0..2 and other values pick one at random; the clamp
		 * keeps the result inside chr_pattern_table.
		 */
		void set_standing_pattern_id() {
			if(pref_standing_pattern_id > 0) {
				standing_pattern_id = pref_standing_pattern_id - 1;
			} else {
				standing_pattern_id = rand(3);
				}
			if(standing_pattern_id < 0) {
				standing_pattern_id = 0;
			} else if (standing_pattern_id > 2) {
				standing_pattern_id = 2;
				}}
		void change_main_state(MainState1 state) {
			main_state_1 = state;
			init_sub_state();
			}

		/**
		 * Also clears the touch flags, so the press that caused a change is not seen again by the
		 * new state; touch_move_distance is kept.
		 */
		void init_sub_state() {
			sub_state = 0;
			sub_counter = 0;
			eff_counter = 0;
			exit_flag = false;
			
			click_count = 0;
			reset_touch_flag();
	    	}
		void reset_touch_flag() {
			touch_flag = false;
			touch_down_flag = false;
			touch_up_flag = false;
		    }
		//サブカウンタを進める/ステップが終わったことを通知する
	    boolean step_sub_counter(int count) {
	        // Returns true on every count-th call and resets the counter then. With count 20,
	        // calls 1..19 return false and call 20 returns true with the counter back at 0.
	        boolean res = false;
	    	if(++sub_counter >= count) {
	    		sub_counter = 0;
	    		res = true;
	        	}
	        return res;
	        }
	}
}
