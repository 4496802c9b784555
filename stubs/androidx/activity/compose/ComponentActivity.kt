// Stands in for androidx.activity.compose's setContent (androidx.activity-compose's Android AAR).
// The composition is rendered by Compose desktop's ImageComposeScene at the size and density of
// the activity's display, its effects running on the main looper; a FrameLayout is the activity's
// content View (LocalView, the parent of AndroidView's views), and the activity is LocalContext,
// LocalLifecycleOwner and the owner of the back dispatcher BackHandler uses.
package androidx.activity.compose

import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Density
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigationevent.compose.LocalNavigationEventDispatcherOwner
import kotlinx.coroutines.Dispatchers

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    val root = FrameLayout(this)
    setContentView(root)
    val metrics = resources.displayMetrics
    scene?.close()
    scene = ImageComposeScene(
        width = metrics.widthPixels,
        height = metrics.heightPixels,
        density = Density(metrics.density, resources.configuration.fontScale),
        coroutineContext = Dispatchers.Main,
    ) {
        CompositionLocalProvider(
            LocalContext provides this,
            LocalView provides root,
            LocalLifecycleOwner provides this,
            LocalNavigationEventDispatcherOwner provides this,
            content = content,
        )
    }
}
