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
import com.raldaro.gol.api.getLank
import com.raldaro.gol.api.saveOkayerSerer
import java.util.HashMap

class SteinOfferActiivity : AppCompatActivity() {

    /**
     * Headers sent with every loadUrl below; filled in onCreate before the first load.
     */
    var extraGalaOff: MutableMap<String, String> = HashMap()
    /**
     * Popup view created by onCreateWindow; null while no popup is shown.
     */
    var viewLacticVictor: WebView? = null
    lateinit var
    webGalacticClient: WebView
    lateinit var winFrameLay: FrameLayout
    private lateinit var progressGalacticVic: ProgressBar
    lateinit var
    clientValueLepreStein: ValueCallback<Array<Uri>>
    /**
     * Request code for the image chooser, matched in onActivityResult.
     */
    private val planGala = 100

    override fun onResume() {
        super.onResume()
        window.decorView.apply {
            systemUiVisibility =
                View.SYSTEM_UI_FLAG_FULLSCREEN
            // Re-applies fullscreen whenever the system bars become visible again.
            setOnSystemUiVisibilityChangeListener { visibility ->
                if (visibility and View.SYSTEM_UI_FLAG_FULLSCREEN == 0) {
                    this.systemUiVisibility =
                        View.SYSTEM_UI_FLAG_FULLSCREEN
                }
            }
        }
    }

    private fun initClients(mWebViewStein: WebView) {

        mWebViewStein.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        // подключаем клиент для навигации
        mWebViewStein.webViewClient = object : WebViewClient() {

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // The spinner is only hidden here, so it disappears after the first finished page
                // and is not shown again.
                progressGalacticVic.setVisibility(View.GONE)
            }

            // Returns true on every branch, so the view never loads a URL by itself; the else
            // branch reloads it so the extra headers are attached.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {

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

                    else -> view?.loadUrl(url, extraGalaOff)
                }

                return true
            }

        }

        mWebViewStein.webChromeClient = object : WebChromeClient() {

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Kept until the picker returns; onActivityResult hands it the chosen image.
                clientValueLepreStein = filePathCallback
                galaResultIntent()
                return true
            }

            override fun onCloseWindow(window: WebView?) {
                super.onCloseWindow(window)
                viewLacticVictor?.destroy()
                winFrameLay.removeView(viewLacticVictor)
                viewLacticVictor = null
                webGalacticClient.visibility = View.VISIBLE
            }

            override fun onCreateWindow(
                winWeb: WebView?,
                winCheck: Boolean,
                winChecked: Boolean,
                winString: Message?
            ): Boolean {
                // Null when the message carries no transport; the popup is then shown but never
                // receives content.
                val transport = winString?.obj as? WebView.WebViewTransport

                val actiivity = this@SteinOfferActiivity
                // The popup gets the same JavaScript and multi-window settings, so nested popups
                // also reach onCreateWindow.
                actiivity.viewLacticVictor = WebView(mWebViewStein.context).apply {
                    setLayerType(View.LAYER_TYPE_HARDWARE, null)
                    webViewClient = object : WebViewClient() {
                        override fun shouldOverrideUrlLoading(
                            overWeb: WebView?,
                            urlStr: String
                        ): Boolean {
                            overWeb?.loadUrl(urlStr, extraGalaOff)
                            return true
                        }
                    }
                    this.settings.javaScriptCanOpenWindowsAutomatically = true
                    this.settings.setSupportMultipleWindows(true)
                    this.settings.javaScriptEnabled = true
                    this.settings.domStorageEnabled = true
                }

                actiivity.viewLacticVictor.let {
                    winFrameLay.addView(viewLacticVictor)
                }

                // The main view stays hidden until the popup is closed by Back or onCloseWindow.
                webGalacticClient.visibility = View.GONE
                transport?.webView = viewLacticVictor
                // Must come after transport.webView is set, since it delivers the popup to the
                // opener.
                winString?.sendToTarget()

                return true
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Blocks screenshots and screen recording of this window.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams
                .FLAG_SECURE
        )
        setContentView(R.layout.activity_stein)

        saveOkayerSerer(this@SteinOfferActiivity)

        webGalacticClient = findViewById(R.id.stView)
        winFrameLay = findViewById(R.id.frame_container)
        progressGalacticVic = findViewById(R.id.stProgress)
        webGalacticClient.let {
            initClients(it)
            setDefaultJSSettings(it)
        }
        // The map is read at each load, so adding the header here still precedes the first
        // loadUrl.
        extraGalaOff.put("X-Requested-With", "app-view")

        val mUrlActivityStein = getLank(this@SteinOfferActiivity)
        // When no link is available, nothing is loaded and the view stays blank.
        if (mUrlActivityStein != null) {
            webGalacticClient.loadUrl(mUrlActivityStein, extraGalaOff)
        }
    }

    override fun onBackPressed() {
        // Back walks the popup history first; with none left it closes the popup and shows the
        // main view again.
        if (viewLacticVictor != null && viewLacticVictor?.visibility == View.VISIBLE) {
            if (viewLacticVictor!!.canGoBack()) viewLacticVictor?.goBack() else {
                viewLacticVictor?.destroy()
                winFrameLay.removeView(viewLacticVictor)
                viewLacticVictor = null
                webGalacticClient.visibility = View.VISIBLE
            }

        } else {
            if (webGalacticClient.canGoBack())

                webGalacticClient.goBack()

            else
                super.onBackPressed()

        }
    }

    fun setDefaultJSSettings(mSettViewGala: WebView) {


        val webSetSett: WebSettings = mSettViewGala.settings
        webSetSett.setJavaScriptCanOpenWindowsAutomatically(true)
        webSetSett.javaScriptEnabled = true
        webSetSett.domStorageEnabled = true
        webSetSett.setSupportMultipleWindows(true)
        webSetSett.setUseWideViewPort(true)
        mSettViewGala.requestFocus(View.FOCUS_DOWN)
    }

    override fun onActivityResult(galaRes: Int, galaFin: Int, galaBas: Intent?) {
        super.onActivityResult(galaRes, galaFin, galaBas)
        if (galaRes == planGala) {

            // Cancelled or empty results give null, which the page still receives.
            val settlementFile: Uri? =
                if (galaBas == null || galaFin != RESULT_OK) null else galaBas.data

            if (settlementFile != null) {

                clientValueLepreStein.onReceiveValue(arrayOf(settlementFile))
            } else clientValueLepreStein.onReceiveValue(null)

        }
    }

    internal fun galaResultIntent() {
        val galaInt = Intent(Intent.ACTION_GET_CONTENT)
        galaInt.addCategory(Intent.CATEGORY_OPENABLE)
        galaInt.type = "image/*"
        startActivityForResult(
            Intent.createChooser(galaInt, "Image Chooser"),
            planGala)
    }

}
