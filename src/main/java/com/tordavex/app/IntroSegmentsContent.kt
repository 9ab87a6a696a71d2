/*
 * Lays out an intro sentence as chips in a flow row, one per segment in order: text segments get a
 * neutral chip, and slot segments get an accent chip holding an answer or a placeholder.
 */
package com.tordavex.app

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.tordavex.app.player.IntroStep
import com.tordavex.app.player.IntroUi

internal class IntroSegmentsContent(private val intro: IntroUi) {
    @Composable
    fun FlowRowScope.Content() {
        intro.segments.forEach { seg ->
            if (seg.slotName == null) {
                BlockChip(text = seg.text, bg = Color(0xFF2A323C), fg = Paper)
            } else {
                // The slot shows the chosen option, or the correct one while listening.
                val answered = intro.chosenOption ?: if (intro.step == IntroStep.LISTEN) intro.correctOption else null
                // With no answer the chip reads "?" in a dimmer colour, for example an unchosen
                // slot outside LISTEN.
                BlockChip(
                    text = answered ?: "?",
                    bg = Accent,
                    fg = if (answered != null) Color(0xFFF2E8D5) else Color(0xFF9FC2D0),
                )
            }
        }
    }
}
