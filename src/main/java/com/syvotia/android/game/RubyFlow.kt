package com.syvotia.android.game

import com.syvotia.core.ai.RubyToken

/**
 * 振り仮名つきの段落を文字単位へ割る純粋関数群。
 */
object RubyFlow {

    /** 親・ルビのセル余白（em）。左右に 0.1em ずつ。 */
    const val RUBY_CELL_PAD_EM = 0.1f

    /**
     * 行頭禁則（kinsoku-shori）に当たり、前の文字の直後に詰めて出すべき
     * 「行頭禁止文字」。
     */
    const val NO_LINE_START =
        "、。，．,.!！?？…‥」』）)】〕〉》ー～ぁぃぅぇぉっゃゅょゎァィゥェォッャュョヮヵヶ々"

    /** [NO_LINE_START] の code point 単位 Set（[cells] で参照）。 */
    private val noLineStartSet: Set<String> by lazy {
        // Built from whole code points so that a surrogate pair compares as one string.
        codePoints(NO_LINE_START).toSet()
    }

    data class Cell(
        val base: String,
        val ruby: String? = null,
        val echo: Boolean = false,
    ) {
        val hasRuby: Boolean get() = !ruby.isNullOrBlank()
    }

    fun emUnits(s: String): Float {
        var total = 0f
        var i = 0
        while (i < s.length) {
            val cp = s.codePointAt(i)
            // U+0100 未満と半角カナ（U+FF61〜U+FF9F）は 0.5em、それ以外は全角 1em
            total += if (cp >= 256 && (cp < 0xFF61 || cp >= 0xFFA0)) 1.0f else 0.5f
            i += Character.charCount(cp)
        }
        return total
    }

    fun cellEms(c: Cell, rubyScale: Float): Float {
        if (!c.hasRuby) return emUnits(c.base)
        val parentTotal = emUnits(c.base) + RUBY_CELL_PAD_EM * 2
        // For "漢字" with "かんじ" at scale 0.5, parent 2 + 0.2 = 2.2 and ruby 1.5 + 0.2 = 1.7, so the
        // cell takes 2.2em.
        val rubyTotal = emUnits(c.ruby!!) * rubyScale + RUBY_CELL_PAD_EM * 2
        return maxOf(parentTotal, rubyTotal)
    }

    fun lineEms(cells: List<Cell>, rubyScale: Float): Float =
        cells.sumOf { cellEms(it, rubyScale).toDouble() }.toFloat()

    private fun codePoints(s: String): List<String> {
        val out = ArrayList<String>()
        var i = 0
        while (i < s.length) {
            val cp = s.codePointAt(i)
            val n = Character.charCount(cp)
            out.add(s.substring(i, i + n))
            i += n
        }
        return out
    }

    /**
     * トークン列をフローセルへ展開する。
     * - トークンに ruby がある → 親字 1 セル（ルビ付き）
     * - ruby なし（かな等）→ 1 文字 = 1 セル
     * - 空 → fallback を 1 文字 = 1 セル
     * - *[maxEms] 超過のルビ語*は親字単位で溶かしてルビを丸括弧の平文
     *   セル（echo）へ落とす
     * - 行頭禁則: ルビ無しの禁止文字セルは echo が同じ直前のルビ無しセルに結合する
     */
    fun cells(
        tokens: List<RubyToken>,
        fallback: String,
        maxEms: Float = Float.MAX_VALUE,
        rubyScale: Float = 0.5f,
    ): List<Cell> {
        val raw = mutableListOf<Cell>()
        if (tokens.isEmpty()) {
            for (cp in codePoints(fallback)) raw.add(Cell(base = cp))
        } else {
            for (t in tokens) {
                // Ruby is trimmed, so blank ruby falls back to plain single-character cells,
                // unlike sentenceGroups.
                val r = t.ruby?.trim()
                if (r.isNullOrEmpty()) {
                    for (cp in codePoints(t.base)) raw.add(Cell(base = cp))
                } else {
                    val rubyCell = Cell(base = t.base, ruby = r)
                    if (cellEms(rubyCell, rubyScale) <= maxEms) {
                        raw.add(rubyCell)
                    } else {
                        for (cp in codePoints(t.base)) raw.add(Cell(base = cp))
                        // The closing "）" is a no-line-start character, so the merge below folds
                        // it into the preceding echo cell.
                        for (cp in codePoints("（$r）")) raw.add(Cell(base = cp, echo = true))
                    }
                }
            }
        }
        // 行頭禁則: ルビ無しの禁止文字セルは直前のセルに吸わせる
        val out = ArrayList<Cell>(raw.size)
        for (c in raw) {
            val prev = out.lastOrNull()
            // Merging only between unruby cells with equal echo keeps punctuation off ruby cells
            // and stops it crossing between body text and echo text.
            if (!c.hasRuby && c.base in noLineStartSet && prev != null &&
                !prev.hasRuby && prev.echo == c.echo
            ) {
                out[out.size - 1] = prev.copy(base = prev.base + c.base)
            } else {
                out.add(c)
            }
        }
        return out
    }

    /**
     * 本文（[sentenceGroups] の text）上の親字開始オフセット [starts] の塊。
     * [ruby] が非 null ならその塊に添える振り仮名。[echo] が非 null の塊は
     * 本文に無い丸括弧つきのルビ平文で、このとき [starts] は空。
     */
    data class SentenceGroup(
        val ruby: String?,
        val starts: List<Int>,
        val echo: String? = null,
    )

    /**
     * トークン列を [SentenceGroup] 列に再編する。
     * - ruby なし → 親字 1 文字ずつの塊
     * - ruby が [maxEms] に収まる（または空白のみ）→ 親字列 1 塊にルビを添える
     * - それ以外 → 親字 1 文字ずつの塊 + `（ruby）` の echo 塊 1 つ
     * ルビ無しの 1 文字塊が行頭禁止文字なら直前のルビ無し平文塊に結合する。
     */
    fun sentenceGroups(
        tokens: List<RubyToken>,
        text: String,
        maxEms: Float = Float.MAX_VALUE,
        rubyScale: Float = 0.375f,
        charPadEm: Float = 0.083333336f,
    ): List<SentenceGroup> {
        val out = mutableListOf<SentenceGroup>()
        for (t in tokens) {
            // トークンの本文内 code point 開始オフセット列
            val starts = mutableListOf<Int>()
            var i = t.span.start
            // Offsets past the end of text are dropped, so a span longer than text yields fewer
            // starts.
            while (i < t.span.end && i < text.length) {
                starts.add(i)
                i += Character.charCount(text.codePointAt(i))
            }
            val ruby = t.ruby
            if (ruby == null) {
                // ルビなし = 親字をそのまま 1 セルずつ
                for (s in starts) out.addMergingNoLineStart(text, SentenceGroup(null, listOf(s)))
                continue
            }
            val parent = starts.sumOf { s ->
                (emUnits(String(Character.toChars(text.codePointAt(s)))) + charPadEm).toDouble()
            }.toFloat()
            // The 0.2 matches two RUBY_CELL_PAD_EM sides. Two kanji with ruby "かんじ" give parent 2
            // × (1 + 0.0833) ≈ 2.17 and ruby 3 × 0.375 = 1.125, so the group needs 2.37em. Blank
            // ruby is always kept as one group.
            if (maxOf(parent, emUnits(ruby) * rubyScale) + 0.2f <= maxEms || ruby.isBlank()) {
                out.addMergingNoLineStart(text, SentenceGroup(ruby, starts))
            } else {
                // 丸括弧フォールバック: 親字 1 文字ずつ + `（ruby）` 塊 1 つ
                for (s in starts) out.addMergingNoLineStart(text, SentenceGroup(null, listOf(s)))
                // Added directly rather than through addMergingNoLineStart, and a later plain group
                // never merges into it because its echo is non-null.
                out.add(SentenceGroup(null, emptyList(), "（${ruby.trim()}）"))
            }
        }
        return out
    }

    private fun MutableList<SentenceGroup>.addMergingNoLineStart(text: String, g: SentenceGroup) {
        // 平文の 1 文字塊が行頭禁止文字なら直前の平文塊に寄せる（ルビ・echo の塊は触らない）
        val prev = lastOrNull()
        if (g.ruby == null && g.echo == null && g.starts.size == 1 &&
            text[g.starts[0]] in NO_LINE_START && prev != null && prev.ruby == null && prev.echo == null) {
            set(size - 1, prev.copy(starts = prev.starts + g.starts))
        } else {
            add(g)
        }
    }

    /**
     * 表層と読みを [gap] を挟んで横に並べたとき [available] に収まるか。
     */
    fun readingBeside(
        surfaceWidth: Float,
        readingWidth: Float,
        available: Float,
        gap: Float,
    ): Boolean = surfaceWidth + gap + readingWidth <= available
}
