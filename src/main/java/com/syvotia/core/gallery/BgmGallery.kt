/*
 * Holds the fixed list of BGM gallery entries and turns a chosen entry into a play event. Each
 * entry carries two numbers, a page, a title and a credit line, and filter narrows the list to one
 * page. applyAutoUnlocks edits the global flag array in the given SystemData. resolvePlayEvent
 * gets an id from the entry through effectiveBgmId with that SystemData, and resolvePlayBgm maps
 * the id to OGG file names in the "BGM" audio group, building an EngineEvent.PlayBgm only when a
 * matching file exists.
 */
package com.syvotia.core.gallery

import com.syvotia.core.archive.Wa2Assets
import com.syvotia.core.engine.EngineEvent
import com.syvotia.core.engine.Stage
import com.syvotia.core.engine.SystemData
import java.util.Locale

/** Static BGM track list for the gallery. */
object BgmGallery {

    /**
     * The first number runs 1 to 63 in list order, while the second one does not follow that
     * order: entry 1 carries 4, entry 2 carries 1 and entry 32 carries 60. Entries 1 to 31 sit on
     * PAGE_1 and 32 to 63 on PAGE_2, so filter(PAGE_1) returns 31 entries and filter(PAGE_2)
     * returns 32.
     */
    val tracks: List<BgmTrackEntry> = listOf(
        BgmTrackEntry(1, 4, BgmPage.PAGE_1, "届かない恋 (introductory chapter Opening Theme)", "歌：上原れな / 作詞：須谷尚子 / 作曲：石川真也 / 編曲：松岡純也"),
        BgmTrackEntry(2, 1, BgmPage.PAGE_1, "冬の街路樹", "作曲・編曲：衣笠道雄"),
        BgmTrackEntry(3, 2, BgmPage.PAGE_1, "Dear Friends", "作曲・編曲：松岡純也"),
        BgmTrackEntry(4, 3, BgmPage.PAGE_1, "イルミネーション・タウン", "作曲・編曲：衣笠道雄"),
        BgmTrackEntry(5, 5, BgmPage.PAGE_1, "いつか見た景色", "作曲・編曲：松岡純也"),
        BgmTrackEntry(6, 6, BgmPage.PAGE_1, "SLAPSTICK STREET", "作曲・編曲：中上和英"),
        BgmTrackEntry(7, 18, BgmPage.PAGE_1, "boy meets girl and girl", "作曲・編曲：中上和英"),
        BgmTrackEntry(8, 7, BgmPage.PAGE_1, "穏やかに過ぎゆく時", "作曲・編曲：衣笠道雄"),
        BgmTrackEntry(9, 8, BgmPage.PAGE_1, "言葉にできない想い", "作曲・編曲：衣笠道雄"),
        BgmTrackEntry(10, 9, BgmPage.PAGE_1, "あの頃のように", "作曲：石川真也 / 編曲：松岡純也"),
        BgmTrackEntry(11, 10, BgmPage.PAGE_1, "静かな冬の夜", "作曲・編曲：松岡純也"),
        BgmTrackEntry(12, 11, BgmPage.PAGE_1, "一途な心", "作曲・編曲：衣笠道雄"),
        BgmTrackEntry(13, 12, BgmPage.PAGE_1, "氷の刃", "作曲・編曲：衣笠道雄"),
        BgmTrackEntry(14, 13, BgmPage.PAGE_1, "本当の、嘘", "作曲・編曲：衣笠道雄"),
        BgmTrackEntry(15, 14, BgmPage.PAGE_1, "WINTER VACATION", "作曲：石川真也 / 編曲：衣笠道雄"),
        BgmTrackEntry(16, 15, BgmPage.PAGE_1, "聖夜", "作曲：石川真也 / 編曲：衣笠道雄"),
        BgmTrackEntry(17, 16, BgmPage.PAGE_1, "綺麗で儚いもの", "作曲・編曲：松岡純也"),
        BgmTrackEntry(18, 17, BgmPage.PAGE_1, "FILL YOU", "作曲：石川真也 / 編曲：衣笠道雄"),
        BgmTrackEntry(19, 27, BgmPage.PAGE_1, "POWDER SNOW PIANO 2010", "作曲：下川直哉 / 編曲：松岡純也"),
        BgmTrackEntry(20, 33, BgmPage.PAGE_1, "POWDER SNOW PIANO ～kazusa～", "作曲：下川直哉 / 編曲：松岡純也"),
        BgmTrackEntry(21, 32, BgmPage.PAGE_1, "POWDER SNOW Guitar solo", "作曲：下川直哉 / 編曲：松岡純也"),
        BgmTrackEntry(22, 28, BgmPage.PAGE_1, "深愛", "歌：小木曽雪菜 / 作詞：水樹奈々 / 作曲：上松範康(Elements Garden) / 編曲：松岡純也"),
        BgmTrackEntry(23, 19, BgmPage.PAGE_1, "WHITE ALBUM Live at Campus Fes", "歌：小木曽雪菜 / 作詞：森川由綺 / 作曲：石川真也 / 編曲：冬馬かずさ・飯塚武也"),
        BgmTrackEntry(24, 20, BgmPage.PAGE_1, "SOUND OF DESTINY Live at Campus Fes", "歌：小木曽雪菜 / 作詞：須谷尚子 / 作曲：中上和英 / 編曲：冬馬かずさ・飯塚武也"),
        BgmTrackEntry(25, 21, BgmPage.PAGE_1, "届かない恋 Live at Campus Fes", "歌：小木曽雪菜 / 作詞：北原春希 / 作曲・編曲：冬馬かずさ"),
        BgmTrackEntry(26, 26, BgmPage.PAGE_1, "After All ～綴る想い～ instrumental", "作曲：石川真也 / 編曲：衣笠道雄"),
        BgmTrackEntry(27, 29, BgmPage.PAGE_1, "After All ～綴る想い～", "歌：上原れな / 作詞：未海 / 作曲：石川真也 / 編曲：衣笠道雄"),
        BgmTrackEntry(28, 23, BgmPage.PAGE_1, "Twinkle Snow instrumental", "作曲：松岡純也 / 編曲：衣笠道雄"),
        BgmTrackEntry(29, 24, BgmPage.PAGE_1, "Twinkle Snow Piano quartet", "作曲・編曲：松岡純也"),
        BgmTrackEntry(30, 22, BgmPage.PAGE_1, "Twinkle Snow", "歌：津田朱里 / 作詞：須谷尚子 / 作曲：松岡純也 / 編曲：衣笠道雄"),
        BgmTrackEntry(31, 34, BgmPage.PAGE_1, "届かない恋 (Full Version)", "歌：上原れな / 作詞：須谷尚子 / 作曲：石川真也 / 編曲：松岡純也"),
        BgmTrackEntry(32, 60, BgmPage.PAGE_2, "幸せな記憶", "歌：上原れな / 作詞：須谷尚子 / 作曲：石川真也 / 編曲：衣笠道雄"),
        BgmTrackEntry(33, 31, BgmPage.PAGE_2, "Extended Winter", "作曲・編曲：衣笠道雄"),
        BgmTrackEntry(34, 40, BgmPage.PAGE_2, "吐露", "作曲・編曲：衣笠道雄"),
        BgmTrackEntry(35, 41, BgmPage.PAGE_2, "Snowfalls", "作曲・編曲：石川真也"),
        BgmTrackEntry(36, 42, BgmPage.PAGE_2, "キャンドルライト", "作曲・編曲：衣笠道雄"),
        BgmTrackEntry(37, 43, BgmPage.PAGE_2, "Honesty", "作曲・編曲：松岡純也"),
        BgmTrackEntry(38, 44, BgmPage.PAGE_2, "Answer", "作曲・編曲：衣笠道雄"),
        BgmTrackEntry(39, 45, BgmPage.PAGE_2, "最後に残るもの", "作曲・編曲：松岡純也"),
        BgmTrackEntry(40, 46, BgmPage.PAGE_2, "溶け合う心", "作曲・編曲：石川真也"),
        BgmTrackEntry(41, 47, BgmPage.PAGE_2, "誰かが傷ついても", "作曲・編曲：松岡純也"),
        BgmTrackEntry(42, 69, BgmPage.PAGE_2, "届かない恋 Valentine Live", "歌：小木曽雪菜 / 作詞：北原春希 / 作曲：冬馬かずさ / 編曲：北原春希"),
        BgmTrackEntry(43, 74, BgmPage.PAGE_2, "届かない恋 song by Chiaki", "歌：和泉千晶 / 作詞：北原春希 / 作曲・編曲：冬馬かずさ"),
        BgmTrackEntry(44, 52, BgmPage.PAGE_2, "優しい嘘 instrumental", "作曲・編曲：松岡純也"),
        BgmTrackEntry(45, 53, BgmPage.PAGE_2, "優しい嘘 Piano", "作曲・編曲：松岡純也"),
        BgmTrackEntry(46, 61, BgmPage.PAGE_2, "優しい嘘", "歌：上原れな / 作詞：須谷尚子 / 作曲・編曲：松岡純也"),
        BgmTrackEntry(47, 50, BgmPage.PAGE_2, "愛する心 instrumental", "作曲・編曲：衣笠道雄"),
        BgmTrackEntry(48, 51, BgmPage.PAGE_2, "愛する心 Music Box", "作曲・編曲：衣笠道雄"),
        BgmTrackEntry(49, 62, BgmPage.PAGE_2, "愛する心", "歌：津田朱里 / 作詞：須谷尚子 / 作曲・編曲：衣笠道雄"),
        BgmTrackEntry(50, 63, BgmPage.PAGE_2, "届かない恋 (coda Opening Theme)", "歌：上原れな / 作詞：須谷尚子 / 作曲：石川真也 / 編曲：松岡純也"),
        BgmTrackEntry(51, 67, BgmPage.PAGE_2, "Routes", "歌：小木曽雪菜 / 作詞：須谷尚子 / 作曲：M.I.S.N. / 編曲：松岡純也"),
        BgmTrackEntry(52, 68, BgmPage.PAGE_2, "あなたを想いたい", "歌：小木曽雪菜 / 作詞：須谷尚子 / 作曲：石川真也 / 編曲：松岡純也"),
        BgmTrackEntry(53, 70, BgmPage.PAGE_2, "POWDER SNOW (弾き語り)", "歌：小木曽雪菜 / 作詞：須谷尚子 / 作曲：下川直哉 / 編曲：小木曽雪菜"),
        BgmTrackEntry(54, 71, BgmPage.PAGE_2, "幸せな記憶 Piano", "作曲：石川真也 / 編曲：松岡純也"),
        BgmTrackEntry(55, 54, BgmPage.PAGE_2, "時の魔法 instrumental", "作曲：下川直哉 / 編曲：衣笠道雄"),
        BgmTrackEntry(56, 55, BgmPage.PAGE_2, "時の魔法 Piano", "作曲：下川直哉 / 編曲：衣笠道雄"),
        BgmTrackEntry(57, 64, BgmPage.PAGE_2, "時の魔法", "歌：小木曽雪菜 / 作詞：北原春希 / 作曲・編曲：冬馬かずさ"),
        BgmTrackEntry(58, 58, BgmPage.PAGE_2, "心はいつもあなたのそばに instrumental", "作曲：下川直哉 / 編曲：衣笠道雄"),
        BgmTrackEntry(59, 59, BgmPage.PAGE_2, "心はいつもあなたのそばに Piano", "作曲：下川直哉 / 編曲：衣笠道雄"),
        BgmTrackEntry(60, 66, BgmPage.PAGE_2, "心はいつもあなたのそばに", "歌：津田朱里 / 作詞：須谷尚子 / 作曲：下川直哉 / 編曲：衣笠道雄"),
        BgmTrackEntry(61, 56, BgmPage.PAGE_2, "closing instrumental", "作曲：下川直哉 / 編曲：衣笠道雄"),
        BgmTrackEntry(62, 57, BgmPage.PAGE_2, "closing Acoustic Guitar", "作曲：下川直哉 / 編曲：衣笠道雄"),
        BgmTrackEntry(63, 65, BgmPage.PAGE_2, "closing", "歌：上原れな / 作詞：下川直哉・須谷尚子 / 作曲：下川直哉 / 編曲：衣笠道雄"),
    )

    /** Return tracks filtered by [page] (null = all). */
    fun filter(page: BgmPage?): List<BgmTrackEntry> =
        if (page == null) tracks else tracks.filter { it.page == page }

    /** Apply auto-unlock rules: flags 104 and 163 together set flag 134. */
    fun applyAutoUnlocks(system: SystemData) {
        val g = system.gflags
        // All three indices are checked before any read or write, so a flag array of 163 or fewer
        // slots is left untouched rather than throwing; for example, a size of 150 changes nothing
        // even when slot 104 is set.
        if (104 < g.size && 163 < g.size && 134 < g.size) {
            // Any nonzero value counts as set. Flag 134 is only ever raised to 1 here and never
            // cleared, so if either source flag is zero it keeps whatever value it already had.
            if (g[104] != 0 && g[163] != 0) g[134] = 1
        }
    }

    /**
     * Resolve which BGM slot (A and/or B) to play for [track].
     *
     * If `BGM_<NNN>_B.OGG` exists it is used as slot B, with `BGM_<NNN>_A.OGG` as
     * slot A when that also exists. Otherwise a single `BGM_<NNN>.OGG` is used as
     * slot B. Returns null when none of these files is present.
     */
    fun resolvePlayBgm(
        assets: Wa2Assets,
        track: Int,
        fadeFrames: Int = 0,
        vol: Int = 255,
    ): EngineEvent.PlayBgm? {
        // %03d pads to at least three digits, and Locale.ROOT keeps the digits ASCII whatever the
        // default locale is: track 7 gives BGM_007_A.OGG, while track 1234 gives BGM_1234_A.OGG,
        // because the width is only a minimum.
        val slotA = String.format(Locale.ROOT, "BGM_%03d_A.OGG", track)
        val slotB = String.format(Locale.ROOT, "BGM_%03d_B.OGG", track)
        val single = String.format(Locale.ROOT, "BGM_%03d.OGG", track)
        // The fade is converted from frames to milliseconds once, and the same value goes into
        // whichever event is built; the default of 0 frames passes through framesToMs.
        val fadeMs = Stage.framesToMs(fadeFrames)
        // The _B file is looked up first, so a split track wins over a single file with the same
        // number. A non-null result from assets.audio is what counts as the file being present.
        return if (assets.audio("BGM", slotB) != null) {
            // The _A file is only an optional intro in front of the looping _B file. An _A file
            // without a _B file is never used: the code then falls through to the single-file
            // check and returns null if that is absent too.
            EngineEvent.PlayBgm(
                track = track,
                intro = if (assets.audio("BGM", slotA) != null) slotA else null,
                loop = slotB,
                fadeMs = fadeMs,
                volume = vol,
            )
        } else if (assets.audio("BGM", single) != null) {
            // A single file is played as the loop with no intro, using the same fade and volume as
            // the split case.
            EngineEvent.PlayBgm(track = track, intro = null, loop = single, fadeMs = fadeMs, volume = vol)
        } else {
            // None of the three names resolved, so no event is produced and callers must handle
            // the null, for example by skipping playback.
            null
        }
    }

    /** Resolve the [EngineEvent.PlayBgm] ref for a gallery entry. */
    fun resolvePlayEvent(
        assets: Wa2Assets,
        entry: BgmTrackEntry,
        system: SystemData,
        fadeFrames: Int = 0,
        vol: Int = 255,
    ): EngineEvent.PlayBgm? {
        // The file names come from the id returned by effectiveBgmId for the current SystemData,
        // not from the entry's position in the list, so the list order has no effect on which OGG
        // files are looked up.
        val trackId = entry.effectiveBgmId(system)
        return resolvePlayBgm(assets, trackId, fadeFrames, vol)
    }
}
