/*
 * Shows the rejected-events message in a full-width dark red card inside a lazy list item, passing
 * the count State through without reading it.
 */
package com.tordavex.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class EpisodesRejectedCard(private val rejected: State<Int>) {
    @Composable
    fun LazyItemScope.Content() {
        Card(
            colors = CardDefaults.cardColors(containerColor = Color(0xFF4A2328)),
            modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
        ) {
            // apply calls the ColumnScope extension Content with the card's column as receiver.
            EpisodesRejectedText(rejected).apply { Content() }
        }
    }
}
