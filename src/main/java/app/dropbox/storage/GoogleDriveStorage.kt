/*
 * Connects the app's network-storage base class to Google Drive through OkHttp calls to Google's
 * OAuth 2.0 token endpoint and the Drive v3 REST API. Sign-in has two halves. startAuthorization
 * builds a consent URL carrying a random nonce and hands it to listeners. handleAuthRedirect
 * checks the returned state against that nonce, then exchanges the code for tokens. Only the
 * refresh token is persisted, through saveSettings, and loadConfig restores it; the access token
 * and its expiry live in memory only. listFiles and downloadFile each call refreshAccessToken
 * first, which blocks the calling thread while a new access token is fetched once the stored
 * expiry has passed.
 */
package app.dropbox.storage

import android.net.Uri
import app.errors.ErrorMessages
import app.errors.JsonStore
import app.errors.TimeAndIdUtil
import app.errors.ValueConverter
import file.FileUtil
import file.MediaFileFilter
import file.StorageManager
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okio.BufferedSource
import java.io.IOException
import java.util.Date
import java.util.HashMap
import java.util.concurrent.CountDownLatch

class GoogleDriveStorage : NetworkStorage() {

    companion object {
        const val TAG = "GoogleDriveStorage"
    }

    /**
     * Sent in the consent URL and in both the code-exchange and refresh-token requests.
     */
    private val clientId = "YOUR_GOOGLE_CLIENT_ID"
    private val clientSecret: String = ""
    /**
     * The identical string goes into the consent URL and the code exchange, because OAuth 2.0
     * requires the token request's redirect_uri to match the one used for authorization.
     */
    private val redirectUri = "com.example.player:/oauth2redirect/${FileUtil.SourceType.GoogleDrive.value}/"

    /**
     * Empty until a code exchange or refresh succeeds, and sent as the Bearer credential on every
     * Drive request.
     */
    var accessToken: String = ""
    var refreshToken: String = ""
    /**
     * Epoch milliseconds after which the access token is treated as stale; the default 0 is always
     * in the past, so the first Drive call triggers a refresh.
     */
    var expiresAt: Long = 0
    /**
     * Holds the value sent as both nonce and state for the pending sign-in; it is empty when no
     * sign-in is pending and is cleared once a redirect matches it.
     */
    private var authNonce: String = ""

    private val httpClient = OkHttpClient()

    init {
        enabled = true
        source = FileUtil.SourceType.GoogleDrive
        displayName = "Google Drive"
    }

    override fun loadConfig(config: Map<String, Any?>) {
        super.loadConfig(config)
        // Only the refresh token is restored, so after a restart accessToken stays empty and
        // expiresAt stays 0 until refreshAccessToken runs.
        refreshToken = config["refreshToken"] as String? ?: ""
    }

    override fun startAuthorization() {
        // A fresh 16-character value per attempt replaces any earlier one, so a redirect from an
        // older attempt no longer matches.
        authNonce = TimeAndIdUtil.randomAlphanumeric(16)
        // The final true asks listeners to use an in-app browser; openAuthPage delivers the URL on
        // the main thread.
        openAuthPage(
            "https://accounts.google.com/o/oauth2/v2/auth?scope=https://www.googleapis.com/auth/drive&response_type=code&client_id=" + clientId
                    + "&redirect_uri=" + redirectUri
                    + "&nonce=" + authNonce
                    + "&state=" + authNonce,
            redirectUri, true
        )
    }

    override fun handleAuthRedirect(resultUrl: String) {
        try {
            val uri = Uri.parse(resultUrl)
            val error = uri.getQueryParameter("error")
            // An error parameter from the provider is reported before the code is examined, even
            // if a code is also present.
            if (error != null) {
                finishAuth(false, error)
                return
            }
            val code = uri.getQueryParameter("code")
            if (code.isNullOrEmpty()) {
                finishAuth(false, "noAuthCode")
                return
            }
            val state = uri.getQueryParameter("state")
            // A missing state, a different state, or no pending nonce all fail the same way, so a
            // redirect that this instance did not start cannot complete sign-in.
            if (authNonce.isEmpty() || state != authNonce) {
                finishAuth(false, "authSecurityCodeMismatch")
                return
            }
            // Cleared before the network exchange, so a second delivery of the same redirect is
            // rejected instead of spending the code twice.
            authNonce = ""

            val reqBody = FormBody.Builder()
                .add("client_id", clientId)
                .add("client_secret", clientSecret)
                .add("redirect_uri", redirectUri)
                .add("grant_type", "authorization_code")
                .add("code", code)
                .build()

            val req = Request.Builder()
                .url("https://www.googleapis.com/oauth2/v4/token")
                .post(reqBody)
                .build()

            // Asynchronous: this method returns before the exchange finishes. The outcome reaches
            // callers only through finishAuth.
            httpClient.newCall(req).enqueue(object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    if (response.isSuccessful) {
                        try {
                            val body = response.body?.string()
                            if (body == null) {
                                finishAuth(false, "invalidResponse")
                                return
                            }
                            val json = JsonStore.parseJson(body) as Map<String, Any>?
                            if (json == null) {
                                finishAuth(false, "invalidResponse")
                                return
                            }
                            val newRefreshToken = json["refresh_token"] as String?
                            val newAccessToken = json["access_token"] as String?
                            val expiresIn = ValueConverter.toInt(json["expires_in"])
                            // The refresh token is required because it is the only credential
                            // saved; a response with an access token but no refresh token still
                            // fails sign-in.
                            if (newRefreshToken == null) {
                                finishAuth(false, "noRefreshToken")
                                return
                            }
                            if (newAccessToken == null || expiresIn == null) {
                                finishAuth(false, "noAccessToken")
                                return
                            }

                            refreshToken = newRefreshToken
                            accessToken = newAccessToken
                            // Takes 30 seconds off the lifetime so the token is replaced early;
                            // for expires_in 3600 this is now + 3,600,000 − 30,000 ms.
                            expiresAt = Date().time + (expiresIn.toLong() * 1000) - 30000

                            // Persisting comes before isSignedIn and finishAuth, so listeners hear
                            // of success only after the refresh token is stored.
                            saveSettings()
                            isSignedIn = true
                            finishAuth(true)
                        } catch (e: Exception) {
                            finishAuth(false, e.message)
                        }
                    } else {
                        response.close()
                        // On a non-2xx reply the body is closed and the bare HTTP status code, for
                        // example "400", becomes the error message.
                        finishAuth(false, response.code.toString())
                    }
                }

                override fun onFailure(call: Call, e: IOException) {
                    finishAuth(false, e.message)
                }
            })
        } catch (e: Exception) {
            // Catches failures that happen before the call is queued, such as URI parsing or
            // request building; later failures are reported from the callback.
            finishAuth(false, e.message)
        }
    }

    override var isSignedIn: Boolean
        get() = super.isSignedIn
        set(value) { super.isSignedIn = value }

    override fun listFiles(
        name: String,
        path: String,
        fileId: String,
        includeDirectories: Boolean,
        includeAudio: Boolean,
        includePlaylists: Boolean,
        includeOther: Boolean,
        includeHiddenFiles: Boolean,
        includeAllDetails: Boolean,
        sortingTarget: FileUtil.SortTarget,
        sortingOrder: FileUtil.SortOrder,
        result: (List<Map<String, Any?>>, String) -> Unit
    ) {
        // Reports the not-signed-in error through the callback with an empty list and makes no
        // request.
        if (!isSignedIn) {
            result.invoke(ArrayList(), ErrorMessages.NotSignedIn)
            return
        }

        // This can block the current thread on a token request; whatever token it leaves behind is
        // used for every page below.
        refreshAccessToken()

        var directoryId = fileId
        if (directoryId.isEmpty()) {
            // "root" is the Drive API alias for the top-level folder, so an empty fileId lists the
            // drive's root.
            directoryId = "root"
        }

        // allFiles, error and pageToken are written on OkHttp's callback thread and read here
        // after latch.await, which makes those writes visible to this thread.
        val allFiles = ArrayList<Map<String, Any>>()
        var error = ErrorMessages.noError
        var pageToken = ""

        try {
            do {
                // The query selects direct children of directoryId that are not in the trash,
                // limits the returned fields to the five used below, and asks for up to 500 items
                // per page.
                val urlBuilder = HttpUrl.Builder()
                    .scheme("https")
                    .host("www.googleapis.com")
                    .addPathSegments("drive/v3/files")
                    .addQueryParameter("q", "'$directoryId' in parents and trashed = false")
                    .addQueryParameter("fields", "nextPageToken, files(id, name, mimeType, size, modifiedTime)")
                    .addQueryParameter("pageSize", "500")

                // The first request has no page token; later ones send the token returned by the
                // previous page.
                if (pageToken.isNotEmpty()) {
                    urlBuilder.addQueryParameter("pageToken", pageToken)
                }

                val url = urlBuilder.build()
                val req = Request.Builder()
                    .url(url)
                    .header("Authorization", "Bearer $accessToken")
                    .build()

                // A new one-count latch for each page turns the asynchronous call into a blocking
                // wait, so pages are fetched one after another.
                val latch = CountDownLatch(1)

                httpClient.newCall(req).enqueue(object : Callback {
                    override fun onResponse(call: Call, response: Response) {
                        if (response.isSuccessful) {
                            try {
                                val body = response.body?.string()
                                if (body == null) {
                                    error = ErrorMessages.InvalidResponse
                                    latch.countDown()
                                    return
                                }
                                val json = JsonStore.parseJson(body) as Map<String, Any>?
                                if (json == null) {
                                    error = ErrorMessages.InvalidResponse
                                    latch.countDown()
                                    return
                                }

                                // A response with no files array counts as an empty page, not an
                                // error.
                                val foundFiles = json["files"] as List<Map<String, Any>>? ?: ArrayList()
                                allFiles.addAll(foundFiles)
                                // A missing nextPageToken becomes "", which ends the do-while loop
                                // after this page.
                                pageToken = ValueConverter.toStringOrNull(json["nextPageToken"]) ?: ""

                            } catch (e: Exception) {
                                error = e.message ?: ErrorMessages.GeneralError
                            }
                        } else {
                            // Uses the HTTP reason phrase, or the numeric status code when the
                            // phrase is empty.
                            error = response.message.ifEmpty { response.code.toString() }
                            response.close()
                        }
                        latch.countDown()
                    }

                    override fun onFailure(call: Call, e: IOException) {
                        error = e.message ?: ErrorMessages.GeneralError
                        latch.countDown()
                    }
                })

                // The loop stops after the last page or the first error; on error, pages already
                // gathered are dropped and the callback gets an empty list.
                latch.await()

            } while (pageToken.isNotEmpty() && error == ErrorMessages.noError)
        } catch (e: Exception) {
            e.printStackTrace()
            error = e.message ?: ErrorMessages.GeneralError
        }

        if (error == ErrorMessages.noError) {
            try {
                val directories = ArrayList<Map<String, Any?>>()
                val files = ArrayList<Map<String, Any?>>()

                val filter = MediaFileFilter(true, includeAudio, includePlaylists, includeOther, includeHiddenFiles)

                for (item in allFiles) {
                    // Drive marks folders by this MIME type; every other item counts as a file.
                    val isDir = (item["mimeType"] as String?) == "application/vnd.google-apps.folder"
                    // Items without a name are skipped entirely.
                    val itemName = item["name"] as String? ?: continue

                    if (!filter.shouldInclude(itemName, isDir)) continue

                    val fileInfo = HashMap<String, Any?>()
                    fileInfo[FileUtil.InfoKey.Source.value] = this@GoogleDriveStorage.source.value
                    fileInfo[FileUtil.InfoKey.IsDirectory.value] = isDir
                    fileInfo[FileUtil.InfoKey.IsPlaylist.value] = MediaFileFilter.isPlaylistName(itemName)
                    fileInfo[FileUtil.InfoKey.Name.value] = itemName
                    fileInfo[FileUtil.InfoKey.FileId.value] = item["id"] as String?
                    fileInfo[FileUtil.InfoKey.ParentName.value] = name
                    fileInfo[FileUtil.InfoKey.ParentPath.value] = path

                    // Size is read only for files, and modifiedTime is kept as the string Drive
                    // returns rather than parsed into a date.
                    if (includeAllDetails) {
                        if (!isDir) {
                            val sizeVal = ValueConverter.toLong(item["size"])
                            if (sizeVal != null) {
                                fileInfo[FileUtil.InfoKey.Size.value] = sizeVal
                            }
                        }
                        val modifiedTimeVal = ValueConverter.toStringOrNull(item["modifiedTime"])
                        if (modifiedTimeVal != null) {
                            fileInfo[FileUtil.InfoKey.LastModified.value] = modifiedTimeVal
                        }
                    }

                    // Folders that pass the filter are kept only when includeDirectories is set;
                    // files that pass it are always kept.
                    if (includeDirectories && isDir) {
                        directories.add(fileInfo)
                    }
                    if (!isDir) {
                        files.add(fileInfo)
                    }
                }

                // The merged, sorted list goes to the callback on the calling thread.
                val merged = FileUtil.sortAndMergeFiles(directories, files, sortingTarget, sortingOrder)
                result.invoke(merged, ErrorMessages.noError)

            } catch (e: Exception) {
                result.invoke(ArrayList(), e.message ?: ErrorMessages.GeneralError)
            }
            return
        }

        // Reached only when paging failed; the first error recorded is reported with an empty
        // list.
        result.invoke(ArrayList(), error)
    }

    /**
     * result runs on OkHttp's callback thread. On success the response is left open, so the caller
     * reads the returned source and is responsible for closing it. The Date argument is always
     * null here.
     */
    override fun downloadFile(
        path: String,
        fileId: String,
        result: (BufferedSource?, Long, Date?, String) -> Unit
    ) {
        if (!isSignedIn) {
            result.invoke(null, 0, null, ErrorMessages.NotSignedIn)
            return
        }
        refreshAccessToken()
        try {
            val req = Request.Builder()
                .url("https://www.googleapis.com/drive/v3/files/$fileId?alt=media")
                .header("Authorization", "Bearer $accessToken")
                .build()

            httpClient.newCall(req).enqueue(object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    if (response.isSuccessful) {
                        val body = response.body
                        if (body == null) {
                            result.invoke(null, 0, null, ErrorMessages.InvalidResponse)
                            return
                        }
                        val bodySource = body.source()
                        // OkHttp reports -1 when the server sends no length, and that value goes
                        // to the callback unchanged.
                        val contentLength = body.contentLength()
                        result.invoke(bodySource, contentLength, null, ErrorMessages.noError)
                    } else {
                        response.close()
                        result.invoke(null, 0, null, response.message)
                    }
                }

                override fun onFailure(call: Call, e: IOException) {
                    result.invoke(null, 0, null, e.message ?: ErrorMessages.GeneralError)
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            // Only failures raised before the call is queued, such as an unparseable URL built
            // from fileId, reach this path.
            result.invoke(null, 0, null, ErrorMessages.GeneralError)
        }
    }

    /**
     * The access token and its expiry are left out, so after a reload they are always obtained
     * again through a refresh.
     */
    private fun saveSettings() {
        val data = HashMap<String, Any?>()
        data[FileUtil.InfoKey.Source.value] = source.value
        data[FileUtil.InfoKey.Name.value] = displayName
        data["refreshToken"] = refreshToken
        StorageManager.saveNetworkStorage(data)
    }

    /**
     * Returns at once while expiresAt is still in the future; otherwise it blocks on a
     * refresh_token grant. Every failure leaves accessToken and expiresAt unchanged and returns
     * normally, so the caller continues with the previous token.
     */
    private fun refreshAccessToken() {
        if (expiresAt > Date().time) return
        try {
            val reqBody = FormBody.Builder()
                .add("client_id", clientId)
                .add("client_secret", clientSecret)
                .add("grant_type", "refresh_token")
                .add("refresh_token", refreshToken)
                .build()

            val req = Request.Builder()
                .url("https://www.googleapis.com/oauth2/v4/token")
                .post(reqBody)
                .build()

            val latch = CountDownLatch(1)
            httpClient.newCall(req).enqueue(object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    if (response.isSuccessful) {
                        try {
                            // Each early exit counts the latch down itself so that latch.await
                            // below cannot wait forever.
                            val body = response.body?.string() ?: run { latch.countDown(); return }
                            val json = JsonStore.parseJson(body) as Map<String, Any>? ?: run { latch.countDown(); return }
                            val newAccessToken = json["access_token"] as String?
                            val expiresIn = ValueConverter.toInt(json["expires_in"])
                            // Both values must be present; if either is missing, the old token and
                            // expiry stay in place.
                            if (newAccessToken != null && expiresIn != null) {
                                accessToken = newAccessToken
                                expiresAt = Date().time + (expiresIn.toLong() * 1000) - 30000
                            }
                        } catch (_: Exception) {}
                    } else response.close()
                    latch.countDown()
                }

                override fun onFailure(call: Call, e: IOException) {
                    latch.countDown()
                }
            })
            latch.await()
        } catch (_: Exception) {}
    }
}
