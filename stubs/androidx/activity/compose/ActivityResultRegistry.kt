// Stands in for androidx.activity.compose.rememberLauncherForActivityResult (androidx.activity-compose's
// Android AAR): the launcher starts the contract's intent with startActivityForResult, and the
// activity's onActivityResult hands the parsed result to the latest onResult.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

@Composable
fun <I, O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit,
): ManagedActivityResultLauncher<I, O> {
    // Needs LocalContext to be a ComponentActivity, else ClassCastException; the library uses
    // LocalActivityResultRegistryOwner instead.
    val activity = LocalContext.current as ComponentActivity
    val currentContract = rememberUpdatedState(contract)
    val currentOnResult = rememberUpdatedState(onResult)
    // Codes come from an in-memory counter; the library's registry saves its keys across
    // recreation.
    val launcher = remember { ManagedActivityResultLauncher(activity, activity.nextRequestCode(), currentContract) }
    DisposableEffect(launcher) {
        activity.resultHandlers[launcher.requestCode] = { resultCode, data ->
            currentOnResult.value(currentContract.value.parseResult(resultCode, data))
        }
        onDispose { activity.resultHandlers.remove(launcher.requestCode) }
    }
    return launcher
}

class ManagedActivityResultLauncher<I, O> internal constructor(
    private val activity: ComponentActivity,
    internal val requestCode: Int,
    private val contract: State<ActivityResultContract<I, O>>,
) {
    fun launch(input: I) {
        @Suppress("DEPRECATION")
        activity.startActivityForResult(contract.value.createIntent(activity, input), requestCode)
    }
}
