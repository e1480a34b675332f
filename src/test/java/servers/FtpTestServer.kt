/*
 * stubs/servers (test scope) — a served FTP server for FtpStorage: Apache FtpServer
 * (org.apache.ftpserver:ftpserver-core) on a free loopback port, one user whose home is the given
 * folder. With tls = true it also offers explicit FTPS (AUTH TLS) with the stand-in key
 * stubs/servers/standin.p12.
 */
package servers

import org.apache.ftpserver.FtpServer
import org.apache.ftpserver.FtpServerFactory
import org.apache.ftpserver.listener.Listener
import org.apache.ftpserver.listener.ListenerFactory
import org.apache.ftpserver.ssl.SslConfigurationFactory
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory
import org.apache.ftpserver.usermanager.impl.BaseUser
import java.io.File

class FtpTestServer(root: File, user: String, password: String, tls: Boolean = false) {
    private val server: FtpServer
    private val listener: Listener
    val port: Int

    init {
        val factory = FtpServerFactory()
        listener = ListenerFactory().apply {
            serverAddress = "127.0.0.1"
            port = 0
            if (tls) {
                sslConfiguration = SslConfigurationFactory().apply {
                    keystoreFile = File(System.getProperty("standin.keystore", "stubs/servers/standin.p12"))
                    keystoreType = "PKCS12"
                    keystorePassword = "standin"
                    keyPassword = "standin"
                }.createSslConfiguration()
                isImplicitSsl = false
            }
        }.createListener()
        factory.addListener("default", listener)
        factory.userManager = PropertiesUserManagerFactory().apply {
            file = File.createTempFile("ftpusers", ".properties").apply { deleteOnExit() }
        }.createUserManager()
        factory.userManager.save(BaseUser().apply {
            name = user
            this.password = password
            homeDirectory = root.absolutePath
        })
        server = factory.createServer()
        server.start()
        port = listener.port
    }

    /** The control connections the server holds open. */
    fun openSessions() = listener.activeSessions.size

    fun stop() = server.stop()
}
