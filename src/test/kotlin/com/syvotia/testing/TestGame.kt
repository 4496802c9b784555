package com.syvotia.testing

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.charset.Charset

/**
 * Builds a small game folder in code, in the formats the readers in `com.syvotia.core` define.
 * [build] writes it and returns the root; every test and the start's example use it.
 *
 * Scripts (`script.pak`, KCAP; `.bnr` entries and `Global.vrb` LZSS-compressed, `.txt`,
 * `GFLAG.dat` and `LFScriptFunc.fnc` raw); CN text of every scene in `ck-gal.pak`:
 * - [SCENE_MAIN] "1001": BGM 1 (LAC, intro + loop), background [BG1_FILE], sprite [SPRITE_FILE]
 *   (char 0), SE [SE_ONCE] once; line 1 [LINE1_JP] by [SPEAKER_JP] with voice [VOICE_1]
 *   (plain: "雪が降る。", ruby [RUBY_BASE]/[RUBY_READING]); line 2 [LINE2_JP] (no speaker, a `\n`);
 *   choice [CHOICE_0_JP] / [CHOICE_1_JP] stored in global 0; global 1 += 2 (3 → 5). Index 0: CG [CG_A1] shown
 *   (cg flag "v100011"), line 3 [LINE3_JP], gflag [FLAG_STATION] = 1. Index 1: sprite removed,
 *   line 4 [LINE4_JP], gflag [FLAG_HOME] = 1. Both then call label 1 (line 5 [LINE5_JP] by
 *   [SPEAKER_JP], return), stop the BGM and end. So 4 click lines on either path.
 * - [SCENE_SECOND] "2001": BGM 4 (loose `BGM/BGM_004.OGG`), movie [MOVIE], background
 *   [BG2_FILE] through mask `grp/f0002.bmp` over 30 frames (a 500 ms wait) graded by
 *   `grp/B000200.amp` (halves each channel), looping SE [SE_LOOP] in slot 0; line 1 [LINE_2001_1_JP]
 *   by [SPEAKER2_JP] (plain "冬の空。"), line 2 [LINE_2001_2_JP]; stops the SE, ends.
 * - [SCENE_REPLAY] "1012_030_2" (the script of scene-replay slot 1): CG [CG_REPLAY], line 1
 *   [LINE_REPLAY_JP], gflag [REPLAY_GFLAG] = 1, return (= end when started alone).
 * - [REPLAY_SCRIPT] "9999": slot (op 222) 1 calls "1012_030_2", then ends; other slots end.
 * Line numbers (op 130 arg 1) are the line's number above, per scene.
 *
 * Images (1280×720 TGA unless said): `bak/` [BG1_FILE] ([BG1_COLOR]); `bak.pak` holds a shadowed
 * copy of it ([BG1_PAK_COLOR], loose wins) and [BG2_FILE] ([BG2_COLOR]); `char.pak` (compressed)
 * [SPRITE_FILE] 200×400 32-bit bottom-up, [SPRITE_HEAD_COLOR] top 100 rows, [SPRITE_BODY_COLOR]
 * below, 20 px transparent at left and right; `grp/` CGs [CG_A1], [CG_A2] (group v10001, IC),
 * [CG_REPLAY], `grp.pak` [CG_CC] (CC) and thumbnail [REPLAY_THUMB] 160×90; mask `grp/f0002.bmp`
 * (8-bit RLE8, 64×36, 16 grey steps left to right). Glyph atlases `fnt/本体80.tga`,
 * `fnt/袋影80.tga`, `fon/本体80.tga`: 8-bit colour-mapped RLE, 80×96 cells of [ATLAS_CELL] px,
 * palette alpha = index, ink (255) in rows 2..5 of each cell (outline 1..6).
 * Audio: `BGM.pak` and `VOICE.pak` are LAC; `BGM/BGM_004.OGG`, `SE/SE_0001.WAV`, `SE/SE_0002.OGG`
 * loose. OGG files are one valid Ogg page, WAV 0.1 s of 8-bit silence.
 * `Global.vrb`: [GLOBALS]; `GFLAG.dat`: [GFLAG_NAMES] (index = flag).
 */
object TestGame {
    val CP932: Charset = Charset.forName("windows-31j")
    /** LAC archive magic. */
    val LAC_MAGIC = byteArrayOf('L'.code.toByte(), 'A'.code.toByte(), 'C'.code.toByte(), 0)

    const val SCENE_MAIN = "1001"
    const val SCENE_SECOND = "2001"
    const val SCENE_REPLAY = "1012_030_2"
    const val REPLAY_SCRIPT = "9999"
    const val REPLAY_SLOT = 1
    const val REPLAY_GFLAG = 80

    const val SPEAKER_JP = "ナツミ"
    const val SPEAKER_CN = "夏美"
    const val SPEAKER2_JP = "アキラ"
    const val SPEAKER2_CN = "阿晃"
    const val RUBY_BASE = "雪"
    const val RUBY_READING = "ゆき"
    const val LINE1_JP = "<R$RUBY_BASE|$RUBY_READING>が降る。"
    const val LINE1_CN = "<R雪|xue>下了。"
    const val LINE2_JP = "窓の外は白い。\\n鐘が鳴る。"
    const val LINE2_CN = "外面是白的。\\n鐘声。"
    const val CHOICE_0_JP = "駅へ行く"
    const val CHOICE_0_CN = "去車站"
    const val CHOICE_1_JP = "家に帰る"
    const val CHOICE_1_CN = "回家"
    const val LINE3_JP = "駅に着いた。"
    const val LINE3_CN = "到了車站。"
    const val LINE4_JP = "家に帰った。"
    const val LINE4_CN = "回到了家。"
    const val LINE5_JP = "また明日。"
    const val LINE5_CN = "明天見。"
    const val LINE_2001_1_JP = "<F40冬>の<R空|そら>。<W10>"
    const val LINE_2001_1_CN = "冬天的<R空|kong>。"
    const val LINE_2001_2_JP = "これで終わり。"
    const val LINE_2001_2_CN = "到此結束。"
    const val LINE_REPLAY_JP = "思い出の場面。"
    const val LINE_REPLAY_CN = "回憶的場面。"
    const val MOVIE = "mv"

    const val BGM_MAIN = 1
    const val BGM_SECOND = 4
    const val FLAG_STATION = 10
    const val FLAG_HOME = 11
    val GFLAG_NAMES = listOf("F_START", "F_PROLOGUE", "", "", "", "", "", "", "", "", "F_STATION", "F_HOME")
    val GLOBALS = listOf("0,g_choice,0", "1,g_day,3")

    const val BG1_FILE = "B000100.tga"
    const val BG2_FILE = "B000200.tga"
    const val SPRITE_FILE = "har000100.tga"
    const val CG_A1 = "v100011.tga"
    const val CG_A2 = "v100012.tga"
    const val CG_REPLAY = "v101700.tga"
    const val CG_CC = "v200011.tga"
    const val REPLAY_THUMB = "tv101700.tga"
    const val VOICE_1 = "1001_0001_01.OGG"
    const val SE_ONCE = "SE_0001.WAV"
    const val SE_LOOP = "SE_0002.OGG"
    const val ATLAS_CELL = 8

    const val BG1_COLOR = 0xFF3060A0.toInt()
    const val BG1_PAK_COLOR = 0xFFA03030.toInt()
    const val BG2_COLOR = 0xFF40A040.toInt()
    const val SPRITE_HEAD_COLOR = 0xFFF0D0B0.toInt()
    const val SPRITE_BODY_COLOR = 0xFF303080.toInt()
    const val CG_A1_COLOR = 0xFFE0C040.toInt()
    const val CG_A2_COLOR = 0xFFC0E040.toInt()
    const val CG_REPLAY_COLOR = 0xFF8040C0.toInt()
    const val CG_CC_COLOR = 0xFF40C0C0.toInt()
    const val THUMB_COLOR = 0xFF604090.toInt()

    /** Writes the game folder into [dir] (created if needed) and returns it. */
    fun build(dir: File): File {
        for ((path, bytes) in files) File(dir, path).apply { parentFile.mkdirs() }.writeBytes(bytes)
        return dir
    }

    /** Relative path -> content; the same for every build, so made once. */
    private val files: Map<String, ByteArray> by lazy {
        val scenes = listOf(scene1001(), scene2001(), sceneReplay(), scene9999())
        val script = ArrayList<Entry>()
        for (s in scenes) {
            script += Entry("${s.name}.bnr", s.bnr(), compress = true)
            script += Entry("${s.name}.txt", s.tokenBytes(s.jp))
        }
        script += Entry("Global.vrb", GLOBALS.joinToString("\r\n", postfix = "\r\n").toByteArray(CP932), compress = true)
        script += Entry("GFLAG.dat", gflag())
        script += Entry("LFScriptFunc.fnc", fnc())
        val sprite = tga(200, 400, bpp = 32, rle = true, topDown = false) { x, y ->
            when { x < 20 || x >= 180 -> 0; y < 100 -> SPRITE_HEAD_COLOR; else -> SPRITE_BODY_COLOR }
        }
        mapOf(
            "script.pak" to kcap(script),
            "ck-gal.pak" to kcap(scenes.map { Entry("${it.name}.txt", it.tokenBytes(it.cn)) }),
            "bak/$BG1_FILE" to solid(BG1_COLOR),
            "bak.pak" to kcap(listOf(Entry(BG1_FILE, solid(BG1_PAK_COLOR), compress = true), Entry(BG2_FILE, solid(BG2_COLOR)))),
            "char.pak" to kcap(listOf(Entry(SPRITE_FILE, sprite, compress = true))),
            "grp/$CG_A1" to solid(CG_A1_COLOR),
            "grp/$CG_A2" to solid(CG_A2_COLOR),
            "grp/$CG_REPLAY" to solid(CG_REPLAY_COLOR),
            "grp/f0002.bmp" to bmp(64, 36, bpp = 8, rle8 = true) { x, _ -> x / 4 * 17 },
            "grp/B000200.amp" to ByteArray(256) { (it / 2).toByte() },
            "grp.pak" to kcap(listOf(Entry(CG_CC, solid(CG_CC_COLOR)), Entry(REPLAY_THUMB, tga(160, 90) { _, _ -> THUMB_COLOR }))),
            "fnt/本体80.tga" to atlas(2..5),
            "fnt/袋影80.tga" to atlas(1..6),
            "fon/本体80.tga" to atlas(2..5),
            "BGM.pak" to lac(listOf("BGM_001_A.OGG" to ogg(1), "BGM_001_B.OGG" to ogg(2))),
            "VOICE.pak" to lac(listOf(VOICE_1 to ogg(3))),
            "BGM/BGM_004.OGG" to ogg(4),
            "SE/$SE_ONCE" to wav(),
            "SE/$SE_LOOP" to ogg(5),
        )
    }

    // ---- scenes ----

    private fun scene1001() = Scene(SCENE_MAIN).apply {
        op(158, BGM_MAIN, 0)
        op(146, 1, 1, 0, 0)
        op(154, 0, 100, 1, 0, 0, 0)
        op(164, 1)
        say(1, LINE1_JP, LINE1_CN, SPEAKER_JP to SPEAKER_CN, voice = true)
        say(2, LINE2_JP, LINE2_CN)
        op(208, text(CHOICE_0_JP, CHOICE_0_CN))
        op(208, text(CHOICE_1_JP, CHOICE_1_CN))
        words(1, 0, 4, 209, 6, 0, 6, 30) // g0 = choose()
        words(1, 1, 5, 3, 2, 6, 1, 6, 30) // g1 += 2 (compound op 1)
        ifGlobalIs(0, 0, then = {
            op(148, 1, 10001, 1, 0)
            say(3, LINE3_JP, LINE3_CN)
            op(199, FLAG_STATION, 1)
        }, orElse = {
            op(157, 0)
            say(4, LINE4_JP, LINE4_CN)
            op(199, FLAG_HOME, 1)
        })
        op(2, 1) // call label 1
        op(159, 0)
        op(197)
        label(1)
        say(5, LINE5_JP, LINE5_CN, SPEAKER_JP to SPEAKER_CN)
        words(0, 1) // return
    }

    private fun scene2001() = Scene(SCENE_SECOND).apply {
        op(158, BGM_SECOND, 0)
        op(193, text(MOVIE))
        op(146, 130, 2, 0, 30)
        op(165, 0, 2, 0, 1, 200)
        say(1, LINE_2001_1_JP, LINE_2001_1_CN, SPEAKER2_JP to SPEAKER2_CN)
        say(2, LINE_2001_2_JP, LINE_2001_2_CN)
        op(166, 0)
        op(197)
    }

    private fun sceneReplay() = Scene(SCENE_REPLAY).apply {
        op(148, 1, 10170, 0, 0)
        say(1, LINE_REPLAY_JP, LINE_REPLAY_CN)
        op(199, REPLAY_GFLAG, 1)
        words(0, 1)
    }

    private fun scene9999() = Scene(REPLAY_SCRIPT).apply {
        // switch (op 222) { case 1: call script "1012_030_2"; break }; end
        words(0, 7, 1); ref("case1"); words(REPLAY_SLOT); ref("end")
        words(4, 222, 0, 16)
        mark("case1"); op(1, text(SCENE_REPLAY)); words(0, 10)
        mark("end"); op(197)
    }

    private class Tok(val index: Int)

    /** An LSCR program under assembly with its JP/CN token lists. Jump targets are named marks. */
    private class Scene(val name: String) {
        val jp = ArrayList<String>()
        val cn = ArrayList<String>()
        private val code = ArrayList<Int>()
        private val marks = HashMap<String, Int>()
        private val fixups = ArrayList<Pair<Int, String>>()
        private val labels = linkedMapOf(0 to "entry").also { marks["entry"] = 0 }

        fun text(j: String, c: String = j): Tok { jp += j; cn += c; return Tok(jp.size - 1) }
        fun words(vararg w: Int) { w.forEach { code += it } }
        fun mark(m: String) { marks[m] = code.size }
        fun ref(m: String) { fixups += code.size to m; code += 0 }
        fun label(id: Int) { labels[id] = "label$id"; mark("label$id") }

        /** One statement: push [args] (Int literal or text token), call [op], end. */
        fun op(op: Int, vararg args: Any) {
            for (a in args) if (a is Tok) words(3, a.index) else words(5, 3, a as Int)
            words(4, op, 6, 30)
        }

        fun say(lineNo: Int, j: String, c: String, speaker: Pair<String, String>? = null, voice: Boolean = false) {
            speaker?.let { op(144, text(it.first, it.second)) }
            if (voice) op(139, 1, lineNo, name.toInt())
            op(130, text(j, c), lineNo)
            op(132)
            op(143)
        }

        /** `if (global[g] == v) then else orElse`: `0 2 else end, cond, 0 13, then, else: 0 3 end, orElse, end:`. */
        fun ifGlobalIs(g: Int, v: Int, then: Scene.() -> Unit, orElse: Scene.() -> Unit) {
            val id = marks.size
            words(0, 2); ref("else$id"); ref("end$id")
            words(1, g, 5, 3, v, 6, 8, 0, 13)
            then()
            mark("else$id"); words(0, 3); ref("end$id")
            orElse()
            mark("end$id")
        }

        fun bnr(): ByteArray {
            val header = 12 + labels.size * 8
            val words = code.toIntArray()
            for ((at, m) in fixups) words[at] = header + 4 * marks.getValue(m)
            val out = Le()
            out.bytes("LSCR".toByteArray()); out.i32(header); out.i32(labels.size)
            for ((id, m) in labels) { out.i32(id); out.i32(header + 4 * marks.getValue(m)) }
            words.forEach(out::i32)
            return out.toByteArray()
        }

        fun tokenBytes(tokens: List<String>): ByteArray = tokens.joinToString(",").toByteArray(CP932)
    }

    // ---- containers ----

    private class Entry(val name: String, val data: ByteArray, val compress: Boolean = false)

    /** KCAP: "KCAP", 2 unknown u32, count; 44-byte entries (flag, name[24], time u64, offset, size). */
    private fun kcap(entries: List<Entry>): ByteArray {
        val blobs = entries.map { e ->
            if (!e.compress) e.data
            else Le().apply { i32(0); i32(e.data.size); bytes(lzss(e.data)) }.toByteArray()
        }
        val out = Le()
        out.bytes("KCAP".toByteArray()); out.i32(0); out.i32(0); out.i32(entries.size)
        var offset = 16 + entries.size * 44
        entries.forEachIndexed { i, e ->
            out.i32(if (e.compress) 1 else 0)
            out.bytes(e.name.toByteArray(CP932).copyOf(24))
            out.i32(0); out.i32(0)
            out.i32(offset); out.i32(blobs[i].size)
            offset += blobs[i].size
        }
        blobs.forEach(out::bytes)
        return out.toByteArray()
    }

    /** LZSS as OkumuraLzss reads it: greedy matches within the last 255 bytes. */
    fun lzss(src: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        var i = 0
        while (i < src.size) {
            var flags = 0
            val group = ByteArrayOutputStream()
            for (bit in 0 until 8) {
                if (i >= src.size) break
                var bestLen = 0; var bestDist = 0
                for (d in 1..minOf(i, 255)) {
                    if (bestLen == 18) break
                    var l = 0
                    while (l < 18 && i + l < src.size && src[i + l] == src[i + l - d]) l++
                    if (l > bestLen) { bestLen = l; bestDist = d }
                }
                if (bestLen >= 3) {
                    val pos = (0xFEE + i - bestDist) and 0xFFF
                    group.write(pos and 0xFF); group.write(((pos shr 4) and 0xF0) or (bestLen - 3))
                    i += bestLen
                } else {
                    flags = flags or (1 shl bit); group.write(src[i].toInt()); i++
                }
            }
            out.write(flags); group.writeTo(out)
        }
        return out.toByteArray()
    }

    /** LAC: magic, count; 40-byte entries (name[32] XOR 0xFF, NUL padded; size; offset); data. */
    private fun lac(entries: List<Pair<String, ByteArray>>): ByteArray {
        val out = Le()
        out.bytes(LAC_MAGIC); out.i32(entries.size)
        var offset = 8 + entries.size * 40
        for ((name, data) in entries) {
            val n = name.toByteArray(CP932)
            out.bytes(ByteArray(32) { if (it < n.size) (n[it].toInt() xor 0xFF).toByte() else 0 })
            out.i32(data.size); out.i32(offset)
            offset += data.size
        }
        entries.forEach { out.bytes(it.second) }
        return out.toByteArray()
    }

    private fun gflag(): ByteArray = Le().apply {
        i32(GFLAG_NAMES.size); i32(0)
        GFLAG_NAMES.forEach { bytes(it.toByteArray(CP932).copyOf(260)) }
    }.toByteArray()

    /** One function record (id 130, "Message"): argc 2, defaults (none, -1), returns int. */
    private fun fnc(): ByteArray = Le().apply {
        i32(130)
        val rec = Le().apply {
            bytes("Message".toByteArray().copyOf(32)); bytes(byteArrayOf(2, 1, 0, 0)); i32(3)
            bytes(byteArrayOf(3, 3).copyOf(16)); i32(Int.MIN_VALUE); i32(-1)
        }.toByteArray()
        bytes(rec.copyOf(100))
    }.toByteArray()

    // ---- images and audio ----

    /** A 1280×720 one-colour 24-bit RLE TGA. */
    private fun solid(argb: Int): ByteArray {
        val out = Le()
        tgaHeader(out, 10, 1280, 720, 24, 0x20)
        repeat(1280 * 720 / 128) { out.write(0xFF); out.write(argb); out.write(argb shr 8); out.write(argb shr 16) }
        return out.toByteArray()
    }

    private fun tgaHeader(out: Le, type: Int, w: Int, h: Int, bpp: Int, descriptor: Int) {
        out.bytes(byteArrayOf(0, 0, type.toByte(), 0, 0, 0, 0, 0, 0, 0, 0, 0))
        out.i16(w); out.i16(h); out.bytes(byteArrayOf(bpp.toByte(), descriptor.toByte()))
    }

    /** A true-colour TGA (type 2, or 10 with [rle]) of [bpp] 24/32 from top-left ARGB [pixel]. */
    fun tga(w: Int, h: Int, bpp: Int = 24, rle: Boolean = false, topDown: Boolean = true, pixel: (Int, Int) -> Int): ByteArray {
        val sz = bpp / 8
        val raw = ByteArray(w * h * sz)
        for (row in 0 until h) for (x in 0 until w) {
            val c = pixel(x, if (topDown) row else h - 1 - row)
            val p = (row * w + x) * sz
            raw[p] = c.toByte(); raw[p + 1] = (c shr 8).toByte(); raw[p + 2] = (c shr 16).toByte()
            if (sz == 4) raw[p + 3] = (c ushr 24).toByte()
        }
        val out = Le()
        tgaHeader(out, if (rle) 10 else 2, w, h, bpp, (if (topDown) 0x20 else 0) or (if (sz == 4) 8 else 0))
        out.bytes(if (rle) tgaRle(raw, sz) else raw)
        return out.toByteArray()
    }

    /** Glyph sheet: 80×96 cells, 8-bit colour-mapped RLE (type 9), 256-entry palette with alpha = index. */
    private fun atlas(inkRows: IntRange): ByteArray {
        val w = 80 * ATLAS_CELL; val h = 96 * ATLAS_CELL
        val raw = ByteArray(w * h)
        for (y in 0 until h) if (y % ATLAS_CELL in inkRows) raw.fill(-1, y * w, (y + 1) * w)
        val out = Le()
        out.bytes(byteArrayOf(0, 1, 9)); out.i16(0); out.i16(256); out.bytes(byteArrayOf(32))
        out.i16(0); out.i16(0); out.i16(w); out.i16(h); out.bytes(byteArrayOf(8, 0x20))
        for (a in 0 until 256) out.i32((a shl 24) or 0xFFFFFF)
        out.bytes(tgaRle(raw, 1))
        return out.toByteArray()
    }

    private fun tgaRle(raw: ByteArray, sz: Int): ByteArray {
        val n = raw.size / sz
        fun same(a: Int, b: Int): Boolean {
            for (k in 0 until sz) if (raw[a * sz + k] != raw[b * sz + k]) return false
            return true
        }
        val out = ByteArrayOutputStream()
        var i = 0
        while (i < n) {
            var run = 1
            while (i + run < n && run < 128 && same(i, i + run)) run++
            if (run > 1) { out.write(0x80 or (run - 1)); out.write(raw, i * sz, sz); i += run; continue }
            var lit = 1
            while (i + lit < n && lit < 128 && !(i + lit + 1 < n && same(i + lit, i + lit + 1))) lit++
            out.write(lit - 1); out.write(raw, i * sz, lit * sz); i += lit
        }
        return out.toByteArray()
    }

    /**
     * A BMP of [bpp] 8 (grey-ramp palette; [pixel] gives the index; RLE8 with [rle8]), 24 or 32
     * ([pixel] gives RGB), stored bottom-up.
     */
    fun bmp(w: Int, h: Int, bpp: Int = 24, rle8: Boolean = false, pixel: (Int, Int) -> Int): ByteArray {
        val data = ByteArrayOutputStream()
        for (y in h - 1 downTo 0) {
            if (rle8) {
                var x = 0
                while (x < w) {
                    var run = 1
                    while (x + run < w && run < 255 && pixel(x + run, y) == pixel(x, y)) run++
                    data.write(run); data.write(pixel(x, y)); x += run
                }
                data.write(0); data.write(if (y == 0) 1 else 0)
                continue
            }
            val row = ByteArrayOutputStream()
            for (x in 0 until w) {
                val c = pixel(x, y)
                if (bpp == 8) row.write(c) else { row.write(c); row.write(c shr 8); row.write(c shr 16) }
                if (bpp == 32) row.write(0)
            }
            while (row.size() % 4 != 0) row.write(0)
            row.writeTo(data)
        }
        val palette = if (bpp == 8) 1024 else 0
        val offset = 54 + palette
        val out = Le()
        out.bytes("BM".toByteArray()); out.i32(offset + data.size()); out.i32(0); out.i32(offset)
        out.i32(40); out.i32(w); out.i32(h); out.i16(1); out.i16(bpp); out.i32(if (rle8) 1 else 0)
        out.i32(data.size()); out.i32(2835); out.i32(2835); out.i32(if (bpp == 8) 256 else 0); out.i32(0)
        if (bpp == 8) for (g in 0 until 256) out.i32(g * 0x010101)
        out.bytes(data.toByteArray())
        return out.toByteArray()
    }

    /** One Ogg page (BOS+EOS) with a small payload tagged by [serial]; CRC as the Ogg spec sets. */
    fun ogg(serial: Int): ByteArray {
        val payload = "test-audio-$serial".toByteArray()
        val page = Le().apply {
            bytes("OggS".toByteArray()); bytes(byteArrayOf(0, 6)); i32(0); i32(0); i32(serial); i32(0); i32(0)
            bytes(byteArrayOf(1, payload.size.toByte())); bytes(payload)
        }.toByteArray()
        var crc = 0
        for (b in page) {
            crc = crc xor ((b.toInt() and 0xFF) shl 24)
            repeat(8) { crc = if (crc < 0) (crc shl 1) xor 0x04C11DB7 else crc shl 1 }
        }
        for (k in 0 until 4) page[22 + k] = (crc shr (8 * k)).toByte()
        return page
    }

    /** 0.1 s of 8-bit mono 8 kHz PCM silence. */
    fun wav(): ByteArray = Le().apply {
        val n = 800
        bytes("RIFF".toByteArray()); i32(36 + n); bytes("WAVEfmt ".toByteArray()); i32(16)
        i16(1); i16(1); i32(8000); i32(8000); i16(1); i16(8)
        bytes("data".toByteArray()); i32(n); bytes(ByteArray(n) { 0x80.toByte() })
    }.toByteArray()

    private class Le : ByteArrayOutputStream() {
        fun i16(v: Int) { write(v); write(v shr 8) }
        fun i32(v: Int) { i16(v); i16(v shr 16) }
        fun bytes(b: ByteArray) = write(b, 0, b.size)
    }
}
