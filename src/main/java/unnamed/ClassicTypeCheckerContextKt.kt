/*
 * Builds a ClassicTypeCheckerContext from the given flags and components, using defaults for all
 * but the error-type flag.
 */
package unnamed

fun createClassicTypeCheckerContext(
    errorTypeEqualsToAnything: Boolean, stubTypeEqualsToAnything: Boolean = true,
    typeSystemContext: TypeSystemContext = ClassicTypeSystemContexts,
    kotlinTypePreparator: KotlinTypePreparator = KotlinTypePreparator.Default,
    kotlinTypeRefiner: KotlinTypeRefiner = KotlinTypeRefiner.Default,
) = ClassicTypeCheckerContext(
    errorTypeEqualsToAnything, stubTypeEqualsToAnything, true,
    typeSystemContext, kotlinTypePreparator, kotlinTypeRefiner
)
