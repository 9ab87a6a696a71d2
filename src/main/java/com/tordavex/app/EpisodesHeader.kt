/*
 * Renders the header of a lazy list of episodes: a text back button that calls the supplied onBack
 * callback, a large bold title, and a muted subtitle.
 */
package com.tordavex.app

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class EpisodesHeader(private val onBack: () -> Unit) {
    @Composable
    fun LazyItemScope.Content() {
        // Zero content padding removes the button's default inner spacing.
        TextButton(onClick = onBack, contentPadding = PaddingValues(0.dp)) { Text("← назад") }
        Text("Эпизоды", color = Paper, fontSize = 30.sp, fontWeight = FontWeight.Bold)
        Text("Drei Monate Hamburg", color = Muted, modifier = Modifier.padding(bottom = 18.dp))
    }
}
