package uk.co.beltebex.tripwire.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

private val Context.appDataStore: DataStore<Preferences> by preferencesDataStore(name = "tripwire")

/** The app's preferences store (one per process). */
fun getDataStore(context: Context): DataStore<Preferences> = context.applicationContext.appDataStore
