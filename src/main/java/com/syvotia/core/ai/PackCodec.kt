/*
 * Turns a PackEntry into a compact byte blob with no field tags and back again, and
 * DEFLATE-compresses or inflates concatenations of such blobs. encode writes the entry's fields
 * through the private Out writer, and decode reads them back through In in exactly the same order,
 * so any field that is added, removed or reordered must change both methods together. Varints
 * carry sizes, positions and small codes, while the two hashes are fixed-width big-endian. inflate
 * needs the uncompressed length from the caller, because it sizes its output buffer from that
 * value and does not read it from the compressed stream.
 */
package com.syvotia.core.ai

import java.io.ByteArrayOutputStream
import java.util.zip.Deflater
import java.util.zip.Inflater

/**
 * Compact binary codec for an analysis [PackEntry] — the offline-pack payload.
 *
 * Layout: the field list written in a FIXED order with LEB128 varints +
 * length-prefixed UTF-8 strings. No field names/tags. Deterministic — same
 * entry, identical bytes.
 *
 * The pack then DEFLATEs the concatenated framed blobs ([deflate]).
 */
object PackCodec {

    /**
     * Null strings are written as zero-length strings. Fields that decode reads with optStr come
     * back as null, while fields read with str come back as empty strings.
     */
    fun encode(e: PackEntry): ByteArray {
        val o = Out()
        o.long(e.sentenceHash)
        o.varint(e.sentenceLength)
        o.str(e.translation)
        o.str(e.literalTranslation)
        o.str(e.officialTranslationNote)
        o.int32(e.noteCnHash)
        // The register is stored as its wire string. decode passes the string it reads back, or
        // null when that string is empty, to RegisterTag.parse.
        o.str(e.register?.wire)
        o.str(e.tone)
        o.varint(e.ruby.size)
        for (r in e.ruby) {
            o.varint(r.start); o.varint(r.end); o.str(r.reading)
        }
        o.varint(e.chunks.size)
        for (c in e.chunks) {
            o.varint(c.start)
            o.varint(c.end)
            // Alignment is one byte holding the enum ordinal, so reordering SpanAlignment changes
            // the meaning of stored packs.
            o.byte(alignCode(c.alignment))
            o.str(c.unalignedSurface)
            // Only the low 8 bits are written, so readingMode must stay within 0..255 to survive a
            // round trip.
            o.byte(c.readingMode)
            o.str(c.reading)
            o.str(c.textbookDiff)
            // A presence byte of 1 precedes the evolution fields, and a lone 0 marks null.
            // Formality is clamped to 0..1 and kept to thousandths: 0.5 is stored as 501 and
            // decodes as 0.5, while 0.1234 is stored as 124 and returns as 0.123.
            c.spokenEvolution?.let {
                o.byte(1)
                o.str(it.kind)
                o.str(it.derivation)
                // null → 0; else value*1000+1
                o.varint(it.formality?.let {
                    (it.coerceIn(0f, 1f) * 1000f).toInt() + 1
                } ?: 0)
            } ?: o.byte(0)
            o.str(c.role)
            o.str(c.meaning)
            o.str(c.nuance)
            o.varint(c.vocab.size)
            for (v in c.vocab) {
                o.varint(v.start)
                o.varint(v.end)
                o.byte(alignCode(v.alignment))
                o.str(v.unalignedSurface)
                o.str(v.lemma)
                o.str(v.lemmaReading)
                o.str(v.pos)
                o.str(v.meaning)
                o.str(v.conjugation)
                o.str(v.jlpt)
                // null → 0; else accent+1 (so the non-accented "0" is stored exactly)
                o.varint(v.pitchAccent?.let { (it + 1).coerceAtLeast(0) } ?: 0)
                o.str(v.notes)
            }
        }
        o.varint(e.grammar.size)
        for (g in e.grammar) {
            o.str(g.pattern)
            o.varint(g.chunkIndices.size)
            for (i in g.chunkIndices) o.varint(i)
            o.str(g.explanation)
            o.str(g.jlpt)
        }
        return o.bytes.toByteArray()
    }

    /** Decode one framed blob from [b][off, off+len). */
    fun decode(b: ByteArray, off: Int = 0, len: Int = b.size - off): PackEntry {
        // The reader stops at off+len, so one blob never reads into the next framed blob. Any
        // overrun throws IllegalStateException through error().
        val i = In(b, off, off + len)
        val sentenceHash = i.long()
        val sentenceLength = i.varint()
        val translation = i.str()
        val literal = i.optStr()
        val officialNote = i.optStr()
        val noteCnHash = i.int32()
        val register = RegisterTag.parse(i.optStr())
        val tone = i.optStr()
        // count rejects any size larger than the bytes left, so a corrupt header cannot force a
        // huge ArrayList allocation.
        val rubyCount = i.count()
        val ruby = ArrayList<PackRuby>(rubyCount)
        repeat(rubyCount) { ruby.add(PackRuby(i.varint(), i.varint(), i.str())) }
        val chunkCount = i.count()
        val chunks = ArrayList<PackChunk>(chunkCount)
        repeat(chunkCount) {
            val cStart = i.varint()
            val cEnd = i.varint()
            val alignment = alignOf(i.byte())
            val unaligned = i.str()
            val readingMode = i.byte()
            val reading = i.str()
            val diff = i.str()
            // Subtracting 1 undoes the offset that encode adds, and a stored 0 means the formality
            // was absent.
            val evolution = if (i.byte() == 1) {
                SpokenEvolution(i.str(), i.str(), i.varint().let {
                    if (it == 0) null else (it - 1) / 1000f
                })
            } else null
            val role = i.str()
            val meaning = i.str()
            val nuance = i.optStr()
            val vocabCount = i.count()
            val vocab = ArrayList<PackVocab>(vocabCount)
            // The argument order mirrors encode's vocab writes: positions, alignment, surface,
            // lemma, lemma reading, pos, meaning, optional conjugation and jlpt, pitch accent
            // minus one, then notes.
            repeat(vocabCount) {
                vocab.add(
                    PackVocab(
                        i.varint(), i.varint(), alignOf(i.byte()), i.str(),
                        i.str(), i.str(), i.str(), i.str(), i.optStr(), i.optStr(),
                        i.varint().let { p -> if (p == 0) null else p - 1 }, i.optStr(),
                    )
                )
            }
            chunks.add(
                PackChunk(
                    cStart, cEnd, alignment, unaligned, readingMode, reading, diff, evolution,
                    role, meaning, nuance, vocab,
                )
            )
        }
        val grammarCount = i.count()
        val grammar = ArrayList<PackGrammar>(grammarCount)
        repeat(grammarCount) {
            // The IntArray initializer calls varint once per index, in order, consuming the
            // indices that directly follow their count.
            grammar.add(
                PackGrammar(
                    i.str(), IntArray(i.count()) { i.varint() }, i.str(), i.optStr(),
                )
            )
        }
        return PackEntry(
            sentenceHash, sentenceLength, translation, literal, officialNote, noteCnHash,
            register, tone, ruby, chunks, grammar,
        )
    }

    /** DEFLATE the concatenated framed blobs at maximum compression. */
    internal fun deflate(raw: ByteArray): ByteArray {
        // By default Deflater writes zlib framing, which the default Inflater in inflate expects.
        val d = Deflater(Deflater.BEST_COMPRESSION)
        try {
            d.setInput(raw)
            d.finish()
            // The initial capacity is only a guess, and the stream grows as needed.
            val out = ByteArrayOutputStream(raw.size / 2 + 64)
            val buf = ByteArray(64 * 1024)
            // After finish(), each deflate call fills part of buf, and looping until finished()
            // drains all remaining output.
            while (!d.finished()) {
                out.write(buf, 0, d.deflate(buf))
            }
            return out.toByteArray()
        } finally {
            // end() releases the native zlib state at once instead of leaving it for garbage
            // collection.
            d.end()
        }
    }

    /** Inflate [comp] back to [rawLen] bytes. */
    internal fun inflate(comp: ByteArray, rawLen: Int): ByteArray {
        val inf = Inflater()
        try {
            inf.setInput(comp)
            val out = ByteArray(rawLen)
            var n = 0
            // Any decompressed data beyond rawLen is never read.
            while (n < rawLen) {
                val got = inf.inflate(out, n, rawLen - n)
                // A zero-byte step while the stream is finished, starved of input or waiting for a
                // dictionary cannot make progress, so the loop stops and the check below reports
                // the shortfall.
                if (got == 0 && (inf.finished() || inf.needsInput() || inf.needsDictionary())) break
                n += got
            }
            check(n == rawLen) { "inflate: got $n of $rawLen bytes" }
            return out
        } finally {
            inf.end()
        }
    }

    // --- alignment wire code (SpanAlignment ordinal) -------------------------
    private fun alignCode(a: SpanAlignment) = a.ordinal
    /**
     * Codes outside the enum decode as UNALIGNED instead of failing.
     */
    private fun alignOf(c: Int) = SpanAlignment.entries.getOrElse(c) { SpanAlignment.UNALIGNED }

    // --- varint / string writer ---------------------------------------------
    private class Out {
        val bytes = ByteArrayOutputStream(512)

        /**
         * This is unsigned LEB128: the low 7 bits go first, and every byte except the last has its
         * high bit set, so 300 becomes 0xAC 0x02. A negative value takes five bytes because ushr
         * shifts zeros in.
         */
        fun varint(v: Int) {
            var x = v
            while (x and 0x7F.inv() != 0) {
                bytes.write((x and 0x7F) or 0x80)
                x = x ushr 7
            }
            bytes.write(x)
        }

        fun str(s: String?) {
            val utf8 = (s ?: "").toByteArray(Charsets.UTF_8)
            varint(utf8.size)
            bytes.write(utf8, 0, utf8.size)
        }

        /**
         * ByteArrayOutputStream.write keeps only the low 8 bits of the value.
         */
        fun byte(v: Int) = bytes.write(v)

        /**
         * The most significant byte is written first. int32 below does the same with four bytes.
         */
        fun long(v: Long) {
            for (k in 7 downTo 0) bytes.write(((v ushr (k * 8)) and 0xFFL).toInt())
        }

        fun int32(v: Int) {
            for (k in 3 downTo 0) bytes.write((v ushr (k * 8)) and 0xFF)
        }
    }

    // --- varint / string reader ---------------------------------------------
    private class In(private val b: ByteArray, private var p: Int, private val end: Int) {
        fun byte(): Int {
            if (p >= end) error("truncated entry")
            // Masking keeps the value within 0..255, so the sign of the Kotlin Byte does not carry
            // into the result.
            return b[p++].toInt() and 0xFF
        }

        /**
         * At most five bytes are accepted, with shifts up to 28. The fifth byte's extra bits fall
         * off, so the five-byte form of -1 reads back as -1.
         */
        fun varint(): Int {
            var r = 0
            var s = 0
            while (true) {
                val x = byte()
                r = r or ((x and 0x7F) shl s)
                if (x and 0x80 == 0) break
                s += 7
                if (s > 28) error("bad varint")
            }
            return r
        }

        /** Element count: every element takes at least one byte of what remains. */
        fun count(): Int {
            val n = varint()
            if (n < 0 || n > end - p) error("bad count")
            return n
        }

        fun str(): String {
            val n = varint()
            if (n < 0 || n > end - p) error("bad string length")
            // Malformed UTF-8 is replaced with substitute characters rather than rejected.
            val s = String(b, p, n, Charsets.UTF_8)
            p += n
            return s
        }

        /**
         * Null and empty strings were written identically, so an empty string always reads back as
         * null here.
         */
        fun optStr(): String? = str().ifEmpty { null }

        fun long(): Long {
            var v = 0L
            // Shifting in each masked byte rebuilds the big-endian value that Out.long writes.
            repeat(8) { v = (v shl 8) or byte().toLong() }
            return v
        }

        fun int32(): Int {
            var v = 0
            repeat(4) { v = (v shl 8) or byte() }
            return v
        }
    }
}
