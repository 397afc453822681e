/*
 * Lays out one pin-palette chip as a row: the emoji at 13 sp, then the label at 9 sp, 4 dp apart
 * and centred on one line. Only the label reacts to `selected`, which switches it from white
 * normal text to bold HubBgDark.
 */
package com.norvaza.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One chip of the pin palette: the pin's emoji and its name, dark text on the selected (amber) chip. */
@Composable
internal fun PinChipContent(emoji: String, label: String, selected: Boolean) {
    // The 5 dp side padding keeps the emoji and label clear of the chip's edges.
    Row(
        modifier = Modifier.padding(horizontal = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(emoji, fontSize = 13.sp)
        // One line with an ellipsis, so a long pin name is cut short rather than wrapping and
        // making the chip taller.
        Text(
            label,
            color = if (selected) HubBgDark else Color.White,
            fontSize = 9.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
