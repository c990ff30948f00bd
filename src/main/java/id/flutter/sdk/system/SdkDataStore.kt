package id.flutter.sdk.system

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The SDK's persisted values. One DataStore per process, so init only creates it once.
 */
object SdkDataStore {
    private val TRAFFIC = longPreferencesKey("traffic")
    private var mDataStore: DataStore<Preferences>? = null

    @Synchronized
    fun init(context: Context) {
        if (mDataStore == null) {
            val file = File(context.applicationContext.filesDir, "datastore/massive_sdk.preferences_pb")
            mDataStore = PreferenceDataStoreFactory.create { file }
        }
    }

    /**
     * The traffic total the backend last reported, 0 before the first report.
     */
    fun getTraffic(): Flow<Long> = mDataStore!!.data.map { it[TRAFFIC] ?: 0L }

    suspend fun setTraffic(traffic: Long) {
        mDataStore!!.edit { it[TRAFFIC] = traffic }
    }
}
