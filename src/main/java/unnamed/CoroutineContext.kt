package unnamed

/**
 * 可索引的元素集合，和集合及映射类似。
 * 可索引集合的元素是此类型的实例，即
 * 它是 [Element] 的超类型。
 *
 * 上下文可以通过 `+` 运算符进行组合。
 */
interface CoroutineContext {

    /**
     * 返回此上下文中具有给定 [key] 的元素，没有则返回 null。
     */
    operator fun <E : Element> get(key: Key<E>): E?

    /**
     * 从 [initial] 开始，用 [operation] 依次累积此上下文中的元素。
     */
    fun <R> fold(initial: R, operation: (R, Element) -> R): R

    /**
     * 返回包含此上下文和 [context] 中元素的上下文，
     * 此上下文中与 [context] 中键相同的元素将被丢弃。
     */
    operator fun plus(context: CoroutineContext): CoroutineContext =
        if (context === EmptyContext) this else context.fold(this, PlusOperation)

    /**
     * 返回一个上下文，该上下文包含此上下文中的元素，
     * 不包含指定键的元素。
     */
    fun minusKey(key: Key<*>): CoroutineContext

    /**
     * [CoroutineContext] 中的键。
     *
     * @param E 此键可以访问的 [Element] 的类型。
     */
    interface Key<E : Element>

    /**
     * 此上下文层次结构中的单个协程上下文元素。
     */
    interface Element : CoroutineContext {
        /**
         * 此元素的键。
         */
        val key: Key<*>

        /**
         * The unchecked cast relies on a Key<E> only ever being the key of elements of type E, so
         * a matching key implies the element is an E.
         */
        @Suppress("UNCHECKED_CAST")
        override operator fun <E : Element> get(key: Key<E>): E? =
            if (this.key == key) this as E else null

        override fun <R> fold(initial: R, operation: (R, Element) -> R): R =
            operation(initial, this)

        /**
         * A lone element minus its own key becomes EmptyContext, which plus and PlusOperation
         * detect by identity (===).
         */
        override fun minusKey(key: Key<*>): CoroutineContext =
            if (this.key == key) EmptyContext else this
    }
}
