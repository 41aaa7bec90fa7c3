package com.dratabex.myapplication

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.Modifier

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Greeting gets a bare Modifier, so it is given no size, padding or layout constraints.
        setContent {
            Greeting(
                name = "Android",
                modifier = Modifier,
            )
        }
    }
}
