package app.errors

/**
 * Error strings passed through the callbacks and compared with ==. The empty string is the "no
 * error" marker: success, noError and None are that value, and so is defaultMessage(), which a file
 * holds while it is being prepared and reports when it is ready. Every other value is a short code,
 * in the style of the storages' auth codes ("noAuthCode", "invalidResponse").
 */
object ErrorMessages {
    const val noError = ""
    const val success = noError
    const val None = noError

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
    fun defaultMessage(): String = noError

    fun unknownError(): String = unknownError
    fun notSupported(): String = notSupported
    fun operationNotSupported(): String = "operationNotSupported"
    fun invalidResponse(): String = InvalidResponse
    fun notSignedIn(): String = NotSignedIn
    fun genericError(): String = GeneralError
    fun genericErrorMessage(): String = GeneralError
    fun emptyResponse(): String = "emptyResponse"
    fun storageUnavailable(): String = pausingError
    fun streamUnavailable(): String = "streamUnavailable"
    fun cacheFailed(): String = "cacheFailed"
    fun fileTooLarge(): String = "fileTooLarge"
    fun preparationFailed(): String = "preparationFailed"
    fun notADirectory(): String = "notADirectory"
    fun notDirectory(): String = notADirectory()
    fun listingNotSupported(): String = "listingNotSupported"
    fun noContext(): String = "noContext"

    /**
     * A BASS error code (BASS_ErrorGetCode) as a message. The codes the file classes meet most get
     * their own names; any other code is kept in the message, e.g. "bassError:5".
     */
    fun bassError(code: Int): String = when (code) {
        2 -> "fileOpenFailed"                       // BASS_ERROR_FILEOPEN
        41 -> NetworkErrorsCompanion.unsupportedFormat() // BASS_ERROR_FORMAT
        44 -> "unsupportedCodec"                    // BASS_ERROR_CODEC
        else -> "bassError:$code"
    }

    fun fromBassError(code: Int): String = bassError(code)

    object NetworkErrorsCompanion {
        fun noError(): String = ErrorMessages.noError
        fun success(): String = ErrorMessages.noError
        fun invalidResponse(): String = ErrorMessages.InvalidResponse
        fun notSignedIn(): String = ErrorMessages.NotSignedIn
        fun unknownError(): String = ErrorMessages.unknownError
        fun unsupportedFormat(): String = "unsupportedFormat"
    }
}
