// Stands in for the Android-only composition locals of Android Compose UI (AndroidCompositionLocals):
// LocalContext and LocalView, which the activity host's setContent provides (the Activity and its
// content View), and the older LocalLifecycleOwner name, which now points at lifecycle-runtime-compose's.
package androidx.compose.ui.platform

import android.content.Context
import android.view.View
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.lifecycle.LifecycleOwner

val LocalContext = staticCompositionLocalOf<Context> { error("CompositionLocal LocalContext not present") }

val LocalView = staticCompositionLocalOf<View> { error("CompositionLocal LocalView not present") }

val LocalLifecycleOwner: ProvidableCompositionLocal<LifecycleOwner>
    get() = androidx.lifecycle.compose.LocalLifecycleOwner
