/*
 * Holds the vertical offset of a pull-down sheet, turns drags into that offset, then either snaps
 * it back to zero or slides it off screen and calls onDismiss. Input arrives two ways: nested
 * scroll from the sheet's content through connection, and handle drags through dragBy, and both
 * feed applyPull, which opens a gesture on its first nonzero move. release, dismiss and
 * settleIfIdle close the gesture, and the snap-back and dismiss animations share settleJob, so
 * starting one cancels the other. The modifiers watch pointers so that a pull left without a fling
 * is settled after a short delay. rememberPullDismissState builds one state per composition scope
 * and keeps its density and dismiss callback current.
 */
package com.syvotia.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 下拉浮层界面的状态与物理（[animator] 可注入）。
 *
 * - 真相：[offsetPx]（正值 = 向下平移，屏幕外 = [sheetHeightPx]）。
 * - 拖动入口：[dragBy] 与 [connection] 的纵向嵌套滚动。
 * - 吸附/消失：[release] / [dismiss]。
 */
class PullDismissState(
private val scope: CoroutineScope,
density: Float,
private val onDismiss: () -> Unit,
private val isImeVisible: () -> Boolean,
private val onHideIme: () -> Unit,
private val animator: PullDismissAnimator = DefaultPullDismissAnimator,
) {
/**
 * Pixels per dp, multiplied into every dp threshold here; rememberPullDismissState refreshes it
 * after each composition.
 */
var density by mutableFloatStateOf(density)
    internal set

/**
 * Written only by applyPull, the animator callbacks and reset; applyPull and the snap-back
 * callback never let it go below 0.
 */
var offsetPx by mutableFloatStateOf(0f)
    private set

/** 浮层高度（像素）。0 = 尚未测量。 */
var sheetHeightPx by mutableFloatStateOf(0f)
    internal set

/** 正在播关闭动画（已 dismiss，onDismiss 在动画结束后触发）。 */
var dismissing by mutableStateOf(false)
    private set

/** 拖拽手势进行中（首次位移起，到松手/收尾止）。 */
internal var gestureActive = false
    private set

/** 手势开始时键盘可见：本次下拉只用于收起键盘。 */
internal var imeCapture = false
    private set
/**
 * imeHidden latches so onHideIme fires at most once per gesture; imePull sums only downward
 * deltas, so an upward move does not undo progress.
 */
private var imeHidden = false
private var imePull = 0f

/** 手柄拖动中（onDragStarted→onDragStopped）。 */
internal var handleDragging = false

/** 有手指按在手柄上；此时不做静置 settle。 */
internal var pointerDown = false

/**
 * settleJob holds the running snap-back or dismiss animation; idleJob holds the pending debounced
 * settle check.
 */
private var settleJob: Job? = null
private var idleJob: Job? = null

/** 把用户输入的纵向嵌套滚动转成浮层下拉位移。 */
val connection = object : NestedScrollConnection {
    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        // Flings and non-user scrolls pass through untouched, and once dismissing the content
        // scrolls on its own.
        if (source != NestedScrollSource.UserInput || dismissing) return Offset.Zero
        // 浮层已下拉时先消耗预滚动，避免增量被子列表吃掉。
        if (offsetPx <= 0f) return Offset.Zero
        // The share PullDismissLogic.preScroll picks goes to applyPull, and what applyPull really
        // moved is reported as consumed, so the child list receives only the rest.
        val dyUsed = PullDismissLogic.preScroll(offsetPx, available.y, userInput = true)
        if (dyUsed == 0f) return Offset.Zero
        return Offset(0f, applyPull(dyUsed))
    }

    override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
        if (source != NestedScrollSource.UserInput || dismissing) return Offset.Zero
        // Whatever the content left unconsumed goes to PullDismissLogic.postScroll; a nonzero
        // share still moves nothing while the keyboard is captured, because applyPull then returns
        // 0.
        val dyUsed = PullDismissLogic.postScroll(available.y, userInput = true)
        if (dyUsed == 0f) return Offset.Zero
        return Offset(0f, applyPull(dyUsed))
    }

    override suspend fun onPreFling(available: Velocity): Velocity {
        val pulled = offsetPx > 0f
        // A gesture with offset 0 is still released so its keyboard-capture flags are cleared; for
        // example, after a pull that only hid the keyboard, release returns early and
        // Velocity.Zero leaves the fling to the list.
        val shouldRelease = pulled || gestureActive
        if (!shouldRelease) return Velocity.Zero
        release(velocityY = available.y)
        // 包络被拖动时：已 release，吃掉手势不交给列表。
        return if (pulled) available else Velocity.Zero
    }
}

/**
 * settleIfIdle relies on this to avoid restarting a snap-back or dismiss that is already running.
 */
val isAnimating: Boolean get() = settleJob?.isActive == true

private fun beginGesture() {
    // Runs once per gesture: only the first delta samples keyboard visibility and cancels an
    // animation. applyPull never calls it while dismissing, so a dismiss animation is not cut
    // short here.
    if (gestureActive) return
    gestureActive = true
    imeCapture = isImeVisible()
    imeHidden = false
    imePull = 0f
    settleJob?.cancel() // 打断吸附/消失动画
}

private fun endGesture() {
    gestureActive = false
    imeCapture = false
    imeHidden = false
    imePull = 0f
}

/**
 * 包络被拖动。返回本次实际吃掉的垂直增量（供 NestedScroll 传播）。
 * 1:1 跟手，位移不低于 0。
 */
internal fun applyPull(dy: Float): Float {
    if (dismissing || dy == 0f) return 0f
    beginGesture()
    if (imeCapture) {
        // Only downward moves count toward hiding the keyboard, and once it is hidden further
        // pulls add nothing.
        if (!imeHidden && dy > 0f) {
            imePull += dy
            // 下拉累计 24dp 后收起键盘
            if (imePull >= density * PullDismissLogic.IME_HIDE_PULL_DP) {
                imeHidden = true
                onHideIme()
            }
        }
        return 0f // 键盘捕获期间浮层不位移
    }
    // Example: offset 10 and dy -25 give target 0 and consumed -10, so -15 is left for the child
    // list.
    val target = (offsetPx + dy).coerceAtLeast(0f)
    val consumed = target - offsetPx
    offsetPx = target
    return consumed
}

/** 手柄拖动单帧。返回实际接受量。 */
fun dragBy(dy: Float): Float = applyPull(dy)

/** 松手：包络松开，越位时消失，否则吸回 0。 */
fun release(velocityY: Float) {
    // Read before endGesture clears it, so a pull that began with the keyboard open never
    // dismisses and only snaps back.
    val wasImeCapture = imeCapture
    endGesture()
    // At offset 0 there is nothing to animate, but endGesture has already reset the gesture flags.
    if (dismissing || offsetPx <= 0f) return // 已消失 / 无包络
    settleJob?.cancel()
    if (!wasImeCapture && PullDismissLogic.shouldDismiss(offsetPx, velocityY, sheetHeightPx, density)) {
        dismiss()
    } else {
        val from = offsetPx
        settleJob = scope.launch {
            // An upward fling is passed as velocity 0, and the callback keeps frames from dipping
            // below 0.
            animator.run(from, 0f, velocityY.coerceAtLeast(0f), dismiss = false) { offsetPx = it.coerceAtLeast(0f) }
            // After run returns, the offset is set to exactly 0 whatever the animator's last frame
            // was.
            offsetPx = 0f // 兜底：动画结束后归零
        }
    }
}

/** 消失：从当前位置划出到屏幕外，最后调 onDismiss。 */
fun dismiss() {
    if (dismissing) return
    dismissing = true
    endGesture()
    settleJob?.cancel()
    val from = offsetPx
    // Example: an unmeasured sheet at offset 50 px with density 3 slides to 50 + 360 = 410; a
    // measured 800 px sheet slides to 800. maxOf keeps the end at or below the start point on
    // screen, so the sheet never moves up.
    val end = maxOf(offsetPx, if (sheetHeightPx > 0f) sheetHeightPx else offsetPx + density * 120f)
    settleJob = scope.launch {
        animator.run(from, end, 0f, dismiss = true) { offsetPx = it }
        // dismissing stays true after this; only reset clears it, so later drags and releases are
        // ignored until then.
        onDismiss()
    }
}

/** 重置全部状态。 */
fun reset() {
    // Both jobs are cancelled first so that no late animation frame or debounced settle writes
    // into the fresh state.
    settleJob?.cancel()
    settleJob = null
    idleJob?.cancel()
    idleJob = null
    offsetPx = 0f
    dismissing = false
    handleDragging = false
    endGesture()
}

/**
 * 包络下沉但无有效 release → 补一次吸附。
 * 手柄拖动中、手指按下或动画进行中时不处理。
 */
fun settleIfIdle() {
    if (dismissing || handleDragging || pointerDown) return
    if (isAnimating) return
    when {
        // Zero velocity makes the snap-or-dismiss choice rest on the offset alone.
        offsetPx > 0f -> release(0f)
        gestureActive -> endGesture() // 包络未动：只收尾手势态
    }
}

/** 预约静置防抖 settle：延后 [SETTLE_DELAY_MS] 再检查。 */
internal fun scheduleSettle() {
    idleJob?.cancel()
    // Each call restarts the wait, so a quick run of finger lifts leads to a single check.
    idleJob = scope.launch {
        delay(PullDismissState.SETTLE_DELAY_MS)
        settleIfIdle()
    }
}

companion object {
    /** settle 前的静置防抖时长（毫秒）。 */
    const val SETTLE_DELAY_MS = 48L
}

/** 手柄拖动开始：标记拖动中，并打断吸附动画（关闭动画不打断）。 */
internal fun onHandleDragStarted() {
    handleDragging = true
    // Only a snap-back is interrupted; a dismiss already running goes on.
    if (!dismissing) settleJob?.cancel()
}

internal fun onHandleDragStopped(velocityY: Float) {
    handleDragging = false
    // release closes the gesture and uses the fling velocity to choose between snapping back and
    // dismissing.
    release(velocityY)
}
}

/**
 * A [PullDismissState] bound to this composition: its animations run in the composition's scope,
 * its density follows [LocalDensity], and a pull that starts with the keyboard open only hides the
 * keyboard.
 */
@Composable
fun rememberPullDismissState(onDismiss: () -> Unit): PullDismissState {
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    val ime = WindowInsets.ime
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    // The state outlives recompositions, so it calls whichever onDismiss was passed last.
    val currentOnDismiss by rememberUpdatedState(onDismiss)
    val currentDensity by rememberUpdatedState(density)
    // Keyed on scope, so the state is built once per composition scope. The lambdas read the
    // updated values, so a new onDismiss or density takes effect without a rebuild.
    val state = remember(scope) {
        PullDismissState(
            scope = scope,
            density = density.density,
            onDismiss = { currentOnDismiss() },
            isImeVisible = { ime.getBottom(currentDensity) > 0 },
            onHideIme = {
                keyboard?.hide()
                focusManager.clearFocus()
            },
        )
    }
    // SideEffect runs after each committed composition, which keeps the state's density in step
    // with LocalDensity.
    SideEffect { state.density = density.density }
    return state
}

/**
 * The pulled sheet: measures its height and takes the vertical nested scroll of its content. When
 * the last finger lifts, a settle is scheduled so a sheet left pulled without a fling snaps back
 * or leaves. Pointer events are only watched, never consumed.
 */
fun Modifier.pullDismissSheet(state: PullDismissState): Modifier = this
    .onSizeChanged { state.sheetHeightPx = it.height.toFloat() }
    .pointerInput(state) {
        awaitEachGesture {
            // The Initial pass with requireUnconsumed = false sees the press even when child
            // content consumes it.
            awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            do {
                val event = awaitPointerEvent(PointerEventPass.Initial)
            } while (event.changes.any { it.pressed })
            state.scheduleSettle()
        }
    }
    .nestedScroll(state.connection)

/** The drag zone (handle and header): drags move the sheet 1:1 and release snaps or dismisses. */
fun Modifier.pullDismissHandle(state: PullDismissState): Modifier = composed {
    // The amount dragBy returns is not used by draggable; each frame's delta goes straight into
    // applyPull.
    val draggableState = rememberDraggableState { dy -> state.dragBy(dy) }
    this
        .pointerInput(state) {
            // While a finger rests on the handle no idle settle runs.
            awaitEachGesture {
                awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                // settleIfIdle checks this flag, so no idle settle can snap the sheet while a
                // finger rests on the handle.
                state.pointerDown = true
                do {
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                } while (event.changes.any { it.pressed })
                state.pointerDown = false
            }
        }
        .draggable(
            state = draggableState,
            orientation = Orientation.Vertical,
            onDragStarted = { state.onHandleDragStarted() },
            onDragStopped = { velocity -> state.onHandleDragStopped(velocity) },
        )
}

/** The grab bar drawn at the top of a pull-down sheet. */
@Composable
fun DragHandle() {
    Box(
        Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The visible bar is 36 by 4 dp with 2 dp corners, centred in a full-width row with 4 dp
        // of padding above and 6 dp below.
        Box(
            Modifier
                .size(width = 36.dp, height = 4.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(Wa2Colors.TextDim),
        )
    }
}
