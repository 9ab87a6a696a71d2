/*
 * Builds the warning line inside a column, reporting how many learning events the server rejected
 * and that progress stays saved locally.
 */
package com.tordavex.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class EpisodesRejectedText(private val rejected: State<Int>) {
    @Composable
    fun ColumnScope.Content() {
        // Reading rejected.value during composition makes this text recompose whenever the count
        // State changes.
        Text(
            "${rejected.value} событий обучения отклонено сервером — " +
                "прогресс сохранён локально, сообщите об ошибке",
            color = Warn,
            fontSize = 13.sp,
            modifier = Modifier.padding(12.dp),
        )
    }
}
