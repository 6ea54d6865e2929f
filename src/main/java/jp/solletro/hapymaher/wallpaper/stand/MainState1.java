/*
 * Declares twenty-eight constants in a fixed order, so their ordinal values depend on that order
 * and would shift if constants were inserted or reordered.
 */
package jp.solletro.hapymaher.wallpaper.stand;

/**
 * 行動モデルの状態定義（詳細）
 */
enum MainState1 {
	BACK,
	TURN_TO_STAND,
	WAKEUP_TO_STAND,
	STAND,
	STAND_SIDE,
	STAND_NIKORI,
	STAND_BOO,
	STAND_HOHE,
	STAND_BIKKURI,
	STAND_SLEEP,
	STAND_WAKEUP,
	GOSOGOSO,
	JAAAHN,
	WALK_WAIT,
	WALK,
	RUN,
    STOP,
    TUMBLE,
	SLEEP_START,
	SLEEP_LOOP,
	SLEEP_WAKEUP,
	SHIT_START,
	SHIT_LOOP,
	SHIT_SLEEP,

	CHAIR_CAKE,
	CHAIR_CUP,
	CHAIR_MANGA,
	CHAIR_NORMAL
}
