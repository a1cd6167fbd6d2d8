package com.milato.eyespy.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * File name of the preferences DataStore that holds saved app state.
 */
private const val APP_STATE_DATASTORE = "eyespy_app_state"

/**
 * The top-level delegate gives one DataStore per process for this file, and DataStore does not
 * allow two active instances on the same file.
 */
private val Context.appStateDataStore: DataStore<Preferences> by preferencesDataStore(name = APP_STATE_DATASTORE)
