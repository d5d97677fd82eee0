/*
 * Creates one DefaultDataRepository per ViewModel instance, built from the application context
 * rather than the given context.
 */
package kr.co.melvadex.work

import android.content.Context
import androidx.lifecycle.ViewModel
import kr.co.melvadex.work.data.DefaultDataRepository

internal class AppRepositoryViewModel(context: Context) : ViewModel() {
    val repository: DefaultDataRepository = DefaultDataRepository(context.applicationContext)
}
