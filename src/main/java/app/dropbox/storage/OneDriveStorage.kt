/*
 * Connects the app's network storage layer to a OneDrive account through the Microsoft Graph REST
 * API, using OkHttp for every request. Sign-in runs in two steps. startAuthorization opens the
 * authorize page, and handleAuthRedirect trades the returned code for an access token and a
 * refresh token, saving the refresh token through StorageManager. listFiles and downloadFile each
 * call refreshAccessToken first, which blocks on a latch until a new access token arrives whenever
 * tokenExpiry has passed. accessToken, refreshToken and tokenExpiry are shared by these methods
 * and are written from OkHttp callback threads.
 */
package app.dropbox.storage

import android.net.Uri
import android.util.Log
import app.errors.ErrorMessages
import app.errors.JsonStore
import app.errors.ValueConverter
import file.FileUtil
import file.FileUtil.InfoKey as Key
import file.FileUtil.SortOrder
import file.FileUtil.SortTarget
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

/**
 * Marks itself as an enabled OneDrive source on construction; the signed-in flag is stored by the
 * NetworkStorage base class, and this class sets it to true only after a successful code exchange.
 */
class OneDriveStorage : NetworkStorage() {
    companion object {
        const val TAG = "OneDriveStorage"
    }

    /**
     * Sent with both the authorization-code exchange and every refresh-token request.
     */
    private val clientId = "YOUR_ONEDRIVE_CLIENT_ID"
    private val clientSecret = "YOUR_ONEDRIVE_CLIENT_SECRET"
    /**
     * The same value goes into the authorize URL, to openAuthPage and into the code-exchange form;
     * in the OAuth code flow the exchange must repeat the redirect URI used to obtain the code.
     */
    private val redirectUri = "http://localhost/onedrive_auth"

    /**
     * Read by loadConfig, replaced when the token endpoint returns a different one, and written to
     * storage by saveConfig.
     */
    var refreshToken = ""
    var accessToken = ""
    /**
     * Epoch milliseconds after which refreshAccessToken fetches a new token; the initial 0 forces
     * a refresh on the first list or download.
     */
    var tokenExpiry: Long = 0
    private val httpClient = OkHttpClient()

    init {
        enabled = true
        source = FileUtil.SourceType.OneDrive
        displayName = "OneDrive"
    }

    override fun loadConfig(config: Map<String, Any?>) {
        super.loadConfig(config)
        // Only the refresh token is restored, so accessToken stays empty and tokenExpiry stays 0
        // until the first refresh.
        refreshToken = config.get("refreshToken") as String? ?: ""
    }

    /**
     * Access token and expiry are left out, since refreshAccessToken can rebuild both from the
     * refresh token.
     */
    private fun saveConfig() {
        val config = HashMap<String, Any?>()
        config.put(Key.Source.value, source.value)
        config.put(Key.Name.value, displayName)
        config.put("refreshToken", refreshToken)
        StorageManager.saveNetworkStorage(config)
    }

    override var isSignedIn: Boolean
        get() = super.isSignedIn
        set(value) { super.isSignedIn = value }

    /**
     * offline_access is the scope that makes the token endpoint return a refresh token, and
     * response_type=code starts the authorization-code flow that handleAuthRedirect completes.
     */
    override fun startAuthorization() {
        val authUrl =
            "https://login.microsoftonline.com/common/oauth2/v2.0/authorize?client_id=$clientId&scope=files.readwrite offline_access&response_type=code&redirect_uri=$redirectUri"
        openAuthPage(authUrl, redirectUri, false)
    }

    /**
     * Blocks the calling thread until every page of the folder has arrived. It then filters the
     * raw items, turns each into an info map and passes folders and files to
     * FileUtil.sortAndMergeFiles. result receives either the sorted list with success or an empty
     * list with the first error message.
     */
    override fun listFiles(
        name: String,
        path: String,
        fileId: String,
        directories: Boolean,
        audio: Boolean,
        playlist: Boolean,
        other: Boolean,
        hidden: Boolean,
        details: Boolean,
        sortingTarget: SortTarget,
        sortingOrder: SortOrder,
        result: (List<Map<String, Any?>>, String) -> Unit
    ) {
        if (isSignedIn == false) {
            result(ArrayList<Map<String, Any?>>(), ErrorMessages.notSignedIn())
            return
        }
        // refreshAccessToken reports none of its own failures, so a token problem shows up only as
        // the status of the page requests below.
        refreshAccessToken()
        // Raw Graph item objects from all pages; filled on the callback thread and read here only
        // after that page's latch has been released.
        val items = ArrayList<Map<String, Any>>()
        var status = ErrorMessages.success()
        // An empty nextLink means there are no further pages, and it is also the starting value
        // before the first request.
        var nextLink = ""
        try {
            // Follow the paging links until the whole folder has been read or a page fails
            do {
                // With an empty fileId the drive root is listed; otherwise the children of that
                // item are listed.
                var url = "https://graph.microsoft.com/v1.0/drive/root/children"
                if (fileId.length > 0) {
                    url = "https://graph.microsoft.com/v1.0/drive/items/${fileId}/children"
                }
                // Asks for up to 500 items per page; later pages ignore this URL and use the
                // server's @odata.nextLink exactly as given.
                url += "?\$top=500"
                if (nextLink.isNotEmpty()) {
                    url = nextLink
                }
                val request = Request.Builder().url(url).header("Authorization", "Bearer $accessToken").build()
                // A fresh latch per page makes the loop wait for this page's callback before it
                // tests nextLink and status.
                val cdl = CountDownLatch(1)
                httpClient.newCall(request).enqueue(object: Callback {
                    override fun onFailure(call: Call, ex: IOException) {
                        status = ex.message ?: ErrorMessages.unknownError()
                        cdl.countDown()
                    }

                    override fun onResponse(call: Call, response: Response) {
                        if (response.isSuccessful == false) {
                            // Uses the HTTP reason phrase, or the numeric code when the phrase is
                            // empty, as it is on HTTP/2 replies.
                            status = response.message.ifEmpty { response.code.toString() }
                            response.close()
                            cdl.countDown()
                            return
                        }
                        try {
                            val json = response.body?.string()
                            if (json == null) {
                                status = ErrorMessages.invalidResponse()
                                cdl.countDown()
                                return
                            }
                            val parsed = JsonStore.parseJson(json) as Map<String, Any>?
                            if (parsed == null) {
                                status = ErrorMessages.invalidResponse()
                                cdl.countDown()
                                return
                            }
                            // A page without a value array adds nothing but can still carry a
                            // nextLink.
                            val itemsPart = parsed.get("value") as List<Map<String, Any>>? ?: ArrayList<Map<String, Any>>()
                            items.addAll(itemsPart)
                            // Clearing nextLink when the key is absent is what ends the do-while
                            // after the last page.
                            nextLink = ValueConverter.toStringOrNull(parsed.get("@odata.nextLink")) ?: ""
                            cdl.countDown()
                        } catch (ex: Exception) {
                            status = ex.message ?: ErrorMessages.unknownError()
                            cdl.countDown()
                        }
                    }
                })
                cdl.await()
            } while (nextLink.isNotEmpty() && status == ErrorMessages.success())
        } catch (ex: Exception) {
            ex.printStackTrace()
            status = ex.message ?: ErrorMessages.unknownError()
        }
        // Any page failure discards the items already gathered from earlier pages.
        if (status != ErrorMessages.success()) {
            result(ArrayList<Map<String, Any?>>(), status)
            return
        }
        try {
            val folderList = ArrayList<Map<String, Any?>>()
            val fileList = ArrayList<Map<String, Any?>>()
            // Built from the caller's audio, playlist, other and hidden flags; the directories
            // flag is applied separately below.
            val filter = MediaFileFilter(true, audio, playlist, other, hidden)
            for (item in items) {
                // Graph gives folders a folder facet, so the key's presence alone decides
                // isDirectory.
                val isDirectory = item.containsKey("folder")
                // Items without a string name are skipped entirely.
                val itemName = item.get("name") as String? ?: continue
                if (filter.shouldInclude(itemName, isDirectory) == false) {
                    continue
                }
                val map = HashMap<String, Any?>()
                map.put(Key.Source.value, source.value)
                map.put(Key.Name.value, itemName)
                map.put(Key.FileId.value, item.get("id") as String?)
                map.put(Key.ParentName.value, name)
                map.put(Key.ParentFileId.value, fileId)
                map.put(Key.IsDirectory.value, isDirectory)
                map.put(Key.IsPlaylist.value, MediaFileFilter.isPlaylistName(itemName))
                // Size is recorded only for files, and lastModifiedDateTime is stored as the raw
                // string from the reply.
                if (details) {
                    if (isDirectory == false) {
                        val size = ValueConverter.toLong(item.get("size"))
                        if (size != null) {
                            map.put(Key.Size.value, size)
                        }
                    }
                    val modified = ValueConverter.toStringOrNull(item.get("lastModifiedDateTime"))
                    if (modified != null) {
                        map.put(Key.LastModified.value, modified)
                    }
                }
                // Folders are kept only when directories is true, while files that pass the filter
                // are always kept.
                if (directories && isDirectory) {
                    folderList.add(map)
                }
                if (isDirectory == false) {
                    fileList.add(map)
                }
            }
            val files = FileUtil.sortAndMergeFiles(folderList, fileList, sortingTarget, sortingOrder)
            result(files, ErrorMessages.success())
        } catch (ex: Exception) {
            result(ArrayList<Map<String, Any?>>(), ex.message ?: ErrorMessages.unknownError())
        }
    }

    /**
     * Does not block. result is called once from an OkHttp callback thread, or from this thread if
     * setting up the call throws. On success the caller gets the still-open body source and its
     * length, which is -1 when the server sends no Content-Length; reading and closing that stream
     * is the caller's job. The date argument passed to result is null on every path.
     */
    override fun downloadFile(path: String, fileId: String, result: (BufferedSource?, Long, Date?, String) -> Unit) {
        if (isSignedIn == false) {
            result(null, 0, null, ErrorMessages.notSignedIn())
            return
        }
        refreshAccessToken()
        try {
            val url = "https://graph.microsoft.com/v1.0/drive/items/${fileId}/content"
            val request = Request.Builder().url(url).header("Authorization", "Bearer $accessToken").build()
            httpClient.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, ex: IOException) {
                    result(null, 0, null, ex.message ?: ErrorMessages.unknownError())
                }

                override fun onResponse(call: Call, response: Response) {
                    if (response.isSuccessful == false) {
                        response.close()
                        result(null, 0, null, response.message)
                        return
                    }
                    val body = response.body
                    if (body == null) {
                        result(null, 0, null, ErrorMessages.invalidResponse())
                        return
                    }
                    val stream = body.source()
                    result(stream, body.contentLength(), null, ErrorMessages.success())
                }
            })
        } catch (ex: Exception) {
            ex.printStackTrace()
            result(null, 0, null, ErrorMessages.unknownError())
        }
    }

    /**
     * Completes sign-in from the redirect URL. An error parameter or a missing code ends it at
     * once; otherwise the code is posted to the token endpoint, and the outcome is reported
     * through finishAuth from the callback thread. Every path ends in a finishAuth call.
     */
    override fun handleAuthRedirect(resultUrl: String) {
        try {
            // The query holds the authorization code, so it is kept out of the log
            Log.e(TAG, resultUrl.substringBefore('?'))
            val uri = Uri.parse(resultUrl)
            // The value of the error parameter is passed on unchanged as the failure reason.
            val error = uri.getQueryParameter("error")
            if (error != null) {
                finishAuth(false, error)
                return
            }
            val code = uri.getQueryParameter("code")
            if (code == null || code.isEmpty()) {
                finishAuth(false, "noAuthCode")
                return
            }
            val body = FormBody.Builder()
                .add("client_id", clientId)
                .add("client_secret", clientSecret)
                .add("redirect_uri", redirectUri)
                .add("grant_type", "authorization_code")
                .add("code", code)
                .build()
            val request = Request.Builder()
                .url("https://login.microsoftonline.com/common/oauth2/v2.0/token")
                .post(body)
                .build()
            httpClient.newCall(request).enqueue(object: Callback {
                override fun onFailure(call: Call, ex: IOException) {
                    finishAuth(false, ex.message)
                }

                override fun onResponse(call: Call, response: Response) {
                    if (response.isSuccessful == false) {
                        response.close()
                        finishAuth(false, response.code.toString())
                        return
                    }
                    try {
                        val json = response.body?.string()
                        if (json == null) {
                            finishAuth(false, "invalidResponse")
                            return
                        }
                        val parsed = JsonStore.parseJson(json) as Map<String, Any>?
                        if (parsed == null) {
                            finishAuth(false, "invalidResponse")
                            return
                        }
                        val responseRefreshToken = parsed.get("refresh_token") as String?
                        val responseAccessToken = parsed.get("access_token") as String?
                        val expiresIn = ValueConverter.toInt(parsed.get("expires_in"))
                        // The refresh token is required because it is the only credential
                        // saveConfig keeps across restarts.
                        if (responseRefreshToken == null) {
                            finishAuth(false, "noRefreshToken")
                            return
                        }
                        if (responseAccessToken == null || expiresIn == null) {
                            finishAuth(false, "noAccessToken")
                            return
                        }
                        refreshToken = responseRefreshToken
                        accessToken = responseAccessToken
                        // Treat the token as expired 30 seconds early
                        tokenExpiry = Date().getTime() + expiresIn.toLong() * 1000 - 30000
                        // Saved before isSignedIn is set, so the refresh token is already stored
                        // when finishAuth reports success.
                        saveConfig()
                        isSignedIn = true
                        finishAuth(true)
                    } catch (ex: Exception) {
                        finishAuth(false, ex.message)
                    }
                }
            })
        } catch (ex: Exception) {
            finishAuth(false, ex.message)
        }
    }

    /**
     * Blocks the caller until the token endpoint answers, but only once tokenExpiry has passed. On
     * success it replaces accessToken and tokenExpiry. It replaces and saves refreshToken only
     * when the server sends a different non-empty one. A failed request or an unreadable reply
     * leaves the fields as they were and is not reported to the caller.
     */
    private fun refreshAccessToken() {
        // While the token is still valid no request is made; with tokenExpiry at 0 after
        // loadConfig, the first call always goes to the network.
        if (tokenExpiry > Date().getTime()) {
            return
        }
        try {
            val body = FormBody.Builder()
                .add("client_id", clientId)
                .add("client_secret", clientSecret)
                .add("grant_type", "refresh_token")
                .add("refresh_token", refreshToken)
                .build()
            val request = Request.Builder()
                .url("https://login.microsoftonline.com/common/oauth2/v2.0/token")
                .post(body)
                .build()
            val cdl = CountDownLatch(1)
            httpClient.newCall(request).enqueue(object: Callback {
                override fun onFailure(call: Call, ex: IOException) {
                    cdl.countDown()
                }

                override fun onResponse(call: Call, response: Response) {
                    if (response.isSuccessful) {
                        try {
                            val json = response.body?.string()
                            if (json == null) {
                                cdl.countDown()
                                return
                            }
                            val parsed = JsonStore.parseJson(json) as Map<String, Any>?
                            if (parsed == null) {
                                cdl.countDown()
                                return
                            }
                            val newRefreshToken = parsed.get("refresh_token") as String?
                            val newAccessToken = parsed.get("access_token") as String?
                            val expiresIn = ValueConverter.toInt(parsed.get("expires_in"))
                            // The config is rewritten only when the server returned a new refresh
                            // token, so an unchanged token costs no write.
                            if (newRefreshToken != null && newRefreshToken.isNotEmpty() && newRefreshToken != refreshToken) {
                                refreshToken = newRefreshToken
                                saveConfig()
                            }
                            // The access token and its expiry are updated together, so tokenExpiry
                            // never describes a token that was not stored.
                            if (newAccessToken != null && expiresIn != null) {
                                accessToken = newAccessToken
                                tokenExpiry = Date().getTime() + expiresIn.toLong() * 1000 - 30000
                            }
                        } catch (ex: Exception) {
                        }
                    } else response.close()
                    // Releases the waiting caller after a handled success or a non-2xx reply; the
                    // early returns above count down on their own.
                    cdl.countDown()
                }
            })
            // Block until the token request has finished
            cdl.await()
        } catch (ex: Exception) {
        }
    }
}
