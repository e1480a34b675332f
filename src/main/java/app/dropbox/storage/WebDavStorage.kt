/*
 * WebDAV backend that lists folders with a PROPFIND request and streams files with a plain GET
 * over OkHttp. loadConfig must run first: it reads host and credentials from the config map,
 * normalizes the base URL, and builds the client, adding a Digest/Basic authenticator only when a
 * username or password is set. listFiles and downloadFile turn a path into a URL and enqueue an
 * asynchronous call. PropfindCallback walks the multistatus XML with a pull parser, sorts entries
 * into folders and files, and filters them. ContentCallback hands the open body stream to the
 * caller, and each failure path passes the result lambda an empty list or null source plus a
 * message.
 */
package app.dropbox.storage

import android.net.Uri
import android.util.Log
import com.burgstaller.okhttp.AuthenticationCacheInterceptor
import com.burgstaller.okhttp.CachingAuthenticatorDecorator
import com.burgstaller.okhttp.DispatchingAuthenticator
import com.burgstaller.okhttp.basic.BasicAuthenticator
import com.burgstaller.okhttp.digest.CachingAuthenticator
import com.burgstaller.okhttp.digest.Credentials
import com.burgstaller.okhttp.digest.DigestAuthenticator
import app.errors.ErrorMessages
import app.errors.ValueConverter
import file.FileUtil
import file.MediaFileFilter
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.BufferedSource
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory
import java.io.IOException
import java.io.StringReader
import java.net.URLDecoder
import java.util.Date
import java.util.Locale

/**
 * WebDAV storage using minimal PROPFIND XML parsing and Basic/Digest auth.
 */
class WebDavStorage : NetworkStorage() {

    /**
     * Built by loadConfig; stays null until then, so listFiles and downloadFile report
     * unknownError before any config is loaded.
     */
    private var client: OkHttpClient? = null
    /**
     * Non-null only when a username or password was configured; it decides whether the client gets
     * an authenticator at all.
     */
    private var authHandler: DispatchingAuthenticator? = null
    private var hostAddress: String = ""
    private var username: String = ""
    private var password: String = ""
    private var encoding: String = "utf-8"
    /**
     * Scheme, host and optional prefix with no trailing slash; buildUrl appends "/" plus the
     * cleaned path to it.
     */
    private var baseUrl: String = ""
    /**
     * One factory serves every listing, so the namespace setting made in loadConfig applies to
     * each parser createParser creates.
     */
    private val parserFactory = XmlPullParserFactory.newInstance()
    /**
     * Cleared on every loadConfig so state from earlier credentials is not reused under new ones.
     */
    private val authCache: MutableMap<String, CachingAuthenticator> = HashMap()

    /**
     * The storage starts disabled; nothing here switches it on.
     */
    init {
        enabled = false
        source = FileUtil.SourceType.WebDAV
        displayName = "WebDAV"
    }

    /**
     * Called again on every config change; it rebuilds the client from scratch, and any exception
     * inside is swallowed.
     */
    override fun loadConfig(config: Map<String, Any?>) {
        super.loadConfig(config)
        try {
            // A missing key or a null value falls back to the default after the elvis operator; a
            // non-String value throws and ends the method early.
            hostAddress = config["hostAddress"] as String? ?: ""
            username = config["username"] as String? ?: ""
            password = config["password"] as String? ?: ""
            encoding = config["encoding"] as String? ?: "utf-8"

            // With namespaces on, parser.name gives the local name, so "D:response" and
            // "d:response" both compare as "response" in PropfindCallback.
            parserFactory.isNamespaceAware = true

            // Build base URL
            baseUrl = Uri.parse(hostAddress).toString().replace(Regex("/+$"), "")
            if (!Regex("^[a-zA-Z]+://").containsMatchIn(baseUrl)) {
                baseUrl = "http://$baseUrl"
            }

            // Auth handlers; cleared credentials drop the previous handler and its cached state.
            authHandler = null
            authCache.clear()
            // With both fields empty no authenticator is installed and requests go out without
            // credentials.
            if (username.isNotEmpty() || password.isNotEmpty()) {
                try {
                    val creds = Credentials(username, password)
                    val basic = BasicAuthenticator(creds)
                    val digest = DigestAuthenticator(creds)
                    // Both schemes share one Credentials object; the dispatcher picks the handler
                    // that matches the scheme named in the server's challenge.
                    authHandler = DispatchingAuthenticator.Builder()
                        .with("digest", digest)
                        .with("basic", basic)
                        .build()
                } catch (_: Exception) {
                    // ignore
                }
            }

            val builder = OkHttpClient.Builder()
            if (authHandler != null) {
                // The authenticator and the interceptor share authCache, so state held there can be
                // reused on later requests to the same server.
                builder.authenticator(CachingAuthenticatorDecorator(authHandler!!, authCache))
                    .addInterceptor(AuthenticationCacheInterceptor(authCache))
            }
            // The client is swapped only when every step above succeeds.
            client = builder.build()
        } catch (_: Exception) {
            // ignore
        }
    }

    /**
     * Credentials come only from loadConfig, so there is no interactive sign-in flow to start.
     */
    override fun startAuthorization() {
        // no-op for WebDAV
    }

    override fun handleAuthRedirect(resultUrl: String) {
        // no-op
    }

    /**
     * Returns at once; the listing arrives later through result on OkHttp's callback thread, and
     * fileId is not used since WebDAV addresses entries by path.
     */
    override fun listFiles(
        name: String,
        path: String,
        fileId: String,
        includeFolders: Boolean,
        includeAudio: Boolean,
        includePlaylist: Boolean,
        includeOther: Boolean,
        includeHidden: Boolean,
        includeInfo: Boolean,
        sortingTarget: FileUtil.SortTarget,
        sortingOrder: FileUtil.SortOrder,
        result: (List<Map<String, Any?>>, String) -> Unit
    ) {
        try {
            // With no display name given, the last path segment names the parent, which
            // PropfindCallback copies into every entry.
            val parentName = if (name.isEmpty()) FileUtil.getLastPathSegment(path) else name
            // allprop asks for every property so the callback can read the resource type, content
            // type, size and date from one reply.
            val xml = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:propfind xmlns:D=\"DAV:\"><D:allprop/></D:propfind>"
            val body = xml.toRequestBody("application/xml; charset=utf-8".toMediaType())
            // Depth 1 returns the folder itself plus its direct children; the callback drops the
            // folder's own entry.
            val req = Request.Builder()
                .url(buildUrl(path))
                .header("Depth", "1")
                .method("PROPFIND", body)
                .build()
            // Copied to a local so a concurrent loadConfig cannot null it between the check and
            // newCall.
            val cl = client
            if (cl == null) {
                result.invoke(ArrayList(), ErrorMessages.unknownError())
                return
            }
            // The storage itself is passed so the callback can reach createParser, source and
            // identifier.
            cl.newCall(req).enqueue(PropfindCallback(result, this, includeAudio, includePlaylist, includeOther, includeHidden, path, parentName, includeInfo, includeFolders, sortingTarget, sortingOrder))
        } catch (ex: Exception) {
            ex.printStackTrace()
            result.invoke(ArrayList(), ex.message ?: ErrorMessages.unknownError())
        }
    }

    /**
     * A plain GET of the URL built from path; fileId is ignored here too.
     */
    override fun downloadFile(
        path: String,
        fileId: String,
        result: (BufferedSource?, Long, Date?, String) -> Unit
    ) {
        try {
            val req = Request.Builder().url(buildUrl(path)).build()
            val call = client?.newCall(req)
            if (call == null) {
                result.invoke(null, 0L, null, ErrorMessages.unknownError())
                return
            }
            // Failures that happen after enqueue arrive through ContentCallback, not the catch
            // below.
            call.enqueue(ContentCallback(result))
        } catch (ex: Exception) {
            ex.printStackTrace()
            result.invoke(null, 0L, null, ErrorMessages.unknownError())
        }
    }

    /**
     * Removes leading slashes and escapes only '#' and '?', which would otherwise start a fragment
     * or query, e.g. "/Music/a#1.mp3" becomes "<baseUrl>/Music/a%231.mp3".
     */
    private fun buildUrl(path: String): String {
        return try {
            val clean = path.replace(Regex("^/+"), "").replace("#", "%23").replace("?", "%3F")
            "$baseUrl/$clean"
        } catch (ex: Exception) {
            ex.printStackTrace()
            "$baseUrl/$path"
        }
    }

    /**
     * Translates a GET reply into the download callback's (source, length, date, message) form.
     */
    private class ContentCallback(
        private val result: (BufferedSource?, Long, Date?, String) -> Unit
    ) : Callback {
        override fun onFailure(call: Call, e: IOException) {
            result.invoke(null, 0L, null, e.message ?: ErrorMessages.unknownError())
        }

        /**
         * The date slot is always null here.
         */
        override fun onResponse(call: Call, response: Response) {
            if (!response.isSuccessful) {
                // An error body is closed before reporting, and the HTTP reason phrase becomes the
                // message.
                response.close()
                result.invoke(null, 0L, null, response.message)
                return
            }
            val body = response.body
            if (body == null) {
                Log.e(TAG, "null body")
                result.invoke(null, 0L, null, ErrorMessages.emptyResponse())
                return
            }
            // On success the response stays open; whoever receives this source must read and close
            // it.
            val source: BufferedSource? = body.source()
            val contentLength = body.contentLength()
            // contentLength is -1 when the server sends no length.
            result.invoke(source, contentLength, null, ErrorMessages.noError())
        }
    }

    /**
     * Holds every listing option until the PROPFIND reply arrives, then parses, filters, sorts and
     * reports in onResponse.
     */
    private class PropfindCallback(
        private val result: (List<Map<String, Any?>>, String) -> Unit,
        private val storage: WebDavStorage,
        private val showAudio: Boolean,
        private val showPlaylists: Boolean,
        private val showOther: Boolean,
        private val showHidden: Boolean,
        private val currentPath: String,
        private val currentName: String,
        private val includeInfo: Boolean,
        private val includeFolders: Boolean,
        private val sortOption: FileUtil.SortTarget,
        private val sortDirection: FileUtil.SortOrder
    ) : Callback {
        override fun onFailure(call: Call, e: IOException) {
            e.printStackTrace()
            result.invoke(ArrayList(), e.message ?: ErrorMessages.unknownError())
        }

        /**
         * Every outcome goes to result exactly once: an empty list with a message on error, or the
         * sorted listing with noError.
         */
        override fun onResponse(call: Call, response: Response) {
            if (!response.isSuccessful) {
                Log.e(TAG, response.message)
                response.close()
                result.invoke(ArrayList(), ErrorMessages.unknownError())
                return
            }
            try {
                // string() reads the whole body into memory and closes the response.
                val bodyStr = response.body?.string()
                if (bodyStr == null) {
                    result.invoke(ArrayList(), ErrorMessages.emptyResponse())
                    return
                }

                // A null parser means setInput failed; this is reported like an empty body.
                val parser = storage.createParser(bodyStr)
                if (parser == null) {
                    result.invoke(ArrayList(), ErrorMessages.emptyResponse())
                    return
                }

                val dirs = ArrayList<HashMap<String, Any?>>()
                val files = ArrayList<HashMap<String, Any?>>()

                // One filter instance decides, by name and folder flag, which entries survive.
                val mediaFileFilter = MediaFileFilter(true, showAudio, showPlaylists, showOther, showHidden)

                // Each nested loop below stops on the END_TAG whose depth matches the element it
                // entered, so the reader cannot run past a response or propstat into a sibling
                // element.
                var eventType = parser.eventType
                // Simple state machine for multistatus/response/propstat/prop
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    when (eventType) {
                        XmlPullParser.START_TAG -> {
                            // Only response elements are handled; multistatus and other wrapper
                            // tags are simply stepped over.
                            val tag = parser.name.lowercase(Locale.ROOT)
                            if (tag == "response") {
                                // XmlPullParser reports text at the depth of its enclosing
                                // element, so responseDepth + 1 marks href and propstat as direct
                                // children of this response.
                                val responseDepth = parser.depth
                                var srcUrl = ""
                                val propsMap = HashMap<String, MutableList<String>>()

                                // read children of response
                                while (!(eventType == XmlPullParser.END_TAG && parser.depth == responseDepth)) {
                                    // A response with several propstat blocks, e.g. 200 and 404,
                                    // merges their properties into propsMap; a name seen again
                                    // replaces the earlier values.
                                    if (eventType == XmlPullParser.START_TAG && parser.depth == responseDepth + 1) {
                                        val childTag = parser.name.lowercase(Locale.ROOT)
                                        when (childTag) {
                                            "href" -> {
                                                // nextText leaves the parser on the href END_TAG,
                                                // which the next() below steps past.
                                                srcUrl = parser.nextText()
                                            }
                                            "propstat" -> {
                                                // read propstat children
                                                val propstatDepth = parser.depth
                                                // Children of propstat other than prop, such as
                                                // status, are skipped, so properties are kept
                                                // whatever status their block reports.
                                                while (!(eventType == XmlPullParser.END_TAG && parser.depth == propstatDepth)) {
                                                    if (eventType == XmlPullParser.START_TAG && parser.depth == propstatDepth + 1) {
                                                        val pt = parser.name.lowercase(Locale.ROOT)
                                                        if (pt == "prop") {
                                                            val propDepth = parser.depth
                                                            while (!(eventType == XmlPullParser.END_TAG && parser.depth == propDepth)) {
                                                                if (eventType == XmlPullParser.START_TAG && parser.depth == propDepth + 1) {
                                                                    val propName = parser.name.lowercase(Locale.ROOT)
                                                                    val propValues = ArrayList<String>()
                                                                    // read the prop subtree
                                                                    val inner = propDepth + 1
                                                                    // Collects the property's own text plus the local
                                                                    // names of its direct child elements, e.g.
                                                                    // <resourcetype><collection/></resourcetype> gives
                                                                    // ["collection"] and
                                                                    // <getcontentlength>1234</getcontentlength> gives
                                                                    // ["1234"].
                                                                    while (!(eventType == XmlPullParser.END_TAG && parser.depth == inner)) {
                                                                        // Whitespace between child tags is also text at this
                                                                        // depth, so the list can hold empty strings after
                                                                        // trim.
                                                                        if (parser.depth == inner && eventType == XmlPullParser.TEXT) {
                                                                            propValues.add(parser.text.trim())
                                                                        } else if (parser.depth == propDepth + 2 && eventType == XmlPullParser.START_TAG) {
                                                                            val subName = parser.name.lowercase(Locale.ROOT)
                                                                            if (subName.isNotEmpty()) propValues.add(subName)
                                                                        }
                                                                        eventType = parser.next()
                                                                    }
                                                                    // Properties are stored by lowercased local name,
                                                                    // whatever namespace they came from.
                                                                    propsMap[propName] = propValues
                                                                }
                                                                eventType = parser.next()
                                                            }
                                                        }
                                                    }
                                                    eventType = parser.next()
                                                }
                                            }
                                        }
                                    }
                                    eventType = parser.next()
                                }

                                // Validate srcUrl
                                if (srcUrl == "/") continue
                                // A continue here returns to the outer loop with eventType still
                                // on this response's END_TAG; the when ignores that, and the
                                // next() at the bottom steps past it.
                                if (srcUrl == response.request.url.toString()) continue
                                if (srcUrl.startsWith("/")) {
                                    try {
                                        val requestUri = Uri.parse(response.request.url.toString().replace(Regex("[/\\\\]+$"), ""))
                                        val entryUri = Uri.parse(srcUrl.replace(Regex("[/\\\\]+$"), ""))
                                        if (requestUri == entryUri) continue
                                        if (requestUri.path == entryUri.path) continue
                                    } catch (_: Exception) { }
                                }

                                // The mere presence of an ishidden property hides the entry,
                                // whatever its value.
                                val hasFlagHidden = propsMap.containsKey("ishidden")
                                if (!showHidden && hasFlagHidden) continue

                                // Folder detection tries four signals in turn: an isfolder
                                // property, a httpd/unix-directory content type, an iscollection
                                // value of "1", or a collection child under resourcetype.
                                var isDirCalc = propsMap.containsKey("isfolder")
                                if (!isDirCalc) {
                                    val ctypeList = propsMap["getcontenttype"]
                                    ctypeList?.forEach { c ->
                                        if (c.lowercase(Locale.ROOT) == "httpd/unix-directory") isDirCalc = true
                                    }
                                }
                                if (!isDirCalc) {
                                    val iscol = propsMap["iscollection"]
                                    if (iscol != null && iscol.contains("1")) isDirCalc = true
                                }
                                if (!isDirCalc) {
                                    val restype = propsMap["resourcetype"]
                                    restype?.forEach { r ->
                                        if (r.lowercase(Locale.ROOT) == "collection") isDirCalc = true
                                    }
                                }

                                // compute last path segment (decoded)
                                var fileName = FileUtil.getLastPathSegment(srcUrl)
                                // Hrefs are percent-encoded, so "My%20Song.mp3" becomes "My
                                // Song.mp3"; a literal "+" stays a plus. A malformed escape throws,
                                // and the catch below then fails the whole listing.
                                fileName = URLDecoder.decode(fileName.replace("+", "%2B"), "UTF-8")

                                // The filter sees the decoded name, so extension and hidden-name
                                // checks work on the readable name.
                                if (!mediaFileFilter.shouldInclude(fileName, isDirCalc)) continue

                                val entry = HashMap<String, Any?>()
                                entry[FileUtil.InfoKey.Source.value] = storage.source.value
                                entry[FileUtil.InfoKey.SourceIdentifier.value] = storage.identifier
                                entry[FileUtil.InfoKey.IsDirectory.value] = isDirCalc
                                // Folders also get this flag from their name, so a folder with a
                                // playlist-like name is marked too.
                                entry[FileUtil.InfoKey.IsPlaylist.value] = MediaFileFilter.isPlaylistName(fileName)
                                entry[FileUtil.InfoKey.Name.value] = fileName
                                // Paths are built from the requested path plus the decoded name,
                                // not from the href, so server prefixes in hrefs do not leak into
                                // paths.
                                entry[FileUtil.InfoKey.Path.value] = FileUtil.joinPath(currentPath, fileName)
                                entry[FileUtil.InfoKey.ParentName.value] = currentName
                                entry[FileUtil.InfoKey.ParentPath.value] = currentPath

                                if (includeInfo) {
                                    if (!isDirCalc) {
                                        // Only the first value is used; a missing or unparsable
                                        // length leaves Size out of the entry.
                                        val len = ValueConverter.toLong(propsMap["getcontentlength"]?.getOrNull(0))
                                        if (len != null) entry[FileUtil.InfoKey.Size.value] = len
                                    }
                                    val lm = ValueConverter.toStringOrNull(propsMap["getlastmodified"]?.getOrNull(0))
                                    if (lm != null) entry[FileUtil.InfoKey.LastModified.value] = lm
                                }

                                // Folders are dropped unless includeFolders is set, while files
                                // that pass the filter are always kept.
                                if (includeFolders && isDirCalc) dirs.add(entry)
                                if (!isDirCalc) files.add(entry)
                            }
                        }
                    }
                    eventType = parser.next()
                }

                // Folders and files are sorted by the requested target and order, then merged into
                // one list.
                val merged = FileUtil.sortAndMergeFiles(dirs, files, sortOption, sortDirection)
                result.invoke(merged, ErrorMessages.noError())

            } catch (ex: Exception) {
                // Any parse or decode error fails the whole listing; entries collected so far are
                // discarded.
                result.invoke(ArrayList(), ex.message ?: ErrorMessages.unknownError())
            }
        }
    }

    /**
     * Returns null instead of throwing, so onResponse can report an empty response.
     */
    private fun createParser(payload: String): XmlPullParser? {
        return try {
            val parser = parserFactory.newPullParser()
            parser.setInput(StringReader(payload))
            parser
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    companion object {
        private const val TAG = "WebDAVStorage"
    }
}
