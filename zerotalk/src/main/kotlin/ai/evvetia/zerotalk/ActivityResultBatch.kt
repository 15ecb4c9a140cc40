/*
 * Stages each picked URI one after another on the IO dispatcher through StagePickTask. Each
 * success goes into the coordinator's stagedFiles map under a fresh random reference and is added
 * to a JSON file list. That list then resolves the web callback, or, if it is empty, the callback
 * is rejected with a reason. References created in this run are kept in batchRefs so that a
 * cancellation can discard them.
 */
package ai.evvetia.zerotalk

import android.content.Context
import android.net.Uri
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Stage all picked URIs one by one on the IO dispatcher, then resolve the bridge callback. */
private class ActivityResultBatch(
    private val uris: List<Uri>,
    private val coordinator: ZeroTalkCoordinator,
    private val callbackId: String,
    private val ctx: Context,
    private val sizeLimit: Long,
) : suspend () -> Unit {
    override suspend fun invoke() {
        val filesArray = JSONArray()
        var tooLargeCount = 0
        var failedCount = 0
        val batchRefs = ArrayList<String>()
        try {
            for (uri in uris) {
                val staged = withContext(Dispatchers.IO) {
                    StagePickTask(ctx, uri, coordinator, sizeLimit).invoke()
                }
                when (val r = staged.result) {
                    is ZeroTalkCoordinator.StageResult.Success -> {
                        val fileRef = UUID.randomUUID().toString()
                        coordinator.stagedFiles[fileRef] = r.file
                        batchRefs.add(fileRef)
                        filesArray.put(JSONObject().apply {
                            put("name", staged.name)
                            put("type", staged.mime)
                            put("size", r.size)
                            put("fileRef", fileRef)
                        })
                    }
                    is ZeroTalkCoordinator.StageResult.TooLarge -> tooLargeCount++
                    is ZeroTalkCoordinator.StageResult.Failed -> failedCount++
                }
            }
        } catch (ce: CancellationException) {
            // Outer coroutine torn down between stages — drop any registry
            // entries already added for this batch.
            for (ref in batchRefs) coordinator.discardStagedFile(ref)
            // Rethrowing lets the cancellation propagate, and the callback is neither resolved nor
            // rejected.
            throw ce
        }
        if (filesArray.length() == 0) {
            // Empty selection or every pick failed: reject the callback
            // with the matching reason.
            val reason = when {
                // too_large wins over stage_failed, so one oversized pick and two failed picks
                // give "too_large". An empty selection gives "cancelled".
                tooLargeCount > 0 -> "too_large"
                failedCount > 0 -> "stage_failed"
                else -> "cancelled"
            }
            // The safe call on webViewManager means that when it is null, no callback is sent.
            coordinator.webViewManager?.rejectCallback(callbackId, reason)
        } else {
            val result = JSONObject().apply {
                put("files", filesArray)
                // A partial success reports only the oversized count, and only when it is nonzero.
                // Failed picks are dropped silently.
                if (tooLargeCount > 0) put("tooLargeCount", tooLargeCount)
            }.toString()
            coordinator.webViewManager?.resolveCallback(callbackId, result)
        }
    }
}
