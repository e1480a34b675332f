/*
 * Connects to an FTP or FTPS server using settings read from a config map, then lists a directory,
 * checks that the server can be reached, or opens a file for download. Each operation calls
 * connect first, checks the last reply code, and reports through a callback rather than a return
 * value, with errors given as the callback's message string. The connection fields are read anew
 * on every connect, so loadConfig has to run before any operation for it to reach the configured
 * server. Listing and root checks log out and disconnect before reporting. A download leaves the
 * client connected and passes it on with the data stream.
 */
package app.dropbox.storage

import okio.BufferedSource
import okio.buffer
import okio.source
import android.util.Log
import app.errors.ErrorMessages
import app.errors.TimeAndIdUtil
import app.errors.ValueConverter
import file.FileUtil
import file.MediaFileFilter
import org.apache.commons.net.ftp.FTPClient
import org.apache.commons.net.ftp.FTPFile
import org.apache.commons.net.ftp.FTPReply
import org.apache.commons.net.ftp.FTPSClient
import java.io.IOException
import java.security.KeyStore
import java.util.Date
import javax.net.ssl.TrustManagerFactory

/**
 * Holds the connection settings as mutable fields. No client is kept between calls, because each
 * operation opens its own connection.
 */
class FtpStorage : NetworkStorage() {

    companion object {
        const val tag = "FTPStorage"
    }
    
    var connectionType = "ftp"
    var hostAddress = ""
    /**
     * FTPClient.DEFAULT_PORT is the standard FTP port, 21. It is kept unless the config gives a
     * port that ValueConverter can turn into an Int.
     */
    var port = FTPClient.DEFAULT_PORT
    var username = ""
    var password = ""
    /**
     * An empty string makes connect skip setControlEncoding, so the client keeps its own default
     * control encoding.
     */
    var encoding = "utf-8"
        
    init {
        // Starts disabled and tagged as the FTP source, before any config is loaded.
        enabled = false
        source = FileUtil.SourceType.FTP
        displayName = "FTP"
    }
    
    /**
     * A missing or null key falls back to the same default as the field initialisers. A value of
     * the wrong type throws inside the try. Fields assigned before that key keep their new values,
     * and the rest keep whatever they held before.
     */
    override fun loadConfig(config: Map<String, Any?>) {
        super.loadConfig(config)
        try {
            connectionType = config["connectionType"] as String? ?: "ftp"
            hostAddress = config["hostAddress"] as String? ?: ""
            port = ValueConverter.toInt(config["port"]) ?: FTPClient.DEFAULT_PORT
            username = config["username"] as String? ?: ""
            password = config["password"] as String? ?: ""
            encoding = config["encoding"] as String? ?: "utf-8"
        } catch (e: Exception) {
            // ignore
        }
    }
    
    /**
     * There is no separate authorization step, because the credentials come only from loadConfig
     * and are sent during connect.
     */
    override fun startAuthorization() {
    }

    /**
     * Does nothing, since there is no redirect-based login to complete.
     */
    override fun handleAuthRedirect(resultUrl: String) {
    }
    
    /**
     * Returns the client even when the greeting reply is not positive or the login fails, so every
     * caller must check replyCode itself. A failed login leaves the login reply as the last reply
     * code, which callers then treat as a failure and report.
     */
    @Throws(IOException::class)
    fun connect(): FTPClient {
        val ftpClient: FTPClient
        // "ftpsSSL" and "ftpsTLS" pass their protocol name. Any other value starting with "ftps"
        // uses the no-argument constructor, and everything else uses plain FTPClient.
        if (connectionType.startsWith("ftps")) {
            val ftpsClient = when (connectionType) {
                "ftpsSSL" -> FTPSClient("SSL")
                "ftpsTLS" -> FTPSClient("TLS")
                else -> FTPSClient()
            }
            ftpClient = ftpsClient
            
            try {
                // Get default android CA trust manager
                val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                // Loading the Android CA store with null needs no stream or password. Only the
                // first trust manager is handed to setTrustManager. If this fails, the error is printed and
                // connecting goes ahead without this step.
                val keyStore: KeyStore = KeyStore.getInstance("AndroidCAStore")
                keyStore.load(null)
                tmf.init(keyStore)
                // Get the actual TrustManagers array
                val trustManagers = tmf.trustManagers
                if (trustManagers.isNotEmpty()) {
                    ftpsClient.setTrustManager(tmf.trustManagers[0])
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            ftpClient = FTPClient()
        }
        
        if (encoding.isNotEmpty()) {
            ftpClient.setControlEncoding(encoding)
        }
        
        // If connect throws, the IOException goes straight to the caller. The disconnect handler
        // below only covers the steps after the socket is open.
        ftpClient.connect(hostAddress, port)
        try {
            if (FTPReply.isPositiveCompletion(ftpClient.replyCode)) {
                // In passive mode the client opens each data connection itself, which is needed
                // when the device sits behind NAT or a firewall.
                ftpClient.enterLocalPassiveMode()
                // With an empty username no login is sent at all. A rejected login returns early,
                // before the transfer type is set.
                if (username.isNotEmpty() && !ftpClient.login(username, password)) {
                    return ftpClient
                }
                // Binary type keeps file bytes unchanged during downloads. Without it the default
                // ASCII mode may rewrite line endings.
                ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE)
                return ftpClient
            }
        } catch (e: IOException) {
            // The caller never gets the client, so the connection is closed here.
            ftpClient.disconnect()
            throw e
        }
        // Reached only when the greeting reply is not positive. The client is still connected
        // here, and the caller disconnects it after checking replyCode.
        return ftpClient
    }
    
    /**
     * Connects, lists path, filters the entries and builds one info map per entry, then passes the
     * sorted list and a status message to result. Failures of any kind give an empty list with a
     * message.
     */
    override fun listFiles(
        name: String, path: String, fileId: String, includeDirs: Boolean,
        showAudio: Boolean, showPlaylists: Boolean, showOther: Boolean, showHidden: Boolean,
        withDetails: Boolean, sortingTarget: FileUtil.SortTarget, sortingOrder: FileUtil.SortOrder,
        result: (List<Map<String, Any?>>, String) -> Unit,
    ) {
        var ftpClient: FTPClient? = null
        try {
            ftpClient = connect()
            // If the reply is not a positive completion, disconnect and report the reply string, or
            // the reply code as text when that is null.
            if (!FTPReply.isPositiveCompletion(ftpClient.replyCode)) {
                ftpClient.disconnect()
                result.invoke( ArrayList<Map<String, Any?>>(), ftpClient.replyString ?: ftpClient.replyCode.toString())
                return;
            }
            
            // When no display name is given, the parent name comes from the last segment of path.
            var parentName = name
            if (parentName.isEmpty()) {
                parentName = FileUtil.getLastPathSegment(path)
            }
            
            // Listing tries MLSD, then LIST with the path, then a directory change followed by
            // LIST. Any exception in the first two counts as an empty result. An empty directory
            // also counts as empty, so it goes through all three attempts.
            var files: Array<FTPFile> = emptyArray()
            try {
                files = ftpClient.mlistDir(path)
            } catch (ignored: Exception) {
            }
            
            if (files.isEmpty()) {
                try {
                    files = ftpClient.listFiles(path)
                } catch (ignored: Exception) {
                }
            }
            
            if (files.isEmpty()) {
                // The last attempt changes into the path and then lists with no argument. Its
                // exceptions are not caught here, so they reach the outer handler.
                ftpClient.changeWorkingDirectory(path)
                files = ftpClient.listFiles()
            }
            
            val directories = ArrayList<Map<String, Any?>>()
            val otherFiles = ArrayList<Map<String, Any?>>()
            val fileFilter = MediaFileFilter(true, showAudio, showPlaylists, showOther, showHidden)

            for (file in files) {
                val isDirectory = file.isDirectory
                val fileName = file.name
                // The current and parent directory entries are always dropped, as is anything the
                // filter rejects.
                if (fileName == "." || fileName == ".." || !fileFilter.shouldInclude(fileName, isDirectory)) {
                    continue
                }
                val fileInfo = HashMap<String, Any?>()
                fileInfo[FileUtil.InfoKey.Source.value] = source.value
                fileInfo[FileUtil.InfoKey.SourceIdentifier.value] = this.identifier
                fileInfo[FileUtil.InfoKey.IsDirectory.value] = isDirectory
                fileInfo[FileUtil.InfoKey.IsPlaylist.value] = MediaFileFilter.isPlaylistName(fileName)
                fileInfo[FileUtil.InfoKey.Name.value] = fileName
                fileInfo[FileUtil.InfoKey.Path.value] = FileUtil.joinPath(path, fileName)
                fileInfo[FileUtil.InfoKey.ParentName.value] = parentName
                fileInfo[FileUtil.InfoKey.ParentPath.value] = path

                if (withDetails) {
                    if (!isDirectory) {
                        // Size is recorded only for non-directories. It is left out when the
                        // conversion gives null.
                        val size = ValueConverter.toLong(file.size)
                        if (size != null) {
                            fileInfo[FileUtil.InfoKey.Size.value] = size
                        }
                    }
                    // LastModified is taken from the entry's Calendar timestamp and formatted as
                    // ISO 8601 text.
                    fileInfo[FileUtil.InfoKey.LastModified.value] = TimeAndIdUtil.formatIso8601(file.timestamp.time)
                }
                
                // Directories are kept only when includeDirs is set. Files that pass the filter
                // are always kept.
                if (isDirectory && includeDirs) {
                    directories.add(fileInfo)
                }
                if (!isDirectory) {
                    otherFiles.add(fileInfo)
                }
            }
            // Logout comes before disconnect so the server sees a clean QUIT.
            ftpClient.logout()
            ftpClient.disconnect()
            result.invoke(FileUtil.sortAndMergeFiles(directories, otherFiles, sortingTarget, sortingOrder), ErrorMessages.success())
        } catch (ex: Exception) {
            try {
                // Only disconnects when still connected. Errors during this cleanup are ignored so the
                // original exception is the one reported.
                if (ftpClient != null && ftpClient.isConnected) {
                    ftpClient.disconnect()
                }
            } catch (ignored: Exception) {
            }
            ex.printStackTrace()
            // Falls back to a generic error text when the exception has no message.
            result.invoke( ArrayList<Map<String, Any?>>(), ex.message ?: ErrorMessages.genericError())
        }
    }
    
    /**
     * Acts as a connection test. It connects and logs in through connect, then reports success or
     * the server's reply without listing anything.
     */
    override fun listRootFiles(result: (String) -> Unit) {
        var ftpClient: FTPClient? = null
        try {
            ftpClient = connect()
            if (!FTPReply.isPositiveCompletion(ftpClient.replyCode)) {
                ftpClient.disconnect()
                result.invoke(ftpClient.replyString ?: ftpClient.replyCode.toString())
                return;
            }
            ftpClient.logout()
            ftpClient.disconnect()
            result.invoke(ErrorMessages.success())
        } catch (ex: Exception) {
            try {
                if (ftpClient != null && ftpClient.isConnected) {
                    ftpClient.disconnect()
                }
            } catch (ignored: Exception) {
            }
            ex.printStackTrace()
            result.invoke(ex.message ?: ErrorMessages.genericError())
        }
    }

    /**
     * The size is looked up before the transfer starts, because commands on the control connection
     * cannot be sent while a retrieveFileStream transfer is in progress. The last-modified date is
     * always passed as null.
     */
    override fun downloadFile(path: String, fileId: String, result: (BufferedSource?, Long, Date?, String) -> Unit) {
        var ftpClient: FTPClient? = null
        try {
            ftpClient = connect()
            if (!FTPReply.isPositiveCompletion(ftpClient.replyCode)) {
                ftpClient.disconnect()
                result.invoke(null, 0L, null, ftpClient.replyString ?: ftpClient.replyCode.toString())
                return;
            }

            // A value of -1 means the size is unknown.
            var size = -1L;
            try {
                // SIZE may be unsupported or refused. Its exception is only printed, so the next
                // fallback gets a chance.
                val sizeStr = ftpClient.getSize(path)
                if (sizeStr != null && sizeStr.isNotEmpty()) {
                    size = ValueConverter.toLong(sizeStr) ?: -1L
                    Log.e(tag,  "got size from getSize: $size")
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            
            // Each fallback runs only while size is still negative: SIZE first, then MLST, then the
            // LIST listing. If all three fail, -1 is passed on to the caller as the size.
            if (size < 0) {
                try {
                    val entry = ftpClient.mlistFile(path)
                    if (entry != null) {
                        size = entry.size
                        Log.e(tag,  "got size from mlistFile: $size")
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }

            if (size < 0) {
                try {
                    val files = ftpClient.listFiles(path)
                    // A single file entry is taken as the target. Otherwise an entry matches by
                    // bare name or by a name that ends in "/" plus the name, as with a listing
                    // that returns full paths. For example, "/a/song.mp3" matches "song.mp3".
                    if (files.size == 1 && files[0].isFile) {
                        size = files[0].size
                        Log.e(tag,  "got size from listFiles: $size")
                    } else {
                        val fileName = FileUtil.getLastPathSegment(path)
                        for (f in files) {
                            if (f.isFile && (f.name == fileName || f.name
                                    .endsWith("/$fileName"))
                            ) {
                                size = f.size
                                Log.e(
                                    tag,
                                    "got size from listFiles (but contains multiple files): $size"
                                )
                                break
                            }
                        }
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }

            // A null stream means the server would not start the transfer. The client is
            // disconnected and the stream-unavailable message is reported.
            val dataStream = ftpClient.retrieveFileStream(path)
            if (dataStream == null) {
                ftpClient.disconnect()
                result.invoke(null, 0L, null, ErrorMessages.streamUnavailable())
                return;
            }
            
            // The client is not logged out or disconnected here, because the data stream is still
            // open. It is handed with the stream to ClosingInputStream, and the result is wrapped
            // as an okio buffered source.
            result.invoke(
                ClosingInputStream(dataStream, ftpClient).source().buffer(),
                size, null, ErrorMessages.success())
        } catch (ex: Exception) {
            try {
                if (ftpClient != null && ftpClient.isConnected) {
                    ftpClient.disconnect()
                }
            } catch (ignored: Exception) {
            }
            ex.printStackTrace()
            // Unlike the listing methods, this reports only the generic error and not the
            // exception's message.
            result.invoke(null, 0L, null, ErrorMessages.genericError())
        }
    }


}
