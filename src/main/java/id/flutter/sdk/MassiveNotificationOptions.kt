/*
 * Holds a notification's title, text and icon; construction throws IllegalArgumentException when
 * the title or text is blank.
 */
package id.flutter.sdk

import androidx.annotation.DrawableRes

data class MassiveNotificationOptions(
    val notificationTitle: String,
    val notificationText: String,
    @param:DrawableRes val iconDrawable: Int,
) {
    init {
        require(notificationTitle.isNotBlank())
        require(notificationText.isNotBlank())
    }
}
