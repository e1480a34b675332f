package app.errors

import com.un4seen.bass.BASS

/**
 * Error strings passed through the callbacks and compared with ==. The empty string is the "no
 * error" marker: success and noError are that value, which a file also holds while it is being
 * prepared and reports when it is ready. Every other value is a short code, in the style of the
 * storages' auth codes ("noAuthCode", "invalidResponse").
 */
object ErrorMessages {
    const val noError = ""
    const val success = noError

    const val unknownError = "unknownError"
    const val notSupported = "notSupported"
    const val alreadyExists = "alreadyExists"
    // The player pauses on this error instead of skipping to the next item: a network file's
    // storage can't be reached (storageUnavailable), so the next network items would fail too.
    const val pausingError = "storageUnavailable"
    const val GeneralError = "genericError"
    const val InvalidResponse = "invalidResponse"
    const val NotSignedIn = "notSignedIn"

    fun noError(): String = noError
    fun success(): String = noError

    fun unknownError(): String = unknownError
    fun notSupported(): String = notSupported
    fun operationNotSupported(): String = "operationNotSupported"
    fun invalidResponse(): String = InvalidResponse
    fun notSignedIn(): String = NotSignedIn
    fun genericError(): String = GeneralError
    fun emptyResponse(): String = "emptyResponse"
    fun storageUnavailable(): String = pausingError
    fun streamUnavailable(): String = "streamUnavailable"
    fun cacheFailed(): String = "cacheFailed"
    fun fileTooLarge(): String = "fileTooLarge"
    fun preparationFailed(): String = "preparationFailed"
    fun notADirectory(): String = "notADirectory"
    fun listingNotSupported(): String = "listingNotSupported"
    fun noContext(): String = "noContext"
    fun unsupportedFormat(): String = "unsupportedFormat"

    /**
     * A BASS error code (BASS_ErrorGetCode) as a message. The codes the file classes meet most get
     * their own names; any other code is kept in the message, e.g. "bassError:5".
     */
    fun bassError(code: Int): String = when (code) {
        BASS.BASS_ERROR_FILEOPEN -> "fileOpenFailed"
        41 -> unsupportedFormat()                   // BASS_ERROR_FILEFORM
        44 -> "unsupportedCodec"                    // BASS_ERROR_CODEC
        else -> "bassError:$code"
    }
}
