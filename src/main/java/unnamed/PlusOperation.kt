/*
 * Performs one folding step of CoroutineContext.plus: it adds a single element to the accumulated
 * context and drops any element that has the same key.
 */
package unnamed

internal object PlusOperation :
    Function2<CoroutineContext, CoroutineContext.Element, CoroutineContext> {

    /**
     * The element under ContinuationKey is taken out and wrapped back in as the outermost part, so
     * it stays last after every addition.
     */
    override operator fun invoke(
        acc: CoroutineContext, element: CoroutineContext.Element
    ): CoroutineContext = acc.minusKey(element.key).let { removed ->
        if (removed === EmptyContext) element
        else removed[ContinuationKey]?.let { interceptor ->
            // 保持拦截器位于最后，以便快速获取
            removed.minusKey(ContinuationKey).let { left ->
                if (left === EmptyContext) CombinedContext(element, interceptor)
                else CombinedContext(CombinedContext(left, element), interceptor)
            }
        } ?: CombinedContext(removed, element)
    }
}
