// Stand-in for the Firebase Android SDK's app entry points (com.google.firebase:firebase-common), which no
// registry here serves. Only the members this project calls. All Firebase state (Firestore documents, Auth
// accounts) lives in memory in this process; it starts from the seed file stubs/firebase-seed.json.
package com.google.firebase

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** The Kotlin entry point that `Firebase.firestore`, `Firebase.auth` and `Firebase.functions` extend. */
object Firebase {
    val app: FirebaseApp get() = FirebaseApp.getInstance()
}

/** Options of an app; the stand-in has no project settings to hold beyond an id. */
data class FirebaseOptions(val projectId: String = "stand-in")

open class FirebaseException(message: String?, cause: Throwable? = null) : Exception(message, cause)

class FirebaseApp private constructor(val name: String, val options: FirebaseOptions) {

    companion object {
        const val DEFAULT_APP_NAME = "[DEFAULT]"
        private val apps = LinkedHashMap<String, FirebaseApp>()

        @JvmStatic
        fun getInstance(): FirebaseApp = getInstance(DEFAULT_APP_NAME)

        @JvmStatic
        fun getInstance(name: String): FirebaseApp = synchronized(apps) {
            apps.getOrPut(name) { FirebaseApp(name, FirebaseOptions()) }
        }

        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp = getInstance()

        /** A named app shares the stores of the default one; its Auth has a signed-in user of its own. */
        @JvmStatic
        fun initializeApp(context: Context, options: FirebaseOptions, name: String): FirebaseApp = synchronized(apps) {
            apps.getOrPut(name) { FirebaseApp(name, options) }
        }

        /** Drops every app, all documents and accounts, then loads the seed again. */
        @JvmStatic
        fun clearInstancesForTest() {
            synchronized(apps) { apps.clear() }
            StandInBackend.reset()
        }
    }

    /** The application context, which the SDK records at start-up: here the running application. */
    val applicationContext: Context
        get() = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context

    internal val services = HashMap<String, Any>()

    internal inline fun <reified T : Any> service(key: String, create: () -> T): T =
        synchronized(services) { services.getOrPut(key, create) as T }

    fun delete() {
        synchronized(apps) { apps.remove(name) }
    }
}

/** The process-wide in-memory backend behind every Firebase service of the stand-in. */
object StandInBackend {
    val lock = Any()

    /** Auth accounts by uid. */
    val accounts = LinkedHashMap<String, Account>()

    /** Firestore documents: collection path -> (document id -> fields). */
    val collections = HashMap<String, LinkedHashMap<String, HashMap<String, Any?>>>()

    private val resetHooks = mutableListOf<() -> Unit>()

    class Account(
        val uid: String,
        var email: String,
        var password: String,
        var displayName: String? = null,
        var phoneNumber: String? = null,
        var emailVerified: Boolean = false,
        var verificationSent: Boolean = false,
        var claims: Map<String, Any> = emptyMap(),
    )

    init {
        loadSeed()
    }

    fun onReset(hook: () -> Unit) = synchronized(lock) { resetHooks += hook }

    fun reset() {
        val hooks = synchronized(lock) {
            accounts.clear()
            collections.clear()
            loadSeed()
            resetHooks.toList()
        }
        hooks.forEach { it() }
    }

    fun accountByEmail(email: String): Account? =
        accounts.values.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }

    private fun loadSeed() {
        val text = StandInBackend::class.java.classLoader
            ?.getResourceAsStream("firebase-seed.json")?.bufferedReader()?.use { it.readText() } ?: return
        val seed = JSONObject(text)
        val auth = seed.optJSONArray("auth") ?: JSONArray()
        for (i in 0 until auth.length()) {
            val a = auth.getJSONObject(i)
            val claims = a.optJSONObject("claims")?.let { toValue(it) as Map<*, *> }
            accounts[a.getString("uid")] = Account(
                uid = a.getString("uid"),
                email = a.getString("email"),
                password = a.getString("password"),
                displayName = a.optString("displayName").ifBlank { null },
                emailVerified = a.optBoolean("emailVerified"),
                claims = claims?.entries?.associate { it.key.toString() to it.value!! } ?: emptyMap(),
            )
        }
        val store = seed.optJSONObject("firestore") ?: JSONObject()
        for (collection in store.keys()) {
            val docs = store.getJSONObject(collection)
            for (id in docs.keys()) {
                @Suppress("UNCHECKED_CAST")
                collections.getOrPut(collection) { LinkedHashMap() }[id] =
                    HashMap(toValue(docs.getJSONObject(id)) as Map<String, Any?>)
            }
        }
    }

    private fun toValue(json: Any?): Any? = when (json) {
        JSONObject.NULL, null -> null
        is JSONObject -> json.keys().asSequence().associateWith { toValue(json.get(it)) }
        is JSONArray -> (0 until json.length()).map { toValue(json.get(it)) }
        is Int -> json.toLong()
        else -> json
    }
}
