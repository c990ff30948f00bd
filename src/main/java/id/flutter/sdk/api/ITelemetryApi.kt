package id.flutter.sdk.api

import id.flutter.sdk.model.TelemetryInputModel
import id.flutter.sdk.model.TelemetryPingData
import id.flutter.sdk.model.TelemetryPingInputModel

interface ITelemetryApi {
    fun sendPing(source: String, data: TelemetryPingInputModel): Result<TelemetryPingData>

    fun sendTelemetry(source: String, data: TelemetryInputModel): Result<Unit>
}
