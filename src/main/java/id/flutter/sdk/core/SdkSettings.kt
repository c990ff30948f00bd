package id.flutter.sdk.core

/**
 * Settings the host sets before it starts the SDK. baseUrl is the backend that the service and
 * the worker call; it defaults to the system property "massive.baseUrl".
 */
object SdkSettings {
    @Volatile
    var baseUrl: String = System.getProperty("massive.baseUrl", "http://localhost:8080/")
}
