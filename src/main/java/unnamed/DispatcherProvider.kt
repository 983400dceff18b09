/*
 * Names the coroutine contexts to use: Dispatchers.Default for background work and
 * Dispatchers.Main for UI work.
 */
package unnamed

import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.CoroutineContext

object DispatcherProvider {
    @JvmStatic
    fun background(): CoroutineContext = Dispatchers.Default

    @JvmStatic
    fun main(): CoroutineContext = Dispatchers.Main
}
