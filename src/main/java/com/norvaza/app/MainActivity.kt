/*
 * Starts the app's Compose UI: onCreate sets the content to MainActivityContent inside a Material
 * 3 theme with a dark colour scheme.
 */
package com.norvaza.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.lifecycle.ViewModelLazy

import com.norvaza.app.ui.DrawingsViewModel

class MainActivity : ComponentActivity() {
    /**
     * ViewModelLazy builds the view model from these store, factory and extras producers on first
     * access and returns that same instance afterwards.
     */
    val viewModel: DrawingsViewModel by ViewModelLazy(
        DrawingsViewModel::class,
        ViewModelStoreProducer(this),
        ViewModelFactoryProducer(this),
        ViewModelCreationExtrasProducer(null, this)
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                MainActivityContent()
            }
        }
    }
}
