package unnamed

/**
 * A module of the app, as listed by AppConfigProvider.appModules().
 */
class AppModule
