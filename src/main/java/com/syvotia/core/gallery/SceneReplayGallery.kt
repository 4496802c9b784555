package com.syvotia.core.gallery

/** Data-driven replay gallery. */
object SceneReplayGallery {

    /** All 24 slots, in slot order (slot 1 IC, slots 2-14 CC, slots 15-24 CODA). */
    val entries: List<SceneReplayEntry> = listOf(
        SceneReplayEntry(1, "1012_030_2", 80, 101700, ReplayCategory.IC, "冬馬かずさ", "冬马和纱", "初めての、きっと最後の裏切り", "最初的、也一定是最后的背叛"),
        SceneReplayEntry(2, "2031", 300, 200800, ReplayCategory.CC, "小木曽雪菜", "小木曾雪菜", "初めての、きっと最後の贖罪", "最初的、也一定是最后的赎罪"),
        SceneReplayEntry(3, "2031", 301, 201200, ReplayCategory.CC, "小木曽雪菜", "小木曾雪菜", "寒いの嫌い。狭いの好き", "讨厌寒冷。喜欢狭窄"),
        SceneReplayEntry(4, "2031", 302, 201700, ReplayCategory.CC, "小木曽雪菜", "小木曾雪菜", "根暗で、恨みがましくて、エッチな女の子", "腹黑且令人怨恨的好色女"),
        SceneReplayEntry(5, "2312", 303, 202200, ReplayCategory.CC, "杉浦小春", "杉浦小春", "あなただけのビッチ", "只成为你的菜"),
        SceneReplayEntry(6, "2313", 304, 202400, ReplayCategory.CC, "杉浦小春", "杉浦小春", "独り占めの週末", "独占的周末"),
        SceneReplayEntry(7, "2313", 305, 202700, ReplayCategory.CC, "杉浦小春", "杉浦小春", "可愛くて、そして残酷な嘘", "可爱、并且残酷的谎言"),
        SceneReplayEntry(8, "2401", 306, 203400, ReplayCategory.CC, "和泉千晶", "和泉千晶", "身代わりはサンタクロース", "圣诞play"),
        SceneReplayEntry(9, "2402", 307, 203500, ReplayCategory.CC, "和泉千晶", "和泉千晶", "温かな泥沼", "温婉的泥沼"),
        SceneReplayEntry(10, "2402", 308, 203800, ReplayCategory.CC, "和泉千晶", "和泉千晶", "冬休みの終わり、楽園の終わり", "冬休的结束、乐园的结束"),
        SceneReplayEntry(11, "2504", 309, 204900, ReplayCategory.CC, "風岡麻理", "风冈麻理", "すれ違いと逆恨みと最低な過ち", "交错与反怨与最低级的过失"),
        SceneReplayEntry(12, "2507", 310, 205100, ReplayCategory.CC, "風岡麻理", "风冈麻理", "淑女の先走りすぎな嗜み", "淑女那爱抢先的嗜好"),
        SceneReplayEntry(13, "2511", 311, 205300, ReplayCategory.CC, "風岡麻理", "风冈麻理", "覆せない主従関係（但しベッドの中）", "无法推翻的主从关系（床上例外）"),
        SceneReplayEntry(14, "2513", 312, 205500, ReplayCategory.CC, "風岡麻理", "风冈麻理", "身代わりが先か、別れが先か", "是替身在先、还是分别在先"),
        SceneReplayEntry(15, "3001", 313, 205900, ReplayCategory.CODA, "小木曽雪菜", "小木曾雪菜", "いつまでも熱いままで", "永远如此热下去"),
        SceneReplayEntry(16, "3015", 314, 206500, ReplayCategory.CODA, "冬馬かずさ", "冬马和纱", "激情の、あってはならない理由", "激情、不需要理由"),
        SceneReplayEntry(17, "3210", 315, 208400, ReplayCategory.CODA, "小木曽雪菜", "小木曾雪菜", "すべてを捧げられるひと", "奉献出所有的一切"),
        SceneReplayEntry(18, "3901", 316, 207003, ReplayCategory.CODA, "冬馬かずさ", "冬马和纱", "ふたたびの裏切り、崩壊の序曲", "再次的背叛、崩坏的序曲"),
        SceneReplayEntry(19, "3902", 317, 209800, ReplayCategory.CODA, "冬馬かずさ", "冬马和纱", "三人で…", "三人游…"),
        SceneReplayEntry(20, "3902", 318, 209900, ReplayCategory.CODA, "冬馬かずさ", "冬马和纱", "本気過ぎる嘘", "太过真实的谎言"),
        SceneReplayEntry(21, "3904", 319, 210200, ReplayCategory.CODA, "冬馬かずさ", "冬马和纱", "誰かに見られてしまえたならば", "会被别人看到的…"),
        SceneReplayEntry(22, "3906", 320, 210500, ReplayCategory.CODA, "冬馬かずさ", "冬马和纱", "世界でたったふたりの獣", "孤寂的世界、两只野兽"),
        SceneReplayEntry(23, "3907", 321, 210600, ReplayCategory.CODA, "冬馬かずさ", "冬马和纱", "全てを、俺のものに", "全部成为我的所有"),
        SceneReplayEntry(24, "3907", 322, 210800, ReplayCategory.CODA, "冬馬かずさ", "冬马和纱", "一生の、けれど一晩だけの誓い", "一生、却也仅限一晚的誓言"),
    )

    /** Entries filtered by category; `null` returns all 24. */
    fun filter(category: ReplayCategory?): List<SceneReplayEntry> =
        if (category == null) entries else entries.filter { it.category == category }

    /** The entry for slot number `slotNumber` (1-based), or null if out of range. */
    fun bySlot(slotNumber: Int): SceneReplayEntry? = entries.getOrNull(slotNumber - 1)

}
