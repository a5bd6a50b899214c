/*
 * A menu screen that only shows its layout.
 */
package com.raldaro.gol.game

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.raldaro.gol.R

class MenuActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu)
    }
}
