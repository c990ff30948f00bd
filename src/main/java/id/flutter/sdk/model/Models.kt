package id.flutter.sdk.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RemoteConfig(val uid: String)

@JsonClass(generateAdapter = true)
data class TelemetryPingInputModel(val uid: String)

/**
 * traffic is the total the backend has counted for the uid, in bytes.
 */
@JsonClass(generateAdapter = true)
data class TelemetryPingData(val traffic: Long)

@JsonClass(generateAdapter = true)
data class TelemetryInputModel(val uid: String, val state: String)
