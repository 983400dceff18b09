package unnamed

class ModuleProvider private constructor() {
    fun createModule(): AppModule = AppModule()

    companion object {
        private val instance = ModuleProvider()

        @JvmStatic
        fun getInstance(): ModuleProvider = instance
    }
}
