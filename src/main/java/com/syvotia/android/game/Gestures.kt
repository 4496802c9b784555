package com.syvotia.android.game

import android.os.SystemClock
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlin.math.abs

/** How long a finger must rest still before we treat the press as a long-hold
 *  rather than a tap. */
const val LONG_PRESS_MS = 350L

private const val TWO_FINGER_TAP_MS = 450L

/**
 * Detects the stage gestures and hands them to [handler]:
 *  - finger drag (moving)  → onScrollWindow, with the vertical movement since the last event
 *  - tap                   → onTap
 *  - two-finger tap        → onTwoFingerTap
 *  - press & hold (still)  → onLongPressStart … onLongPressEnd on release
 *  - flick up off the edge → onSwipeUp
 *
 * This is a single pointer-input flow. A vertical drag that begins where the handler can scroll a
 * window scrolls it; otherwise a short upward flick that did not start near the edge is a swipe up.
 * The two-finger gesture is taken from the most simultaneous pointers seen in one press.
 */
fun Modifier.stageGestures(handler: StageGestureHandler, isNearEdge: (Offset) -> Boolean): Modifier =
    pointerInput(handler) {
        val swipeDistPx = 64.dp.toPx()
        awaitEachGesture {
            // The press is seen even if a child already consumed the down.
            val down = awaitFirstDown(requireUnconsumed = false)
            val downUptime = SystemClock.uptimeMillis()
            val downPos = down.position
            val startedNearEdge = isNearEdge(downPos)
            val scrollingWindow = handler.canScrollWindow(downPos)
            var lastY = downPos.y
            var longPressTriggered = false
            var moved = false
            var scrolledWindow = false
            var maxPointers = 1
            var swiped = false
            try {
                while (true) {
                    // After a long press, a move, a scroll or a second finger, a long press can no
                    // longer begin, so the wait has no timeout.
                    val event = if (longPressTriggered || moved || scrolledWindow || maxPointers != 1) {
                        awaitPointerEvent()
                    } else {
                        val remaining = LONG_PRESS_MS - (SystemClock.uptimeMillis() - downUptime)
                        // Null means the hold time ran out before any event arrived, so the long
                        // press starts. A remaining time of zero or less skips the wait.
                        if (remaining <= 0) null else withTimeoutOrNull(remaining) { awaitPointerEvent() }
                    }
                    if (event == null) {
                        longPressTriggered = true
                        handler.onLongPressStart()
                        continue
                    }
                    val activePointers = event.changes.count { it.pressed }
                    if (activePointers > maxPointers) maxPointers = activePointers
                    // Track only the finger that put the original pointer down.
                    val mine = event.changes.firstOrNull { it.id == down.id }
                    if (mine == null || !mine.pressed) {
                        // the original pointer is gone — just wind down below
                    } else {
                        // deltaY is the change since the previous event; delta is measured from
                        // the down position.
                        val deltaY = mine.position.y - lastY
                        lastY = mine.position.y
                        val delta = mine.position - downPos
                        if (delta.getDistance() > viewConfiguration.touchSlop) {
                            // Scroll mode is chosen once: one finger, past touch slop, mainly
                            // vertical, before any long press.
                            if (scrollingWindow && !longPressTriggered && !scrolledWindow && maxPointers == 1 &&
                                abs(delta.y) > abs(delta.x)
                            ) {
                                scrolledWindow = true
                            }
                            moved = true
                        }
                        if (scrolledWindow && !longPressTriggered && maxPointers == 1) {
                            if (deltaY != 0f) handler.onScrollWindow(deltaY)
                        } else if (
                            !scrollingWindow && !startedNearEdge && !longPressTriggered && !swiped &&
                            maxPointers == 1 && (-delta.y) > swipeDistPx && abs(delta.y) > abs(delta.x) * 1.5f
                        ) {
                            // At density 2 the threshold is 128 px up. For example, dy = -130 and
                            // dx = 80 passes, since 130 > 80 × 1.5 = 120.
                            handler.onSwipeUp()
                            swiped = true
                        }
                    }
                    // Consuming every change keeps other pointer handlers from acting on this
                    // gesture.
                    event.changes.forEach { it.consume() }
                    // stay in the loop across partial lift-offs (a second finger may still be down);
                    // stop only once every pointer is up
                    if (event.changes.none { it.pressed }) break
                }
            } catch (e: CancellationException) {
                // cancelled while a long-press was active: end it before rethrowing
                if (longPressTriggered) handler.onLongPressEnd()
                throw e
            }
            // The duration runs from first down to final lift-off, so a two-finger tap must finish
            // within 450 ms.
            val holdMs = SystemClock.uptimeMillis() - downUptime
            if (longPressTriggered) {
                // Each onLongPressStart gets exactly one onLongPressEnd, either here or in the
                // cancellation branch.
                handler.onLongPressEnd()
            } else if (scrolledWindow || swiped) {
                // window scroll or swipe — the release is not a tap
            } else if (maxPointers >= 2 && holdMs < TWO_FINGER_TAP_MS) {
                // A quick tap with two or more fingers.
                handler.onTwoFingerTap()
            } else if (maxPointers == 1 && !moved) {
                handler.onTap(downPos)
            }
        }
    }
