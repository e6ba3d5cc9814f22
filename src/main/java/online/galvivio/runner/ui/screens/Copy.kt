/*
 * Groups two heading strings, two styled texts and two plain strings into one value.
 */
package online.galvivio.runner.ui.screens

import androidx.compose.ui.text.AnnotatedString

data class Copy(
    val liveHead: String,
    val doneHead: String,
    val live: AnnotatedString,
    val dimmed: String,
    val source: String,
    val hint: AnnotatedString,
)
