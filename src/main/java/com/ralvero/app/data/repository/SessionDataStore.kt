package com.ralvero.app.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** The signed-in session's preferences (user id, role, remote user id) that AuthRepository keeps. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "qcm_session")
