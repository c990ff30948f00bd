package id.flutter.sdk.service

import id.flutter.sdk.core.State

interface IServiceController {
    fun isRunning(): Result<Boolean>

    suspend fun getState(): Result<State>

    suspend fun start(apiToken: String): Result<Unit>

    fun makeBoundServiceStarted(data: ForegroundServiceData?): Result<Unit>

    fun stop(): Result<Unit>

    fun cancelPending()
}
