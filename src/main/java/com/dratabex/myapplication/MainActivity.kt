/*
 * Entry activity that shows the app's Compose user interface: the theme wraps the navigation host,
 * which renders every screen.
 */
package com.dratabex.myapplication

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.dratabex.myapplication.ui.navigation.AppNavigation
import com.dratabex.myapplication.ui.theme.MyApplicationTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // The theme sits outside AppNavigation, so each screen it shows uses these theme
            // values.
            MyApplicationTheme {
                AppNavigation()
            }
        }
    }
}
