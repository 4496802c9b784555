// Stands in for androidx.lifecycle.AndroidViewModel (lifecycle-viewmodel's Android AAR): a
// ViewModel that holds the Application. ViewModel itself is the served lifecycle-viewmodel-desktop.
package androidx.lifecycle

import android.app.Application

open class AndroidViewModel(private val application: Application) : ViewModel() {
    @Suppress("UNCHECKED_CAST")
    fun <T : Application> getApplication(): T = application as T
}
