package id.flutter.sdk.core

/**
 * State of the TransportBackendDiscovery service. The service sends the constant's name in its
 * STATE_RESULT reply.
 */
enum class State {
    NotInitialized,
    Initializing,
    Initialized,
    Started,
    Stopped
}
