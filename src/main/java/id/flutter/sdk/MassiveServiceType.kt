/*
 * Two service modes; MassiveOptions requires notification options whenever Foreground is chosen.
 */
package id.flutter.sdk

enum class MassiveServiceType {
    Background,
    Foreground,
}
