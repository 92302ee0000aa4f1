/*
 * Shows one web page in a WebView with a title bar, a progress bar and a back control. launch puts
 * the URL and title into an intent under the keys that onCreate reads back. onCreate binds the
 * views, configures the WebView through initWebView and only then loads the URL. The cache mode is
 * picked once during setup from the network state. The back button and the hardware back key both
 * go through goBackOrFinish, which steps back through the page history before closing the screen.
 */
package cn.torvovio.crane_plugin.privacy

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import cn.torvovio.crane_plugin.R

open class WebActivity : Activity() {
    private var webView: WebView? = null
    var progressBar: ProgressBar? = null
    var ivBack: View? = null
    private var tvTitle: TextView? = null
    /**
     * Starts empty until onCreate replaces it with the key_url extra, which is null when the extra
     * is missing; a null URL means no page is loaded.
     */
    private var url: String? = ""
    private var title: String? = ""

    companion object Launcher {
        /**
         * Builds an explicit intent for this screen with the same extra keys that onCreate reads.
         * A null context starts nothing, and any exception from startActivity is swallowed, so the
         * caller gets no sign that the launch failed.
         */
        fun launch(context: Context?, url: String?, title: String?) {
            try {
                val intent = Intent(context, WebActivity::class.java)
                intent.putExtra("key_url", url)
                intent.putExtra("key_title", title)
                context?.startActivity(intent)
            } catch (ex: Exception) {
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ac_web)
        tvTitle = findViewById(R.id.tv_title)
        // The views must be bound before initWebView runs, because it returns early while webView
        // is still null.
        webView = findViewById(R.id.webview)
        ivBack = findViewById(R.id.iv_back)
        progressBar = findViewById(R.id.progress_bar)
        ivBack?.setOnClickListener { goBackOrFinish() } // 返回按钮的点击监听器
        // Settings and clients are applied before loadUrl below, so the first load already uses
        // them.
        initWebView()
        // 初始化URL和TITLE
        url = intent?.getStringExtra("key_url")
        title = intent?.getStringExtra("key_title")
        tvTitle?.text = title
        url?.let { webView?.loadUrl(it) } // 加载URL
    }

    @SuppressLint("SetJavaScriptEnabled", "ClickableViewAccessibility")
    private fun initWebView() {
        try {
            if (webView == null) return
            webView?.settings?.setSupportZoom(false) // 是否支持缩放功能
            webView?.settings?.builtInZoomControls = false // 是否支持缩放按钮
            webView?.settings?.javaScriptEnabled = true // 是否支持JS功能
            webView?.settings?.pluginState = WebSettings.PluginState.ON // 是否使用插件：ON/OFF/ON_DEMAND
            webView?.settings?.blockNetworkImage = false // 是否关闭图片加载
            webView?.settings?.setRenderPriority(WebSettings.RenderPriority.HIGH)
            webView?.settings?.domStorageEnabled = true
            webView?.settings?.allowFileAccess = true
            webView?.setVerticalScrollBarEnabled(false) // 是否显示滚动条
            webView?.setVerticalScrollbarOverlay(false)
            webView?.isHorizontalScrollBarEnabled = false
            webView?.setHorizontalScrollbarOverlay(false)
            webView?.settings?.allowContentAccess = true // 是否允许访问content URL
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                webView?.settings?.setAllowFileAccessFromFileURLs(false) // 不允许file URL中的JS访问其他file URL
                webView?.settings?.setAllowUniversalAccessFromFileURLs(false) // 不允许file URL中的JS访问任意来源
            }
            webView?.settings?.setAppCacheEnabled(true) // 缓存WEB应用程序
            // While offline at setup time, the cache mode below serves pages from the cache even
            // when they are stale; while online, the default policy applies. The network is not
            // checked again later.
            webView?.settings?.databaseEnabled = true // 缓存数据库

            // 缓存模式
            webView?.settings?.cacheMode =
                if (!isNetworkAvailable(this)) WebSettings.LOAD_CACHE_ELSE_NETWORK else WebSettings.LOAD_DEFAULT
            webView?.settings?.layoutAlgorithm =
                WebSettings.LayoutAlgorithm.NARROW_COLUMNS // 尽量使列宽不超过屏幕
            webView?.settings?.javaScriptCanOpenWindowsAutomatically = true // JS打开弹窗
            // Together with loadWithOverviewMode on the next line, a page that declares a wide
            // viewport is zoomed out to fit the screen width.
            webView?.settings?.useWideViewPort = true // 使用WEB视图端口
            webView?.settings?.loadWithOverviewMode = true
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                webView?.settings?.mixedContentMode =
                    WebSettings.MIXED_CONTENT_NEVER_ALLOW // 不允许Https页面加载Http内容
            }

            // 添加一些WEB应用的标识数据
            // Appends a marker to the default user agent so servers can recognise requests from
            // this screen.
            webView?.settings?.userAgentString = webView?.settings?.userAgentString + "; crane-studio"
            webView?.requestFocus(View.FOCUS_DOWN) // 请求焦点
            webView?.requestFocusFromTouch() // 从触摸获取焦点

            // 处理进度条
            webView?.webChromeClient = object : WebChromeClient() {
                // Keeps the bar visible while loading and hides it once progress reaches 100. For
                // example, 40 shows the bar at 40, and 100 sets the value and hides the bar.
                override fun onProgressChanged(view: WebView, newProgress: Int) {
                    super.onProgressChanged(view, newProgress)
                    if (progressBar != null) {
                        progressBar?.visibility = if (newProgress >= 100) View.GONE else View.VISIBLE
                        progressBar?.progress = newProgress
                    }
                }
            }

            // 处理SSL错误，证书不可信时取消加载
            webView?.webViewClient = SafeSslWebViewClient()
        } catch (e: Exception) {
            // A failure during setup is only logged. onCreate still loads the URL with whatever
            // settings were applied before the failure.
            e.printStackTrace()
        }
    }

    // 判断网络是否可用
    open fun isNetworkAvailable(context: Context?): Boolean {
        // Returns true only when there is an active network that reports itself connected and in
        // the CONNECTED state. A null context or no active network gives false. Because the method
        // is open, a subclass can replace the check that picks the cache mode.
        if (context != null) {
            val connectivityManager = context
                .getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo = connectivityManager.activeNetworkInfo
            if (networkInfo != null && networkInfo.isConnected) {
                return networkInfo.state == NetworkInfo.State.CONNECTED
            }
        }
        return false
    }

    /**
     * 返回上一页或退出
     */
    private fun goBackOrFinish() {
        // Steps back through the WebView history first, so the screen closes only when there is no
        // earlier page or the view was never found.
        if (webView != null) {
            if (webView?.canGoBack() == true) {
                webView?.goBack()
            } else {
                finish()
            }
        } else {
            finish()
        }
    }

    /**
     * 返回按钮处理
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Returning true consumes the back key, so the default handling, which would finish the
        // activity at once, never runs; other keys get the default handling.
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBackOrFinish() // 返回上一页或退出
            true
        } else super.onKeyDown(keyCode, event)
    }
}
