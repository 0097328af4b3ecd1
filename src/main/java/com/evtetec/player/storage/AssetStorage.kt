/*
 * Keeps a content-addressed media store in a per-namespace directory, where each object is named
 * by a SHA-256 hex string and is published only after its bytes hash to that name. A caller asks
 * for an asset with ensure, which either reports it ready at once or starts a background download
 * job on the worker; a download resumes from the durable offset recorded in the partial metadata.
 * Published objects are handed out through leases keyed by random tokens. reconcile records a
 * plan's pinned hashes, and gc then deletes every object or partial that is not pinned,
 * downloading or leased. Job, lease and pin state is guarded by the instance monitor, and startup
 * recovery trims partial tails, finishes interrupted publications and reloads pins.
 */
package com.evtetec.player.storage

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.Locale
import java.util.Properties
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * availableSpace is sampled before each download and again for every chunk written. When
 * downloadExecutor is null, a private daemon single-thread executor is created and shutdown stops
 * it; an injected executor stays under the caller's control. gcWaitMs bounds how long gc waits for
 * cancelled jobs to settle.
 */
class AssetStorage(
    filesDir: File,
    val namespace: String,
    private val availableSpace: () -> Long,
    private val transport: HttpTransport,
    private val directorySync: DirectorySync = DirectorySync {},
    downloadExecutor: ExecutorService? = null,
    private val files: StorageFileAccess = JvmStorageFileAccess(filesDir),
    private val gcWaitMs: Long = 8_000,
) {
    init {
        // The namespace must pass the same validation as a hash, because it becomes a directory
        // name under the versioned root.
        require(StorageValidation.sha(namespace) && gcWaitMs > 0)
    }

    // Each directory is built on the one before it, so these declarations must keep their
    // parent-before-child order.
    private val mediaRoot = File(filesDir, "evtetec-media").also { files.ensureDirectory(it) }
    private val versionRoot = File(mediaRoot, "v1").also { files.ensureDirectory(it) }
    private val root = File(versionRoot, namespace).also { files.ensureDirectory(it) }
    private val objects = File(root, "objects").also { files.ensureDirectory(it) }
    private val partial = File(root, "partial").also { files.ensureDirectory(it) }
    private val state = File(root, "state").also { files.ensureDirectory(it) }
    private val ownsWorker = downloadExecutor == null
    private val worker = downloadExecutor ?: Executors.newSingleThreadExecutor { r ->
        Thread(r, "evtetec-native-download").apply { isDaemon = true }
    }
    // Job records keyed by random job id and kept in insertion order; trimTerminalJobs relies on
    // that order to drop the oldest finished jobs first.
    private val jobs = linkedMapOf<String, JobInfo>()
    // Maps a hash to the latest job started for it; retireJob removes the entry only if it still
    // names that job, so a newer job for the same hash keeps its mapping.
    private val jobsBySha = linkedMapOf<String, String>()
    // Holds the futures of submitted downloads until each job retires; gc treats a cancelled
    // downloading job with no future here as unsettled.
    private val futures = linkedMapOf<String, Future<*>>()
    // Leases keyed by their random token.
    private val leases = linkedMapOf<String, AssetLease>()
    // Hashes whose object file exists but whose publication has not completed yet.
    private val unpublished = ConcurrentHashMap.newKeySet<String>()
    // Set by reconcile or loaded from pins.properties; gc refuses to run unless its id equals
    // planId, and the sweep never deletes a pinned hash.
    private var planId: String? = null
    private var pins: Set<String> = emptySet()
    // Free space that downloads must always leave on the device.
    private val reserve = 1_073_741_824L

    // Initializers run in textual order, so this block must stay below the property declarations
    // it reads: objects, partial, state and unpublished.
    init {
        recoverPartialsAtStartup()
        recoverPendingAtStartup()
        recoverPinsAtStartup()
    }

    // Object files sit in objects as <sha>, <sha>.meta.properties and <sha>.pending; downloads sit
    // in partial as <sha>.part and <sha>.meta.properties.
    private fun objectFile(sha: String) = File(objects, sha)
    private fun objectMeta(sha: String) = File(objects, "$sha.meta.properties")
    private fun objectPending(sha: String) = File(objects, "$sha.pending")
    private fun partFile(sha: String) = File(partial, "$sha.part")
    private fun partMeta(sha: String) = File(partial, "$sha.meta.properties")
    // Any failure, whether a missing, unreadable or malformed file, yields null, so callers treat
    // bad metadata like absent metadata.
    private fun readMeta(file: File): Properties? = runCatching { files.openRead(file).use { Properties().also { p -> p.load(it) } } }.getOrNull()
    // The properties go to a uniquely named temp file, which is fsynced and renamed over the
    // target; the directory is then synced. The target is therefore only ever replaced by a fully
    // written and synced file.
    private fun writeMeta(file: File, values: Map<String, String>) {
        files.verifyDirectory(requireNotNull(file.parentFile))
        val temp = File(file.parentFile, "${file.name}.${UUID.randomUUID()}.tmp")
        temp.outputStream().use { output ->
            Properties().apply { putAll(values) }.store(output, null)
            output.fd.sync()
        }
        if (!temp.renameTo(file)) throw IOException("metadata rename failed")
        syncDirectory(requireNotNull(file.parentFile))
    }
    private fun syncDirectory(dir: File) { files.verifyDirectory(dir); directorySync.sync(dir) }

    // An object is hidden while a publication is in progress, marked either in memory or by a
    // .pending file on disk.
    private fun validObject(sha: String): AssetInfo? = if (unpublished.contains(sha) || objectPending(sha).exists()) null else objectInfo(sha)
    private fun objectInfo(sha: String): AssetInfo? {
        val file = objectFile(sha); val meta = readMeta(objectMeta(sha)) ?: return null
        val size = meta.getProperty("size")?.toLongOrNull() ?: return null
        val mime = meta.getProperty("mime") ?: return null
        // Rejects another schema, metadata written for another hash, or a length that differs from
        // the recorded size, for example a 900-byte file recorded as 1000. The content hash is not
        // recomputed here.
        if (meta.getProperty("schema") != "1" || meta.getProperty("verifiedSha") != sha || size < 0 || files.size(file) != size) return null
        return AssetInfo(sha, true, size, mime, 0L)
    }

    // Finishes publications interrupted after the object was renamed into place, once its content re-verifies.
    private fun recoverPendingAtStartup() {
        for (pending in objects.listFiles().orEmpty()) {
            val sha = pending.name.removeSuffix(".pending").takeIf { pending.name.endsWith(".pending") && StorageValidation.sha(it) } ?: continue
            // The hash is marked unpublished before any check, so it stays hidden for the life of
            // this instance unless every step below succeeds.
            unpublished.add(sha)
            runCatching {
                // If the object file is missing, the crash came before the rename, so nothing is
                // published and the marker is left in place.
                val file = objectFile(sha); if (files.size(file) == null) return@runCatching
                val existing = objectInfo(sha); val metadata = readMeta(pending)
                // Size and mime come from valid object metadata when it exists; otherwise they
                // come from the pending marker written before the rename.
                val size = existing?.size ?: metadata?.getProperty("size")?.toLongOrNull() ?: return@runCatching
                val mime = existing?.mimeType ?: metadata?.getProperty("mime") ?: return@runCatching
                if (size < 0 || files.size(file) != size) return@runCatching
                val digest = MessageDigest.getInstance("SHA-256")
                // The whole file is re-hashed, because a crash could have left it incomplete.
                files.openRead(file).use { input -> hash(input, digest) }
                if (digest.digest().joinToString("") { "%02x".format(it) } != sha) return@runCatching
                // The rename is made durable before the metadata that makes the object visible is
                // written.
                syncDirectory(objects)
                if (existing == null) writeMeta(objectMeta(sha), mapOf("schema" to "1", "size" to size.toString(), "mime" to mime, "verifiedSha" to sha))
                // Only a successful marker delete unhides the object; any exception is swallowed
                // by runCatching and leaves the hash hidden.
                if (pending.delete()) { syncDirectory(objects); unpublished.remove(sha) }
            }
        }
    }

    private fun recoverPinsAtStartup() {
        val meta = readMeta(File(state, "pins.properties")) ?: return
        if (meta.getProperty("schema") != "1") return
        val id = meta.getProperty("planId")?.takeIf { it.isNotBlank() && it.length <= 128 } ?: return
        // An empty value is mapped to an empty list explicitly rather than passed to split.
        val active = meta.getProperty("active")?.let { value -> if (value.isEmpty()) emptyList() else value.split(',') } ?: return
        val staged = meta.getProperty("staged")?.let { value -> if (value.isEmpty()) emptyList() else value.split(',') } ?: return
        // If either list fails validation, the whole file is ignored, so planId stays null and gc
        // demands a reconcile.
        if (!StorageValidation.validHashes(active, 4096) || !StorageValidation.validHashes(staged, 4096)) return
        planId = id
        pins = (active + staged).toSet()
    }

    // Durable length of a partial download; with recoverTail, bytes past the recorded offset are truncated.
    private fun partialLength(sha: String, recoverTail: Boolean = false): Long {
        // Returns 0 when metadata is missing, when the offset lies outside 0..size, or when the
        // file is shorter than the offset. Example: with offset 4194304, size 10000000 and a
        // 5000000-byte file, the result is 4194304; with recoverTail, the file is also cut back to
        // 4194304 bytes.
        val file = partFile(sha); val meta = readMeta(partMeta(sha)) ?: return 0L
        val durable = meta.getProperty("offset")?.toLongOrNull() ?: return 0L
        val expected = meta.getProperty("size")?.toLongOrNull() ?: return 0L
        val physical = files.size(file) ?: return 0L
        if (durable !in 0..expected || physical < durable) return 0L
        // If truncation fails, 0 is reported, so a later download restarts from the beginning.
        if (recoverTail && physical > durable) runCatching { files.openRandom(file, true).use { it.setLength(durable); it.sync() } }.getOrElse { return 0L }
        return durable
    }

    private fun recoverPartialsAtStartup() {
        for (file in partial.listFiles().orEmpty()) {
            val sha = file.name.removeSuffix(".part").takeIf { file.name.endsWith(".part") && StorageValidation.sha(it) } ?: continue
            // The result is discarded; only the tail truncation matters here.
            partialLength(sha, recoverTail = true)
        }
    }

    @Synchronized
    fun hasMany(shas: List<String>): List<AssetInfo> {
        // Takes at most 100 hashes per call. Missing objects report their durable partial length
        // without truncating anything.
        require(StorageValidation.validHashes(shas, 100))
        return shas.map { sha -> validObject(sha) ?: AssetInfo(sha, false, 0, null, partialLength(sha)) }
    }

    @Synchronized
    fun stat(): StorageStats {
        val available = availableSpace().coerceAtLeast(0)
        // Sums the bytes still expected by downloading jobs. Example: 3 GiB available, 1 GiB
        // reserve and 512 MiB outstanding give a budget of 1.5 GiB.
        val active = jobs.values.filter { it.state == "downloading" }.sumOf { (it.totalBytes - it.doneBytes).coerceAtLeast(0) }
        // Counts every file in objects and partial, metadata and markers included.
        val used = listOf(objects, partial).sumOf { it.listFiles()?.sumOf { file -> files.size(file) ?: 0L } ?: 0L }
        return StorageStats(available, reserve, active, (available - reserve - active).coerceAtLeast(0), used)
    }

    @Synchronized
    fun reconcile(id: String, active: List<String>, staged: List<String>) {
        require(id.isNotBlank() && id.length <= 128 && StorageValidation.validHashes(active, 4096) && StorageValidation.validHashes(staged, 4096))
        // The pins file is written before memory changes, so an IOException leaves the previous
        // plan in effect.
        writeMeta(File(state, "pins.properties"), mapOf("schema" to "1", "planId" to id, "active" to active.joinToString(","), "staged" to staged.joinToString(",")))
        planId = id; pins = (active + staged).toSet()
    }

    @Synchronized
    fun ensure(sha: String, size: Long, mimeType: String, url: String, epoch: Long = 0L): String {
        require(StorageValidation.sha(sha) && size >= 0 && mimeType.matches(Regex("[A-Za-z0-9.+-]+/[A-Za-z0-9.+-]+")) && StorageValidation.allowedUrl(url))
        // A live job for the same hash and epoch is reused, but only if the sizes agree. A
        // cancelled job or a job from another epoch leads to a new one instead.
        jobsBySha[sha]?.let { existing -> if (jobs[existing]?.state == "downloading" && jobs[existing]?.epoch == epoch && jobs[existing]?.cancelled == false) { require(jobs[existing]?.totalBytes == size) { "conflicting size" }; return existing } }
        val valid = validObject(sha)
        valid?.let { require(it.size == size) { "conflicting size" } }
        val validReady = valid != null
        // At 64 downloading jobs, the lazy message lambda throws a retryable BUSY
        // StorageCommandFailure instead of require's IllegalArgumentException.
        if (!validReady) require(jobs.values.count { it.state == "downloading" } < 64) { throw StorageCommandFailure("BUSY", "Too many active media jobs", true) }
        val id = UUID.randomUUID().toString()
        // A ready job starts with doneBytes equal to size; a download starts at its durable
        // partial length.
        val job = JobInfo(id, sha, if (validReady) "ready" else "downloading", if (validReady) size else partialLength(sha), size, epoch = epoch)
        jobs[id] = job
        if (!validReady) {
            jobsBySha[sha] = id
            // retireJob runs in finally, so the future and the hash mapping are dropped however
            // download ends. If the executor rejects the task, both maps are rolled back.
            try { futures[id] = worker.submit(Runnable { try { download(job, mimeType, url) } finally { retireJob(job) } }) }
            catch (error: RuntimeException) { jobsBySha.remove(sha); jobs.remove(id); throw error }
        } else {
            // Ready jobs never get a future or a retireJob call, so trimming happens here instead.
            trimTerminalJobs()
        }
        return id
    }

    @Synchronized fun activeJobId(sha: String, size: Long, epoch: Long) = jobsBySha[sha]?.takeIf { id ->
        val job = jobs[id]
        job?.state == "downloading" && job.totalBytes == size && job.epoch == epoch && !job.cancelled
    }
    @Synchronized fun job(id: String): JobInfo = jobs[id]?.copy() ?: throw NoSuchElementException("job not found")
    // The future is read under the lock but waited on outside it, because the job's retireJob
    // needs the lock. A job that is already retired or was ready has no future and returns at
    // once.
    fun waitForJob(id: String): JobInfo { val future = synchronized(this) { futures[id] }; future?.get(); return job(id) }
    // This only sets a flag, which download checks before each read and before publishing. An
    // unknown id is ignored, and the result is always true.
    @Synchronized fun cancel(id: String): Boolean { jobs[id]?.cancelled = true; return true }
    @Synchronized fun open(sha: String, epoch: Long = 0L): AssetLease? {
        require(StorageValidation.sha(sha)); val info = validObject(sha) ?: return null
        // Every call creates a new lease with its own random token, which is embedded in the URL
        // next to the hash.
        val token = UUID.randomUUID().toString(); val url = "https://${NativeMediaResponder.HOST}/$token/$sha"
        val lease = AssetLease(token, url, sha, info.size, info.mimeType!!, epoch); leases[token] = lease
        return lease
    }
    // A lease is honoured only while its object is still valid.
    @Synchronized fun lease(id: String, sha: String) = leases[id]?.takeIf { it.sha == sha && validObject(sha) != null }
    @Synchronized fun leaseRecord(id: String) = leases[id]
    @Synchronized fun release(id: String): Boolean { leases.remove(id); return true }
    @Synchronized fun releaseAll() { leases.clear() }
    @Synchronized fun cancelAll() { jobs.values.filter { it.state == "downloading" }.forEach { it.cancelled = true } }
    // Epoch bounds in releaseThrough and cancelThrough are inclusive.
    @Synchronized fun releaseThrough(epoch: Long) {
        leases.entries.removeAll { it.value.epoch <= epoch }
    }
    @Synchronized fun cancelThrough(epoch: Long) {
        jobs.values.filter { it.epoch <= epoch && it.state == "downloading" }.forEach { it.cancelled = true }
    }
    @Synchronized private fun retireJob(job: JobInfo) {
        futures.remove(job.jobId)
        if (jobsBySha[job.sha] == job.jobId) jobsBySha.remove(job.sha)
        trimTerminalJobs()
    }
    // Keeps at most TERMINAL_HISTORY finished jobs and drops the oldest by insertion; with 130
    // finished jobs, the first 2 go. The caller must hold the lock.
    private fun trimTerminalJobs() {
        val terminal = jobs.values.filterNot { it.state == "downloading" }
        terminal.take((terminal.size - TERMINAL_HISTORY).coerceAtLeast(0)).forEach { jobs.remove(it.jobId) }
    }
    @Synchronized internal fun jobCounts() = jobs.size to futures.size
    // Downloads are only flagged here; an injected executor is not shut down.
    fun shutdown() { cancelAll(); if (ownsWorker) worker.shutdownNow() }

    fun gc(id: String): GcResult {
        // One deadline is shared by every wait in every pass.
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(gcWaitMs)
        // Wait for cancelled downloads to settle before sweeping.
        while (true) {
            val pending = synchronized(this) {
                // The plan id is checked on every pass and again before sweeping, because the lock
                // is released while waiting.
                require(planId == id) { "reconcile required" }
                jobs.values.filter { it.state == "downloading" && it.cancelled }
                    .map { futures[it.jobId] ?: throw unsettledGc() }
            }
            if (pending.isEmpty()) break
            for (future in pending) {
                val remaining = deadline - System.nanoTime()
                if (remaining <= 0) throw unsettledGc()
                // An ExecutionException still means the task has finished, so the wait moves on;
                // on interrupt, the interrupt flag is restored before BUSY is thrown.
                try { future.get(remaining, TimeUnit.NANOSECONDS) }
                catch (e: TimeoutException) { throw unsettledGc() }
                catch (e: ExecutionException) {}
                catch (e: InterruptedException) { Thread.currentThread().interrupt(); throw unsettledGc() }
            }
        }
        return synchronized(this) {
            require(planId == id) { "reconcile required" }
            // A job cancelled after the last wait pass makes this check fail with BUSY rather than
            // sweeping under it.
            require(jobs.values.none { it.state == "downloading" && it.cancelled }) { throw unsettledGc() }
            sweepGc()
        }
    }

    private fun unsettledGc() = StorageCommandFailure("BUSY", "Cancelled media job still settling", true)

    // Each file's hash is taken from its name, and names matching neither pattern are left alone.
    // Files for pinned, downloading or leased hashes are kept, including their metadata and
    // pending markers. Any failure, directory sync included, becomes a retryable GC_FAILED.
    private fun sweepGc(): GcResult {
        fun objectSha(name: String) = when {
            StorageValidation.sha(name) -> name
            name.endsWith(".meta.properties") -> name.removeSuffix(".meta.properties").takeIf(StorageValidation::sha)
            name.endsWith(".pending") -> name.removeSuffix(".pending").takeIf(StorageValidation::sha)
            else -> null
        }
        fun partialSha(name: String) = when {
            name.endsWith(".part") -> name.removeSuffix(".part").takeIf(StorageValidation::sha)
            name.endsWith(".meta.properties") -> name.removeSuffix(".meta.properties").takeIf(StorageValidation::sha)
            else -> null
        }
        // Only jobs still downloading protect their hash; once a job has settled as cancelled or
        // failed, its partial can be deleted.
        val referenced = pins + jobs.values.filter { it.state == "downloading" }.map { it.sha } +
            leases.values.map { it.sha }
        try {
            val objectEntries = files.list(objects)
            val partialEntries = files.list(partial)
            var count = 0; var bytes = 0L
            for ((entries, shaOf) in listOf(objectEntries to ::objectSha, partialEntries to ::partialSha)) for (file in entries) {
                val sha = shaOf(file.name) ?: continue
                if (sha in referenced) continue
                // The size is read before deletion, and only files this call actually removed are
                // counted.
                val size = files.size(file) ?: 0L
                if (files.deleteIfExists(file)) { count++; bytes += size }
            }
            syncDirectory(objects); syncDirectory(partial)
            return GcResult(count, bytes)
        } catch (e: Exception) {
            throw StorageCommandFailure("GC_FAILED", "Media cleanup failed", true)
        }
    }

    // The lease check and the open happen under one lock hold; if opening fails, null is returned.
    fun openFileForLease(id: String, sha: String): StorageFileHandle? = synchronized(this) {
        val lease = lease(id, sha) ?: return@synchronized null
        runCatching { files.openRandom(objectFile(lease.sha), false) }.getOrNull()
    }

    // Runs on the worker thread without the lock and writes job.doneBytes, state and error
    // directly. Stages: resume or restart, fetch, append while hashing and checkpointing, verify,
    // then publish.
    private fun download(job: JobInfo, mime: String, url: String) {
        val sha = job.sha
        val part = partFile(sha)
        val meta = partMeta(sha)
        try {
            if (job.cancelled) throw StorageFailure("CANCELLED", true)
            // A symbolic link at any of this hash's paths fails the job as non-retryable.
            if (files.isLink(part) || files.isLink(meta) || files.isLink(objectFile(sha)) || files.isLink(objectMeta(sha)) || files.isLink(objectPending(sha))) throw StorageFailure("DOWNLOAD_FAILED", false)
            val currentMeta = readMeta(meta)
            val recovered = partialLength(sha, recoverTail = true)
            // The partial is discarded if its metadata is missing or records another size or mime.
            val restart = currentMeta == null || currentMeta.getProperty("size")?.toLongOrNull() != job.totalBytes || currentMeta.getProperty("mime") != mime
            var offset = if (restart) 0L else recovered
            // A validator is compared only when resuming.
            var validator = if (offset > 0) currentMeta?.getProperty("validator") else null
            if (offset == 0L) { part.delete(); meta.delete() }
            val required = job.totalBytes - offset
            // Example: a 2 GiB total with 512 MiB durable needs 1.5 GiB above the reserve, so at
            // least 2.5 GiB must be available.
            if (required > (availableSpace() - reserve).coerceAtLeast(0)) throw StorageFailure("DISK_FULL", false)
            var reply = transport.get(url, offset)
            // On 416 the range is refused, so the partial is dropped and the whole resource is
            // requested again.
            if (offset > 0 && reply.status == 416) { reply.close(); part.delete(); meta.delete(); offset = 0; validator = null; reply = transport.get(url, 0) }
            // A 200 reply to a range request carries the full body, so the reply is kept and
            // writing starts from zero.
            if (offset > 0 && reply.status == 200) { part.delete(); meta.delete(); offset = 0; validator = null }
            reply.use {
                if (it.status == 403) throw StorageFailure("URL_EXPIRED", true)
                // ETag is preferred over Last-Modified, and each is prefixed so the two kinds
                // never compare equal.
                val nextValidator = it.header("ETag")?.let { value -> "etag:$value" } ?: it.header("Last-Modified")?.let { value -> "modified:$value" }
                // A resumed download must continue exactly where the durable offset ends, on the same resource.
                if (offset > 0) {
                    // Example: offset 4194304 and total 10000000 require "bytes
                    // 4194304-9999999/10000000".
                    val range = "bytes $offset-${job.totalBytes - 1}/${job.totalBytes}"
                    if (it.status != 206 || it.header("Content-Range") != range || (validator != null && validator != nextValidator)) throw StorageFailure("DOWNLOAD_FAILED", true)
                } else if (it.status != 200) throw StorageFailure("DOWNLOAD_FAILED", true)
                // Only unencoded bodies are accepted, because the stored bytes are what gets
                // hashed.
                if (it.header("Content-Encoding")?.lowercase(Locale.ROOT) !in listOf<String?>(null, "identity")) throw StorageFailure("DOWNLOAD_FAILED", true)
                val metaValues = mapOf("size" to job.totalBytes.toString(), "mime" to mime) + (nextValidator?.let { mapOf("validator" to it) } ?: emptyMap())
                val sha256 = MessageDigest.getInstance("SHA-256")
                // The digest is seeded with the durable bytes already on disk, so the final hash
                // covers the whole file.
                if (offset > 0) files.openRead(part).use { input -> hash(input, sha256) }
                var written = offset
                var last = written
                files.openRandom(part, true).use { file ->
                    file.setLength(offset)
                    file.seek(offset)
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        if (job.cancelled) throw StorageFailure("CANCELLED", true)
                        val read = it.body.read(buffer)
                        if (read < 0) break
                        written += read
                        if (written > job.totalBytes) throw StorageFailure("DOWNLOAD_FAILED", true)
                        // Every chunk is checked against the reserve, because other writers may
                        // consume space during a long download.
                        if (availableSpace() - reserve < read) throw StorageFailure("DISK_FULL", false)
                        file.write(buffer, 0, read); sha256.update(buffer, 0, read)
                        // Checkpoint the durable offset every 4 MiB.
                        if (written - last >= 4 * 1024 * 1024) { file.sync(); writeMeta(meta, metaValues + mapOf("offset" to written.toString())); job.doneBytes = written; last = written }
                    }
                    // The final checkpoint makes the complete length durable before verification.
                    file.sync(); writeMeta(meta, metaValues + mapOf("offset" to written.toString())); job.doneBytes = written
                }
                if (written != job.totalBytes) throw StorageFailure("DOWNLOAD_FAILED", true)
                // On a hash mismatch, the partial is deleted, so a retry starts from zero.
                if (sha256.digest().joinToString("") { b -> "%02x".format(b) } != sha) { part.delete(); meta.delete(); throw StorageFailure("CHECKSUM_MISMATCH", false) }
            }
            if (job.cancelled) throw StorageFailure("CANCELLED", true)
            // The pending marker keeps the object hidden until its metadata is written.
            unpublished.add(sha)
            writeMeta(objectPending(sha), mapOf("schema" to "1", "size" to job.totalBytes.toString(), "mime" to mime))
            if (files.isLink(part) || files.isLink(objectFile(sha))) throw IOException("symbolic link refused")
            if (!part.renameTo(objectFile(sha))) throw IOException("object rename failed")
            syncDirectory(objects)
            writeMeta(objectMeta(sha), mapOf("schema" to "1", "size" to job.totalBytes.toString(), "mime" to mime, "verifiedSha" to sha))
            if (!objectPending(sha).delete()) throw IOException("pending marker removal failed")
            syncDirectory(objects)
            unpublished.remove(sha)
            // Partial metadata is deleted only after the object is visible.
            meta.delete(); job.state = "ready"
        } catch (error: Exception) {
            val known = error as? StorageFailure
            // Cuts the partial back to its last checkpointed offset, so a later resume starts from
            // bytes that were synced and recorded.
            val durableBytes = readMeta(meta)?.getProperty("offset")?.toLongOrNull()
            if (durableBytes != null && (files.size(part) ?: 0L) > durableBytes) runCatching { files.openRandom(part, true).use { it.setLength(durableBytes); it.sync() } }
            // An error that is not a StorageFailure counts as DISK_FULL only when its message
            // names running out of space.
            val code = known?.code ?: if (error.message?.let { it.contains("ENOSPC") || it.contains("No space left on device") } == true) "DISK_FULL" else "DOWNLOAD_FAILED"
            // Unless a StorageFailure says otherwise, only DOWNLOAD_FAILED is retryable.
            job.error = StorageError(code, when (code) { "DISK_FULL" -> "Insufficient media budget"; "CHECKSUM_MISMATCH" -> "Asset checksum mismatch"; "URL_EXPIRED" -> "Signed URL expired"; "CANCELLED" -> "Download cancelled"; else -> "Download failed" }, known?.retryable ?: (code == "DOWNLOAD_FAILED"))
            // A cancelled flag wins over the recorded error code when the final state is chosen.
            job.state = if (job.cancelled) "cancelled" else "failed"
        }
    }

    // Feeds the stream into the digest in 64 KiB reads until end of stream, without closing it.
    private fun hash(input: InputStream, digest: MessageDigest) {
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) return
            digest.update(buffer, 0, read)
        }
    }

    // Carries a job error code and retry flag from the point of failure to download's catch block.
    private class StorageFailure(val code: String, val retryable: Boolean) : Exception(code)

    companion object {
        /**
         * How many finished jobs stay queryable through job.
         */
        internal const val TERMINAL_HISTORY = 128
    }
}
