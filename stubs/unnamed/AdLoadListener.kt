// Stand-in for the outside ads library's load listener.
package unnamed

interface AdLoadListener {
    fun onLoaded()
    fun onFailed(adType: String)
}
