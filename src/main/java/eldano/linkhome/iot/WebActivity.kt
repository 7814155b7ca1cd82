/*
 * Shows a web page whose URL and title come from the intent. The WebView has JavaScript, DOM
 * storage, cache-first loading and pinch zoom turned on. Links open inside the same WebView, so
 * the back key walks its history. A close button added to the navigation bar sets closeRequested
 * and skips that history. Page start and finish post messages to the base activity's handler.
 */
package eldano.linkhome.iot

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import eldano.sinde.baselibrary.base.NavigationActivity
import eldano.sinde.baselibrary.click.ThrottledClickListener
import eldano.sinde.baselibrary.utility.FindById
import eldano.sinde.baselibrary.utility.ViewInjector

class WebActivity : AppNavigationActivity() {

    @FindById(id = R.id.webView)
    private var mWebView: WebView? = null
    private var url: String? = null
    /**
     * Built once, then kept across addCloseButton calls.
     */
    private var closeButton: TextView? = null
    /**
     * Once true, handleBackPressed no longer walks web history and falls through to super.
     */
    private var closeRequested: Boolean = false

    /**
     * Adds the button only when it has no parent, since adding a view that is already attached
     * throws.
     */
    private fun addCloseButton() {
        if ( closeButton == null ) {
            closeButton = TextView(this)

            // The local copy shadows the field so the setup below needs no further null checks.
            val closeButton = closeButton!!
            closeButton.text = "关闭"
            closeButton.setTextColor(Color.WHITE)
            closeButton.textSize = 14f
            closeButton.gravity = Gravity.CENTER

            // Sizes are density-scaled. At density 3.0 the button is 150 px wide with a 105 px
            // left margin.
            val scale = resources.displayMetrics.density
            val layoutParams = RelativeLayout.LayoutParams((50 * scale).toInt(), LinearLayout.LayoutParams.MATCH_PARENT)
            layoutParams.leftMargin = (35 * scale).toInt()
            // Offsets the button by the status bar height so it lines up with the navigation bar's
            // content.
            layoutParams.topMargin = NavigationActivity.getStatusBarHeight(this)
            closeButton.layoutParams = layoutParams
            closeButton.setOnClickListener(object : ThrottledClickListener() {
                override fun onThrottledClick(v: View) {
                    // Skip the web history and leave the page directly
                    closeRequested = true
                    onBackPressed()
                }
            })
        }
        if (closeButton!!.parent == null) {
            navigationView.addView(closeButton)
        }
    }

    /**
     * Returning true consumes the back press after stepping back one history entry. With no
     * history, or once close is requested, the base class handles it.
     */
    override fun handleBackPressed(): Boolean {
        if (mWebView!!.canGoBack() && !closeRequested) {
            mWebView!!.goBack()
            handler.sendEmptyMessage(99)
            return true
        }
        return super.handleBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        url = intent.getStringExtra("url")
        val title = intent.getStringExtra("title")
        navigationView.setTitle(title)
        // navigationView comes from the base class, so the button can be added before injection.
        // mWebView cannot be used until the inject call on the next line.
        addCloseButton()
        ViewInjector.inject(this)
        val webSettings = mWebView!!.settings
        webSettings.javaScriptEnabled = true

        // Cached copies are used whenever they exist, even if expired, and the network is used
        // only otherwise.
        webSettings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        webSettings.domStorageEnabled = true
        webSettings.setSupportZoom(true)
        webSettings.builtInZoomControls = true
        webSettings.displayZoomControls = false

        mWebView!!.loadUrl(url)
        mWebView!!.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Posted 100 ms after the page finishes, together with an immediate second
                // message.
                handler.sendEmptyMessageDelayed(99, 100)
                handler.sendEmptyMessage(65543)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                handler.sendMessage(handler.obtainMessage(65538, "正在加载..."))
            }

            // Loading the URL in the same view and returning true keeps every link inside this
            // activity and in the history that handleBackPressed walks.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (view != null) {
                    view.loadUrl(url)
                }
                return true
            }
        }
    }
}
