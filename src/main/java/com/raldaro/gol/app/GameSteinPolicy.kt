/*
 * Shows the privacy policy page in a full-screen WebView with JavaScript and DOM storage on, and
 * has a menu image that leads back to MenuActivity. onCreate inflates the layout, sets the
 * fullscreen flag and wires the menu click. It then attaches a plain WebViewClient so that links
 * open inside the view. Last, it passes the view to setDefaultJSSettings, which starts the load
 * and enables scripting.
 */
package com.raldaro.gol.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.raldaro.gol.R
import com.raldaro.gol.game.MenuActivity

class GameSteinPolicy : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_policy)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        findViewById<ImageView>(R.id.menu).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                startActivity(
                    Intent(
                        this@GameSteinPolicy,
                        MenuActivity::class.java
                    )
                )
                // Finishing removes the policy screen from the back stack, so pressing Back on the
                // menu does not return here.
                finish()
            }
        })
        val webView = findViewById<WebView>(
            R.id.policy
        )
        webView.webViewClient = WebViewClient()

        setDefaultJSSettings(webView)
    }

    private fun setDefaultJSSettings(webView: WebView) {

        val webSettings: WebSettings = webView.settings
        webView.loadUrl("https://app-policy.example/privacy.html")
        webView.settings.javaScriptCanOpenWindowsAutomatically=true
        webView.settings.setSupportMultipleWindows(true)
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true

    }
}
