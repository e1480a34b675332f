/*
 * Connects the app's network-storage layer to Box through OAuth. The authorization-code flow
 * yields a refresh token, which is persisted and restored, and short-lived access tokens are
 * fetched from it on demand. startAuthorization must run first, so that handleAuthRedirect can
 * check the returned state before it exchanges the code. listFiles and downloadFile each check
 * isSignedIn and then call refreshAccessTokenIfNeeded, which blocks until any refresh settles,
 * before sending a Bearer-authorized request. listFiles pages through a folder synchronously and
 * returns filtered, sorted entry maps, while downloadFile hands back the open response stream from
 * an OkHttp callback.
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
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okio.BufferedSource
import java.io.IOException
import java.util.Date
import java.util.concurrent.CountDownLatch

class BoxStorage: NetworkStorage() {

    companion object {
        const val TAG = "BoxStorage"
    }

    private val clientId = "YOUR_BOX_CLIENT_ID"
    private val clientSecret = "YOUR_BOX_CLIENT_SECRET"
    /**
     * Sent both in the authorize URL and in the code exchange; OAuth requires the two values to be
     * identical.
     */
    private val redirectUri = "http://localhost/box_auth"
    /**
     * Held only in memory, because storeCredentials does not persist it. After loadConfig, the
     * empty token and the zero expiresAt make the first request refresh it.
     */
    var accessToken = ""
    var refreshToken = ""
    /**
     * Epoch milliseconds after which refreshAccessTokenIfNeeded fetches a new access token; 0
     * forces a refresh.
     */
    var expiresAt: Long = 0
    /**
     * Set by startAuthorization. While it is empty, handleAuthRedirect rejects every redirect.
     */
    private var state = ""
    /**
     * A single client shared by every token, listing and download request of this storage.
     */
    private val httpClient = OkHttpClient()

    init {
        enabled = true
        source = FileUtil.SourceType.Box
        displayName = "Box"
    }

    /**
     * Persists only the source, the display name and the refresh token. loadConfig reads the
     * "refreshToken" key back, so the two key names must stay in step.
     */
    private fun storeCredentials() {
        val config = HashMap<String, Any?>()
        config[FileUtil.InfoKey.Source.value] = source.value
        config[FileUtil.InfoKey.Name.value] = displayName
        config["refreshToken"] = refreshToken
        StorageManager.saveNetworkStorage(config)
    }

    override fun listFiles(
        name: String,
        path: String,
        fileId: String,
        includeFolders: Boolean,
        showAudio: Boolean,
        showPlaylists: Boolean,
        showOther: Boolean,
        showHidden: Boolean,
        includeDetails: Boolean,
        sortingTarget: FileUtil.SortTarget,
        sortingOrder: FileUtil.SortOrder,
        result: (List<Map<String, Any?>>, String) -> Unit
    ) {
        if (!isSignedIn) {
            result(ArrayList(), ErrorMessages.notSignedIn())
            return
        }

        // Blocks until any needed refresh has finished, so the requests below carry the current
        // token.
        refreshAccessTokenIfNeeded()
        // An empty fileId selects folder "0", Box's root folder.
        val folderId = if (fileId.isEmpty()) "0" else fileId

        val items = ArrayList<Map<String, Any?>>()
        var outError = ErrorMessages.success()
        // Marker paging: an empty marker asks for the first page, and each response's next_marker
        // names the next one.
        var marker = ""
        try {
            do {
                var url = "https://api.box.com/2.0/folders/$folderId/items" +
                        "?fields=id,type,name,size,content_modified_at" +
                        "&limit=500&usemarker=true"

                if (marker.isNotEmpty()) url += "&marker=$marker"

                val request = Request.Builder()
                    .url(url)
                    .header("Authorization", "Bearer $accessToken")
                    .build()

                // The call runs on an OkHttp thread. The latch makes this thread wait for each
                // page, so marker and outError are already set when the loop condition reads them.
                val latch = CountDownLatch(1)
                httpClient.newCall(request).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        outError = e.message ?: ErrorMessages.unknownError()
                        latch.countDown()
                    }

                    override fun onResponse(call: Call, response: Response) {
                        if (!response.isSuccessful) {
                            outError = response.message.ifEmpty { response.code.toString() }
                            response.close()
                        } else {
                            try {
                                // These early returns skip the countDown at the end of onResponse,
                                // so each one counts down itself; without that, latch.await would
                                // never return.
                                val body = response.body?.string() ?: run {
                                    outError = ErrorMessages.invalidResponse()
                                    latch.countDown()
                                    return
                                }
                                val json = JsonStore.parseJson(body) as Map<String, Any?>? ?: run {
                                    outError = ErrorMessages.invalidResponse()
                                    latch.countDown()
                                    return
                                }

                                // A response without entries adds nothing to the list but can
                                // still carry a marker.
                                val entries = json["entries"] as List<Map<String, Any?>>? ?: ArrayList()
                                items.addAll(entries)
                                // A missing next_marker becomes "", which ends the do-while loop.
                                marker = ValueConverter.toStringOrNull(json["next_marker"]) ?: ""
                            } catch (e: Exception) {
                                outError = e.message ?: ErrorMessages.unknownError()
                            }
                        }
                        latch.countDown()
                    }
                })
                latch.await()
            } while (marker.isNotEmpty() && outError == ErrorMessages.success())
        } catch (e: Exception) {
            e.printStackTrace()
            outError = e.message ?: ErrorMessages.unknownError()
        }

        // Entries are filtered and shaped only after every page has loaded. An error on any page
        // discards all collected items and reports just that error.
        if (outError == ErrorMessages.success()) {
            try {
                val outFolders = ArrayList<Map<String, Any?>>()
                val outFiles = ArrayList<Map<String, Any?>>()
                val filter = MediaFileFilter(true, showAudio, showPlaylists, showOther, showHidden)
                for (entry in items) {
                    // Only the type "folder" marks a directory; any other type counts as a file.
                    val isDir = (entry["type"] as String?) == "folder"
                    // Entries without a name are dropped before filtering.
                    val entryName = entry["name"] as String? ?: continue

                    if (!filter.shouldInclude(entryName, isDir)) continue

                    val item = HashMap<String, Any?>()
                    item[FileUtil.InfoKey.Source.value] = source.value
                    item[FileUtil.InfoKey.IsDirectory.value] = isDir
                    item[FileUtil.InfoKey.IsPlaylist.value] = MediaFileFilter.isPlaylistName(entryName)
                    item[FileUtil.InfoKey.Name.value] = entryName
                    item[FileUtil.InfoKey.FileId.value] = entry["id"] as String?
                    item[FileUtil.InfoKey.ParentName.value] = name
                    // The parent fields take the caller's raw name and fileId, so children of the
                    // root get "" here, not "0".
                    item[FileUtil.InfoKey.ParentFileId.value] = fileId
                    // Size is recorded only for files, while the modification time is recorded for
                    // folders and files alike.
                    if (includeDetails) {
                        if (!isDir) {
                            ValueConverter.toLong(entry["size"])?.let {
                                item[FileUtil.InfoKey.Size.value] = it
                            }
                        }

                        ValueConverter.toStringOrNull(entry["content_modified_at"])?.let {
                            item[FileUtil.InfoKey.LastModified.value] = it
                        }
                    }

                    // Folders are kept only when includeFolders is set, whereas files that pass
                    // the filter are always kept. sortAndMergeFiles then orders the two lists and
                    // joins them.
                    if (includeFolders && isDir) outFolders.add(item)
                    if (!isDir) outFiles.add(item)
                }

                val outList = FileUtil.sortAndMergeFiles(outFolders, outFiles, sortingTarget, sortingOrder)
                result(outList, ErrorMessages.success())
            } catch (e: Exception) {
                result(ArrayList(), e.message ?: ErrorMessages.unknownError())
            }
        } else {
            result(ArrayList(), outError)
        }
    }

    /**
     * Unlike listFiles, this method does not wait. result runs later on an OkHttp thread, or at
     * once when the sign-in check fails or building the call throws.
     */
    override fun downloadFile(
        path: String,
        fileId: String,
        result: (BufferedSource?, Long, Date?, String) -> Unit
    ) {
        if (!isSignedIn) {
            result(null, 0, null, ErrorMessages.notSignedIn())
            return
        }

        refreshAccessTokenIfNeeded()
        try {
            val url = "https://api.box.com/2.0/files/$fileId/content"
            val request = Request.Builder()
                .url(url)
                .header("Authorization", "Bearer $accessToken")
                .build()

            httpClient.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    result(null, 0, null, e.message ?: ErrorMessages.unknownError())
                }

                override fun onResponse(call: Call, response: Response) {
                    if (!response.isSuccessful) {
                        response.close()
                        result(null, 0, null, response.message)
                        return
                    }

                    val responseBody = response.body ?: run {
                        result(null, 0, null, ErrorMessages.invalidResponse())
                        return
                    }

                    // On success the response is left open, so whoever receives the source must
                    // read it and close it. The size comes from contentLength, which is -1 when no
                    // length is sent, and the date is always null.
                    val stream = responseBody.source()
                    val size = responseBody.contentLength()
                    result(stream, size, null, ErrorMessages.success())
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            result(null, 0, null, ErrorMessages.unknownError())
        }
    }

    /**
     * Checks run in a fixed order: a provider error, then a missing code, then a state that is
     * empty or differs from the one startAuthorization made. Each failure ends through
     * finishAuth(false, reason) without any network call.
     */
    override fun handleAuthRedirect(resultUrl: String) {
        try {
            val url = Uri.parse(resultUrl)
            val error = url.getQueryParameter("error")
            if (error != null) {
                finishAuth(false, error)
                return
            }

            val code = url.getQueryParameter("code")
            if (code.isNullOrEmpty()) {
                finishAuth(false, "noAuthCode")
                return
            }

            if (state.isEmpty() || url.getQueryParameter("state") != state) {
                finishAuth(false, "authSecurityCodeMismatch")
                return
            }

            // Exchanges the one-time code for the first refresh token and access token.
            val formBody = FormBody.Builder()
                .add("client_id", clientId)
                .add("client_secret", clientSecret)
                .add("redirect_uri", redirectUri)
                .add("grant_type", "authorization_code")
                .add("code", code)
                .build()

            val request = Request.Builder()
                .url("https://api.box.com/oauth2/token")
                .post(formBody)
                .build()

            httpClient.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    finishAuth(false, e.message)
                }

                override fun onResponse(call: Call, response: Response) {
                    if (!response.isSuccessful) {
                        response.close()
                        finishAuth(false, response.code.toString())
                        return
                    }

                    try {
                        val body = response.body?.string() ?: run {
                            finishAuth(false, "invalidResponse")
                            return
                        }
                        val json = JsonStore.parseJson(body) as Map<String, Any?>? ?: run {
                            finishAuth(false, "invalidResponse")
                            return
                        }

                        val newRefreshToken = json["refresh_token"] as String?
                        val newAccessToken = json["access_token"] as String?
                        val expiresIn = ValueConverter.toInt(json["expires_in"])

                        // A refresh token is required, since it is the only credential that gets
                        // persisted.
                        if (newRefreshToken == null) {
                            finishAuth(false, "noRefreshToken")
                            return
                        }

                        if (newAccessToken == null || expiresIn == null) {
                            finishAuth(false, "noAccessToken")
                            return
                        }

                        this@BoxStorage.refreshToken = newRefreshToken
                        this@BoxStorage.accessToken = newAccessToken
                        // Expiry is set 30 s early; for example, expires_in 3600 gives now +
                        // 3,600,000 − 30,000 ms, so a refresh happens at 59.5 minutes.
                        this@BoxStorage.expiresAt = Date().time + expiresIn.toLong() * 1000 - 30_000

                        // Tokens are set and saved before isSignedIn and finishAuth(true), so the
                        // storage is usable by the time success is reported.
                        storeCredentials()
                        this@BoxStorage.isSignedIn = true
                        finishAuth(true)
                    } catch (e: Exception) {
                        finishAuth(false, e.message)
                    }
                }
            })
        } catch (e: Exception) {
            finishAuth(false, e.message)
        }
    }

    /**
     * Only the refresh token is restored, and expiresAt stays 0, so the first request after
     * loading fetches a fresh access token.
     */
    override fun loadConfig(config: Map<String,Any?>) {
        super.loadConfig(config)
        refreshToken = config["refreshToken"] as String? ?: ""
    }

    override var isSignedIn: Boolean
        get() = super.isSignedIn
        set(value) { super.isSignedIn = value }

    override fun startAuthorization() {
        // A new 16-character state replaces any earlier one, so only the redirect from the latest
        // attempt can pass the check.
        state = TimeAndIdUtil.randomAlphanumeric(16)
        val authorizeUrl = "https://account.box.com/api/oauth2/authorize" +
                "?response_type=code" +
                "&client_id=$clientId" +
                "&redirect_uri=$redirectUri" +
                "&state=$state"

        openAuthPage(
            authorizeUrl,
            redirectUri,
            useInAppBrowser = false,
        )
    }

    /**
     * Returns at once while expiresAt lies in the future. Otherwise it posts a refresh_token grant
     * and waits on a latch for the answer. Failures of any kind are swallowed and leave the fields
     * unchanged, so the caller goes on with its current access token.
     */
    private fun refreshAccessTokenIfNeeded() {
        if (expiresAt > Date().time) return

        try {
            val formBody = FormBody.Builder()
                .add("client_id", clientId)
                .add("client_secret", clientSecret)
                .add("grant_type", "refresh_token")
                .add("refresh_token", refreshToken)
                .build()

            val request = Request.Builder()
                .url("https://api.box.com/oauth2/token")
                .post(formBody)
                .build()

            val latch = CountDownLatch(1)
            httpClient.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    latch.countDown()
                }

                override fun onResponse(call: Call, response: Response) {
                    if (response.isSuccessful) {
                        try {
                            val body = response.body?.string() ?: run {
                                latch.countDown()
                                return
                            }
                            val json = JsonStore.parseJson(body) as Map<String, Any?>? ?: run {
                                latch.countDown()
                                return
                            }

                            val newRefreshToken = json["refresh_token"] as String?
                            val newAccessToken = json["access_token"] as String?
                            val expiresIn = ValueConverter.toInt(json["expires_in"])

                            // A rotated refresh token is stored and persisted only when it is
                            // non-empty and differs from the current one.
                            if (!newRefreshToken.isNullOrEmpty() && newRefreshToken != refreshToken) {
                                this@BoxStorage.refreshToken = newRefreshToken
                                storeCredentials()
                            }

                            // The access token and its expiry change only together, with the same
                            // 30-second margin as the code exchange.
                            if (newAccessToken != null && expiresIn != null) {
                                accessToken = newAccessToken
                                expiresAt = Date().time + expiresIn.toLong() * 1000 - 30_000
                            }
                        } catch (_: Exception) {}
                    } else response.close()
                    latch.countDown()
                }
            })

            latch.await()
        } catch (_: Exception) {}
    }

}
