// Stands in for androidx.activity.ComponentActivity (androidx.activity's Android AAR): an Activity
// that is a LifecycleOwner (its own callbacks drive the served lifecycle-runtime registry), a
// ViewModelStoreOwner (cleared when it is destroyed for good), the owner of the back dispatcher
// that BackHandler registers with (Compose desktop's navigation-event dispatcher; a back press the
// handlers leave alone closes the activity), and the receiver of activity results for
// rememberLauncherForActivityResult. setContent (androidx.activity.compose) keeps the composition
// in [scene].
package androidx.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.compose.ui.ImageComposeScene
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.navigationevent.DirectNavigationEventInput
import androidx.navigationevent.NavigationEventDispatcher
import androidx.navigationevent.NavigationEventDispatcherOwner
import androidx.navigationevent.OnBackCompletedFallback

open class ComponentActivity : Activity(), LifecycleOwner, ViewModelStoreOwner, NavigationEventDispatcherOwner {

    private val lifecycleRegistry = LifecycleRegistry(this)
    override val lifecycle: Lifecycle get() = lifecycleRegistry

    override val viewModelStore = ViewModelStore()

    private val backInput = DirectNavigationEventInput()
    override val navigationEventDispatcher =
        NavigationEventDispatcher(OnBackCompletedFallback { defaultBackPressed() }).also { it.addInput(backInput) }

    /** The composition set by setContent, rendered at the display's size and density. */
    var scene: ImageComposeScene? = null
        internal set

    /** Request code → handler of the result, for the launchers in the composition. */
    internal val resultHandlers = HashMap<Int, (Int, Intent?) -> Unit>()
    private var lastRequestCode = 0
    internal fun nextRequestCode(): Int = ++lastRequestCode

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onStart() {
        super.onStart()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onResume() {
        super.onResume()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onPause() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }

    override fun onStop() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    override fun onDestroy() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        scene?.close()
        scene = null
        if (!isChangingConfigurations) viewModelStore.clear()
        super.onDestroy()
    }

    /** The topmost enabled BackHandler takes the press; with none, the activity closes. */
    @Deprecated("Deprecated in Android")
    override fun onBackPressed() {
        backInput.backCompleted()
    }

    @Suppress("DEPRECATION")
    private fun defaultBackPressed() {
        super.onBackPressed()
    }

    @Deprecated("Deprecated in Android")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val handler = resultHandlers[requestCode]
        @Suppress("DEPRECATION")
        if (handler != null) handler(resultCode, data) else super.onActivityResult(requestCode, resultCode, data)
    }
}
