/*
 * A ResultProvider that also maps one P1 input to an R.
 */
package unnamed

interface UnaryTransform<P1, out R> : ResultProvider<R> {
    fun transform(input: P1): R
}
