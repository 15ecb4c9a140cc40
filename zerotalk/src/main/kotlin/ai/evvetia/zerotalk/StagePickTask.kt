/*
 * Looks up a picked URI's MIME type and display name, falling back to defaults when either is
 * null. It then has the coordinator stage the file and wraps the outcome in a StagedPick.
 */
package ai.evvetia.zerotalk

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.CancellationException

/** Stage a single picked URI, resolving MIME + display name inline. */
internal class StagePickTask(
    private val ctx: Context,
    private val uri: Uri,
    private val coordinator: ZeroTalkCoordinator,
    private val sizeLimit: Long,
) : suspend () -> ZeroTalkCoordinator.StagedPick {
    override suspend fun invoke(): ZeroTalkCoordinator.StagedPick {
        return try {
            val mime = ctx.contentResolver.getType(uri) ?: "application/octet-stream"
            val name = coordinator.queryDisplayName(ctx.contentResolver, uri) ?: "upload"
            val result = coordinator.stageFile(ctx, uri, name, sizeLimit)
            ZeroTalkCoordinator.StagedPick(result, mime, name)
        } catch (ce: CancellationException) {
            // Cancellation is rethrown so the caller's cleanup runs. Any other exception becomes a
            // Failed pick with the default type and name.
            throw ce
        } catch (e: Exception) {
            ZeroTalkCoordinator.StagedPick(ZeroTalkCoordinator.StageResult.Failed, "application/octet-stream", "upload")
        }
    }
}
