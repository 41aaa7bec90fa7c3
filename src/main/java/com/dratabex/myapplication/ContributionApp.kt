/*
 * Sets up the Firestore client once when the app process starts, so every later Firestore access
 * in the app uses this configuration.
 */
package com.dratabex.myapplication

import android.app.Application
import com.google.firebase.Firebase
import com.google.firebase.firestore.MemoryCacheSettings
import com.google.firebase.firestore.firestore
import com.google.firebase.firestore.firestoreSettings

class ContributionApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Use in-memory Firestore cache instead of the default on-disk cache.
        val settings = firestoreSettings {
            setLocalCacheSettings(MemoryCacheSettings.newBuilder().build())
        }
        // Firestore settings must be assigned before the instance is otherwise used, which is why
        // this runs in Application.onCreate.
        Firebase.firestore.firestoreSettings = settings
    }
}
