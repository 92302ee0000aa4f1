/*
 * Checks WebActivity under Robolectric: how the privacy dialog's policy button reaches it, how its
 * WebView is set up and what it loads, and how its progress bar, back handling and SSL errors
 * behave. Pages are built through open() from an Intent, and the web extension fetches the WebView
 * from the layout. Assertions read the shadow WebView, which records loads and calls instead of
 * fetching anything.
 */
package cn.torvovio.crane_plugin.privacy

import android.app.AlertDialog
import android.content.Intent
import android.net.ConnectivityManager
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.TextView
import cn.torvovio.crane_plugin.PrivacyActivity
import cn.torvovio.crane_plugin.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class WebActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The default empty Intent carries no URL or title, which the tests rely on to see that
     * nothing is loaded.
     */
    private fun open(intent: Intent = Intent()) =
        Robolectric.buildActivity(WebActivity::class.java, intent).setup().get()

    private val WebActivity.web get() = findViewById<WebView>(R.id.webview)!!

    @Test
    fun policyButtonOpensThePolicyPage() {
        val launcher = Robolectric.buildActivity(PrivacyActivity::class.java).setup().get()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // Robolectric only records the started Intent, so it is taken here and passed to open() to
        // build the page it would have shown.
        val intent = shadowOf(launcher).nextStartedActivity
        assertEquals(WebActivity::class.java.name, intent.component?.className)
        val page = open(intent)
        assertEquals(app.getString(R.string.privacy_title), page.findViewById<TextView>(R.id.tv_title)!!.text)
        assertEquals(app.getString(R.string.privacy_url), shadowOf(page.web).lastLoadedUrl)
        assertTrue(page.web.settings.userAgentString.endsWith("; crane-studio"))
        assertEquals(WebSettings.LOAD_DEFAULT, page.web.settings.cacheMode)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.web.settings.mixedContentMode)
        // A new, showing dialog confirms that the policy button shows the privacy dialog again for
        // when the user returns.
        assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog())
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }

    @Test
    fun progressBarShowsUntilLoaded() {
        val page = open()
        val chrome = shadowOf(page.web).webChromeClient
        // Below 100 the bar stays visible and mirrors the progress value; at 100 it is hidden.
        chrome.onProgressChanged(page.web, 50)
        assertEquals(View.VISIBLE, page.progressBar?.visibility)
        assertEquals(50, page.progressBar?.progress)
        chrome.onProgressChanged(page.web, 100)
        assertEquals(View.GONE, page.progressBar?.visibility)
    }

    @Test
    fun backStepsThroughHistoryThenCloses() {
        val page = open()
        // With history present, the back icon and the Back key both step back instead of closing,
        // giving two goBack calls.
        shadowOf(page.web).setCanGoBack(true)
        page.ivBack?.performClick()
        page.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertEquals(2, shadowOf(page.web).goBackInvocations)
        assertFalse(page.isFinishing)

        shadowOf(page.web).setCanGoBack(false)
        page.ivBack?.performClick()
        assertTrue(page.isFinishing)
        // A fresh page is needed because the first one is already finishing.
        val other = open()
        other.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertTrue(other.isFinishing)
    }

    @Test
    fun offlineReadsCacheAndNoUrlLoadsNothing() {
        // No active network makes the page read from cache first, and the empty Intent leaves
        // lastLoadedUrl null.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val page = open()
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, page.web.settings.cacheMode)
        assertNull(shadowOf(page.web).lastLoadedUrl)
    }

    @Test
    fun sslErrorCancelsTheRequest() {
        val page = open()
        val calls = mutableListOf<String>()
        val handler = object : SslErrorHandler() {
            override fun cancel() { calls += "cancel" }
            override fun proceed() { calls += "proceed" }
        }
        val error = SslError(SslError.SSL_UNTRUSTED, null as SslCertificate?, "https://example.com")
        shadowOf(page.web).webViewClient.onReceivedSslError(page.web, handler, error)
        // The page must cancel the failed request and never proceed past the certificate error.
        assertTrue("cancel" in calls)
        assertFalse("proceed" in calls)
    }
}
