package id.flutter.sdk

data class MassiveOptions(
    val serviceType: MassiveServiceType = MassiveServiceType.Background,
    val notificationOptions: MassiveNotificationOptions? = null,
) {
    init {
        // A foreground service needs a notification to show
        if (serviceType == MassiveServiceType.Foreground) {
            // Throws IllegalArgumentException, so Foreground without notification options can
            // never be constructed; Background may omit them.
            require(notificationOptions != null)
        }
    }
}
