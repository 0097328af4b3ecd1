/*
 * Binds a page to one navigation at a time. Each navigation gets a fresh 32-hex identity and a
 * higher generation, and bootstrap plants that identity in a locked window property through
 * evaluate. The document becomes active only when the page echoes that identity back for the same
 * generation and origin. After that, guardScript and its callers emit scripts that run only while
 * the property still holds the identity.
 */
package com.evtetec.player.storage

import com.evtetec.player.PlayerUrl
import java.util.UUID

class PlayerDocument(
    private val playerOrigin: String,
    private val currentOrigin: () -> String?,
    private val evaluate: (String, (String) -> Unit) -> Unit,
    private val newIdentity: () -> String = { UUID.randomUUID().toString().replace("-", "") },
) {
    @Volatile private var closed = false
    @Volatile private var generation = 0L
    // Set while a bootstrap evaluation is in flight, and cleared by that probe's own callback.
    private var pending: Probe? = null
    @Volatile private var activeGeneration = -1L
    private var identity = ""

    init {
        require(PlayerUrl.originOf(playerOrigin) == playerOrigin)
    }

    fun checkpoint(): Long = generation

    fun onNavigation(): Boolean {
        if (closed) return false
        // Navigating again before the previous document was confirmed, or while its probe is still
        // out, closes the document for good. The first navigation, at generation 0, is exempt.
        if (generation != 0L && (!isActive || pending != null)) {
            close()
            return false
        }
        activeGeneration = -1L
        generation += 1L
        val candidate = newIdentity()
        require(candidate.matches(Regex("[0-9a-f]{32}")))
        identity = candidate
        return true
    }

    fun close() {
        if (!closed) {
            closed = true
            activeGeneration = -1L
            // Bumping the generation makes any pending probe fail its generation check.
            generation += 1L
        }
    }

    val isActive: Boolean get() = !closed && activeGeneration == generation

    fun acceptsIdentity(candidate: String?): Boolean = isActive && identity == candidate

    fun bootstrap(ready: () -> Unit) = bootstrap(rejected = {}, ready = ready)

    fun bootstrap(rejected: () -> Unit, ready: () -> Unit) {
        if (closed || identity.isEmpty() || currentOrigin() != playerOrigin) return
        if (isActive) {
            ready()
            return
        }
        // A second call while a probe is outstanding returns without calling either callback.
        if (pending != null) return
        val probe = Probe(generation, identity)
        pending = probe
        val expected = probe.identity
        // The script defines the marker only if it is absent, as read-only and non-configurable.
        // It then returns whatever locked string is there, so a page that already holds a
        // different marker produces a mismatch.
        evaluate("(function(){if(window.location.origin!==\"$playerOrigin\")return null;let d=Object.getOwnPropertyDescriptor(window,'$MARKER');if(!d){Object.defineProperty(window,'$MARKER',{value:'$expected',writable:false,configurable:false});d=Object.getOwnPropertyDescriptor(window,'$MARKER');}return d&&!d.configurable&&!d.writable&&typeof d.value==='string'?d.value:null;})();") {
            if (pending != probe) return@evaluate
            pending = null
            // The result arrives JSON-encoded, so it is compared with the identity wrapped in
            // double quotes.
            if (!closed && probe.generation == generation && currentOrigin() == playerOrigin && it == "\"${expected}\"") {
                activeGeneration = probe.generation
                ready()
            } else rejected()
        }
    }

    // Returns null unless the document is active. In the page, the wrapper also re-checks the
    // origin and the marker, and does nothing if either has changed.
    fun guardScript(script: String): String? = if (isActive && currentOrigin() == playerOrigin) "(function(){if(window.location.origin!==\"$playerOrigin\")return;const d=Object.getOwnPropertyDescriptor(window,'$MARKER');if(!d||d.configurable||d.writable||d.value!=='$identity')return;$script})();" else null

    // COMPLETE_MARKER limits installation to once per window. pageComplete is posted at most once,
    // either at once if the page has already loaded or on the load event, and only while the same
    // document and marker remain.
    fun completionScript(channelName: String): String? = guardScript(
        """
        const transport=window.$channelName;
        if(!transport||typeof transport.postMessage!=='function')return;
        const target=window,doc=window.document;
        if(!doc||Object.getOwnPropertyDescriptor(window,'$COMPLETE_MARKER'))return;
        let sent=false;
        function complete(){
          if(sent||doc.readyState!=='complete'||window!==target||window.document!==doc||window.location.origin!=="${playerOrigin}")return;
          const marker=Object.getOwnPropertyDescriptor(window,'$MARKER');
          if(!marker||marker.configurable||marker.writable||marker.value!=='$identity')return;
          sent=true;
          target.removeEventListener('load',complete);
          transport.postMessage(JSON.stringify({type:'pageComplete',documentId:'$identity'}));
        }
        Object.defineProperty(window,'$COMPLETE_MARKER',{value:'$identity',writable:false,configurable:false});
        target.addEventListener('load',complete);
        complete();
    """.trimIndent(),
    )

    fun replyScript(receiver: String, answerJsonQuoted: String): String? = guardScript("window.$receiver && window.$receiver($answerJsonQuoted)")

    private class Probe(val generation: Long, val identity: String)
    private companion object {
        const val MARKER = "__evtetecDocumentV1"
        const val COMPLETE_MARKER = "__evtetecPageCompleteV1"
    }
}
