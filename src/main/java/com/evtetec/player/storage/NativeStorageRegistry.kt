/*
 * Keeps up to eight per-namespace AssetStorage instances that share one download worker thread,
 * and checks disk use against a single free-space budget across all of them. Commands run on a
 * separate control queue and carry an epoch. A task runs only if its epoch is still current and
 * the registry has not stopped when it executes; otherwise its stale callback runs instead.
 * Resetting or shutting down invalidates the epoch and queues cleanup of leases and jobs up to the
 * old epoch.
 */
package com.evtetec.player.storage

import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class NativeStorageRegistry(private val filesDir: File, private val availableSpace: () -> Long, private val transport: HttpTransport, private val directorySync: DirectorySync = DirectorySync {}, private val files: StorageFileAccess = JvmStorageFileAccess(filesDir)) {
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "evtetec-native-download").apply { isDaemon = true } }
    private val control = StorageControlQueue(Executors.newSingleThreadExecutor { Thread(it, "evtetec-storage-control").apply { isDaemon = true } })
    private val epoch = StorageEpoch()
    private val stopped = AtomicBoolean(false)
    private val stores = linkedMapOf<String, AssetStorage>()
    fun currentEpoch() = epoch.current()
    fun isCurrent(candidate: Long) = !stopped.get() && epoch.isCurrent(candidate)
    // Returns false without queueing once stopped. The epoch is checked again on the control
    // thread, because a reset can land between queueing and running.
    fun submit(candidate: Long, stale: () -> Unit = {}, task: () -> Unit) = !stopped.get() && control.submit { if (isCurrent(candidate)) task() else stale() }
    fun resetEpoch() { val old = epoch.invalidate(); control.submit { cleanupThrough(old) } }
    @Synchronized private fun cleanupThrough(old: Long) { stores.values.forEach { it.releaseThrough(old); it.cancelThrough(old) } }
    @Synchronized fun storage(namespace: String): AssetStorage {
        require(StorageValidation.sha(namespace)) { "invalid namespace" }
        return stores[namespace] ?: run {
            // The ninth distinct namespace fails with a retryable BUSY error. Namespaces that
            // already exist are still returned.
            if (stores.size >= 8) throw StorageCommandFailure("BUSY", "Too many media namespaces", true)
            AssetStorage(filesDir, namespace, availableSpace, transport, directorySync, worker, files).also { stores[namespace] = it }
        }
    }
    @Synchronized fun ensure(namespace: String, sha: String, size: Long, mime: String, url: String, generation: Long): String {
        val storage = storage(namespace)
        // A job already running for this sha, size and generation is returned as it is, and the
        // budget check is skipped.
        storage.activeJobId(sha, size, generation)?.let { return it }
        val asset = storage.hasMany(listOf(sha)).single()
        if (!asset.ready) {
            // Free space minus the fixed reserve and what every namespace has already reserved
            val reserved = stores.values.sumOf { it.stat().reservedBytes }
            // Example: 3 GiB available, a 1 GiB fixed reserve and 1.5 GiB reserved elsewhere leave
            // a 0.5 GiB budget. A 1 GiB asset with 0.75 GiB already on disk needs 0.25 GiB, so it
            // passes, since 1024 more bytes still remain.
            val budget = (availableSpace().coerceAtLeast(0) - RESERVE_BYTES - reserved).coerceAtLeast(0)
            val need = (size - asset.partialBytes).coerceAtLeast(0)
            if (need > budget || METADATA_ALLOWANCE_BYTES > budget - need) throw StorageCommandFailure("DISK_FULL", "Insufficient media budget", true)
        }
        return storage.ensure(sha, size, mime, url, generation)
    }
    // An unknown namespace reports true, as if there were nothing to release or cancel.
    @Synchronized fun release(namespace: String, leaseId: String) = require(StorageValidation.sha(namespace)).let { stores[namespace]?.release(leaseId) ?: true }
    @Synchronized fun cancel(namespace: String, jobId: String) = require(StorageValidation.sha(namespace)).let { stores[namespace]?.cancel(jobId) ?: true }
    @Synchronized internal fun namespaceCount() = stores.size
    @Synchronized fun findLease(id: String, sha: String): Pair<AssetStorage, AssetLease>? = stores.values
        .firstNotNullOfOrNull { store -> store.lease(id, sha)?.let { if (isCurrent(it.epoch)) it else null }?.let { store to it } }
    @Synchronized fun leaseMiss(id: String, sha: String): String {
        val current = epoch.current()
        val known = stores.values.firstNotNullOfOrNull { it.leaseRecord(id) }
            ?: return "no lease $id in ${stores.size} stores, epoch $current"
        return when {
            known.sha != sha -> "lease is for ${known.sha.take(8)}"
            !isCurrent(known.epoch) -> "lease epoch ${known.epoch}, current $current${if (stopped.get()) ", stopped" else ""}"
            else -> "object is not valid"
        }
    }
    @Synchronized fun stat(namespace: String): StorageStats {
        val stats = storage(namespace).stat()
        // The reported reservation covers every namespace, so freeBytes is the shared budget
        // rather than this namespace's share.
        val reserved = stats.reservedBytes + stores.filterKeys { it != namespace }.values.sumOf { it.stat().reservedBytes }
        return stats.copy(reservedBytes = reserved, freeBytes = (stats.availableBytes - stats.reserveBytes - reserved).coerceAtLeast(0))
    }
    fun shutdown() {
        if (!stopped.compareAndSet(false, true)) return
        val old = epoch.invalidate()
        // This is submitted before finish, so cleanup, store shutdown and the worker interrupt run
        // in that order on the control thread.
        control.submit { cleanupThrough(old); synchronized(this) { stores.values.forEach { it.shutdown() } }; worker.shutdownNow() }
        control.finish()
    }
    private companion object { const val RESERVE_BYTES = 1024L * 1024L * 1024L; const val METADATA_ALLOWANCE_BYTES = 1024L }
}
