/*
 * Maps display codes to font-atlas cells and back. Each [start, end] pair in RANGES covers end -
 * start + 1 consecutive cells in table order, so init computes the prefix sums in rangeStart and
 * the reverse table cellToCode once. cellOf scans the ranges after code16 folds single high bytes
 * into 0xFF00 codes, codeOf undoes both steps, and cellX/cellY turn a cell into pixel coordinates.
 */
package com.syvotia.core.text

/**
 * WA2 字库图集的格子映射：码点 ↔ 格子序号。
 * 格子序号 = 区段在表中的累计位置 + (码点 - 区段起始码点)。
 * 图集共 7680 个格子，每行 80 个，按行优先排列。
 */
object Wa2FontMap {
    const val CELLS_PER_ROW = 80
    const val CELLS = 7680

    const val NO_GLYPH_CELL = 7655

    /** 汉字区段（0x889F 起）的首个格子。*/
    const val KANJI_START = 748

    /** 区段表：[起始码点, 结束码点] 成对排列。*/
    private val RANGES = intArrayOf(
        0x20, 0x7D,
        0xFFB1, 0xFFDD,
        0x8140, 0x81AC,
        0x81B8, 0x81BF,
        0x81C8, 0x81CE,
        0x81DA, 0x81FC,
        0x824F, 0x8258,
        0x8260, 0x8279,
        0x8281, 0x829A,
        0x829F, 0x82F1,
        0x8340, 0x8396,
        0x839F, 0x83B6,
        0x83BF, 0x83D6,
        0x8440, 0x8460,
        0x8470, 0x8491,
        0x849F, 0x84BE,
        0x8740, 0x875D,
        0x875F, 0x8775,
        0x877E, 0x878F,
        0x889F, 0x88FC,
        0x8940, 0x89FC,
        0x8A40, 0x8AFC,
        0x8B40, 0x8BFC,
        0x8C40, 0x8CFC,
        0x8D40, 0x8DFC,
        0x8E40, 0x8EFC,
        0x8F40, 0x8FFC,
        0x9040, 0x90FC,
        0x9140, 0x91FC,
        0x9240, 0x92FC,
        0x9340, 0x93FC,
        0x9440, 0x94FC,
        0x9540, 0x95FC,
        0x9640, 0x96FC,
        0x9740, 0x97FC,
        0x9840, 0x9872,
        0x989F, 0x98FC,
        0x9940, 0x99FC,
        0x9A40, 0x9AFC,
        0x9B40, 0x9BFC,
        0x9C40, 0x9CFC,
        0x9D40, 0x9DFC,
        0x9E40, 0x9EFC,
        0x9F40, 0x9FFC,
        0xE040, 0xE0FC,
        0xE140, 0xE1FC,
        0xE240, 0xE2FC,
        0xE340, 0xE3FC,
        0xE440, 0xE4FC,
        0xE540, 0xE5FC,
        0xE640, 0xE6FC,
        0xE740, 0xE7FC,
        0xE840, 0xE8FC,
        0xE940, 0xE9FC,
        0xEA40, 0xEAA4,
        0xF040, 0xF0C0,
        0xFA40, 0xFAFC,
        0xFB40, 0xFBFC,
        0xFC40, 0xFC4B,
    )

    // rangeStart[i] = 第 i 个区段在格子空间中的起始位置
    private val rangeStart: IntArray
    val mappedCells: Int
    private val cellToCode: IntArray

    /**
     * Cell order follows the table, not code value: 0x20..0x7D take cells 0..93, 0xFFB1..0xFFDD
     * take 94..138, and 0x8140 starts at cell 139.
     */
    init {
        val count = RANGES.size / 2
        val starts = IntArray(count)
        var cum = 0
        for (i in 0 until count) {
            starts[i] = cum
            cum += RANGES[i * 2 + 1] - RANGES[i * 2] + 1
        }
        rangeStart = starts
        // The last range's start plus its length gives the total number of mapped cells.
        mappedCells = rangeStart.last() + (RANGES[RANGES.size - 1] - RANGES[RANGES.size - 2] + 1)

        // Cells outside every range stay -1, and the fill throws if the ranges need more than
        // CELLS cells.
        val r = IntArray(CELLS) { -1 }
        for (ri in rangeStart.indices) {
            val start = RANGES[ri * 2]
            val end = RANGES[ri * 2 + 1]
            for (code in start..end) {
                val ci = rangeStart[ri] + (code - start)
                r[ci] = code
            }
        }
        cellToCode = r
    }

    /** 码点 → 字形位图格子 cell。无字形返回 -1。*/
    fun cellOf(code: Int): Int {
        // Single byte 0xB1 becomes 0xFFB1 and lands on cell 94; 0xA1..0xDF are not lead bytes, so
        // readCode leaves them single and they reach the 0xFF00 ranges here. Codes outside every
        // range return -1.
        val c16 = code16(code)
        for (i in rangeStart.indices) {
            val start = RANGES[i * 2]
            val end = RANGES[i * 2 + 1]
            if (c16 in start..end) {
                return rangeStart[i] + (c16 - start)
            }
        }
        return -1
    }

    /** cell → 码点。0xFF00 段还原为单字节码；越界或未映射返回 -1。*/
    fun codeOf(cell: Int): Int {
        if (cell < 0 || cell >= CELLS) return -1
        val c = cellToCode[cell]
        // Cell 94 returns 0xB1, the same single-byte value readCode produced.
        return if (c in 0xFF00..0xFFFF) c and 0xFF else c
    }

    /** cell → 图集中的像素坐标。*/
    fun cellX(cell: Int, cellSize: Int): Int = (cell % CELLS_PER_ROW) * cellSize
    /**
     * Row-major layout: cell 94 with cellSize 32 sits at x = 14 * 32 = 448, y = 1 * 32 = 32.
     */
    fun cellY(cell: Int, cellSize: Int): Int = (cell / CELLS_PER_ROW) * cellSize

    /** 单字节高位码（0x80..0xFF）映射到 0xFF00 段。*/
    fun code16(code: Int): Int =
        if (code in 0x80..0xFF) 0xFF00 or code else code

    /** 是否为 SJIS 双字节首字节。*/
    fun isLeadByte(b: Int): Boolean =
        (b in 0x81..0x9F) || (b in 0xE0..0xFC)
}
