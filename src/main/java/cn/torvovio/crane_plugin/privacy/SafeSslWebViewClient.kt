/*
 * WebViewClient that stops loading any page whose SSL certificate check fails, by cancelling the
 * pending request instead of proceeding.
 */
package cn.torvovio.crane_plugin.privacy

import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient

class SafeSslWebViewClient : WebViewClient() {
    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler?, error: SslError) {
        super.onReceivedSslError(view, handler, error)
        // 证书不可信时拒绝加载
        handler?.cancel()
    }
}
