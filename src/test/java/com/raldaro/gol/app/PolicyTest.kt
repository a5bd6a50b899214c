/*
 * Robolectric tests of the policy screen. They check that its `WebView` is set up and loaded, and
 * that its menu button hands over to `MenuActivity`.
 */
package com.raldaro.gol.app

import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.TextView
import com.raldaro.gol.R
import com.raldaro.gol.game.MenuActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PolicyTest {

    private val policy = Robolectric.buildActivity(GameSteinPolicy::class.java).setup().get()

    @Test
    fun policyLoadsItsPageFullScreenWithJavaScriptAndDomStorage() {
        val web = policy.findViewById<WebView>(R.id.policy)
        assertEquals("https://app-policy.example/privacy.html", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        assertTrue(web.settings.supportMultipleWindows())
        assertNotNull(shadowOf(web).webViewClient)
        // Full screen here is a window flag, unlike the offer screen's system UI flag.
        assertNotEquals(0, policy.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    @Test
    fun menuButtonOpensTheMenuAndClosesThePolicy() {
        policy.findViewById<View>(R.id.menu).performClick()
        // The policy finishes as soon as the menu opens, so back from the menu does not return to
        // it.
        assertTrue(policy.isFinishing)

        val opened = shadowOf(policy).nextStartedActivity
        assertEquals(MenuActivity::class.java.name, opened.component!!.className)
        val menu = Robolectric.buildActivity(MenuActivity::class.java, opened).setup().get()
        // The menu layout's first content child is expected to be a text view that shows the app
        // name.
        val content = menu.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as TextView
        assertEquals(menu.getString(R.string.app_name), content.text.toString())
    }
}
