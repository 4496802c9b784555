// Stands in for androidx.activity.compose's setContent (androidx.activity-compose's Android AAR).
// The composition is rendered by Compose desktop's ImageComposeScene at the size and density of
// the activity's display, its effects running on the main looper; a FrameLayout is the activity's
// content View (LocalView, the parent of AndroidView's views), and the activity is LocalContext,
// LocalLifecycleOwner and the owner of the back dispatcher BackHandler uses. Compose desktop runs some
// of its own work (layout rectangle callbacks) on skiko's UI dispatcher, AWT's event thread; each
// of those events runs on the main looper instead, where the composition lives, as on Android.
package androidx.activity.compose

import android.os.Handler
import android.os.Looper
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
import java.awt.AWTEvent
import java.awt.EventQueue
import java.awt.Toolkit
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    val root = FrameLayout(this)
    setContentView(root)
    val metrics = resources.displayMetrics
    scene?.close()
    MainLooperEvents.install()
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

/** Runs each AWT event on the main looper while AWT's event thread waits for it. */
private object MainLooperEvents : EventQueue() {
    private var installed = false
    private val main by lazy { Handler(Looper.getMainLooper()) }

    @Synchronized
    fun install() {
        if (installed) return
        installed = true
        Toolkit.getDefaultToolkit().systemEventQueue.push(this)
    }

    override fun dispatchEvent(event: AWTEvent) {
        val claimed = AtomicBoolean()
        val done = CountDownLatch(1)
        main.post {
            if (claimed.compareAndSet(false, true)) {
                try {
                    super.dispatchEvent(event)
                } finally {
                    done.countDown()
                }
            }
        }
        // A looper that no longer runs (its activity's run is over) leaves the event to this thread.
        if (!done.await(5, TimeUnit.SECONDS) && claimed.compareAndSet(false, true)) super.dispatchEvent(event) else done.await()
    }
}
