/*
 * Robolectric tests of the offer screen's `WebView` behaviour, each driving its clients directly.
 * The web view client and chrome client are taken from the shadow of the main view and called as
 * the platform would call them. Started activities and results go through the activity shadow.
 * Popups come from the chrome client, and back presses walk the popup first, then the main view.
 */
package com.raldaro.gol.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.webkit.ValueCallback
import android.webkit.WebView
import com.raldaro.gol.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The system UI flags, `onBackPressed` and `getParcelableExtra` used below are deprecated APIs.
 */
@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class OfferTest {

    /**
     * `setup()` runs the full create, start and resume sequence, so the clients are already
     * installed when each test reads them.
     */
    private val controller = Robolectric.buildActivity(SteinOfferActiivity::class.java).setup()
    private val offer = controller.get()
    private val web = offer.mainWebView
    private val chrome = shadowOf(web).webChromeClient

    @Test
    fun offerIsSecureFullScreenAndHidesTheSpinnerWhenAPageFinishes() {
        assertNotEquals(0, offer.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
        val decor = offer.window.decorView
        // The flags are cleared first so the assertion proves that resuming sets full screen
        // again.
        decor.systemUiVisibility = 0
        controller.pause().resume()
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, decor.systemUiVisibility)
        decor.systemUiVisibility = 0
        // A visibility change reported as 0 must make the screen restore full screen by itself.
        decor.dispatchSystemUiVisibilityChanged(0)
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, decor.systemUiVisibility)

        val spinner = offer.findViewById<View>(R.id.stProgress)
        assertEquals(View.VISIBLE, spinner.visibility)
        // The URL does not matter here; any finished page hides the spinner.
        shadowOf(web).webViewClient.onPageFinished(web, "http://localhost:8080/")
        assertEquals(View.GONE, spinner.visibility)
    }

    @Test
    fun mailAndPhoneLinksOpenAppsAndOtherLinksLoadWithTheHeader() {
        val client = shadowOf(web).webViewClient
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:a@example.com"))
        val mail = shadowOf(offer).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals(Uri.parse("mailto:a@example.com"), mail.data)
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:123"))
        assertEquals(Intent.ACTION_DIAL, shadowOf(offer).nextStartedActivity.action)
        // From here Robolectric throws when no app resolves an intent, so the next two calls show
        // that mail and phone links are still consumed without crashing.
        shadowOf(offer.application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:a@example.com"))
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:123"))
        // Web links are consumed too, and the main view loads them itself with the extra header.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://localhost:8080/next"))
        assertEquals("http://localhost:8080/next", shadowOf(web).lastLoadedUrl)
        assertEquals(mapOf("X-Requested-With" to "app-view"), shadowOf(web).lastAdditionalHttpHeaders)
    }

    @Test
    fun pickedImageReachesThePageAndACancelledPickSendsNull() {
        val received = mutableListOf<Array<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { received.add(it) }
        assertTrue(chrome.onShowFileChooser(web, callback, null))
        val chooser = shadowOf(offer).nextStartedActivityForResult
        // The result for this request code is what routes the pick back to the page's callback.
        assertEquals(100, chooser.requestCode)
        // The started intent is a chooser that wraps the real image pick under `EXTRA_INTENT`.
        val pick = chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        assertEquals("image/*", pick.type)
        val image = Uri.parse("content://images/1")
        // `receiveResult` delivers the result to the activity as if the picker had returned.
        shadowOf(offer).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(image))
        assertArrayEquals(arrayOf(image), received.single())

        // A second pick that is cancelled must still answer the page, with null, so exactly two
        // results arrive.
        chrome.onShowFileChooser(web, callback, null)
        shadowOf(offer).receiveResult(shadowOf(offer).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(2, received.size)
        assertNull(received[1])
    }

    @Test
    fun popUpIsAddedHandedToTheOpenerAndRemovedOnClose() {
        var handed: WebView? = null
        // This handler acts as the opener: it takes the transport message and records which view
        // was set on it.
        val opener = Handler(Looper.getMainLooper()) { handed = (it.obj as WebView.WebViewTransport).webView; true }
        // Arguments are: not a dialog, started by a user gesture, and the message to send.
        assertTrue(chrome.onCreateWindow(web, false, true, opener.obtainMessage(0, web.WebViewTransport())))
        // The transport message is posted, so the looper must run before `handed` is filled.
        shadowOf(Looper.getMainLooper()).idle()
        val popup = offer.popupView!!
        assertSame(popup, handed)
        assertSame(offer.findViewById(R.id.frame_container), popup.parent)
        assertTrue(popup.settings.javaScriptEnabled && popup.settings.supportMultipleWindows())
        // The main view is hidden while the popup covers the frame.
        assertEquals(View.GONE, web.visibility)

        chrome.onCloseWindow(popup)
        assertNull(popup.parent)
        assertNull(offer.popupView)
        assertEquals(View.VISIBLE, web.visibility)
    }

    @Test
    fun backWalksThePopUpThenClosesItThenWalksTheMainViewThenLeaves() {
        // With no opener message the popup is still created and stored.
        chrome.onCreateWindow(web, false, true, null)
        val popup = offer.popupView!!
        shadowOf(popup).setCanGoBack(true)
        offer.onBackPressed()
        assertEquals(1, shadowOf(popup).goBackInvocations)
        shadowOf(popup).setCanGoBack(false)
        // A popup that cannot go back is closed by back, and the main view shows again.
        offer.onBackPressed()
        assertNull(popup.parent)
        assertEquals(View.VISIBLE, web.visibility)

        shadowOf(web).setCanGoBack(true)
        offer.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        shadowOf(web).setCanGoBack(false)
        // With no popup and no history, back finishes the activity.
        offer.onBackPressed()
        assertTrue(offer.isFinishing)
    }
}
