/*
 * Replacement servers, stand-in (stubs/): starts the stand-ins of the app's servers on the shared
 * HTTPS front: the backend, the smart-code API, the sign-in server, the map services and the app
 * store's page.
 */
package vn.tormerel.stubs

object AppServers {
    /** Loads a fresh backend store, adds the routes, and returns the base URL of the setting. */
    fun start(): String {
        BackendServer.install()
        SmartCodeServer.install()
        SignInServer.install()
        MapServicesServer.install()
        StoreServer.install()
        return StubServer.start()
    }
}
