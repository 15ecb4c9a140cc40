/*
 * Stages a picked file, asks the page to upload it to a presigned URL, and waits for the page
 * callback. The callback shows whether the background PUT reached the server with the staged bytes
 * and the caller's headers. A second upload goes to a path the server does not accept, so it must
 * be rejected with "upload_failed". After both uploads no staged file may remain.
 */
package ai.evvetia.zerotalk

import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

/** Alone in its class: WorkManager stays bound to the first test of a JVM. */
class UploadTest : HostTest() {

    @Test
    fun theWorkerPutsTheStagedBytesAndAFailedPutIsRejected() {
        val activity = show()
        val ref = fileRef(pick(activity, "report".toByteArray()))
        val headers = JSONObject().put("Content-Type", "text/plain").put("x-amz-meta-owner", "ann")
        post("uploadToPresignedUrl", JSONObject().put("fileRef", ref).put("uploadUrl", "${server.baseUrl}/upload/r1").put("headers", headers), "u1")
        waitFor { "window.ZeroTalkBridge?.resolveCallback(\"u1\", {\"ok\":true})" in page().scripts }
        val got = server.upload("/upload/r1")!!
        assertArrayEquals("report".toByteArray(), got.bytes)
        // The keys use the capitalization the server's header map stores them under, so these
        // lookups match that casing rather than the sent names.
        assertEquals("text/plain", got.headers["Content-type"])
        assertEquals("ann", got.headers["X-amz-meta-owner"])

        val refused = fileRef(pick(activity, "again".toByteArray()))
        // No headers are given, so the upload can run without them.
        post("uploadToPresignedUrl", JSONObject().put("fileRef", refused).put("uploadUrl", "${server.baseUrl}/elsewhere"), "u2")
        waitFor { "window.ZeroTalkBridge?.rejectCallback(\"u2\", \"upload_failed\")" in page().scripts }
        // Both the uploaded file and the refused file have been removed from the staging
        // directory.
        assertEquals(emptyList<Any>(), stagedFiles())
    }
}
