/*
 * Connects a Dropbox account as a network storage source through Dropbox's HTTP API and OkHttp:
 * startAuthorization opens the OAuth page, handleAuthRedirect trades the returned code for tokens,
 * and listFiles and downloadFile read folders and files. Both readers call refreshAccessToken
 * first, which blocks until any needed refresh ends and updates the shared tokens and expiryTime.
 * listFiles blocks its caller through every page, while downloadFile and handleAuthRedirect return
 * at once and report later from OkHttp's callback thread.
 */
package app.dropbox.storage

import android.net.Uri
import android.util.Log
import file.FileUtil
import file.MediaFileFilter
import file.StorageManager
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException
import java.util.Date
import java.util.concurrent.CountDownLatch
import org.apache.commons.text.StringEscapeUtils
import okio.BufferedSource
import app.errors.ErrorMessages
import app.errors.JsonStore
import app.errors.ValueConverter

class DropboxStorage() : NetworkStorage() {

	companion object {
		private val TAG = "DropboxStorage"
	}

	private val appKey = "YOUR_APP_KEY"
	private val appSecret = "YOUR_APP_SECRET"
	/**
	 * Sent both in the authorize URL and in the code exchange; OAuth 2 requires the two values to
	 * match.
	 */
	private val redirectUri = "http://localhost/dropbox_auth"

	private val client = OkHttpClient()

	/**
	 * Sent as a Bearer header on list and download requests.
	 */
	var accessToken = ""
	var refreshToken = ""
	/**
	 * Epoch milliseconds; the default 0 is always past, so the first use refreshes.
	 */
	var expiryTime: Long = 0

	init {
		this.enabled = true
		this.source = FileUtil.SourceType.Dropbox
		this.displayName = "Dropbox"
	}

	/**
	 * Renews the token only once expiryTime has passed; failures are silent and leave the old
	 * token and expiry, so the next call retries.
	 */
	private fun refreshAccessToken() {
		if (this.expiryTime > Date().time) {
			return
		}
		// a negative expiry marks a token that is never refreshed
		else if (this.expiryTime < 0) {
			return
		}

		try {
			val formBody = FormBody.Builder()
				.add("client_id", this.appKey)
				.add("client_secret", this.appSecret)
				.add("grant_type", "refresh_token")
				.add("refresh_token", this.refreshToken)
				.build()

			val request = Request.Builder()
				.url("https://api.dropbox.com/oauth2/token")
				.post(formBody)
				.build()

			// Every path through both callbacks counts down exactly once, so await cannot hang.
			val latch = CountDownLatch(1)

			this.client.newCall(request).enqueue(object : Callback {
				override fun onFailure(call: Call, e: IOException) {
					latch.countDown()
				}

				override fun onResponse(call: Call, response: Response) {
					if (response.isSuccessful) {
						try {
							val json = response.body?.string()
							if (json == null) {
								latch.countDown()
								return
							}

							val parsed = JsonStore.parseJson(json) as Map<String, Any?>?
							if (parsed == null) {
								latch.countDown()
								return
							}

							val refreshToken = parsed["refresh_token"] as String?
							val accessToken = parsed["access_token"] as String?
							val expiresInSeconds = ValueConverter.toInt(parsed["expires_in"])

							// Saved only when the response carries a new non-empty refresh token,
							// so a refresh that omits it doesn't rewrite the config.
							if (refreshToken != null && refreshToken.isNotEmpty() && refreshToken != this@DropboxStorage.refreshToken) {
								this@DropboxStorage.refreshToken = refreshToken
								this@DropboxStorage.saveConfig()
							}

							if (accessToken != null && expiresInSeconds != null) {
								this@DropboxStorage.accessToken = accessToken
								// Worked example: expires_in 14400 gives now + 14,400,000 − 30,000
								// ms, so the token is treated as expired 30 seconds before the
								// server's limit.
								this@DropboxStorage.expiryTime = Date().time + (expiresInSeconds.toLong() * 1000) - 30000
							}
						}
						catch (_: Exception) {
							// no op
						}
					}
					else response.close()

					latch.countDown()
				}
			})

			latch.await()
		}
		catch (_: Exception) {
		}
	}

	/**
	 * No access token or expiry is written, so an instance loaded from this config starts at
	 * expiryTime 0 and refreshes on first use.
	 */
	private fun saveConfig() {
		val config = HashMap<String, Any?>()
		config[FileUtil.InfoKey.Source.value] = this.source.value
		config[FileUtil.InfoKey.Name.value] = this.displayName
		config["refreshToken"] = this.refreshToken
		StorageManager.saveNetworkStorage(config)
	}

	/**
	 * Pages through list_folder until has_more is false or a page fails. Results are all or
	 * nothing: if any page fails, the caller gets an empty list plus the error.
	 */
	override fun listFiles(
		name: String,
		path: String,
		fileId: String,
		includeFolders: Boolean,
		includeAudioFiles: Boolean,
		includePlaylistFiles: Boolean,
		includeGenericFiles: Boolean,
		includeHiddenFiles: Boolean,
		getDetails: Boolean,
		sortingTarget: FileUtil.SortTarget,
		sortingOrder: FileUtil.SortOrder,
		result: (List<Map<String, Any?>>, String) -> Unit
	) {
		// Not signed in short-circuits with an empty list before any token refresh or request.
		if (!this.isSignedIn) {
			result.invoke(ArrayList<MutableMap<String, Any?>>(), ErrorMessages.notSignedIn())
			return
		}

		this.refreshAccessToken()

		var readError = ErrorMessages.noError()
		// An empty name falls back to the last segment of path.
		val parentName = if (name.isEmpty()) FileUtil.getLastPathSegment(path) else name
		val allFiles = ArrayList<MutableMap<String, Any?>>()

		try {
			// An empty cursor marks the first request; each later page is requested with
			// list_folder/continue and the cursor of the page before it.
			var cursor = ""
			do {
				val params = HashMap<String, Any?>()

				var url = "https://api.dropboxapi.com/2/files/list_folder"

				if (cursor.isNotEmpty()) {
					url = "https://api.dropboxapi.com/2/files/list_folder/continue"
					params["cursor"] = cursor
				}
				else {
					// The API names the root with an empty path; limit goes only with the first
					// request, as continue takes just the cursor.
					if (path == "/") {
						params["path"] = ""
					}
					else {
						params["path"] = path
					}

					params["limit"] = 500
				}

				val jsonBody = JsonStore.toJsonString(params)
				val body = jsonBody.toRequestBody("application/json; charset=utf-8".toMediaType())

				val request = Request.Builder()
					.url(url).header("Authorization", "Bearer $accessToken").post(body).build()

				// Each page waits because the next request needs its cursor; the latch also makes
				// the callback's writes to cursor, readError and allFiles visible after await.
				val latch = CountDownLatch(1)

				this.client.newCall(request).enqueue(object : Callback {
					override fun onFailure(call: Call, e: IOException) {
						readError = e.message ?: ErrorMessages.unknownError()
						latch.countDown()
					}

					override fun onResponse(call: Call, response: Response) {
						if (!response.isSuccessful) {
							// Falls back to the status code when the reason phrase is empty, for
							// example "409" over HTTP/2.
							readError = response.message.ifEmpty { response.code.toString() }
							response.close()
						}
						else {
							try {
								val json = response.body?.string()
								if (json == null) {
									readError = ErrorMessages.invalidResponse()
									latch.countDown()
									return
								}

								val parsed = JsonStore.parseJson(json) as Map<String, Any?>?
								if (parsed == null) {
									readError = ErrorMessages.invalidResponse()
									latch.countDown()
									return
								}

								// A missing entries list adds nothing but does not stop paging.
								val entries = parsed["entries"] as MutableList<MutableMap<String, Any?>>?
								allFiles.addAll(entries ?: ArrayList())

								val hasMore = ValueConverter.toBoolean(parsed["has_more"]) ?: false
								// A false or missing has_more, or a missing cursor, clears the
								// cursor and ends the loop after this page.
								cursor = if (hasMore) ValueConverter.toStringOrNull(parsed["cursor"]) ?: "" else ""
							}
							catch (e: Exception) {
								readError = e.message ?: ErrorMessages.unknownError()
							}
						}

						latch.countDown()
					}
				})

				latch.await()
			} while (cursor.isNotEmpty() && readError == ErrorMessages.noError())
		}
		catch (e: Exception) {
			e.printStackTrace()
			readError = e.message ?: ErrorMessages.unknownError()
		}

		if (readError == ErrorMessages.noError()) {
			try {
				val dirs = ArrayList<MutableMap<String, Any?>>()
				val files = ArrayList<MutableMap<String, Any?>>()

				val filter = MediaFileFilter(
					true, includeAudioFiles, includePlaylistFiles,
					includeGenericFiles, includeHiddenFiles)

				for (entry in allFiles) {
					val isDir = (entry[".tag"] as String?) == "folder"
					val entryName = entry["name"] as String?

					if (entryName != null && filter.shouldInclude(entryName, isDir)) {
						val item = HashMap<String, Any?>()
						item[FileUtil.InfoKey.Source.value] = this.source.value
						item[FileUtil.InfoKey.IsDirectory.value] = isDir
						item[FileUtil.InfoKey.IsPlaylist.value] = MediaFileFilter.isPlaylistName(entryName)
						item[FileUtil.InfoKey.Name.value] = entryName
						item[FileUtil.InfoKey.Path.value] = entry["path_display"] as String?
						item[FileUtil.InfoKey.ParentName.value] = parentName
						item[FileUtil.InfoKey.ParentPath.value] = path

						if (getDetails) {
							// Size is recorded only for files; client_modified is kept as the raw
							// string.
							if (!isDir) {
								ValueConverter.toLong(entry["size"])?.let {
									item[FileUtil.InfoKey.Size.value] = it
								}
							}

							ValueConverter.toStringOrNull(entry["client_modified"])?.let {
								item[FileUtil.InfoKey.LastModified.value] = it
							}
						}

						// Folders are kept only when includeFolders is set, while files that pass
						// the filter are always kept.
						if (includeFolders && isDir) dirs.add(item)
						if (!isDir) files.add(item)
					}
				}

				val allItems = FileUtil.sortAndMergeFiles(dirs, files, sortingTarget, sortingOrder)
				result.invoke(allItems, ErrorMessages.noError())
			}
			catch (e: Exception) {
				result.invoke(ArrayList<MutableMap<String, Any?>>(), e.message ?: ErrorMessages.unknownError())
			}
		}
		else {
			result.invoke(ArrayList<MutableMap<String, Any?>>(), readError)
		}
	}

	/**
	 * Returns right after queueing; result comes once, on OkHttp's thread unless sign-in or
	 * request building fails first, and its date is always null.
	 */
	override fun downloadFile(path: String, fileId: String, result: (BufferedSource?, Long, Date?, String) -> Unit) {
		var resultError: String
		if (!this.isSignedIn) {
			result.invoke(null, 0L, null, ErrorMessages.notSignedIn())
			return
		}
		else {
			this.refreshAccessToken()

			try {
				// The Dropbox-API-Arg header carries JSON; escapeJson keeps quotes in the path
				// valid, e.g. /a "b".mp3 becomes {"path":"/a \"b\".mp3"}.
				val jsonStr = StringBuilder()
				jsonStr.append("{")
				jsonStr.append("\"path\":\"")
				jsonStr.append(StringEscapeUtils.escapeJson(path))
				jsonStr.append("\"")

				jsonStr.append("}")

				val request = Request.Builder()
					.url("https://content.dropboxapi.com/2/files/download")
					.header("Authorization", "Bearer $accessToken")
					.header("Dropbox-API-Arg", jsonStr.toString())
					.build()

				this.client.newCall(request).enqueue(object : Callback {
					override fun onFailure(call: Call, e: IOException) {
						result.invoke(null, 0L, null, e.message ?: ErrorMessages.unknownError())
					}

					override fun onResponse(call: Call, response: Response) {
						if (!response.isSuccessful) {
							Log.e(TAG, "response unsuccessful")
							Log.e(TAG, response.toString())
							response.close()
							result.invoke(null, 0L, null, response.message)
							return
						}

						val body = response.body
						if (body == null) {
							Log.e(TAG, "null body")
							result.invoke(null, 0L, null, ErrorMessages.invalidResponse())
							return
						}

						// On success the response stays open behind the source, so its receiver
						// must close it; contentLength is -1 when unknown.
						result.invoke(body.source(), body.contentLength(), null, ErrorMessages.noError())
					}
				})
				// Skips the fallback below, which only runs when building or queueing the request
				// throws.
				return
			}
			catch (e: Exception) {
				e.printStackTrace()
				resultError = ErrorMessages.unknownError()
			}
		}

		result.invoke(null, 0L, null, resultError)
	}

	/**
	 * Every outcome, including an error query parameter or a missing code, is reported through
	 * finishAuth.
	 */
	override fun handleAuthRedirect(resultUrl: String) {
		try {
			val uri = Uri.parse(resultUrl)

			val error = uri.getQueryParameter("error")
			if (error != null) {
				this.finishAuth(false, error)
				return
			}

			val code = uri.getQueryParameter("code")
			if (code == null || code.isEmpty()) {
				this.finishAuth(false, "noAuthCode")
				return
			}

			val formBody = FormBody.Builder()
				.add("client_id", appKey)
				.add("client_secret", appSecret)
				.add("redirect_uri", redirectUri)
				.add("grant_type", "authorization_code")
				.add("code", code)
				.build()

			val request = Request.Builder()
				.url("https://api.dropboxapi.com/oauth2/token")
				.post(formBody)
				.build()

			this.client.newCall(request).enqueue(object : Callback {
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
						val json = response.body?.string()
						if (json == null) {
							finishAuth(false, "invalidResponse")
							return
						}

						val parsed = JsonStore.parseJson(json) as Map<String, Any?>?
						if (parsed == null) {
							finishAuth(false, "invalidResponse")
							return
						}

						val uid = parsed["uid"] as String?
						val refreshToken = parsed["refresh_token"] as String?
						val accessToken = parsed["access_token"] as String?
						val expiresInSeconds = ValueConverter.toInt(parsed["expires_in"])

						// A missing refresh token is reported separately; the offline
						// token_access_type in the authorize URL is what asks for one.
						if (refreshToken == null) {
							finishAuth(false, "noRefreshToken")
							return
						}

						// uid is only checked for presence and is not stored.
						if (accessToken == null || uid == null || expiresInSeconds == null) {
							finishAuth(false, "noAccessToken")
							return
						}

						// Tokens and expiry are set and saved before isSignedIn turns true, so a
						// listing started after sign-in finds them in place.
						this@DropboxStorage.refreshToken = refreshToken
						this@DropboxStorage.accessToken = accessToken
						this@DropboxStorage.expiryTime = Date().time + (expiresInSeconds.toLong() * 1000) - 30000
						this@DropboxStorage.saveConfig()

						this@DropboxStorage.isSignedIn = true
						finishAuth(true)
						return
					}
					catch (e: Exception) {
						finishAuth(false, e.message)
					}
				}
			})
		}
		catch (e: Exception) {
			this.finishAuth(false, e.message)
		}
	}

	/**
	 * Missing keys become empty strings; expiryTime is left as is, 0 on a new instance.
	 */
	override fun loadConfig(config: Map<String, Any?>) {
		super.loadConfig(config)
		this.accessToken = config["accessToken"] as String? ?: ""
		this.refreshToken = config["refreshToken"] as String? ?: ""

		// without a refresh token the stored access token is used as is and never refreshed
		if (this.accessToken.isNotEmpty() && this.refreshToken.isEmpty()) {
			this.expiryTime = -1
		}
	}

	override var isSignedIn: Boolean
		get() = super.isSignedIn
		set(value) { super.isSignedIn = value }

	override fun startAuthorization() {
		// token_access_type=offline asks for a refresh token; disable_signup limits the page to
		// existing accounts.
		val authorizeUrl = "https://www.dropbox.com/oauth2/authorize?response_type=code&client_id=$appKey&redirect_uri=$redirectUri&disable_signup=true&token_access_type=offline"
		this.openAuthPage(authorizeUrl, redirectUri, false)
	}
}
