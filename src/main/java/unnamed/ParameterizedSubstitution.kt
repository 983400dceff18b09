/*
 * Substitutes type parameters by position: get maps a type declared by a TypeParameter to
 * arguments[index], and isEmpty reports whether arguments has no entries.
 */
package unnamed

class ParameterizedSubstitution(
    val parameters: Array<TypeParameter>, val arguments: Array<TypeProjection>,
    isApproximate: Boolean = false
) : TypeSubstitution() {
    private val approximate: Boolean = isApproximate

    init {
        assert(parameters.size == arguments.size)
    }

    constructor(parameters: List<TypeParameter>, argumentsList: List<TypeProjection>) : this(
        parameters.toTypedArray(), argumentsList.toTypedArray(), false
    )


    override operator fun get(key: KotlinType): TypeProjection? {
        val parameter = key.unwrap().declarationDescriptor as? TypeParameter ?: return null
        val index = parameter.index
        // Returns null when the index is past the end of parameters or when that slot holds a
        // parameter with a different type constructor.
        if (index >= parameters.size || parameters[index].typeConstructor != parameter.typeConstructor) return null

        return arguments[index]
    }

    override fun isEmpty(): Boolean = arguments.isEmpty()

    override fun isApproximate() = approximate
}
