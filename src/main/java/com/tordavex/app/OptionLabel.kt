/*
 * Draws one answer option's text in a fixed light colour inside a row.
 */
package com.tordavex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class OptionLabel(private val option: String) {
    @Composable
    fun RowScope.Content() {
        Text(option, color = Color(0xFFF2E8D5))
    }
}
