// Stands in for androidx.activity.compose.BackHandler (androidx.activity-compose's Android AAR):
// Compose desktop's BackHandler, which registers with the dispatcher ComponentActivity owns, so the
// activity's back press reaches the most recently composed enabled handler.
package androidx.activity.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.ExperimentalComposeUiApi

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    androidx.compose.ui.backhandler.BackHandler(enabled, onBack)
}
