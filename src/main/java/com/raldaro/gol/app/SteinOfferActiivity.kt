/*
 * Hosts a full-screen WebView that loads the link returned by getLink, sending an X-Requested-With
 * header with the pages it loads, and handles page popups and image uploads. onCreate finds the
 * views, installs the clients and settings, and then loads the link. When a page opens a window,
 * onCreateWindow puts a second WebView in the frame and hides the main one. onCloseWindow and
 * onBackPressed remove that popup and show the main view again. A file-chooser request stores the
 * page's callback and starts an image picker, and onActivityResult completes that callback.
 */
package com.raldaro.gol.app

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.view.View
import android.view.WindowManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import com.raldaro.gol.R
import com.raldaro.gol.api.getLink
import com.raldaro.gol.api.saveOkayerSerer
import java.util.HashMap

class SteinOfferActiivity : AppCompatActivity() {

    /**
     * Sent with every loadUrl call in this activity. The clients hold this same map, so the entry
     * added in onCreate reaches them too.
     */
    var extraHeaders: MutableMap<String, String> = HashMap()
    /**
     * Set only while a page-opened window is shown. Whether it is null decides what Back does.
     */
    var popupView: WebView? = null
    lateinit var
    mainWebView: WebView
    lateinit var winFrameLay: FrameLayout
    private lateinit var progressBar: ProgressBar
    lateinit var
    /**
     * Assigned in onShowFileChooser and completed in onActivityResult when the request code is
     * imageChooserRequestCode.
     */
    fileChooserCallback: ValueCallback<Array<Uri>>
    private val imageChooserRequestCode = 100

    override fun onResume() {
        super.onResume()
        window.decorView.apply {
            systemUiVisibility =
                View.SYSTEM_UI_FLAG_FULLSCREEN
            // Turns fullscreen back on whenever the system clears it, for example after the user
            // swipes the status bar in.
            setOnSystemUiVisibilityChangeListener { visibility ->
                if (visibility and View.SYSTEM_UI_FLAG_FULLSCREEN == 0) {
                    this.systemUiVisibility =
                        View.SYSTEM_UI_FLAG_FULLSCREEN
                }
            }
        }
    }

    /**
     * The clients read progressBar, winFrameLay and mainWebView, so onCreate assigns those before
     * calling this.
     */
    private fun initClients(webView: WebView) {

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        // подключаем клиент для навигации
        webView.webViewClient = object : WebViewClient() {

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                progressBar.setVisibility(View.GONE)
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {

                // Returning true means the app handles every URL itself. Ordinary links are loaded
                // again by hand so that extraHeaders go with them.
                when {
                    // When no app handles the mailto or tel intent, the link is ignored.
                    url.startsWith("mailto:") -> {
                        val i = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
                        try { startActivity(i) } catch (e: ActivityNotFoundException) { }
                    }

                    url.startsWith("tel:") -> {
                        val i = Intent(Intent.ACTION_DIAL, Uri.parse(url))
                        try { startActivity(i) } catch (e: ActivityNotFoundException) { }
                    }

                    else -> view?.loadUrl(url, extraHeaders)
                }

                return true
            }

        }

        webView.webChromeClient = object : WebChromeClient() {

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Keeps the page's callback so the picked image can be delivered later. Returning
                // true takes over the request.
                fileChooserCallback = filePathCallback
                openImageChooser()
                return true
            }

            override fun onCloseWindow(window: WebView?) {
                super.onCloseWindow(window)
                popupView?.destroy()
                winFrameLay.removeView(popupView)
                popupView = null
                mainWebView.visibility = View.VISIBLE
            }

            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?
            ): Boolean {
                val transport = resultMsg?.obj as? WebView.WebViewTransport

                // The popup gets the same headers and script settings as the main view but no
                // chrome client. Its own window and file-chooser requests therefore fall to the
                // WebView defaults.
                popupView = WebView(webView.context).apply {
                    setLayerType(View.LAYER_TYPE_HARDWARE, null)
                    webViewClient = object : WebViewClient() {
                        override fun shouldOverrideUrlLoading(
                            view: WebView?,
                            url: String
                        ): Boolean {
                            view?.loadUrl(url, extraHeaders)
                            return true
                        }
                    }
                    this.settings.javaScriptCanOpenWindowsAutomatically = true
                    this.settings.setSupportMultipleWindows(true)
                    this.settings.javaScriptEnabled = true
                    this.settings.domStorageEnabled = true
                }

                winFrameLay.addView(popupView)

                mainWebView.visibility = View.GONE
                // Setting the transport's webView and sending the message gives WebView the new
                // window, which binds the popup to the page that opened it.
                transport?.webView = popupView
                resultMsg?.sendToTarget()

                return true
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE blocks screenshots and hides the content in the recent-apps preview.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams
                .FLAG_SECURE
        )
        setContentView(R.layout.activity_stein)

        saveOkayerSerer(this@SteinOfferActiivity)

        mainWebView = findViewById(R.id.stView)
        winFrameLay = findViewById(R.id.frame_container)
        progressBar = findViewById(R.id.stProgress)
        mainWebView.let {
            initClients(it)
            setDefaultJSSettings(it)
        }
        // This header is added before the first loadUrl, so even the first request carries it.
        extraHeaders.put("X-Requested-With", "app-view")

        val offerUrl = getLink(this@SteinOfferActiivity)
        if (offerUrl != null) {
            mainWebView.loadUrl(offerUrl, extraHeaders)
        }
    }

    /**
     * Back first steps through the popup's history, then closes the popup, then steps through the
     * main view's history, and only then leaves the activity. For example, a popup showing a
     * single page closes on the first Back and the main view appears again.
     */
    override fun onBackPressed() {
        if (popupView != null && popupView?.visibility == View.VISIBLE) {
            if (popupView!!.canGoBack()) popupView?.goBack() else {
                popupView?.destroy()
                winFrameLay.removeView(popupView)
                popupView = null
                mainWebView.visibility = View.VISIBLE
            }

        } else {
            if (mainWebView.canGoBack())

                mainWebView.goBack()

            else
                super.onBackPressed()

        }
    }

    fun setDefaultJSSettings(webView: WebView) {


        val webSettings: WebSettings = webView.settings
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true)
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        // Multiple-window support is what makes WebView call onCreateWindow for window.open and
        // for target=_blank links.
        webSettings.setSupportMultipleWindows(true)
        webSettings.setUseWideViewPort(true)
        webView.requestFocus(View.FOCUS_DOWN)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == imageChooserRequestCode) {

            // Cancelled or empty results give null, which the page still receives.
            val imageUri: Uri? =
                if (data == null || resultCode != RESULT_OK) null else data.data

            if (imageUri != null) {

                // The picker returns one item, so the array holds a single Uri.
                fileChooserCallback.onReceiveValue(arrayOf(imageUri))
            } else fileChooserCallback.onReceiveValue(null)

        }
    }

    /**
     * Asks for openable content of image types only. The result comes back to onActivityResult
     * under imageChooserRequestCode.
     */
    internal fun openImageChooser() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "image/*"
        startActivityForResult(
            Intent.createChooser(intent, "Image Chooser"),
            imageChooserRequestCode)
    }

}
