package uk.co.beltebex.tripwire.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStoreFile
import java.util.WeakHashMap

private val stores = WeakHashMap<Context, DataStore<Preferences>>()

/** The app's preferences store: one for the application, however often it is asked for. */
fun getDataStore(context: Context): DataStore<Preferences> = synchronized(stores) {
    val app = context.applicationContext
    // Keyed by application context, so every caller shares one DataStore. Two active stores on the
    // same file would fail.
    stores.getOrPut(app) { PreferenceDataStoreFactory.create { app.preferencesDataStoreFile("tripwire") } }
}
