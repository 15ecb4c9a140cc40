package ai.evvetia.zerotalk

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// CoroutineWorker uploader for the capture-and-upload path. Receives the
// staged on-disk file path, the presigned upload URL and optional extra
// headers (as JSON) through its input data, then streams the file bytes to
// the URL with a PUT request.
//
// On success: returns `Result.success()`. On failure: returns
// `Result.failure(workDataOf("reason" to ...))`.
//
// Once the upload has been attempted, the staged file is deleted regardless
// of outcome (success / failure / network error).
class PresignedUploadWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    companion object {
        const val KEY_FILE_PATH = "filePath"
        const val KEY_UPLOAD_URL = "uploadUrl"
        const val KEY_HEADERS_JSON = "headersJson"
        const val KEY_REASON = "reason"

        private const val BUFFER_SIZE = 64 * 1024
    }

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val filePath = inputData.getString(KEY_FILE_PATH)
        val uploadUrl = inputData.getString(KEY_UPLOAD_URL)
        val headersJson = inputData.getString(KEY_HEADERS_JSON)
        // These early returns sit outside the try block, so the finally cleanup never runs for
        // them and no file is deleted.
        if (filePath == null || uploadUrl == null) {
            return@withContext failure("invalid_request")
        }

        val file = File(filePath)
        if (!file.exists()) {
            return@withContext failure("unknown_file_ref")
        }

        var connection: HttpURLConnection? = null
        try {
            val url = URL(uploadUrl)
            connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "PUT"
            connection.doOutput = true
            // Declares Content-Length up front and streams without holding the whole file in
            // memory. If the file's size changes before the write completes, the byte mismatch
            // throws and is reported as upload_failed.
            connection.setFixedLengthStreamingMode(file.length())
            connection.connectTimeout = 30_000
            connection.readTimeout = 60_000
            // Headers must be applied before outputStream is opened, because setRequestProperty
            // throws once the connection is established.
            applyHeaders(connection, headersJson)

            FileInputStream(file).use { input ->
                connection.outputStream.use { out ->
                    val buffer = ByteArray(BUFFER_SIZE)
                    while (true) {
                        val n = input.read(buffer)
                        if (n == -1) break
                        out.write(buffer, 0, n)
                    }
                    out.flush()
                }
            }

            // This is read only after the body stream has been closed, and it waits for the
            // server's reply within readTimeout.
            val status = connection.responseCode
            // Redirects and all other non-2xx codes count as failure. No path returns
            // Result.retry(), and the staged file is deleted in every case.
            if (status in 200..299) {
                Result.success()
            } else {
                failure("upload_failed")
            }
        } catch (e: Exception) {
            failure("upload_failed")
        } finally {
            connection?.disconnect()
            // Always delete the staged file on terminal state —
            // success, failure, or network error.
            deleteStagedFile(file)
        }
    }

    private fun applyHeaders(
        connection: HttpURLConnection,
        headersJson: String?,
    ) {
        if (headersJson.isNullOrEmpty()) return
        try {
            val obj = JSONObject(headersJson)
            val keys = obj.keys()
            // If setRequestProperty throws partway through the loop, the headers set before it
            // stay on the connection.
            while (keys.hasNext()) {
                val key = keys.next()
                // Non-string JSON values are sent as their string form.
                connection.setRequestProperty(key, obj.optString(key))
            }
        } catch (_: Exception) {
            // Malformed headers JSON — proceed without extra headers.
        }
    }

    private fun deleteStagedFile(file: File) {
        try {
            // Return values are ignored. The parent delete succeeds only if the directory is
            // empty, so any leftover file keeps it in place.
            file.delete()
            // Also try to remove the now-empty per-upload subdirectory.
            file.parentFile?.delete()
        } catch (_: Exception) {
            // Cleanup is best-effort.
        }
    }

    private fun failure(reason: String): Result {
        val data = Data.Builder()
            .putString(KEY_REASON, reason)
            .build()
        return Result.failure(data)
    }
}
