/*
 * Interprets script bytecode held as a word array, one statement per call to step, evaluating data
 * words on an operand stack and following control words that jump by byte offset. run repeats step
 * until a wait is set, and the caller clears that wait with resume. When a host builtin blocks,
 * the VM records the statement start and the builtin's call index and rewinds pc. On the next run
 * the statement executes again, earlier builtins replay their cached results and the blocked one
 * receives the resumed value. Script calls and label calls push CallFrames that doReturn pops, and
 * snapshot/restore copy the position, stacks and variables.
 */
package com.syvotia.core.script

import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * Cooperative bytecode VM. Executes one script's bytecode and yields whenever
 * a host builtin blocks. Script calls push a return frame on one shared call
 * stack and swap the current program in place.
 *
 * Malformed bytecode and unresolved ops are counted in [unknownOps] and
 * otherwise skipped.
 */
class LscrVm(
    private val host: VmHost,
    val functions: Map<Int, FuncSpec>,
    globalCount: Int = 64,
) {
    /**
     * Current program; when it is null, run marks the VM Ended instead of stepping.
     */
    var program: LscrProgram? = null
        private set
    /**
     * Byte offset into program.words; step divides it by 4 to get a word index, and jump targets
     * stored in words are byte offsets as well.
     */
    var pc = 0
        private set
    /**
     * Frames are pushed by script calls (op 1) and label calls (op 2) and popped by doReturn; a
     * frame may name a different script, which doReturn then reloads.
     */
    val callStack = ArrayDeque<CallFrame>()
    /**
     * Pushed by switch dispatch (control 16), popped by control 10 to leave a switch, and cleared
     * on return and on script change.
     */
    private val switchStack = ArrayDeque<SwitchFrame>()
    /**
     * Fixed size: out-of-range reads yield ZERO and out-of-range writes are only counted under
     * unknownOps.
     */
    val globals = Array<Value>(globalCount) { Value.ZERO }
    /**
     * Keyed by array index, then by element; a bare LArr reads and writes element 0.
     */
    val locals = HashMap<Int, HashMap<Int, Value>>()
    /**
     * Operand stack, cleared at the start of every statement.
     */
    private val stack = ArrayList<Value>(32)
    var wait: WaitState? = null
        private set
    /**
     * Value given to resume, handed to the blocked builtin when its statement is replayed.
     */
    private var resumeValue: Value? = null
    /**
     * Counts host-builtin calls within the current statement; builtins handled inline (ops 0 to
     * 18) do not advance it.
     */
    private var callIndex = 0
    /**
     * Statement start and call index of the builtin that blocked; -1 means no replay is pending.
     */
    private var blockedPc = -1
    private var blockedCallIndex = -1
    /**
     * Results of the builtins that returned before the blocking one, copied from stmtResults at
     * block time so that a replay does not call them again.
     */
    private val cachedResults = ArrayList<Value>()
    private val stmtResults = ArrayList<Value>()
    /**
     * Counts steps that began at a pc inside the code.
     */
    var statementsExecuted = 0L
        private set
    /** Counters of unrecognised tags, ops and malformed constructs. */
    val unknownOps = HashMap<String, Int>()

    /**
     * Returns false and leaves all state unchanged when the host cannot load the script; globals
     * and locals are kept across starts.
     */
    fun start(name: String): Boolean {
        val p = host.loadProgram(name) ?: return false
        program = p
        pc = p.entry
        callStack.clear()
        switchStack.clear()
        wait = null
        resumeValue = null
        return true
    }

    val isEnded get() = wait == WaitState.Ended
    val scriptName get() = program?.name.orEmpty()

    /** Deliver the result of the builtin that armed the current wait. */
    fun resume(value: Value = Value.ZERO) {
        // An Ended wait is never cleared here, and a resume with no pending wait drops its value.
        if (wait != null && wait != WaitState.Ended) {
            wait = null
            resumeValue = value
        }
    }

    fun end() { wait = WaitState.Ended }

    /**
     * Run until the next wait boundary, the script ends, or the statement
     * budget elapses (treated as a frame yield).
     */
    fun run(maxStatements: Int = 200_000): WaitState? {
        // The budget counts steps, which are statements. When it runs out a Frame wait is armed,
        // and the caller must resume before the next run continues.
        var budget = 0
        while (wait == null) {
            val p = program
            if (p == null) { wait = WaitState.Ended; break }
            step()
            budget++
            if (budget >= maxStatements) {
                if (wait == null) wait = WaitState.Frame
                break
            }
        }
        return wait
    }

    // ===================== snapshot =====================

    fun snapshot(): VmSnapshot = VmSnapshot(
        script = scriptName,
        pc = pc,
        callStack = callStack.toList(),
        switchStack = switchStack.toList(),
        globals = globals.toList(),
        locals = locals.mapValues { it.value.toMap() },
        wait = wait as? WaitState.Ended,
    )

    /**
     * snapshot keeps the wait only when it is Ended, and neither the replay caches nor resumeValue
     * are saved. A restored VM that is not ended therefore runs from pc on the next run. If the
     * script fails to load, program becomes null and run ends. Globals beyond the current array
     * size are dropped, and missing ones keep their values.
     */
    fun restore(s: VmSnapshot) {
        program = host.loadProgram(s.script)
        pc = s.pc
        callStack.clear()
        callStack.addAll(s.callStack)
        switchStack.clear()
        switchStack.addAll(s.switchStack)
        s.globals.forEachIndexed { i, v -> if (i < globals.size) globals[i] = v }
        locals.clear()
        for ((idx, cells) in s.locals) locals[idx] = HashMap(cells)
        wait = s.wait
        resumeValue = null
    }

    // ===================== interpreter =====================

    /** Execute forward until a boundary, writing the continuation into [pc]. */
    private fun step() {
        // run only calls step after checking that program is non-null.
        val p = program!!
        val w = p.words
        val start = pc
        var i = start / 4
        // A pc outside the word array acts as a return: it pops a frame or ends the script.
        if (i < 0 || i >= w.size) { doReturn(); return }
        statementsExecuted++
        stack.clear()
        callIndex = 0
        stmtResults.clear()
        // Leaving the blocked statement discards replay state so that cached results cannot leak
        // into another statement.
        if (blockedPc != start) {
            blockedPc = -1; blockedCallIndex = -1
        }
        // In an assignment, the bottom stack entry is the target reference and is withheld from
        // builtin arguments. Example: with stack [GRef 5, I 3] and a builtin of argc 2, only I 3
        // is taken and the second argument comes from its default.
        val protectBase = if (isAssignment(w, i)) 1 else 0
        var elseFrame: IntArray? = null   // [else target or 0, fallback target]
        var casePairs: IntArray? = null   // [count, (body, case)..., end]

        while (i < w.size) {
            val t = w[i]
            // ---- control words ----
            if (t == 0) {
                val ctl = w.getOrNull(i + 1) ?: -1
                when (ctl) {
                    0, 8 -> i += 2
                    1 -> { doReturn(); return }
                    // Records an else frame from the next two words; a later conditional uses it
                    // when false.
                    2 -> { elseFrame = intArrayOf(w[i + 2], w[i + 3]); i += 4 }
                    // Reached by falling out of a true branch (not via elseEntry) with a known
                    // end, it skips the whole else to that end. Entered from a false jump, it
                    // instead sets its own fallback target: the stored word, else the known end,
                    // else the end of the statement.
                    3 -> {
                        val key = i * 4
                        val end = p.elseEnd[key]
                        if (end != null && elseEntry != key) { pc = end; return }
                        elseEntry = -1
                        var target = w[i + 2]
                        if (target == 0) target = end ?: statementEnd(w, i + 3)
                        elseFrame = intArrayOf(0, target)
                        i += 3
                    }
                    4 -> {
                        val end = p.elseEnd[i * 4]
                        if (end != null) { pc = end; return }
                        i += 2
                    }
                    5 -> i += 6
                    6 -> { elseFrame = intArrayOf(0, w[i + 2]); i += 3 }
                    // Copies the count, count (body, case) pairs and a trailing end word. With
                    // count 2, six words are copied and i advances by 8.
                    7 -> {
                        val count = w[i + 2]
                        casePairs = w.copyOfRange(i + 2, i + 4 + count * 2)
                        i += 4 + count * 2
                    }
                    10 -> {
                        // Leaves the innermost switch at its end offset; with no open switch it is
                        // a two-word no-op.
                        switchStack.removeLastOrNull()?.let { pc = it.end; return }
                        i += 2
                    }
                    // checkJump only counts a bad target; pc is set regardless.
                    12 -> { pc = w[i + 2]; checkJump(); return }
                    13, 15 -> {
                        val cond = truthy(pop())
                        // On false, jumps to the else frame's first word when it is non-zero,
                        // otherwise to its fallback. With no frame, or when true, execution
                        // continues in line.
                        if (elseFrame != null && !cond) {
                            pc = elseTarget(w, elseFrame[0].takeIf { it != 0 } ?: elseFrame[1])
                            checkJump()
                            return
                        }
                        i += 2
                    }
                    14 -> {
                        val cond = truthy(pop())
                        val gi = i * 4
                        // Finds the loop by statement start, else any loop whose cond..incr byte
                        // range holds this word. True goes to the body and false to the loop end.
                        val fi = p.forByCond[start] ?: p.forByCond.values.firstOrNull { gi in it.cond..it.incr }
                        if (fi == null) {
                            unknown("for-without-frame")
                            i += 2
                        } else {
                            pc = if (cond) fi.body else fi.end
                            return
                        }
                    }
                    16 -> {
                        val v = toInt(pop())
                        val pairs = casePairs
                        if (pairs != null) {
                            val count = pairs[0]
                            // The end word is the default target, or the statement start when it
                            // is absent. Example: pairs [2,100,7,140,9,200] with v=9 jumps to 140,
                            // and with v=5 jumps to 200. The pushed frame lets control 10 leave to
                            // the end.
                            val default = if (pairs.getOrNull(1 + count * 2) != null)
                                pairs[1 + count * 2] else pc
                            var target = default
                            for (k in 0 until count) {
                                if (pairs[2 + k * 2] == v) { target = pairs[1 + k * 2]; break }
                            }
                            switchStack.addLast(SwitchFrame(default))
                            pc = target
                            return
                        }
                        i += 2
                    }
                    else -> { unknown("ctl" + ctl); i += LscrProgram.controlLength(w, i) }
                }
                continue
            }
            // ---- data words ----
            when (t) {
                // Variable and text operands push references or tokens; dereferencing happens
                // later, in operators and call argument collection.
                1 -> { stack.add(Value.GRef(w[i + 1])); i += 2 }
                2 -> { stack.add(Value.LArr(w[i + 1])); i += 2 }
                3 -> { stack.add(Value.Text(w[i + 1])); i += 2 }
                4 -> {
                    val op = w[i + 1]
                    // advance past the call operand
                    i += 2
                    // The return address for script and label calls is the byte offset just past
                    // this statement.
                    val action = callFunction(op, protectBase, start, statementEnd(w, i))
                    // callFunction may have set pc for a script switch or a block and aborted
                    if (action == CallResult.Abort) return
                }
                5 -> {
                    val kind = w.getOrNull(i + 1) ?: 3
                    val raw = w.getOrNull(i + 2) ?: 0
                    // Kind 4 reinterprets the raw word as float bits, and any other kind is an
                    // Int. Missing words default to kind 3 and 0.
                    stack.add(if (kind == 4) Value.F(Float.fromBits(raw)) else Value.I(raw))
                    i += 3
                }
                6 -> {
                    val op = w.getOrNull(i + 1) ?: 30
                    // Operator 30 terminates the statement, and the next one starts at the word
                    // after it.
                    if (op == 30) {
                        this.pc = (i + 2) * 4; return
                    }
                    applyOp(op)
                    i += 2
                }
                else -> { unknown("tag" + t); i++ }
            }
        }
        // fell off the end: set the continuation to the first word past it
        this.pc = i * 4
    }

    private fun checkJump() {
        val p = program ?: return
        // Valid targets lie between the header size and the end of the words; a target outside
        // that range is only counted.
        if (pc < p.headerBytes || pc >= p.words.size * 4) {
            unknown("jump-out-of-code")
        }
    }

    /**
     * Resolve a false-branch jump target: a control word of kind 4 at the
     * target is skipped, one of kind 3 is remembered as the entered else.
     */
    private fun elseTarget(w: IntArray, t: Int): Int {
        // A control 4 at the target is two words, so skipping it adds 8 bytes. A control 3 is
        // marked as entered so that its handler does not treat it as a fall-through.
        val e = t / 4
        if (w.getOrNull(e) == 0) {
            val next = w.getOrNull(e + 1)
            if (next == 4) return t + 8
            if (next == 3) elseEntry = t
        }
        return t
    }

    /**
     * Byte offset of the else control reached through a false jump; -1 when none is pending.
     */
    private var elseEntry = -1

    private enum class CallResult { Continue, Abort }

    private fun callFunction(op: Int, protectBase: Int, stmtStart: Int, contPc: Int): CallResult {
        val spec = functions[op]
        // collect explicit args from the stack (respecting the lvalue base)
        val avail = stack.size - protectBase
        val given = avail.coerceAtLeast(0)
        // An unregistered op consumes every unprotected value on the stack.
        val countSpec = spec?.argc ?: given
        val take = min(countSpec, given)
        val collected = ArrayList<Value>(countSpec)
        // Takes the top values in stack order, then dereferences them, so references arrive as
        // their current values.
        for (j in stack.size - take until stack.size) collected.add(stack[j])
        repeat(take) { stack.removeAt(stack.size - 1) }
        val args = collected.map { deref(it) }.toMutableList()
        // fill defaults for omitted trailing parameters
        if (spec != null) {
            // Parameters that the stack could not supply get the spec's default at that position,
            // or ZERO.
            for (j in take until countSpec) {
                args.add(spec.defaults.getOrNull(j) ?: Value.ZERO)
            }
        }

        when (op) {
            // Op 1 calls a script and returns to the statement after this one, while op 0
            // transfers to it and discards the call stack. A missing script logs, pushes ZERO and
            // lets the statement go on.
            0, 1 -> {
                val name = nameOf(args.getOrNull(0))
                val prog = host.loadProgram(name)
                if (prog == null) {
                    host.log("missing script '$name'")
                    stack.add(Value.ZERO)
                    return CallResult.Continue
                }
                if (op == 1) {
                    callStack.addLast(CallFrame(scriptName, contPc))
                } else {
                    callStack.clear()
                }
                program = prog
                pc = prog.entry
                switchStack.clear()
                return CallResult.Abort
            }
            // Calls a label in the current script with the same return frame as a script call; an
            // unknown label pushes ZERO.
            2 -> {
                val label = toInt(args.getOrNull(0) ?: Value.ZERO)
                val target = program?.labels?.get(label)
                if (target == null) {
                    unknown("label$label")
                    stack.add(Value.ZERO)
                    return CallResult.Continue
                }
                callStack.addLast(CallFrame(scriptName, contPc))
                pc = target
                return CallResult.Abort
            }
            3 -> { stack.add(Value.ZERO); return CallResult.Continue }
            4 -> {
                host.log("print ${args.firstOrNull()}")
                stack.add(Value.ZERO)
                return CallResult.Continue
            }
            5 -> { doReturn(); return CallResult.Abort }
            6 -> { stack.add(Value.I(toNum(args[0]).toInt())); return CallResult.Continue }
            7 -> { stack.add(Value.F(toNum(args[0]).toFloat())); return CallResult.Continue }
            8 -> {
                val n = toInt(args[0])
                // Produces an integer in [0, n); n <= 0 gives 0.
                stack.add(Value.I(if (n > 0) (Math.random() * n).toInt() else 0)); return CallResult.Continue
            }
            in 9..17 -> {
                // Trigonometric functions take and return degrees, e.g. op 9 on 30 gives 0.5. The
                // second operand defaults to 0 when only one argument was given.
                val a = toNum(args[0])
                val b = if (args.size > 1) toNum(args[1]) else 0.0
                val r = when (op) {
                    9 -> sin(Math.toRadians(a))
                    10 -> cos(Math.toRadians(a))
                    11 -> tan(Math.toRadians(a))
                    12 -> Math.toDegrees(asin(a))
                    13 -> Math.toDegrees(acos(a))
                    14 -> Math.toDegrees(atan(a))
                    15 -> Math.toDegrees(atan2(a, b))
                    16 -> Math.pow(a, b)
                    else -> sqrt(a)
                }
                stack.add(Value.F(r.toFloat())); return CallResult.Continue
            }
            // The clock is truncated to Int, so large values wrap.
            18 -> { stack.add(Value.I(host.nowMs.toInt())); return CallResult.Continue }
            else -> {
                // registered host builtin
                val idx = callIndex++
                val replay = blockedPc == stmtStart && blockedCallIndex >= 0
                // Example: builtins A then B, where B blocks at index 1 and cachedResults holds
                // A's result. On replay, A gets its cached value, B receives resumeValue as res,
                // and later calls run live.
                if (replay && idx < blockedCallIndex && idx < cachedResults.size) {
                    stack.add(cachedResults[idx]); stmtResults.add(cachedResults[idx])
                    return CallResult.Continue
                }
                val res = if (replay && idx == blockedCallIndex) resumeValue else null
                // Clearing at the blocked index makes calls after it execute normally.
                if (replay && idx >= blockedCallIndex) { blockedPc = -1; blockedCallIndex = -1; resumeValue = null }
                val out = host.call(this, op, spec, args, res)
                return when (out) {
                    is CallOutcome.Ret -> {
                        stack.add(out.value); stmtResults.add(out.value); CallResult.Continue
                    }
                    is CallOutcome.Block -> {
                        // pc is rewound to the statement start so that the whole statement runs
                        // again after resume.
                        wait = out.wait
                        pc = stmtStart
                        blockedPc = stmtStart; blockedCallIndex = idx
                        cachedResults.clear(); cachedResults.addAll(stmtResults)
                        CallResult.Abort
                    }
                }
            }
        }
    }

    private fun doReturn() {
        switchStack.clear()
        // With no caller frame, returning ends the script; otherwise the caller's script is
        // reloaded when it differs from the current one.
        val f = callStack.removeLastOrNull()
        if (f == null) { wait = WaitState.Ended; return }
        if (f.script != scriptName) {
            program = host.loadProgram(f.script)
        }
        pc = f.returnPc
    }

    // ===================== operators =====================

    private fun applyOp(op: Int) {
        when (op) {
            // Ops 23 and 24 are unary negation and logical not.
            23 -> stack.add(neg(deref(pop())))
            24 -> stack.add(Value.of(!truthy(deref(pop()))))
            in 8..15 -> {
                // Both operands are evaluated before && and ||, so these do not short-circuit; op
                // 15 is not-equal.
                val b = deref(pop()); val a = deref(pop())
                stack.add(Value.of(when (op) {
                    13 -> truthy(a) && truthy(b)
                    14 -> truthy(a) || truthy(b)
                    9 -> toNum(a) < toNum(b)
                    10 -> toNum(a) > toNum(b)
                    12 -> toNum(a) >= toNum(b)
                    11 -> toNum(a) <= toNum(b)
                    8 -> equalsV(a, b)
                    else -> !equalsV(a, b)
                }))
            }
            25, 26 -> {
                // Post-increment and post-decrement: the variable receives cur ± 1, and the
                // expression yields the old value.
                val ref = pop(); val cur = deref(ref)
                val nv = arith(if (op == 25) 16 else 17,
                    cur, Value.ONE)
                assign(ref, nv)
                stack.add(cur)   // expression value is the old value
            }
            27 -> {
                // Indexing an LArr selects an element, and indexing an LRef offsets its element,
                // e.g. LRef(2,3) indexed by 4 gives LRef(2,7).
                val idx = toInt(deref(pop())); val base = pop()
                stack.add(when (base) {
                    is Value.LArr -> Value.LRef(base.index, idx)
                    is Value.LRef -> Value.LRef(base.index, base.elem + idx)
                    else -> { unknown("index-non-array"); Value.ZERO }
                })
            }
            in 0..7 -> {
                // The value is above the target reference on the stack; the assigned result is
                // pushed as the expression's value.
                val v = deref(pop()); val ref = pop()
                // Compound op k applies arith op k + 15. For example, 3 uses 18, multiplication.
                val r = if (op == 0) v
                else arith(op + 15, deref(ref), v)
                assign(ref, r)
                stack.add(r)
            }
            in 16..22 -> {
                val b = deref(pop()); val a = deref(pop())
                stack.add(arith(op, a, b))
            }
            else -> unknown("op" + op)
        }
    }

    private fun arith(op: Int, a: Value, b: Value): Value {
        // integer fast path, float otherwise
        if (a is Value.I && b is Value.I) {
            // Two Ints stay Int with wrapping overflow, and division or modulo by zero gives 0;
            // any other mix is computed in Double and stored as Float.
            val x = a.v; val y = b.v
            return Value.I(when (op) {
                16 -> x + y
                17 -> x - y
                18 -> x * y
                19 -> if (y != 0) x / y else 0
                20 -> if (y != 0) x % y else 0
                21 -> x and y
                else -> x or y
            })
        }
        val x = toNum(a); val y = toNum(b)
        return when (op) {
            16 -> Value.F((x + y).toFloat())
            17 -> Value.F((x - y).toFloat())
            18 -> Value.F((x * y).toFloat())
            19 -> Value.F(if (y != 0.0) (x / y).toFloat() else 0f)
            20 -> Value.F(if (y != 0.0) (x % y).toFloat() else 0f)
            // The bitwise ops truncate both operands to Int, e.g. 5.9 and 3 give 1.
            21 -> Value.I(x.toInt() and y.toInt())
            else -> Value.I(x.toInt() or y.toInt())
        }
    }

    private fun neg(v: Value): Value =
        if (v is Value.I) Value.I(-v.v)
        else if (v is Value.F) Value.F(-v.v) else Value.I(-toInt(v))

    private fun equalsV(a: Value, b: Value): Boolean {
        // Mixed or non-Int values compare with a 1e-6 tolerance, so I(1) equals F(1.0000001).
        if (a is Value.I && b is Value.I) return a.v == b.v
        val x = toNum(a); val y = toNum(b)
        return kotlin.math.abs(x - y) < 1e-6
    }

    // ===================== references / storage =====================

    /** Resolve a variable reference to its current value; other values pass through. */
    fun deref(v: Value): Value = when (v) {
        is Value.GRef -> globals.getOrElse(v.index) { Value.ZERO }
        is Value.LRef -> locals[v.index]?.get(v.elem) ?: Value.ZERO
        is Value.LArr -> locals[v.index]?.get(0) ?: Value.ZERO
        else -> v
    }

    /**
     * Local arrays are created on first write, while globals are never grown.
     */
    private fun assign(ref: Value, v: Value) {
        when (ref) {
            is Value.GRef -> if (ref.index in globals.indices) globals[ref.index] = v
                else unknown("gvar" + ref.index)
            is Value.LRef -> locals.getOrPut(ref.index) { HashMap() }[ref.elem] = v
            is Value.LArr -> locals.getOrPut(ref.index) { HashMap() }[0] = v
            else -> unknown("assign-non-ref")
        }
    }

    private fun pop(): Value {
        // Underflow yields ZERO and is counted, so malformed bytecode keeps running.
        if (stack.isEmpty()) { unknown("stack-underflow"); return Value.ZERO }
        return stack.removeAt(stack.size - 1)
    }

    /**
     * Text tokens resolve through the host against the current script; null or other values give
     * an empty name.
     */
    private fun nameOf(v: Value?): String = when (v) {
        is Value.Text -> host.tokenString(scriptName, v.token)
        is Value.Str -> v.s
        is Value.I -> v.v.toString()
        else -> ""
    }.trim()

    private fun unknown(key: String) {
        // Increments the counter for key, starting it at 1.
        unknownOps.merge(key, 1) { a, b -> a + b }
    }

    // ===================== static helpers =====================

    companion object {
        /**
         * Strings that do not parse, and references, count as 0; callers dereference first when
         * they need a variable's value.
         */
        fun toNum(v: Value): Double = when (v) {
            is Value.I -> v.v.toDouble()
            is Value.F -> v.v.toDouble()
            is Value.Str -> v.s.toDoubleOrNull() ?: 0.0
            else -> 0.0
        }

        fun toInt(v: Value): Int = when (v) {
            is Value.I -> v.v
            is Value.F -> v.v.toInt()
            is Value.Str -> v.s.toIntOrNull() ?: 0
            else -> 0
        }

        /**
         * Text is always true, a string is true when non-empty, and references and other values
         * are false.
         */
        fun truthy(v: Value): Boolean = when (v) {
            is Value.I -> v.v != 0
            is Value.F -> v.v != 0f
            is Value.Str -> v.s.isNotEmpty()
            is Value.Text -> true
            else -> false
        }

        /** End (exclusive, as a byte offset) of the statement starting at [from]. */
        fun statementEnd(w: IntArray, from: Int): Int {
            // Walks words using the same operand lengths as step and stops after the first
            // operator-30 terminator. Example: words [5,3,7,6,30] from 0 return byte offset 20.
            // With no terminator, the result is the end of the code.
            var j = from
            while (j < w.size) {
                when (w[j]) {
                    0 -> j += LscrProgram.controlLength(w, j)
                    6 -> {
                        if ((w.getOrNull(j + 1) ?: 30) == 30) { j += 2; return j * 4 }
                        j += 2
                    }
                    5 -> j += 3
                    1, 2, 3, 4 -> j += 2
                    else -> j++
                }
            }
            return w.size * 4
        }

        /** A terminated statement whose trailing operators end in an `=`-family assign. */
        fun isAssignment(w: IntArray, from: Int): Boolean {
            // Any operand or control word clears lastOp, so only an operator immediately before
            // the terminator counts. Example: [1,5,5,3,2,6,0,6,30] ends with op 0 and gives true.
            var j = from
            var lastOp = -1
            while (j < w.size) {
                when (w[j]) {
                    0 -> {
                        j += LscrProgram.controlLength(w, j)
                        lastOp = -1
                    }
                    6 -> {
                        val op = w.getOrNull(j + 1) ?: 30
                        if (op == 30) return lastOp in 0..7
                        lastOp = op
                        j += 2
                    }
                    5 -> { j += 3; lastOp = -1 }
                    1, 2, 3, 4 -> { j += 2; lastOp = -1 }
                    else -> j++
                }
            }
            return false
        }
    }
}
