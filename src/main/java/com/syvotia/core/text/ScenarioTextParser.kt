/*
 * Turns a scenario byte string into a flat list of TextItem values, reading Shift-JIS style
 * double-byte codes through Wa2FontMap.isLeadByte and treating backslash escapes and angle-bracket
 * tags as control codes. One Parser holds the bytes and a shared cursor pos, and the consuming
 * helpers advance that cursor, so the recursive parseUntil calls for <S and <F resume exactly
 * where the inner call stopped. Plain characters are buffered and emitted as one Run when a
 * control item interrupts them or the input ends.
 */
package com.syvotia.core.text

/**
 * 剧情正文控制码解析器：
 *   - `\n`        → 换行
 *   - `\k`        → 分页
 *   - `<S…>`      以风格 'S' 解析到下一个 `>` 为止（数字读掉但不使用）
 *   - `<F50…>`    以指定字号解析到下一个 `>` 为止
 *   - `<R汉字|假名>`    注音
 *   - `<W30>` / `<w30>` 等待
 *   - 其它 `<` 按普通文本处理
 *
 * 输出平坦的 TextItem 列表，不用树形。
 */
object ScenarioTextParser {

    /** 把字节流解析为 RichText。 */
    fun parse(bytes: ByteArray): RichText {
        // Each call gets its own Parser starting at pos 0, and the top-level pass does not stop on
        // '>', using size 0 and style ' ' as defaults.
        val parser = Parser(bytes)
        return RichText(parser.parseUntil(stopOnClose = false, defaultSize = 0, defaultStyle = ' '))
    }

    private class Parser(val bytes: ByteArray) {
        var pos = 0

        /**
         * No bounds check here: callers test pos against bytes.size first, and readCode passes -1
         * only after moving pos by two; the 0xFF mask makes bytes 0x80..0xFF read as 128..255
         * instead of negative.
         */
        fun peekByte(i: Int = 0): Int {
            // 全局取坐标 = pos + i，不传 i 时读当前位置指针
            return bytes[pos + i].toInt() and 0xFF
        }

        /**
         * 读一个"显示码"：双字节为 (lead<<8)|low，单字节为 lead。
         * 决定性规则：当前字节是 SJIS 双字节 lead 且下一字节存在 → 双字节码。
         * 端点保护：lead 在序列末尾时降级为单字节（避免 OOB）。
         */
        fun readCode(): Int {
            val b = peekByte()
            // Taking the second byte together with its lead keeps a trailing 0x5C from being read
            // as an escape by parseUntil; for example bytes 0x82 0xA0 give 0x82A0 and advance pos
            // by two.
            return if (Wa2FontMap.isLeadByte(b) && pos + 1 < bytes.size) {
                pos += 2
                (b shl 8) or peekByte(-1)
            } else {
                pos += 1
                b
            }
        }

        fun peekIs(seq: String): Boolean {
            if (pos + seq.length > bytes.size) return false
            for (i in seq.indices) {
                if (peekByte(i) != seq[i].code) return false
            }
            return true
        }

        /**
         * The first non-digit stays unread: "-12>" returns -12 with pos on '>', while "->" returns
         * 0 but still consumes the '-'.
         */
        fun readNumber(): Int {
            var n = 0
            var neg = false
            var sawDigit = false
            if (pos < bytes.size && peekByte() == '-'.code) {
                neg = true
                pos++
            }
            while (pos < bytes.size) {
                val b = peekByte()
                if (b in '0'.code..'9'.code) {
                    n = n * 10 + (peekByte() - '0'.code)
                    pos++
                    sawDigit = true
                } else break
            }
            return if (!sawDigit) 0 else (if (neg) -n else n)
        }

        /**
         * Nested items inherit defaultSize and defaultStyle; "<F50ab<Scd>>" yields Run(ab, 50, '
         * ') then Run(cd, 50, 'S'). If the closing '>' is missing, the nested call reads to the
         * end of input.
         */
        fun parseUntil(stopOnClose: Boolean, defaultSize: Int, defaultStyle: Char): List<TextItem> {
            val items = ArrayList<TextItem>()
            val pending = ArrayList<Int>()   // buffer codes to emit as one Run

            // Does nothing on an empty buffer, so back-to-back control codes add no empty Run.
            fun flushPending(size: Int, style: Char) {
                if (pending.isEmpty()) return
                items.add(TextItem.Run(pending.toIntArray(), size, style))
                pending.clear()
            }

            while (pos < bytes.size) {
                val b = peekByte()

                // 仅当 caller 在 <S>/<F> 内部时才把 > 当成结束
                if (stopOnClose && b == '>'.code) {
                    pos++
                    flushPending(defaultSize, defaultStyle)
                    return items
                }

                if (b == '\\'.code) {
                    // skip the run of backslashes and look at the char after it
                    var k = pos
                    // For 'k' or 'n' the whole backslash run is consumed with the letter, so two
                    // backslashes followed by n yield a single NewLine.
                    while (k < bytes.size && bytes[k].toInt() == '\\'.code) k++
                    val next = if (k < bytes.size) bytes[k].toInt() and 0xFF else 0
                    when (next) {
                        'k'.code -> {
                            flushPending(defaultSize, defaultStyle)
                            items.add(TextItem.PageBreak)
                            pos = k + 1
                            continue
                        }
                        'n'.code -> {
                            flushPending(defaultSize, defaultStyle)
                            items.add(TextItem.NewLine)
                            pos = k + 1
                            continue
                        }
                        else -> {
                            // bare \\ — emit one as value, continue
                            pending.add(b)
                            // Only one backslash is kept as text per pass and the next pass
                            // rescans the rest, so two backslashes then 'x' become two backslash
                            // codes and 'x'; a backslash at the end sees next = 0 and is text too.
                            pos++
                            continue
                        }
                    }
                }

                if (b == '<'.code) {
                    // A '<' in the last byte sees 0 here and falls through to ordinary text.
                    val next = bytes.getOrNull(pos + 1)?.toInt()?.and(0xFF) ?: 0
                    when (next.toChar()) {
                        'S' -> {
                            flushPending(defaultSize, defaultStyle)
                            // Skips "<S"; any digits after it are read and dropped, and the nested
                            // call changes only the style.
                            pos += 2
                            // the number is consumed but the size is kept
                            readNumber()
                            items.addAll(parseUntil(stopOnClose = true, defaultSize = defaultSize, defaultStyle = 'S'))
                            continue
                        }
                        'F' -> {
                            flushPending(defaultSize, defaultStyle)
                            pos += 2
                            // Missing digits give size 0; "<F50ab>" gives Run(ab, 50, current
                            // style).
                            val sz = readNumber()
                            items.addAll(parseUntil(stopOnClose = true, defaultSize = sz, defaultStyle = defaultStyle))
                            continue
                        }
                        'R' -> {
                            flushPending(defaultSize, defaultStyle)
                            pos += 2
                            val base = ArrayList<Int>()
                            // "<Rab|cd>" gives base [a, b] and reading [c, d]; without '|' the
                            // reading is empty. Escapes and tags inside are stored as plain codes,
                            // and the Ruby carries the size but no style.
                            while (pos < bytes.size && peekByte() != '|'.code && peekByte() != '>'.code) {
                                base.add(readCode())
                            }
                            val reading = ArrayList<Int>()
                            if (pos < bytes.size && peekByte() == '|'.code) {
                                pos++
                                while (pos < bytes.size && peekByte() != '>'.code) {
                                    reading.add(readCode())
                                }
                            }
                            // The closing '>' is optional; at end of input the ruby keeps whatever
                            // was read.
                            if (pos < bytes.size && peekByte() == '>'.code) pos++
                            items.add(
                                TextItem.Ruby(
                                    base = base.toIntArray(),
                                    reading = reading.toIntArray(),
                                    size = defaultSize,
                                )
                            )
                            continue
                        }
                        'W', 'w' -> {
                            flushPending(defaultSize, defaultStyle)
                            pos += 2
                            // "<W30>" gives Wait(30, lower = false) and "<w30>" gives Wait(30,
                            // lower = true).
                            val v = readNumber()
                            // consume closing '>'
                            if (pos < bytes.size && peekByte() == '>'.code) pos++
                            items.add(TextItem.Wait(value = v, lower = (next.toChar() == 'w')))
                            continue
                        }
                        else -> {
                            // unknown tag: '<' is kept as ordinary text
                            pending.add(readCode())
                            // Only the '<' is consumed, so "<x" becomes '<' then 'x' as text.
                            continue
                        }
                    }
                }

                // ordinary text byte
                pending.add(readCode())
                continue
            }
            flushPending(defaultSize, defaultStyle)
            return items
        }
    }
}
