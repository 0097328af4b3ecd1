/*
 * Checks the storage layer's rules by calling StorageValidation, storagePathParts, ByteRange,
 * StorageSession, MediaPath and MediaRequestPolicy directly with fixed inputs. No Android runtime
 * or server is involved. Most tests set one accepted input against near misses that differ in a
 * single respect.
 */
package com.evtetec.player.storage

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

/** The rules the storage commands rest on: hashes, signed URLs, sizes, paths, ranges, the session. */
class StorageRulesTest {
    /**
     * Sixteen hex digits repeated four times give 64 lowercase characters; the uppercase and
     * shortened copies below are its rejected variants.
     */
    private val sha = "0123456789abcdef".repeat(4)

    @Test
    fun `a hash is 64 lowercase hex characters`() {
        assertTrue(StorageValidation.sha(sha))
        assertFalse(StorageValidation.sha(sha.uppercase()))
        assertFalse(StorageValidation.sha(sha.drop(1)))
        // Two copies of the same hash, with 1 as the second argument, are refused.
        assertFalse(StorageValidation.validHashes(listOf(sha, sha), 1))
    }

    @Test
    fun `a signed R2 URL carries its signature among the query parameters`() {
        val base = "https://bucket.r2.cloudflarestorage.com/a/b"
        // Only this form passes: https, a bucket subdomain of r2.cloudflarestorage.com, the
        // default port and a non-empty X-Amz-Signature. Each later case breaks one of these.
        assertTrue(StorageValidation.allowedUrl("$base?X-Amz-Date=1&X-Amz-Signature=abc"))
        assertFalse(StorageValidation.allowedUrl("$base?X-Amz-Date=1&X-Amz-Signature="))
        assertFalse(StorageValidation.allowedUrl("$base?X-Amz-Date=1"))
        assertFalse(StorageValidation.allowedUrl("http://bucket.r2.cloudflarestorage.com/a?X-Amz-Signature=abc"))
        assertFalse(StorageValidation.allowedUrl("https://r2.cloudflarestorage.com/a?X-Amz-Signature=abc"))
        assertFalse(StorageValidation.allowedUrl("https://bucket.r2.cloudflarestorage.com:8443/a?X-Amz-Signature=abc"))
        assertFalse(StorageValidation.allowedUrl("https://bucket.example.com/a?X-Amz-Signature=abc"))
    }

    @Test
    fun `a size is a whole non-negative JSON number up to 2^53 - 1`() {
        assertEquals(1024L, StorageValidation.byteCount(1024))
        assertEquals(5L, StorageValidation.byteCount(5.0))
        // 9007199254740991 is 2^53 - 1 and passes; the next value up is refused. Negatives,
        // fractions and numeric strings give null too, while 5.0 is taken as 5.
        assertEquals(9007199254740991L, StorageValidation.byteCount(9007199254740991L))
        assertNull(StorageValidation.byteCount(9007199254740992L))
        assertNull(StorageValidation.byteCount(-1))
        assertNull(StorageValidation.byteCount(1.5))
        assertNull(StorageValidation.byteCount("12"))
    }

    @Test
    fun `media paths are split on slashes and may not leave the app's files`() {
        val base = File("/data/app/files/")
        assertEquals(listOf("evtetec-media", "v1"), storagePathParts(base, File("/data/app/files/evtetec-media/v1")))
        assertEquals(emptyList<String>(), storagePathParts(base, File("/data/app/files")))
        // A path outside the base throws instead of returning an empty list.
        assertTrue(runCatching { storagePathParts(base, File("/data/app/other")) }.isFailure)
        // "a/../b" would land on files/b, inside the base, yet it still fails: ".." is refused
        // before any resolution.
        assertTrue(runCatching { storagePathParts(base, File("/data/app/files/a/../b")) }.isFailure)
    }

    @Test
    fun `byte ranges are open, suffix or clamped, else unsatisfiable`() {
        // Against a 100-byte body, "10-" runs to the last byte (99) and the suffix "-30" covers
        // the last 30 bytes, 70 to 99.
        assertEquals(ByteRange(10, 99), ByteRange.parse("bytes=10-", 100))
        assertEquals(ByteRange(70, 99), ByteRange.parse("bytes=-30", 100))
        // An end past the body is clamped to 99. A start at the size, a reversed range or more
        // than one range gives null.
        assertEquals(ByteRange(0, 99), ByteRange.parse("bytes=0-500", 100))
        assertNull(ByteRange.parse("bytes=100-", 100))
        assertNull(ByteRange.parse("bytes=5-1", 100))
        assertNull(ByteRange.parse("bytes=0-1,5-6", 100))
    }

    @Test
    fun `a session nonce is 64 hex characters, and rotation retires the old one`() {
        val session = StorageSession("https://signage-a.example")
        val first = session.rotate()
        assertTrue(first.matches(Regex("[0-9a-f]{64}")))
        // The same nonce passes with second argument 1 and fails with 2, and still fails after a
        // rotate.
        assertTrue(session.authorized(first, 1))
        assertFalse(session.authorized(first, 2))
        session.rotate()
        assertFalse(session.authorized(first, 2))
    }

    @Test
    fun `media requests get 400 for a bad path, 405 for other methods, 404 without a lease, 204 for OPTIONS`() {
        val path = MediaPath.parse("/0f8fad5b-d9cb-469f-a165-70867728950e/$sha")
        // "/x/" differs from the valid path only in its first segment, and it gets 400 even with a
        // lease held.
        assertEquals(400, MediaRequestPolicy.status("GET", MediaPath.parse("/x/$sha"), true))
        assertEquals(405, MediaRequestPolicy.status("PUT", path, true))
        assertEquals(404, MediaRequestPolicy.status("GET", path, false))
        assertEquals(204, MediaRequestPolicy.status("OPTIONS", path, true))
        // With a valid path and a lease, HEAD is answered like GET.
        assertEquals(200, MediaRequestPolicy.status("HEAD", path, true))
    }
}
