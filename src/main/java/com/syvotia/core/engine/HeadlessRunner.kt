/*
 * Drives the engine offscreen, frame by frame, and collects readable dialogue, drained engine
 * events, the JP text of each choice menu and the names of visited scenes. Each loop iteration
 * calls engine.update with a fixed frame step, records the scene and events, then reacts to the
 * wait state. Click waits are recorded and advanced, choices go to the injected chooser, and
 * movies are finished at once. The public lists keep growing across calls to run and are never
 * cleared here.
 */
package com.syvotia.core.engine

import com.syvotia.core.script.WaitState
import com.syvotia.core.text.TextLang

/**
 * 无头运行器：离屏把引擎推进到终点，记录完整对白轨迹。
 *
 * 化简版路由策略：遇选择肢默认选第 0 项（可注入 chooser）；其余状态继续推进；Ended 终止。
 */
class HeadlessRunner(
    val engine: Wa2Engine,
    private val frameMs: Long = 16,
    private val chooser: (List<ChoiceOption>) -> Int = { 0 },
) {
    // One entry per recorded click-wait line, in play order.
    val trace = ArrayList<TraceLine>()
    val events = ArrayList<EngineEvent>()
    val choicesSeen = ArrayList<List<String>>()
    // linkedSetOf keeps first-visit order and drops the repeats that come from adding the scene on
    // every frame.
    val scenesVisited = linkedSetOf<String>()

    // Returns the number of lines counted in this call; maxFrames stops the loop even if Ended is
    // never reached.
    fun run(maxLines: Int = Int.MAX_VALUE, maxFrames: Int = 2_000_000, stayIn: String? = null): Int {
        var frames = 0
        var lines = 0
        while (frames < maxFrames) {
            val state = engine.update(frameMs)
            frames++
            scenesVisited += engine.scene
            events += engine.drainEvents()
            // stayIn = 首场景 scope：落入其它真实场景则停下（CG 过场 catch0x 不算出 scope）。
            if (stayIn != null && !engine.scene.equals(stayIn, ignoreCase = true) && engine.scene != "" && !isEyecatch(engine.scene)) break
            when (state) {
                is WaitState.Click -> {
                    // 自动步进行（CG 过场）的缓冲文本不算一行可读对白：既不入 trace 也不 advance。
                    if (!engine.willAutoAdvance) {
                        record()
                        lines++
                        if (lines >= maxLines) return lines
                        engine.advance()
                    }
                }
                is WaitState.Choice -> {
                    choicesSeen += engine.choices.map { engine.plain(it.jp, TextLang.JP) }
                    // A chooser result of -1 or past the end is clamped into range;
                    // coerceAtLeast(0) keeps an empty list from giving coerceIn(0, -1), which
                    // would throw.
                    val pick = chooser(engine.choices).coerceIn(0, (engine.choices.size - 1).coerceAtLeast(0))
                    engine.choose(pick)
                }
                is WaitState.Movie -> engine.movieFinished()
                is WaitState.Ended -> return lines
                else -> Unit
            }
        }
        return lines
    }

    // 过场名：catch*。
    private fun isEyecatch(s: String): Boolean {
        val l = s.lowercase()
        // Lowercasing first means "CATCH01" also counts as an eyecatch.
        return l.startsWith("catch")
    }

    private fun record() {
        // With no current line, nothing is added to trace.
        val line = engine.currentLine ?: return
        val stage = engine.stage
        trace += TraceLine(
            scene = line.ref.scene,
            lineNo = line.ref.lineNo,
            speakerJp = engine.plain(line.speakerJp, TextLang.JP),
            speakerCn = engine.plain(line.speakerCn, TextLang.CN),
            jp = engine.plain(line.jp, TextLang.JP),
            cn = engine.plain(line.cn, TextLang.CN),
            voice = line.ref.voice?.file,
            bg = stage.bg,
            cg = stage.cg,
            sprites = stage.sprites.map { it.image },
            lut = stage.lut,
        )
    }
}
