package id.flutter.sdk.api

import id.flutter.sdk.model.RemoteConfig

interface ISdkApi {
    fun fetchConfig(apiToken: String, body: Map<String, Any>): Result<RemoteConfig>
}
