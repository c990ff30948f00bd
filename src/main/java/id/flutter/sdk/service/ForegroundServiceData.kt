package id.flutter.sdk.service

import id.flutter.sdk.MassiveNotificationOptions
import java.io.Serializable

/**
 * What the service needs to show its foreground notification. It travels as the intent extra
 * "FG_DATA", so it keeps only serializable values.
 */
class ForegroundServiceData(options: MassiveNotificationOptions) : Serializable {
    val notificationTitle: String = options.notificationTitle
    val notificationText: String = options.notificationText
    val iconDrawable: Int = options.iconDrawable
}
