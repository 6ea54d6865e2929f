package jp.solletro.hapymaher.wallpaper.stand;

/**
 * 行動モデルの状態定義（大分類）
 */
enum MainState0 {
        /**
         * Declaration order fixes each constant's ordinal, so inserting or reordering shifts the
         * values.
         */
        IDLE,               //!< 待ち
        MEPACHI_SHORT,      //!< 目パチ軽
        MEPACHI_DOUBLE,     //!< 目パチ重
        MEPACHI_LONG,       //!< 長めの目パチ
        MEPACHI_FINISH,     //!< 目パチとりまとめ
        WAO,                //!< わお
        WAO_FINISH,         //!< わお収束
        KONWAKU,            //!< こんわく
        ZITOME,             //!< じと目
}
