// Stands in for Android Compose's AndroidView: hosts a real android View in the composition. The
// View joins the activity's content View (LocalView), so it is attached to the window; it is
// measured and laid out at the node's constraints, and on every frame drawn into an Android Bitmap
// that is painted where the node is.
package androidx.compose.ui.viewinterop

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView

@Composable
fun <T : View> AndroidView(
    factory: (Context) -> T,
    modifier: Modifier = Modifier,
    onReset: ((T) -> Unit)? = null,
    onRelease: (T) -> Unit = {},
    update: (T) -> Unit = {},
) {
    val context = LocalContext.current
    val parent = LocalView.current as ViewGroup
    val view = remember { factory(context) }
    val release by rememberUpdatedState(onRelease)
    DisposableEffect(view) {
        parent.addView(view, ViewGroup.LayoutParams(0, 0))
        onDispose {
            parent.removeView(view)
            release(view)
        }
    }
    SideEffect { update(view) }
    var frameTime by remember { mutableLongStateOf(0L) }
    LaunchedEffect(view) {
        while (true) withFrameNanos { frameTime = it }
    }
    val frame = remember { arrayOfNulls<Bitmap>(1) }
    Layout(
        modifier = modifier.drawBehind {
            frameTime // read, so the view is drawn again on every frame
            if (view.width > 0 && view.height > 0) {
                val bitmap = frame[0]?.takeIf { it.width == view.width && it.height == view.height }
                    ?: Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { frame[0] = it }
                bitmap.eraseColor(0)
                view.draw(android.graphics.Canvas(bitmap))
                drawImage(bitmap.asImageBitmap())
            }
        },
    ) { _, constraints ->
        view.measure(measureSpec(constraints.minWidth, constraints.maxWidth, constraints.hasBoundedWidth), measureSpec(constraints.minHeight, constraints.maxHeight, constraints.hasBoundedHeight))
        val width = view.measuredWidth.coerceIn(constraints.minWidth, constraints.maxWidth)
        val height = view.measuredHeight.coerceIn(constraints.minHeight, constraints.maxHeight)
        // The parent's own layout pass then gives the view the same size.
        view.layoutParams = view.layoutParams.apply { this.width = width; this.height = height }
        view.layout(0, 0, width, height)
        layout(width, height) {}
    }
}

private fun measureSpec(min: Int, max: Int, bounded: Boolean): Int = when {
    !bounded -> View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
    min == max -> View.MeasureSpec.makeMeasureSpec(max, View.MeasureSpec.EXACTLY)
    else -> View.MeasureSpec.makeMeasureSpec(max, View.MeasureSpec.AT_MOST)
}
