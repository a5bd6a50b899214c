/*
 * A launch screen that only routes: it picks the next activity by whether the `link` string is
 * set, starts it, and closes itself.
 */
package com.raldaro.gol.app

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.raldaro.gol.api.getLink

class SteinStartActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The offer screen when a link is set, else the privacy policy.
        val screen = if (getLink(this) != null) SteinOfferActiivity::class.java else GameSteinPolicy::class.java
        startActivity(Intent(this, screen))
        // Finishing right after starting means back from the chosen screen never returns to this
        // router.
        finish()
    }
}
