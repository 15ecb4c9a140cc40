/*
 * A closed set of error cases, in which only BridgeError carries data: a numeric code and a
 * message.
 */
package ai.evvetia.zerotalk

sealed class ZeroTalkError {
    object NotBootedYet : ZeroTalkError()
    object BootInProgress : ZeroTalkError()
    object InvalidConfig : ZeroTalkError()
    object LoadFailed : ZeroTalkError()
    object BootTimeout : ZeroTalkError()
    data class BridgeError(val code: Int, val message: String) : ZeroTalkError()
}
