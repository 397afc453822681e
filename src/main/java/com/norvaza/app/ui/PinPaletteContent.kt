/*
 * Renders the pin picker: for each category in PinCatalog, a header and then rows of clickable
 * chips, pinColumns per row. Selection state lives in the shared EditorSessionState. Each chip
 * reads selectedPinBaseType to decide its highlight. A click writes the pin type, switches the
 * active tool to PIN and closes both bottom menus, so the palette recomposes with the new
 * highlight.
 */
package com.norvaza.app.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norvaza.app.model.DrawingTool
import com.norvaza.app.model.PinCatalog

/** 钉子调色板：按 [PinCatalog] 的分类逐行列出可选钉子，空位用占位补齐。 */
@Composable
internal fun PinPaletteContent(
    pinColumns: Int,
    session: EditorSessionState,
) {
    // Vertical scrolling lets a long catalog run past the panel height.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 7.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Categories and their items appear in catalog order.
        PinCatalog.categories.forEach { category ->
            Text(
                text = category.categoryName,
                color = HubAmber,
                fontSize = 9.5.sp,
                fontWeight = FontWeight.Black,
                modifier = Modifier.padding(top = 2.dp),
            )
            // chunked needs pinColumns to be at least 1, otherwise it throws; with 7 items and 3
            // columns the rows hold 3, 3 and 1 items.
            category.items.chunked(pinColumns).forEach { rowItems ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each item is destructured by position into label and emoji; the label is the
                    // value stored and compared as the selected pin type.
                    rowItems.forEach { (label, emoji) ->
                        val selected = session.selectedPinBaseType == label
                        // A click writes four session fields in one go: the chosen label, the PIN
                        // tool, and both bottom menu flags set to false.
                        Surface(
                            modifier = Modifier
                                .weight(1f)
                                .height(30.dp)
                                .border(
                                    1.dp,
                                    if (selected) HubAmber else Color(0xFF334155),
                                    RoundedCornerShape(7.dp),
                                )
                                .clickable(
                                    onClick = {
                                        session.selectedPinBaseType = label
                                        session.activeTool = DrawingTool.PIN
                                        session.bottomPinMenuExpanded = false
                                        session.showBottomToolsMenu = false
                                    },
                                ),
                            shape = RoundedCornerShape(7.dp),
                            color = if (selected) HubAmber else Color(0xFF1E293B),
                        ) {
                            PinChipContent(emoji, label, selected)
                        }
                    }
                    // Trailing spacers take the missing weight shares, so a short last row keeps
                    // its chips as wide as those in full rows; 1 item in 3 columns adds 2 spacers.
                    val pad = pinColumns - rowItems.size
                    if (pad > 0) {
                        repeat(pad) {
                            Spacer(Modifier.weight(1f))
                        }
                    }
                }
            }
        }
    }
}
