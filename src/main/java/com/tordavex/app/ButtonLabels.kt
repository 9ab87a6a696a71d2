/*
 * Holds the label content for MainActivity's Button and TextButton calls, which pass these as
 * their content slot, so each label's text, color and size are set in one place. Colors come from
 * the palette at the top of MainActivity.kt or from ARGB literals, and 0xB38EA3B0 and 0x998EA3B0
 * are Muted's RGB at lower alpha.
 */
package com.tordavex.app

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The labels of MainActivity's buttons. Each value is a stateless composable lambda created once
 * and shared. None of them captures arguments, so the same instance is reused on every
 * recomposition. The RowScope receiver means each one can only be passed where Row-scoped content
 * is expected.
 */
object ButtonLabels {
    /**
     * The main button on MenuScreen, drawn in Paper on the Accent container.
     */
    internal val openEpisodes: @Composable RowScope.() -> Unit = {
        Text(
            color = Paper,
            text = "\u042d\u043f\u0438\u0437\u043e\u0434\u044b",
            fontSize = 16.sp
        )
    }
    /**
     * This label and backToEpisodes form ScenesScreen's header row, both in Muted at 15 sp.
     */
    internal val backToMenu: @Composable RowScope.() -> Unit = {
        Text(
            color = Muted,
            text = "\u041c\u0435\u043d\u044e",
            fontSize = 15.sp
        )
    }
    internal val backToEpisodes: @Composable RowScope.() -> Unit = {
        Text(
            color = Muted,
            text = "\u042d\u043f\u0438\u0437\u043e\u0434\u044b",
            fontSize = 15.sp
        )
    }
    /**
     * Used on the Awaiting.DONE button, in white at the default text size.
     */
    internal val nextScene: @Composable RowScope.() -> Unit = {
        Text(
            color = Color.White,
            text = "\u0421\u0446\u0435\u043d\u0430 \u043f\u0440\u043e\u0439\u0434\u0435\u043d\u0430 \u2014 \u0434\u0430\u043b\u044c\u0448\u0435"
        )
    }
    /**
     * The start button for Awaiting.SPEECH, and the only SemiBold label here, at the largest size.
     */
    internal val startSpeaking: @Composable RowScope.() -> Unit = {
        Text(
            color = Color.White,
            text = "\u041e\u0442\u0432\u0435\u0442\u0438\u0442\u044c \u043f\u043e-\u043d\u0435\u043c\u0435\u0446\u043a\u0438",
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
    /**
     * This label and replayLineSlowly sit side by side under the subtitles; the slow one replays
     * at 0.72 speed.
     */
    internal val replayLine: @Composable RowScope.() -> Unit = {
        Text(
            color = Color(0xB38EA3B0),
            text = "\u041f\u043e\u0441\u043b\u0443\u0448\u0430\u0442\u044c \u0435\u0449\u0451 \u0440\u0430\u0437",
            fontSize = 13.sp
        )
    }
    internal val replayLineSlowly: @Composable RowScope.() -> Unit = {
        Text(
            color = Color(0xB38EA3B0),
            text = "\u041c\u0435\u0434\u043b\u0435\u043d\u043d\u043e",
            fontSize = 13.sp
        )
    }
    /**
     * The smallest label, shown on the intro's LISTEN step next to the continue button.
     */
    internal val skipIntro: @Composable RowScope.() -> Unit = {
        Text(
            color = Muted,
            text = "\u042f \u0435\u0451 \u0437\u043d\u0430\u044e \u2192",
            fontSize = 12.sp
        )
    }
    /**
     * PlayerScreen's back button. The nested Row centres the icon against the text, and the null
     * contentDescription leaves the text as the only spoken label.
     */
    internal val backToScenes: @Composable RowScope.() -> Unit = {
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.Filled.ArrowBack,
                contentDescription = null,
                tint = Muted,
                modifier = Modifier.size(14.dp).rotate(270f)
            )
            Spacer(modifier = Modifier.width(4.dp))
            Text(
                color = Muted,
                text = "\u042d\u043f\u0438\u0437\u043e\u0434\u044b",
                fontSize = 15.sp
            )
        }
    }
    /**
     * IntroCard's SPEAK step shows this once the example has been played, and
     * playExampleBeforeSpeaking before that.
     */
    internal val replayExample: @Composable RowScope.() -> Unit = {
        Text(
            color = Color(0xFF9FC2D0),
            text = "\u0421\u043b\u0443\u0448\u0430\u0442\u044c \u0435\u0449\u0451 \u0440\u0430\u0437"
        )
    }
    /**
     * Used on both the LISTEN and the CONFIRM intro steps.
     */
    internal val introContinue: @Composable RowScope.() -> Unit = {
        Text(
            color = Color.White,
            text = "\u041f\u043e\u043d\u044f\u0442\u043d\u043e, \u0434\u0430\u043b\u044c\u0448\u0435"
        )
    }
    /**
     * The LISTEN step's optional play button, shown only when the intro has audio.
     */
    internal val playExample: @Composable RowScope.() -> Unit = {
        Text(
            color = Color(0xFF9FC2D0),
            text = "\u041f\u043e\u0441\u043b\u0443\u0448\u0430\u0442\u044c"
        )
    }
    internal val playExampleBeforeSpeaking: @Composable RowScope.() -> Unit = {
        Text(
            color = Color(0xFF9FC2D0),
            text = "\u0421\u043b\u0443\u0448\u0430\u0442\u044c",
            fontSize = 14.sp
        )
    }
    internal val speakExample: @Composable RowScope.() -> Unit = {
        Text(
            color = Color.White,
            text = "\u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u044c \u0432\u0441\u043b\u0443\u0445"
        )
    }
    /**
     * This label and doneSpeaking form the Speaking row shown while a capture runs; cancel is the
     * dimmer TextButton.
     */
    internal val cancelSpeaking: @Composable RowScope.() -> Unit = {
        Text(
            color = Color(0x998EA3B0),
            text = "\u043e\u0442\u043c\u0435\u043d\u0430",
            fontSize = 13.sp
        )
    }
    internal val doneSpeaking: @Composable RowScope.() -> Unit = {
        Text(
            color = Color.White,
            text = "\u042f \u0441\u043a\u0430\u0437\u0430\u043b(\u0430)",
            fontSize = 15.sp
        )
    }
}
