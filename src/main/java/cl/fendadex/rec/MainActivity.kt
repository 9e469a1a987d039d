/*
 * On creation, turns on edge-to-edge drawing and then sets the Compose content to RecRoot wrapped
 * in RecTheme.
 */
package cl.fendadex.rec

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import cl.fendadex.rec.ui.RecRoot
import cl.fendadex.rec.ui.RecTheme

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            RecTheme {
                RecRoot()
            }
        }
    }
}
