/*
 * Drives the app's api channel end to end. Each test starts a server from ApiStandIn over a
 * temporary folder, starts a StartSession, sends channel calls as text lines and finds the replies
 * in the session's output. One test covers login, status queries, the account event, the web
 * access token, a restart that must restore the saved account, and logout. The other covers effect
 * sharing: verify, upload, paged listing, search, info, download, saving, report and delete.
 */
package api

import cloud.CloudStorageSupport
import file.FileUtil.SourceType
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import servers.ApiStandIn
import servers.CloudStandIn
import start.StartSession

/**
 * The account and effect-sharing jobs from the program's start, against the server's stand-in
 * (stubs/servers/ApiStandIn; needs the run flags of stubs/servers/hosts and standin-trust.p12).
 */
@RunWith(RobolectricTestRunner::class)
class ApiChannelTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * The field is a var because the login test replaces it with a second session after its
     * restart.
     */
    private var session = StartSession(print = false, settleMs = 200)
    private lateinit var server: CloudStandIn

    @Before
    fun setUp() {
        // Clears the server state left by an earlier test before the server starts again.
        ApiStandIn.reset()
        server = ApiStandIn.start(tmp.newFolder("served"))
        session.start()
        session.run("call activity initializeFinal {}")
    }

    @After
    fun tearDown() {
        // Failures while stopping the activity are swallowed so the server is still stopped
        // afterwards.
        runCatching { session.controller.pause().stop().destroy() }
        if (::server.isInitialized) server.stop()
    }

    /** Runs a call, waits for its network reply and returns the reply. */
    private fun call(line: String): Any? {
        // With limit 3 the JSON stays whole even if it has spaces: "api accountsLogin {…}" gives
        // "api", "accountsLogin" and the JSON. The tag is then the prefix
        // {"call":"api.accountsLogin".
        val parts = line.split(" ", limit = 3)
        val tag = "{\"call\":\"${parts[0]}.${parts[1]}\""
        // Only output lines written after this call are searched, so an earlier reply to the same
        // call is not taken.
        val from = session.out.size
        session.run("call $line")
        val end = System.currentTimeMillis() + 10_000
        // Polls every 50 ms for up to 10 s. If no reply arrives, last below throws and the test
        // fails.
        while (session.out.drop(from).none { it.startsWith(tag) } && System.currentTimeMillis() < end) session.settle(50)
        // opt gives null when the reply line has no reply field.
        return JSONObject(session.out.drop(from).last { it.startsWith(tag) }).opt("reply")
    }

    private fun login() = call("""api accountsLogin {"email":"${ApiStandIn.DEFAULT_EMAIL}","password":"${ApiStandIn.DEFAULT_PASSWORD}"}""") as JSONObject

    @Test
    fun accountLogInStatusWebTokenAndLogOut() {
        val wrong = call("""api accountsLogin {"email":"${ApiStandIn.DEFAULT_EMAIL}","password":"nope"}""") as JSONObject
        assertEquals("invalidCredentials", wrong.getString("error"))
        // An empty argument object fails with invalidArguments, while a wrong password fails with
        // invalidCredentials.
        assertEquals("invalidArguments", (call("api accountsLogin {}") as JSONObject).getString("error"))
        val user = login().getJSONObject("response")
        assertEquals("Listener", user.getString("username"))
        assertEquals(true, call("api isLogged {}"))
        assertEquals("Listener", call("api getLoggedUsername {}"))
        assertEquals(user.getString("userCode"), call("api getLoggedUserCode {}"))
        fun accountEvents() = session.out.count { it.contains("\"event\":\"api/account\"") && it.contains("\"isLogged\":true") }
        val before = accountEvents()
        // The call itself replies with JSON null; the api/account event comes afterwards, hence
        // the wait before counting.
        assertEquals(JSONObject.NULL, call("api notifyAccountStatus {}"))
        session.settle(300)
        assertTrue(session.out.toString(), accountEvents() > before)
        val web = call("api accountsCreateWebAccessToken {}") as JSONObject
        assertTrue(web.getJSONObject("response").getString("url").startsWith("https://app-site.example/account?token="))

        // A restart: the process starts again with an empty manager, and a second session on the
        // same files reads the saved account back.
        session.controller.pause().stop().destroy()
        for ((name, value) in listOf("loaded" to false, "token" to null, "userInfo" to null)) {
            // Resets the fields of the ApiManager singleton so that it starts as a new process
            // would, with nothing loaded.
            ApiManager::class.java.getDeclaredField(name).apply { isAccessible = true }.set(ApiManager.instance, value)
        }
        // The new session uses the same files, so the account must be read back from what the
        // first session saved.
        session = StartSession(print = false, settleMs = 200).start()
        session.run("call activity initializeFinal {}")
        assertEquals(true, call("api isLogged {}"))
        assertEquals("Listener", call("api getLoggedUsername {}"))

        call("api accountsLogout {}")
        assertEquals(false, call("api isLogged {}"))
    }

    @Test
    fun effectsUploadListInfoDownloadReportAndDelete() {
        login()
        val bass = """{"effectDataInfo":{},"effectArray":[{"type":1,"gains":[6,3,0]}]}"""
        val verify = call("""api effectsUploadVerify {"effectData":$bass}""") as JSONObject
        assertEquals(true, verify.getJSONObject("response").getBoolean("valid"))
        // On a mobile network the storages stay off until a call forces the mobile network on.
        session.run("network mobile")
        assertEquals(false, CloudStorageSupport.canPlay(SourceType.Dropbox))
        val up = call("""api effectsUpload {"metadata":{"name":"Warm Bass","description":"more bass","tags":["bass"],"lang":"en"},"effectData":$bass,"forceAllowMobileNetwork":true}""") as JSONObject
        val code = up.getJSONObject("response").getString("effectCode")
        // The forced upload switched the mobile network on, so Dropbox can now play.
        assertEquals(true, CloudStorageSupport.canPlay(SourceType.Dropbox))
        // Verifying the same effect data a second time is refused because it is already uploaded.
        assertEquals("alreadyExists", (call("""api effectsUploadVerify {"effectData":$bass}""") as JSONObject).getString("error"))
        call("""api effectsUpload {"metadata":{"name":"Hall","lang":"en"},"effectData":{"effectArray":[{"type":2}]}}""")
        call("""api effectsUpload {"metadata":{"name":"Kaidan","lang":"ja"},"effectData":{"effectArray":[{"type":3}]}}""")

        // Three uploads with a page size of 2 force a second page.
        ApiStandIn.pageSize = 2
        try {
            fun list(args: String) = (call("api effectsList $args") as JSONObject).getJSONObject("response")
            val recent = list("{}")
            // Without allLang only two effects come back; the upload marked ja is left out.
            assertEquals(listOf("Hall", "Warm Bass"), names(recent.getJSONArray("effects")))
            val all = list("""{"allLang":true}""")
            // After the first page of two out of three, the next page starts at offset 2.
            assertEquals(2, all.getInt("nextOffset"))
            assertEquals(listOf("Warm Bass"), names(list("""{"allLang":true,"offset":2}""").getJSONArray("effects")))
            // The keyword matches "Warm Bass" regardless of case.
            assertEquals(listOf("Warm Bass"), names(list("""{"keyword":"BASS"}""").getJSONArray("effects")))
            assertEquals(3, list("""{"myUploadList":true,"allLang":true}""").getInt("total"))
        } finally {
            // Restores the default page size even when an assertion above fails, so later tests
            // page as usual.
            ApiStandIn.pageSize = 20
        }

        val info = (call("""api effectsInfo {"effectCode":"$code","allLangInfo":true}""") as JSONObject).getJSONObject("response")
        assertEquals("more bass", info.getJSONObject("allLangInfo").getJSONObject("en").getString("description"))
        val downloaded = (call("""api effectsDownload {"effectCode":"$code"}""") as JSONObject).getJSONObject("response")
        assertEquals(1, downloaded.getJSONObject("effectData").getJSONArray("effectArray").length())
        // The downloaded effect is saved as a custom effect.
        assertTrue(call("""audio saveSharingEffect {"serverEffectInfo":$downloaded}""") is Number)

        assertEquals(true, (call("""api effectsReport {"effectCode":"$code","reason":"spam"}""") as JSONObject).getJSONObject("response").getBoolean("reported"))
        assertEquals(true, (call("""api effectsDelete {"effectCode":"$code"}""") as JSONObject).getJSONObject("response").getBoolean("deleted"))
        session.settle(300)
        // Deleting an effect must emit an event telling the sharing list to refresh.
        assertTrue(session.out.toString(), session.out.any { it.contains("sharingListShouldBeRefreshed") })
        assertEquals("notFound", (call("""api effectsInfo {"effectCode":"$code"}""") as JSONObject).getString("error"))
        call("api accountsLogout {}")
    }

    /**
     * Collects each effect's name in order.
     */
    private fun names(effects: JSONArray) = (0 until effects.length()).map { effects.getJSONObject(it).getString("name") }
}
