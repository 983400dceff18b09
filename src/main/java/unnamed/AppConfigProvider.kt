/*
 * Five queries an application answers: its module list, two ids, a feature flag and a tag.
 */
package unnamed

/**
 * What an application tells BaseApplication about itself.
 */
interface AppConfigProvider {
    fun appModules(): MutableList<AppModule>

    fun categoryId(): Int

    fun isFeatureEnabled(): Boolean

    fun typeId(): Int

    fun appTag(): String
}
