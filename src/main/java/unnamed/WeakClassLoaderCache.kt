@file:JvmName("WeakClassLoaderCache")

package unnamed

import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap

// Scopes are held weakly so that unused class loaders can be collected.
@JvmField
val instanceCache: ConcurrentMap<ClassLoaderKey, WeakReference<ClassLoaderScope>> = ConcurrentHashMap()

/**
 * Returns one shared scope per resolved class loader and makes a new one when the cached scope was
 * collected.
 */
fun Class<*>.getScope(): ClassLoaderScope {
    val loader = ClassLoaderResolver.resolve(this)
    val key = ClassLoaderKey(loader)
    val cached = instanceCache[key]
    if (cached != null) {
        cached.get()?.let { return it }
        // Two-argument remove leaves alone an entry another thread has already replaced.
        instanceCache.remove(key, cached)
    }
    val scope = ClassLoaderScope.create(loader)
    try {
        // Retries only while the stored scope is collected; a live scope from another thread wins.
        while (true) {
            val previous = instanceCache.putIfAbsent(key, WeakReference(scope)) ?: return scope
            previous.get()?.let { return it }
            instanceCache.remove(key, previous)
        }
    } finally {
        // Drop the key's strong reference to the class loader
        key.strongRef = null
    }
}
