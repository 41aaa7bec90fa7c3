// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore), which no registry here serves: an
// in-memory document store with only the members this project calls. Writes really filter, merge, batch and
// notify snapshot listeners; values are stored as Firestore stores them (whole numbers as Long, Float as Double).
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseException
import com.google.firebase.StandInBackend

val Firebase.firestore: FirebaseFirestore get() = FirebaseFirestore.getInstance()

fun firestoreSettings(init: FirebaseFirestoreSettings.Builder.() -> Unit): FirebaseFirestoreSettings =
    FirebaseFirestoreSettings.Builder().apply(init).build()

interface LocalCacheSettings

class MemoryCacheSettings private constructor() : LocalCacheSettings {
    class Builder {
        fun build(): MemoryCacheSettings = MemoryCacheSettings()
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}

class FirebaseFirestoreSettings private constructor(val cacheSettings: LocalCacheSettings?) {
    class Builder {
        private var cache: LocalCacheSettings? = null
        fun setLocalCacheSettings(settings: LocalCacheSettings): Builder = apply { cache = settings }
        fun build(): FirebaseFirestoreSettings = FirebaseFirestoreSettings(cache)
    }
}

class FirebaseFirestoreException(message: String, val code: Code) : FirebaseException(message) {
    enum class Code { NOT_FOUND, INVALID_ARGUMENT, ABORTED }
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

class SetOptions private constructor(internal val merge: Boolean) {
    companion object {
        @JvmStatic
        fun merge(): SetOptions = SetOptions(true)
    }
}

class FirebaseFirestore private constructor() {
    var firestoreSettings: FirebaseFirestoreSettings = FirebaseFirestoreSettings.Builder().build()

    /**
     * Paths are not checked here, whereas Firestore throws IllegalArgumentException for a
     * collection path with an even number of segments.
     */
    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, collectionPath)

    fun batch(): WriteBatch = WriteBatch(this)

    companion object {
        @JvmStatic
        fun getInstance(): FirebaseFirestore = getInstance(FirebaseApp.getInstance())

        @JvmStatic
        fun getInstance(app: FirebaseApp): FirebaseFirestore = app.service("firestore") { FirebaseFirestore() }
    }
}

open class Query internal constructor(
    val firestore: FirebaseFirestore,
    internal val path: String,
    private val filters: List<Pair<String, Any?>>,
) {
    fun whereEqualTo(field: String, value: Any?): Query = Query(firestore, path, filters + (field to value))

    /**
     * Results come in the insertion order of the backing map, and the Task is already complete;
     * Firestore orders results by document id and completes the Task asynchronously.
     */
    fun get(): Task<QuerySnapshot> = Tasks.forResult(Store.query(path) { matches(it) }.toSnapshot(this))

    /**
     * The first snapshot is delivered inside this call and later ones synchronously on the thread
     * that commits a write, never with an error or metadata, whereas Firestore delivers on the
     * main thread by default.
     */
    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        Store.listen(path, null, { Store.query(path) { matches(it) } }) { listener.onEvent(it.toSnapshot(this), null) }

    internal fun matches(data: Map<String, Any?>): Boolean = filters.all { (field, value) ->
        val (present, stored) = Store.read(data, field)
        present && stored == Store.normalize(value)
    }

    private fun List<Pair<String, Map<String, Any?>>>.toSnapshot(query: Query) =
        QuerySnapshot(map { (id, data) -> DocumentSnapshot(DocumentReference(query.firestore, query.path, id), data) })
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) :
    Query(firestore, path, emptyList()) {
    val id: String get() = path.substringAfterLast('/')

    fun document(documentPath: String): DocumentReference = DocumentReference(firestore, path, documentPath)

    fun document(): DocumentReference = document(java.util.UUID.randomUUID().toString().replace("-", "").take(20))
}

class DocumentReference internal constructor(
    val firestore: FirebaseFirestore,
    internal val collectionPath: String,
    val id: String,
) {
    val path: String get() = "$collectionPath/$id"

    fun collection(collectionPath: String): CollectionReference = CollectionReference(firestore, "$path/$collectionPath")

    /**
     * The Task is already complete here, unlike Firestore, which completes it after reading the
     * cache or server.
     */
    fun get(): Task<DocumentSnapshot> = Tasks.forResult(snapshot())

    fun set(data: Any): Task<Void> = taskOf { Store.commit(listOf(Write.Set(this, data.asFields(), merge = false))) }

    fun set(data: Any, options: SetOptions): Task<Void> =
        taskOf { Store.commit(listOf(Write.Set(this, data.asFields(), options.merge))) }

    fun update(data: Map<String, Any?>): Task<Void> = taskOf { Store.commit(listOf(Write.Update(this, data))) }

    fun update(field: String, value: Any?, vararg moreFieldsAndValues: Any?): Task<Void> =
        update(pairs(field, value, moreFieldsAndValues))

    fun delete(): Task<Void> = taskOf { Store.commit(listOf(Write.Delete(this))) }

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        Store.listen(collectionPath, id, { Store.document(collectionPath, id) }) {
            listener.onEvent(DocumentSnapshot(this, it), null)
        }

    internal fun snapshot() = DocumentSnapshot(this, Store.document(collectionPath, id))

    override fun equals(other: Any?) = other is DocumentReference && other.path == path
    override fun hashCode() = path.hashCode()
}

open class DocumentSnapshot internal constructor(
    val reference: DocumentReference,
    private val fields: Map<String, Any?>?,
) {
    val id: String get() = reference.id

    @Suppress("UNCHECKED_CAST")
    val data: Map<String, Any>? get() = fields?.let { Store.copy(it) as Map<String, Any> }

    fun exists(): Boolean = fields != null

    fun contains(field: String): Boolean = fields != null && Store.read(fields, field).first

    fun get(field: String): Any? = fields?.let { Store.copy(Store.read(it, field).second) }

    fun getString(field: String): String? = typed(field)

    fun getBoolean(field: String): Boolean? = typed(field)

    fun getLong(field: String): Long? = (get(field) as Number?)?.toLong()

    fun getDouble(field: String): Double? = (get(field) as Number?)?.toDouble()

    private inline fun <reified T> typed(field: String): T? = when (val value = get(field)) {
        null -> null
        is T -> value
        else -> throw RuntimeException("Field '$field' is not a ${T::class.java.name}")
    }
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) : Iterable<DocumentSnapshot> {
    val isEmpty: Boolean get() = documents.isEmpty()
    fun size(): Int = documents.size
    override fun iterator(): Iterator<DocumentSnapshot> = documents.iterator()
}

class WriteBatch internal constructor(private val firestore: FirebaseFirestore) {
    private val writes = mutableListOf<Write>()
    private var committed = false

    fun set(documentRef: DocumentReference, data: Any): WriteBatch = add(Write.Set(documentRef, data.asFields(), false))

    fun set(documentRef: DocumentReference, data: Any, options: SetOptions): WriteBatch =
        add(Write.Set(documentRef, data.asFields(), options.merge))

    fun update(documentRef: DocumentReference, data: Map<String, Any?>): WriteBatch = add(Write.Update(documentRef, data))

    fun update(documentRef: DocumentReference, field: String, value: Any?, vararg moreFieldsAndValues: Any?): WriteBatch =
        add(Write.Update(documentRef, pairs(field, value, moreFieldsAndValues)))

    fun delete(documentRef: DocumentReference): WriteBatch = add(Write.Delete(documentRef))

    /** Applies every write together, or none when one of them fails. */
    fun commit(): Task<Void> {
        check(!committed) { "A write batch can no longer be used after commit() has been called." }
        committed = true
        return taskOf { Store.commit(writes) }
    }

    private fun add(write: Write) = apply {
        check(!committed) { "A write batch can no longer be used after commit() has been called." }
        writes += write
    }
}

internal sealed class Write(val ref: DocumentReference) {
    class Set(ref: DocumentReference, val data: Map<String, Any?>, val merge: Boolean) : Write(ref)
    class Update(ref: DocumentReference, val data: Map<String, Any?>) : Write(ref)
    class Delete(ref: DocumentReference) : Write(ref)
}

private fun taskOf(block: () -> Unit): Task<Void> = try {
    block()
    Tasks.forResult(null)
} catch (e: FirebaseFirestoreException) {
    Tasks.forException(e)
}

private fun pairs(field: String, value: Any?, more: Array<out Any?>): Map<String, Any?> {
    val map = linkedMapOf(field to value)
    for (i in more.indices step 2) map[more[i] as String] = more.getOrNull(i + 1)
    return map
}

/**
 * Only maps can be written here; Firestore also serializes custom objects through their public
 * fields or getters, which this throws IllegalArgumentException for.
 */
@Suppress("UNCHECKED_CAST")
private fun Any.asFields(): Map<String, Any?> = this as? Map<String, Any?>
    ?: throw IllegalArgumentException("The stand-in stores maps only, got ${this::class.java.name}")

/** The documents and listeners, kept in [StandInBackend.collections] under its lock. */
internal object Store {
    private class Listener(
        val collection: String,
        val docId: String?,
        val compute: () -> Any?,
        val deliver: (Any?) -> Unit,
    ) {
        var last: Any? = Unit
        var removed = false
    }

    private val listeners = mutableListOf<Listener>()

    init {
        StandInBackend.onReset { synchronized(StandInBackend.lock) { listeners.clear() } }
    }

    fun document(collection: String, id: String): Map<String, Any?>? = synchronized(StandInBackend.lock) {
        StandInBackend.collections[collection]?.get(id)?.let { copy(it) }
    }

    fun query(collection: String, filter: (Map<String, Any?>) -> Boolean): List<Pair<String, Map<String, Any?>>> =
        synchronized(StandInBackend.lock) {
            StandInBackend.collections[collection].orEmpty().filter { filter(it.value) }.map { it.key to copy(it.value) }
        }

    /** Adds a listener and delivers the current state to it at once, as Firestore does. */
    fun <T> listen(collection: String, docId: String?, compute: () -> T, deliver: (T) -> Unit): ListenerRegistration {
        @Suppress("UNCHECKED_CAST")
        val listener = Listener(collection, docId, compute) { deliver(it as T) }
        synchronized(StandInBackend.lock) { listeners += listener }
        notify(listOf(listener))
        return ListenerRegistration {
            synchronized(StandInBackend.lock) {
                listener.removed = true
                listeners -= listener
            }
        }
    }

    fun commit(writes: List<Write>) {
        val touched = synchronized(StandInBackend.lock) {
            val pending = HashMap<String, HashMap<String, Any?>?>()
            fun current(ref: DocumentReference) =
                if (ref.path in pending) pending[ref.path] else StandInBackend.collections[ref.collectionPath]?.get(ref.id)
            for (write in writes) {
                val ref = write.ref
                pending[ref.path] = when (write) {
                    is Write.Set -> {
                        val base = if (write.merge) current(ref)?.let { HashMap(it) } ?: HashMap() else HashMap()
                        write.data.forEach { (k, v) -> merge(base, k, normalize(v)) }
                        base
                    }
                    is Write.Update -> {
                        val base = current(ref)?.let { HashMap(it) } ?: throw FirebaseFirestoreException(
                            "NOT_FOUND: No document to update: ${ref.path}", FirebaseFirestoreException.Code.NOT_FOUND,
                        )
                        write.data.forEach { (k, v) -> setPath(base, k.split('.'), normalize(v)) }
                        base
                    }
                    is Write.Delete -> null
                }
            }
            val refs = writes.map { it.ref }.distinctBy { it.path }
            for (ref in refs) {
                val docs = StandInBackend.collections.getOrPut(ref.collectionPath) { LinkedHashMap() }
                val doc = pending[ref.path]
                if (doc == null) docs.remove(ref.id) else docs[ref.id] = doc
            }
            listeners.filter { l -> refs.any { it.collectionPath == l.collection && (l.docId == null || l.docId == it.id) } }
        }
        notify(touched)
    }

    /** Delivers a listener's current result unless it is the one it was given last. */
    private fun notify(targets: List<Listener>) {
        for (listener in targets) {
            val state = synchronized(StandInBackend.lock) {
                if (listener.removed) return@synchronized Unit
                val now = listener.compute()
                if (now == listener.last) Unit else now.also { listener.last = it }
            }
            if (state != Unit) listener.deliver(state)
        }
    }

    private fun merge(target: HashMap<String, Any?>, key: String, value: Any?) {
        val existing = target[key]
        if (value is Map<*, *> && existing is Map<*, *>) {
            @Suppress("UNCHECKED_CAST")
            val nested = HashMap(existing as Map<String, Any?>)
            value.forEach { (k, v) -> merge(nested, k as String, v) }
            target[key] = nested
        } else {
            target[key] = value
        }
    }

    private fun setPath(target: HashMap<String, Any?>, keys: List<String>, value: Any?) {
        if (keys.size == 1) {
            target[keys[0]] = value
            return
        }
        @Suppress("UNCHECKED_CAST")
        val nested = (target[keys[0]] as? Map<String, Any?>)?.let { HashMap(it) } ?: HashMap()
        setPath(nested, keys.drop(1), value)
        target[keys[0]] = nested
    }

    /** A field by dotted path: whether it is present, and its value. */
    fun read(data: Map<String, Any?>, field: String): Pair<Boolean, Any?> {
        var node: Any? = data
        for (key in field.split('.')) {
            val map = node as? Map<*, *> ?: return false to null
            if (!map.containsKey(key)) return false to null
            node = map[key]
        }
        return true to node
    }

    /** What Firestore stores for a value: whole numbers as Long, Float as Double, maps and lists copied. */
    fun normalize(value: Any?): Any? = when (value) {
        is Int -> value.toLong()
        is Short -> value.toLong()
        is Byte -> value.toLong()
        is Float -> value.toDouble()
        is Map<*, *> -> value.entries.associateTo(HashMap<String, Any?>()) { it.key as String to normalize(it.value) }
        is Collection<*> -> value.map { normalize(it) }
        is Array<*> -> value.map { normalize(it) }
        is Enum<*> -> value.name
        // A java.util.Date is stored and read back as a Date here, while Firestore stores it as a
        // timestamp and returns com.google.firebase.Timestamp from get().
        null, is Long, is Double, is Boolean, is String, is java.util.Date -> value
        else -> throw IllegalArgumentException("Unsupported value type: ${value::class.java.name}")
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> copy(value: T): T = when (value) {
        is Map<*, *> -> value.entries.associateTo(LinkedHashMap<String, Any?>()) { it.key as String to copy(it.value) } as T
        is List<*> -> value.map { copy(it) } as T
        else -> value
    }
}
