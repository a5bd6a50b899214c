/*
 * End-to-end test of the launch path with the `link` string set. It resolves the launcher from the
 * manifest, follows the offer intent it starts, and checks that the link loaded with the header
 * and that the visit was recorded.
 */
package com.raldaro.gol.app

import android.app.Activity
import android.content.Context
import com.raldaro.gol.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun launcherOpensOfferThatLoadsTheLinkAndRecordsTheVisit() {
        val app = RuntimeEnvironment.getApplication()
        // The launcher is looked up from the manifest rather than named, so the test also covers
        // which activity is declared as the entry point.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcherClass = Class.forName(launch.component!!.className) as Class<Activity>
        val launcher = Robolectric.buildActivity(launcherClass, launch).setup().get()
        // The launcher finishes during setup because it only routes.
        assertTrue(launcher.isFinishing)

        val opened = shadowOf(launcher).nextStartedActivity
        assertEquals(SteinOfferActiivity::class.java.name, opened.component!!.className)
        val offer = Robolectric.buildActivity(SteinOfferActiivity::class.java, opened).setup().get()
        val web = shadowOf(offer.mainWebView)
        assertEquals(app.getString(R.string.link), web.lastLoadedUrl)
        assertEquals(mapOf("X-Requested-With" to "app-view"), web.lastAdditionalHttpHeaders)
        // This is the same file and key that `saveOkayerSerer` writes, and it defaults to false if
        // nothing was recorded.
        assertTrue(app.getSharedPreferences(app.packageName, Context.MODE_PRIVATE).getBoolean("okayerSerer", false))
        // Prints the route taken, for reading in the test log.
        println("${launcherClass.simpleName} opened ${offer.javaClass.simpleName}; its WebView loaded ${web.lastLoadedUrl}")
    }
}
