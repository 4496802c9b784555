/*
 * Drives a command-line workflow over a scenario corpus. Extract writes occurrence rows, unique
 * units, statistics and fixed-size batches of lexical units to a working directory. Validate and
 * status check per-batch output files against those units. Compile folds every valid output item
 * into a pack through OfflineAiPackWriter and then verifies it, while verify re-extracts the
 * corpus and looks every occurrence up in the pack. Commands share state only through files in
 * that directory (unique.jsonl, occurrences.jsonl, batches/, out/), so extract must run before
 * reshard, validate, status or compile.
 */
package com.syvotia.core.ai

import com.syvotia.core.archive.Wa2Assets
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

/**
 * Offline tooling for the full-scenario AI annotation pack.
 *
 * A dev command, not app code. It provides the mechanical glue around filling batches of items:
 *
 *   extract  — read script.pak and emit the occurrence rows, the dedup'd unique-unit list, corpus
 *              stats and a deterministic batch split of the lexical units.
 *   validate — per-item check of one output file against its batch, with the errors per id.
 *   status   — which batches are done, incomplete, or not started.
 *   compile  — fold the valid items into a WA2AI pack via OfflineAiPackWriter, then self-verify.
 *   verify   — end-to-end lookup check: per-occurrence (scene,token) hits, ruby/sentence
 *              reconstruction, chunk and vocab spans, official-CN injection, lowercase scene names,
 *              hash-only lookups, and a verbatim-leak audit over the pack bytes.
 */
@Suppress("TooManyFunctions", "ReturnCount")
object AiPackTool {

    @JvmStatic
    fun main(argv: Array<String>) {
        // Exit code comes from run: 0 on success, 1 when a check fails, 2 when a UsageError is
        // caught below. Other exceptions are not caught here and propagate out of main.
        var code = 0
        try {
            code = run(argv)
        } catch (e: UsageError) {
            System.err.println("usage error: ${e.message}")
            System.err.println(USAGE)
            code = 2
        }
        // Flushes stdout before System.exit, which ends the JVM without returning, so printed
        // reports are not lost.
        System.out.flush()
        System.exit(code)
    }

    /**
     * Printed for help and after a usage error. Here --batch-size falls back to DEFAULT_BATCH in
     * extract but is mandatory in reshard.
     */
    private const val USAGE = """commands:
  extract  --wa2-root R [--dir D] [--batch-size 90]
  reshard  [--dir D] --batch-size N
  validate <batch id | batch_0007 | path/to/out.jsonl> [--dir D] [--partial]
  status   [--dir D]
  compile  --wa2-root R [--dir D] [--allow-missing] [--output F] [--model M] [--pack-version V]
  verify   --wa2-root R --pack F"""

    /**
     * Dispatches on the first positional word, and no word, -h or help prints usage and returns 0.
     * Args separates options from positional words, so options can appear anywhere: "--dir D
     * validate 7" still dispatches to validate.
     */
    fun run(argv: Array<String>): Int {
        val a = Args(argv)
        return when (a.positional.firstOrNull()) {
            null, "-h", "help" -> {
                println(USAGE)
                0
            }
            "extract" -> extract(a)
            "reshard" -> reshard(a)
            "validate" -> validate(a)
            "status" -> status(a)
            "compile" -> compile(a)
            "verify" -> verify(a)
            else -> throw UsageError("unknown command ${a.positional.first()}")
        }
    }

    @Suppress("LongMethod")
    private fun extract(a: Args): Int {
        val dir = a.dir()
        val root = a.root()
        // Checked up front so a wrong root fails with a clear message before any corpus work
        // starts.
        require(File(root, "script.pak").isFile) { "script.pak not found under $root" }
        // A non-numeric value throws NumberFormatException from toInt. The range check only
        // happens later, in writeBatches.
        val batchSize = a.opts["batch-size"]?.toInt() ?: DEFAULT_BATCH
        val t0 = System.currentTimeMillis()
        val extraction = AiPackCorpus.extract(Wa2Assets(root))
        val units = extraction.units()
        dir.mkdirs()
        // Per-occurrence rows joined to the unique id, for the compile step.
        File(dir, "occurrences.jsonl").outputStream().writer().buffered().use { w ->
            val idByJp = units.associate { it.jp to it.id }
            // idByJp maps each unit's jp text to its id. The getValue call below throws if an
            // occurrence's jp has no unit, so extract stops rather than writing a row with no unit
            // reference. If two units shared one jp, associate would keep the last id.
            for (o in extraction.occurrences) {
                w.write(
                    buildJsonObject {
                        put("s", o.scene)
                        put("t", o.token)
                        put("o", o.order)
                        put("u", idByJp.getValue(o.jp))
                        o.speakerJp?.let { put("sp", it) }
                        o.speakerCn?.let { put("spc", it) }
                        put("jp", o.jp)
                        o.cn?.let { put("cn", it) }
                        if (o.scriptRuby.isNotEmpty()) put("srb", AiPackCorpus.scriptRubyJson(o.scriptRuby))
                        if (o.context.isNotEmpty()) put("ctx", JsonArray(o.context.map { JsonPrimitive(it) }))
                    }.toString(),
                )
                w.write("\n")
            }
        }
        // Holds every unit, lexical and auto, one object per line. The id-filtered readUnits
        // recognizes only lines beginning with {"i":"u<digits>", so this layout must stay compact
        // with "i" first.
        File(dir, "unique.jsonl").outputStream().writer().buffered().use { w ->
            for (unit in units) {
                w.write(AiPackCorpus.unitJson(unit).toString())
                w.write("\n")
            }
        }
        // Batches hold only lexical units; auto units never reach a batch and get silent entries
        // at compile.
        val nBatches = writeBatches(dir, units, batchSize)
        val lexical = extraction.occurrences.filter { it.lexical }
        // Counts distinct jp texts among lexical occurrences. The next line counts distinct (jp,
        // cn) pairs, with null cn counted as an empty string. For example, one jp seen with two cn
        // texts adds 1 here and 2 there.
        val lexicalUnique = lexical.map { it.jp }.toSet().size
        val lexicalByJpCn = lexical.map { it.jp to (it.cn ?: "") }.toSet().size
        // Lexical units whose cnVariants count exceeds one.
        val multiCn = units.count { it.lexical && it.cnVariants > 1 }
        val audit = extraction.audit
        val scenesWithLines = extraction.occurrences.map { it.scene }.toSet().size
        val lexicalUnits = units.count { it.lexical }
        val autoUnits = units.size - lexicalUnits
        File(dir, "corpus_stats.json").writeText(
            buildJsonObject {
                put("scenes", audit.scenes)
                put("scenesWithLines", scenesWithLines)
                put("tokens", audit.tokens)
                put("messageCalls", audit.messageCalls)
                put("nonLiteralMessageCalls", audit.nonLiteralMessageCalls)
                put("occurrences", extraction.occurrences.size)
                put("lexicalOccurrences", lexical.size)
                put("nonLexicalOccurrences", extraction.occurrences.size - lexical.size)
                put("units", units.size)
                put("lexicalUnits", lexicalUnits)
                put("autoUnits", autoUnits)
                put("dedupByJp", lexicalUnique)
                put("dedupByJpCn", lexicalByJpCn)
                put("lexicalUnitsWithMultipleCn", multiCn)
                put("speakerOnlyTokens", audit.speakerOnlyTokens)
                put("choiceTokens", audit.choiceTokens)
                put("otherTextTokens", audit.otherTextTokens)
                put("unreferencedJapaneseTokens", audit.unreferencedJapaneseTokens.size)
                put("batches", nBatches)
                put("batchSize", batchSize)
                // Total jp length in chars over lexical units, each unique text counted once
                // rather than per occurrence.
                put("jpChars", units.filter { it.lexical }.sumOf { it.jp.length })
            }.toString(),
        )
        File(dir, "other_text_tokens.tsv").writeText(audit.otherJapaneseTokens.joinToString("\n"))
        // Each pair is written as first, a tab, then second, one per line; an empty list writes an
        // empty file.
        File(dir, "unreferenced_tokens.txt").writeText(
            audit.unreferencedJapaneseTokens.joinToString("\n") { "${it.first}\t${it.second}" },
        )
        println("extract OK in ${System.currentTimeMillis() - t0} ms → $dir")
        println(
            """
            scenes=${audit.scenes} (with lines: $scenesWithLines)  tokens=${audit.tokens}  SetMessage calls=${audit.messageCalls} (non-literal ${audit.nonLiteralMessageCalls})
            occurrences=${extraction.occurrences.size}  lexical=${lexical.size}  non-lexical(auto)=${extraction.occurrences.size - lexical.size}
            dedup by jpPlain=$lexicalUnique  by jpPlain+cnPlain=$lexicalByJpCn  (lexical units with >1 CK-GAL variant: $multiCn)
            units=${units.size}  lexical units to generate=$lexicalUnits  auto units=$autoUnits
            speaker-only tokens=${audit.speakerOnlyTokens}  choice tokens=${audit.choiceTokens}  other text-arg tokens=${audit.otherTextTokens}  unreferenced JP tokens=${audit.unreferencedJapaneseTokens.size}  other JP text args=${audit.otherJapaneseTokens.size}
            batches=$nBatches × ≤$batchSize → ${File(dir, "batches")}
            """.trimIndent(),
        )
        return 0
    }

    /**
     * Loads every unit from unique.jsonl. readJsonl returns a pair whose first element is the
     * parsed objects; its second, used by validateBatch as malformed-line reports, is ignored
     * here. A missing file is a UsageError, so the process exits with 2.
     */
    private fun readUnits(dir: File): List<CorpusUnit> {
        val file = File(dir, "unique.jsonl")
        if (!file.isFile) throw UsageError("$file not found: run extract first")
        return AiPackCorpus.readJsonl(file.readText()).first.map { AiPackCorpus.parseUnit(it) }
    }

    /**
     * Same data as [readUnits], but keeps only the requested ids while streaming the file line by line.
     */
    private fun readUnits(dir: File, ids: Set<String>): Map<String, CorpusUnit> {
        val file = File(dir, "unique.jsonl")
        if (!file.isFile) throw UsageError("$file not found: run extract first")
        val units = HashMap<String, CorpusUnit>()
        // Streams line by line so that only requested ids are fully parsed. The cheap regex on the
        // line start decides whether a line is parsed at all.
        file.bufferedReader().useLines { lines ->
            for (line in lines) {
                val id = ID_PREFIX.find(line)?.groupValues?.get(1) ?: continue
                if (id !in ids) continue
                units[id] = AiPackCorpus.parseUnit(aiJson.parseToJsonElement(line) as JsonObject)
            }
        }
        return units
    }

    /**
     * Anchored at the line start with no whitespace allowed, matching the compact form unitJson
     * writes. For example, {"i":"u42",... yields u42.
     */
    private val ID_PREFIX = Regex("""^\{"i":"(u\d+)"""")

    /**
     * Collects ids by regex instead of parsing JSON, so malformed lines still contribute ids and
     * whitespace around the colon is allowed. A missing file gives an empty set, and only the
     * first u<digits> id per line is taken.
     */
    private fun outputIds(f: File): Set<String> {
        if (!f.isFile) return emptySet()
        return f.readLines().mapNotNull {
            Regex("\"i\"\\s*:\\s*\"(u\\d+)\"").find(it)?.groupValues?.get(1)
        }.toSet()
    }

    /** Deterministic split of the lexical units, in unique.jsonl order, chunked by [size]. */
    private fun writeBatches(dir: File, units: List<CorpusUnit>, size: Int): Int {
        // Size 0 would make chunked throw, so it is rejected here. require throws
        // IllegalArgumentException, not UsageError, so main does not map this to exit code 2.
        require(size in 1..10_000) { "bad batch size $size" }
        val batchDir = File(dir, "batches")
        batchDir.mkdirs()
        // Remove stale batch files of any old geometry (reshard after a size change).
        batchDir.listFiles()?.filter { it.name.startsWith("batch_") && it.name.endsWith(".jsonl") }
            ?.forEach { it.delete() }
        // chunked keeps unit order and leaves the remainder in the last chunk. For example, 200
        // lexical units at size 90 give batches of 90, 90 and 20, named batch_0000 to batch_0002.
        val chunks = units.filter { it.lexical }.chunked(size)
        for (i in chunks.indices) {
            val bf = File(batchDir, "${batchName(i)}.jsonl")
            bf.outputStream().writer().buffered().use { w ->
                for (u in chunks[i]) {
                    w.write(AiPackCorpus.unitJson(u).toString())
                    w.write("\n")
                }
            }
        }
        // One row per batch: name, item count, first id, last id. first() and last() cannot fail
        // because chunked never yields an empty chunk. With no lexical units the file holds just a
        // newline.
        File(batchDir, "INDEX.tsv").writeText(
            chunks.indices.joinToString("\n", postfix = "\n") { i ->
                "${batchName(i)}\t${chunks[i].size}\t${chunks[i].first().id}\t${chunks[i].last().id}"
            },
        )
        return chunks.size
    }

    /**
     * Zero-padded to four digits, e.g. 7 becomes batch_0007; indices above 9999 simply get more
     * digits.
     */
    private fun batchName(i: Int) = "batch_%04d".format(i)

    /** Re-split the existing unique.jsonl without re-decompiling script.pak. Output ids stay valid. */
    private fun reshard(a: Args): Int {
        val dir = a.dir()
        // Unlike extract, there is no default size here.
        val size = a.opts["batch-size"]?.toInt() ?: throw UsageError("--batch-size required")
        // Only unique.jsonl is read, so occurrences.jsonl and corpus_stats.json still record the
        // earlier batch count and size.
        val n = writeBatches(dir, readUnits(dir), size)
        println("reshard OK: $n batches × ≤$size")
        println("NOTE: existing out/ files keep working — validation and compile are keyed by item id \"i\", not by batch.")
        return 0
    }

    // ---- validate -------------------------------------------------------------------------

    /** Resolves a batch spec to (batch input file if present, output file). */
    private fun resolveBatch(dir: File, spec: String): Pair<File?, File> {
        // Three forms are accepted. An existing file whose name lacks batch_<digits> is the
        // output, with no batch input. A path or name containing batch_<digits> uses that name.
        // Otherwise the spec must be a plain integer, e.g. "7" resolves to batch_0007.
        val asFile = File(spec)
        if (asFile.isFile && !Regex("""batch_\d+""").let { it.find(asFile.name) != null }) {
            // Explicit output path without a batch name: no batch input to check against.
            return null to asFile
        }
        // For a spec that is not a file, asFile.name is just its last path segment, so
        // "batch_0007" resolves here without existing.
        val named = Regex("""batch_\d+""").find(asFile.name)?.value
            ?: batchName(spec.toIntOrNull() ?: throw UsageError("cannot resolve batch \"$spec\""))
        // An existing file is used as the output as-is, even outside dir/out. The batch input is
        // still looked up by name in dir/batches and becomes null if absent.
        val out = if (asFile.isFile) asFile else File(dir, "out/$named.jsonl")
        val inp = File(dir, "batches/$named.jsonl")
        return (if (inp.isFile) inp else null) to out
    }

    /**
     * Result of checking one output file. total counts expected ids and passed those that
     * validate. failures lists per-id errors, missing the expected ids without a row, extra the
     * unexpected or unknown ids, malformed the parser's line/message pairs, and entries the pack
     * entries of passing items.
     */
    data class BatchReport(
        val name: String,
        val total: Int,
        val passed: Int,
        val failures: Map<String, List<String>>,
        val missing: List<String>,
        val extra: List<String>,
        val malformed: List<Pair<Int, String>>,
        val entries: Map<String, PackEntry>,
    ) {
        /**
         * A batch is ok only when nothing failed, is missing, extra or malformed, and every
         * expected id passed.
         */
        val ok get() = failures.isEmpty() && missing.isEmpty() && malformed.isEmpty() && extra.isEmpty() && passed == total
    }

    /**
     * With partial set or no input file, the expected ids are just those present in the output, so
     * missing stays empty. With an input, its ids are expected in file order.
     */
    fun validateBatch(units: Map<String, CorpusUnit>, input: File?, output: File, name: String, partial: Boolean = false): BatchReport {
        val inputIds = if (partial) null else input
            ?.let { f -> AiPackCorpus.readJsonl(f.readText()).first.mapNotNull { (it["i"] as? JsonPrimitive)?.contentOrNull } }
        if (!output.isFile) {
            return BatchReport(name, inputIds?.size ?: 0, 0, emptyMap(), inputIds ?: emptyList(), emptyList(),
                listOf(0 to "output file ${output.path} not found"), emptyMap())
        }
        val parsed = AiPackCorpus.readJsonl(output.readText())
        val byId = LinkedHashMap<String, JsonObject>()        // id → row (duplicates → last wins)
        val failures = LinkedHashMap<String, List<String>>()
        val extra = ArrayList<String>()
        for (row in parsed.first) {
            // Falls back to an "id" key. A row with neither key adds a placeholder to extra, which
            // distinct later collapses to one.
            val id = (row["i"] as? JsonPrimitive)?.contentOrNull ?: (row["id"] as? JsonPrimitive)?.contentOrNull
            if (id == null) {
                extra += "<item without \"i\">"
                continue
            }
            byId[id] = row
        }
        val expectedIds = inputIds ?: byId.keys.toList()
        val expected = expectedIds.toSet()
        // Extra ids are those not in units, plus, when an input is given, those outside its list.
        // Without an input, an unknown id is therefore both extra and a failure below.
        for (id in byId.keys) if (id !in units || (inputIds != null && id !in expected)) extra += id
        val entries = LinkedHashMap<String, PackEntry>()
        var passed = 0
        val missing = ArrayList<String>()
        for (id in expectedIds) {
            val unit = units[id]
            val item = byId[id]
            when {
                // An expected id with no loaded unit, e.g. in partial mode for an output id absent
                // from unique.jsonl.
                unit == null -> failures[id] = listOf("unknown id (not in unique.jsonl)")
                item == null -> missing += id
                else -> {
                    // To pass, validateItem must return no errors and a non-null entry; anything
                    // else records the returned errors as the id's failure.
                    val r = AiPackCorpus.validateItem(unit, item)
                    if (r.errors.isEmpty() && r.entry != null) {
                        passed++
                        entries[id] = r.entry
                    } else {
                        // Unknown ids and items that fail validateItem both end up here.
                        failures[id] = r.errors
                    }
                }
            }
        }
        // extra is de-duplicated here because the id-less placeholder can be added many times.
        return BatchReport(name, expectedIds.size, passed, failures, missing, extra.distinct(), parsed.second, entries)
    }

    private fun validate(a: Args): Int {
        val spec = a.positional.getOrNull(1) ?: throw UsageError("validate needs a batch id or file")
        val dir = a.dir()
        val (input, output) = resolveBatch(dir, spec)
        // Units come from the batch file itself, plus unique.jsonl entries only for output ids the
        // batch does not list. Stray ids can be checked without loading the whole unique file.
        val units = if (input != null) {
            val batchUnits = AiPackCorpus.readJsonl(input.readText()).first.map { AiPackCorpus.parseUnit(it) }.associateBy { it.id }
            val outputIds = outputIds(output)
            // Reads the batch file a second time with a compact-form regex to get its ids.
            val batchIds = input.readText().let { text ->
                Regex("\"i\":\"(u\\d+)\"").findAll(text).map { it.groupValues[1] }.toSet()
            }
            // Output ids not listed in the batch file are looked up in unique.jsonl.
            batchUnits + readUnits(dir, outputIds - batchIds)
        } else {
            // Without a batch input, only units named in the output file are loaded.
            readUnits(dir, outputIds(output))
        }
        val name = Regex("""batch_\d+""").find(output.name)?.value ?: output.nameWithoutExtension
        val r = validateBatch(units, input, output, name, partial = a.flags.contains("partial"))
        for ((line, err) in r.malformed) println("MALFORMED line $line: $err")
        for ((id, errs) in r.failures) {
            // Shows at most 40 chars of the unit's jp plus an ellipsis, or ? when the id has no
            // unit.
            println("FAIL i=$id  ${units[id]?.jp?.let { if (it.length > 40) it.take(40) + "…" else it } ?: "?"}")
            for (e in errs) println("  - $e")
        }
        if (r.missing.isNotEmpty()) println("MISSING ${r.missing.size} id(s): ${r.missing.joinToString(" ")}")
        if (r.extra.isNotEmpty()) println("UNEXPECTED id(s) not in this batch: ${r.extra.joinToString(" ")}")
        println("${r.name}: ${r.passed}/${r.total} pass, ${r.failures.size} fail, ${r.missing.size} missing${if (r.ok) " ✓ OK" else ""}")
        // Returns 1 whenever the report is not ok, including when the output file does not exist.
        return if (r.ok) 0 else 1
    }

    // ---- status ---------------------------------------------------------------------------

    private fun status(a: Args): Int {
        val dir = a.dir()
        val units = readUnits(dir)
        val unitById = units.associateBy { it.id }
        // Only batch_<digits>.jsonl files count, which excludes INDEX.tsv. Sorting by name yields
        // numeric order thanks to the zero padding.
        val batches = File(dir, "batches").listFiles()?.filter { it.name.matches(Regex("batch_\\d+\\.jsonl")) }?.sortedBy { it.name } ?: emptyList()
        var total = 0
        var passed = 0
        var okFiles = 0
        val problems = ArrayList<String>()
        val pending = ArrayList<String>()
        for (bf in batches) {
            val nameOnly = bf.nameWithoutExtension
            val outFile = File(dir, "out/$nameOnly.jsonl")
            // A batch without an output is pending: its non-blank lines add to total and nothing
            // to passed.
            if (!outFile.isFile) {
                pending += nameOnly
                total += bf.readLines().count { it.isNotBlank() }
                continue
            }
            // Validated against the batch's ids, so output ids from other batches make this batch
            // incomplete as extra.
            val r = validateBatch(unitById, bf, outFile, nameOnly)
            total += r.total
            passed += r.passed
            if (r.ok) okFiles++ else problems += "$nameOnly(${r.passed}/${r.total})"
        }
        println("batches OK: $okFiles/${batches.size}   items pass: $passed/$total   not started: ${pending.size}")
        // Lists at most the first 60 incomplete batch names.
        if (problems.isNotEmpty()) println("incomplete (${problems.size}): ${problems.take(60).joinToString(" ")}${if (problems.size > 60) " …" else ""}")
        // Returns 0 only when every batch file has a passing output. With no batch files this is 0
        // of 0 and also returns 0.
        return if (okFiles == batches.size) 0 else 1
    }

    // ---- compile --------------------------------------------------------------------------

    private fun compile(a: Args): Int {
        val dir = a.dir()
        val root = a.root()
        val allowMissing = a.flags.contains("allow-missing")
        val units = readUnits(dir)
        val unitById = units.associateBy { it.id }
        val t0 = System.currentTimeMillis()
        // Every .jsonl file in out/ is read, not only batch_ files, in name order.
        val outs = File(dir, "out").listFiles()?.filter { it.name.endsWith(".jsonl") }?.sortedBy { it.name } ?: emptyList()
        val resolved = HashMap<String, PackEntry>()
        var invalid = 0
        for (f in outs) {
            // No batch input is passed, so each file is judged only by the ids it contains.
            // Invalid items are skipped with a warning instead of stopping the compile.
            val r = validateBatch(unitById, null, f, f.nameWithoutExtension)
            // When several files carry the same id, the file later in name order wins.
            resolved.putAll(r.entries)
            if (r.failures.isNotEmpty() || r.malformed.isNotEmpty()) {
                invalid += r.failures.size + r.malformed.size
                println("WARN ${f.name}: ${r.failures.size} invalid item(s), ${r.malformed.size} malformed line(s) — run validate ${f.nameWithoutExtension}")
            }
        }
        // Only lexical units need a valid output; auto units are filled below.
        val missing = units.filter { it.lexical && it.id !in resolved }
        if (missing.isNotEmpty() && !allowMissing) {
            println(
                "compile FAILED: ${missing.size} lexical unit(s) have no valid output (first: ${missing.take(10).joinToString { it.id }}). " +
                    "Use --allow-missing for a partial test pack.",
            )
            return 1
        }
        // Lexical units use their resolved entry (skipped when there is none); auto units get a silent entry.
        val entries = ArrayList<PackEntry>()
        // Maps a unit id to its position in entries, and each TokenRef stores that position.
        // Positions stay dense because units without an entry take no slot.
        val entryIndexById = HashMap<String, Int>()
        for (u in units) {
            val entry = if (u.lexical) resolved[u.id] else AiPackCorpus.silentEntry(u.jp)
            if (entry != null) {
                entryIndexById[u.id] = entries.size
                entries += entry
            }
        }
        val refs = ArrayList<OfflineAiPackWriter.TokenRef>()
        val scenes = HashSet<String>()
        var usedOcc = 0
        // Reads the rows extract wrote. Rows whose token is not an integer, or whose unit has no
        // entry, are skipped. With --allow-missing, lines of missing units are therefore left out
        // of the pack.
        for (row in AiPackCorpus.readJsonl(File(dir, "occurrences.jsonl").readText()).first) {
            val s = (row["s"] as JsonPrimitive).content
            val t = (row["t"] as JsonPrimitive).intOrNull ?: continue
            val entryIndex = entryIndexById[(row["u"] as JsonPrimitive).content] ?: continue
            refs += OfflineAiPackWriter.TokenRef(s, t, entryIndex)
            // Scenes are counted case-insensitively by upper-casing before insertion.
            scenes += s.uppercase()
            usedOcc++
        }
        // Options that are not given fall back to fixed defaults; createdAt is wall-clock millis.
        val meta = AiPackMeta(
            packVersion = a.opts["pack-version"] ?: "v1",
            promptVersion = a.opts["prompt-version"] ?: "wa2-pack-v1",
            model = a.opts["model"] ?: "gemini-flash",
            createdAt = System.currentTimeMillis(),
            sceneCount = scenes.size,
            occurrenceCount = usedOcc,
            entryCount = entries.size,
            description = "WHITE ALBUM 2 全剧本离线 AI 逐句精讲（Method 3A clean-room，不含剧本原文）",
        )
        val out = File(a.opts["output"] ?: File(dir, OfflineAiPack.FILE_NAME).path)
        OfflineAiPackWriter.write(out, meta, entries, refs)
        println(
            "compile wrote ${out.path}: ${entries.size} entries, $usedOcc lines, ${scenes.size} scenes, " +
                "${"%.2f".format(out.length() / 1048576.0)} MB (invalid items skipped: $invalid, missing: ${missing.size}) in ${System.currentTimeMillis() - t0} ms",
        )
        // Writes "<hex>  <name>" next to the pack, the two-space sha256sum layout, using the
        // suffix from AiPackEndpointConfig.
        File(out.path + AiPackEndpointConfig.SHA256_SUFFIX).writeText(sha256File(out) + "  " + out.name + "\n")
        // The compile's exit code is verify's. Misses count as failure only when --allow-missing
        // was not given.
        return verifyPack(root, out, requireFull = !allowMissing, skipLeak = a.flags.contains("skip-leak"))
    }

    /**
     * Streams the file in 64 KiB reads; read returns -1 at end of stream, which ends the loop. The
     * digest is rendered as 64 lowercase hex characters.
     */
    fun sha256File(f: File): String {
        val d = MessageDigest.getInstance("SHA-256")
        FileInputStream(f).use { input ->
            val buf = ByteArray(65536)
            while (true) {
                val n = input.read(buf)
                if (n <= 0) break
                d.update(buf, 0, n)
            }
        }
        return d.digest().joinToString("") { "%02x".format(it) }
    }

    // ---- verify ---------------------------------------------------------------------------

    private fun verify(a: Args): Int {
        val dir = a.dir()
        val root = a.root()
        val pack = File(a.opts["pack"] ?: File(dir, OfflineAiPack.FILE_NAME).path)
        return verifyPack(root, pack, requireFull = !a.flags.contains("allow-missing"), skipLeak = a.flags.contains("skip-leak"))
    }

    /**
     * lines counts occurrences and hits the scene/token lookups that found a line. hashHits counts
     * lookups without scene or token that did. misses holds unfound scene/token keys, bad
     * integrity messages, leaks verbatim lines found, and millis elapsed time.
     */
    data class VerifyReport(
        val lines: Int,
        val hits: Int,
        val hashHits: Int,
        val misses: List<String>,
        val bad: List<String>,
        val leaks: List<String>,
        val millis: Long,
    )

    /**
     * End-to-end consumption check against the pack's index. Every script occurrence is looked up
     * by its (scene,token) pair and must return a line with exact ruby/sentence reconstruction.
     */
    fun verifyPackFull(root: File, packFile: File, skipLeak: Boolean = false): VerifyReport {
        val t0 = System.currentTimeMillis()
        /**
         * The corpus is re-extracted from the asset root, not read from occurrences.jsonl, so the
         * check runs against the current script data.
         */
        val corpus = AiPackCorpus.extract(Wa2Assets(root))
        val misses = ArrayList<String>()
        val bad = ArrayList<String>()
        var hits = 0
        var hashHits = 0
        OfflineAiPack.open(packFile).use { pack ->
            for (o in corpus.occurrences) {
                val request = o.request()
                val expl = pack.lookup(o.scene, o.token, request)
                if (expl == null) {
                    misses += "${o.scene}/${o.token}"
                    continue
                }
                // A hit must reproduce the line exactly: the sentence equals jp and the
                // concatenated ruby bases also equal jp.
                hits++
                if (expl.sentence != o.jp || expl.ruby.joinToString("") { it.base } != o.jp) {
                    bad += "${o.scene}/${o.token}: ruby/sentence mismatch"
                }
                // Chunk spans must lie within 0..jp.length with start not after end. Chunks not
                // marked UNALIGNED must also have a surface equal to that substring, e.g. span
                // 2..5 must equal jp.substring(2, 5).
                for (chunk in expl.chunks) {
                    if (
                        chunk.span.start < 0 ||
                        chunk.span.end > o.jp.length ||
                        chunk.span.start > chunk.span.end
                    ) {
                        bad += "${o.scene}/${o.token}: chunk span ${chunk.span}"
                    } else if (
                        chunk.alignment != SpanAlignment.UNALIGNED &&
                        chunk.surface != o.jp.substring(chunk.span.start, chunk.span.end)
                    ) {
                        bad += "${o.scene}/${o.token}: chunk surface"
                    }
                }
                // Vocab spans get the same bounds check but no surface comparison.
                for (vocab in expl.vocab) {
                    if (
                        vocab.span.start < 0 ||
                        vocab.span.end > o.jp.length ||
                        vocab.span.start > vocab.span.end
                    ) {
                        bad += "${o.scene}/${o.token}: vocab span ${vocab.span}"
                    }
                }
                // Blank cn counts as absent, so the pack must return null for it and the exact cn
                // text otherwise.
                if (expl.officialCnTranslation != o.cn?.takeIf { it.isNotBlank() }) {
                    bad += "${o.scene}/${o.token}: official CN not injected"
                }
                // Scene lookup must ignore case: the lowercased scene name has to hit as well.
                if (pack.lookup(o.scene.lowercase(), o.token, request) == null) {
                    bad += "${o.scene}/${o.token}: scene name case-sensitive"
                }
                // A lookup with neither scene nor token must still find the line from the request
                // alone.
                if (pack.lookup(null, null, request) != null) hashHits++ else bad += "${o.scene}/${o.token}: hash index miss"
            }
            // Runs inside use so the pack is still open while its raw blocks are read.
            val leaks = if (skipLeak) emptyList() else leakAudit(pack, corpus.occurrences)
            return VerifyReport(corpus.occurrences.size, hits, hashHits, misses, bad, leaks, System.currentTimeMillis() - t0)
        }
    }

    /**
     * Clean-room audit over the actual pack bytes: returns every JP/CN script line of at least 12 chars
     * that appears verbatim in a raw pack block or in the serialized pack meta. Lines are indexed by
     * their first 12 chars, and each 12-char window of a block is checked against that index.
     */
    fun leakAudit(pack: OfflineAiPack, occurrences: List<CorpusOccurrence>): List<String> {
        // Only jp and cn lines of at least 12 chars are audited; shorter ones are skipped.
        val lines = HashSet<String>()
        for (o in occurrences) {
            if (o.jp.length >= 12) lines += o.jp
            val cn = o.cn
            if (cn != null && cn.length >= 12) lines += cn
        }
        // Maps a 12-char prefix to every line starting with it. Each window of a block then costs
        // one hash lookup before any full comparison.
        val windows = HashMap<String, MutableList<String>>()
        for (ln in lines) {
            val w = ln.substring(0, 12)
            windows.getOrPut(w) { ArrayList(1) } += ln
        }
        val leaks = ArrayList<String>()
        for (block in pack.rawBlocks()) {
            // Blocks are searched one at a time, each decoded as UTF-8 separately, so a reported
            // match lies wholly within one block.
            val hay = block.toString(Charsets.UTF_8)
            var i = 0
            // Slides a 12-char window one position at a time, and each candidate is confirmed with
            // startsWith. For example, a 30-char line matching at i needs hay[i, i+30) equal to
            // it.
            while (i + 12 <= hay.length) {
                val w = hay.substring(i, i + 12)
                val candidates = windows[w]
                if (candidates != null) {
                    for (ln in candidates) if (hay.startsWith(ln, i)) leaks += ln
                }
                i++
            }
        }
        // The serialized meta must not contain any of the lines either.
        val metaJson = aiJson.encodeToString(AiPackMeta.serializer(), pack.meta)
        for (ln in lines) if (metaJson.contains(ln)) leaks += ln
        // A line found several times is reported once.
        return leaks.distinct()
    }

    /**
     * Prints a summary, up to 20 bad and 20 leak lines (leaks cut to 60 chars) and the first 10
     * misses.
     */
    private fun verifyPack(root: File, pack: File, requireFull: Boolean, skipLeak: Boolean): Int {
        val r = verifyPackFull(root, pack, skipLeak)
        println(
            "verify: lines=${r.lines} lookup(scene,token) hits=${r.hits} hash-only hits=${r.hashHits} " +
                "misses=${r.misses.size} integrity-errors=${r.bad.size} leaks=${r.leaks.size} (${r.millis} ms)",
        )
        for (b in r.bad.take(20)) println("  BAD $b")
        for (l in r.leaks.take(20)) println("  LEAK ${l.take(60)}")
        if (r.misses.isNotEmpty()) println("  first misses: ${r.misses.take(10).joinToString(" ")}")
        // Misses fail only when requireFull is set; integrity errors and leaks always fail.
        val ok = r.bad.isEmpty() && r.leaks.isEmpty() && (!requireFull || r.misses.isEmpty())
        println(if (ok) "verify OK ✓ (clean-room: 0 verbatim lines ≥ 12 chars)" else "verify FAILED")
        return if (ok) 0 else 1
    }

    // ---- args ------------------------------------------------------------------------------

    class Args(argv: Array<String>) {
        val positional = ArrayList<String>()
        val opts = HashMap<String, String>()
        val flags = HashSet<String>()

        /**
         * --key=value always sets an option. --key followed by a word not starting with -- takes
         * that word as its value, unless key is in BOOL_FLAGS. Any other -- argument is a flag,
         * e.g. ["--dir","D","--partial","7"] gives dir=D, flag partial and positional 7. A
         * repeated option keeps its last value.
         */
        init {
            var i = 0
            while (i < argv.size) {
                val a = argv[i]
                when {
                    a.startsWith("--") -> {
                        val eq = a.indexOf('=')
                        // Any '=' found is at index 2 or later because the argument starts with
                        // --.
                        if (eq > 0) {
                            opts[a.substring(2, eq)] = a.substring(eq + 1)
                        } else if (i + 1 < argv.size && !argv[i + 1].startsWith("--") && a.substring(2) !in BOOL_FLAGS) {
                            opts[a.substring(2)] = argv[++i]
                        } else {
                            flags += a.substring(2)
                        }
                    }
                    else -> positional += a
                }
                i++
            }
        }

        /**
         * Resolution order: --dir, then the WA2_AI_GEN_DIR environment variable, then DEFAULT_DIR.
         */
        fun dir(): File = File(opts["dir"] ?: System.getenv("WA2_AI_GEN_DIR") ?: DEFAULT_DIR)
        /**
         * Resolution order: --wa2-root, the wa2.root system property, then WA2_ROOT. If none is
         * set, a UsageError ends with exit code 2.
         */
        fun root(): File = File(
            opts["wa2-root"] ?: System.getProperty("wa2.root") ?: System.getenv("WA2_ROOT")
                ?: throw UsageError("--wa2-root (or -Dwa2.root / WA2_ROOT) is required"),
        )
    }

    /**
     * Caught only in main, which prints the message and usage, then exits with 2.
     */
    class UsageError(msg: String) : RuntimeException(msg)

    /**
     * These names never take a value, so a word after them stays positional, e.g. "--partial 7"
     * keeps 7 as the batch spec.
     */
    private val BOOL_FLAGS = setOf("allow-missing", "quiet", "verbose", "skip-leak", "partial")
    const val DEFAULT_DIR = "/tmp/wa2-ai-gen"
    /**
     * Batch size used by extract when --batch-size is absent.
     */
    const val DEFAULT_BATCH = 90
}
