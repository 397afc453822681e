/*
 * Renders the editor header for one drawing: a title row with the drawing name, an optional
 * project line and a menu button, then a history panel that animates in and out below it. The
 * dropdown and the history panel are open only while their flags in the shared EditorSessionState
 * are true, so any code that changes those flags opens or closes them here. The compact-landscape
 * flag trims the header to save vertical space.
 */
package com.norvaza.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvaza.app.model.DrawingRecord
import com.norvaza.app.pdf.BlueprintPdfEngine
import kotlinx.coroutines.CoroutineScope

/**
 * All inputs are fixed at construction, so showing a different drawing or layout mode takes a new
 * instance.
 */
internal class DrawingHeaderContent(
    private val isCompactLandscape: Boolean,
    private val state: EditorSessionState,
    private val record: DrawingRecord,
    private val model: DrawingsViewModel,
    private val scope: CoroutineScope,
    private val engine: BlueprintPdfEngine,
) {
    /**
     * As an invoke operator, an instance is called like a composable function.
     */
    @Composable
    operator fun invoke() {
        // In compact landscape the vertical padding drops from 6 dp to 2 dp per side, which saves
        // 8 dp of header height.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = 8.dp,
                    vertical = if (isCompactLandscape) 2.dp else 6.dp,
                ),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1f gives this column all width left after the 38 dp button and the 8 dp
                // gap, so a long name is cut with an ellipsis and does not push the button aside.
                Column(modifier = Modifier.weight(1f).padding(horizontal = 4.dp)) {
                    Text(record.name, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1)
                    if (!isCompactLandscape) {
                        // A drawing without a project shows a fixed fallback label.
                        Text(record.projectName ?: "My Local Blueprints", color = HubMuted, fontSize = 11.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                    }
                }

                // The Box anchors the DropdownMenu to the button so the menu opens beside it.
                Box {
                    IconButton(
                        onClick = { state.showHamburgerMenu = true },
                        modifier = Modifier.size(38.dp).clip(RoundedCornerShape(10.dp)).background(EditorChipBg),
                    ) { MenuIcon() }
                    // The button sets the flag and dismissal clears it; the menu content gets the
                    // same state, record, model, scope and engine.
                    DropdownMenu(expanded = state.showHamburgerMenu, onDismissRequest = { state.showHamburgerMenu = false }) {
                        DropdownMenuContent(state, record, model, scope, engine)
                    }
                }
            }
            // Shown at full width below the title row whenever state.showHistoryPanel is true.
            AnimatedVisibility(visible = state.showHistoryPanel) { DrawingHistoryPanel(record, state, model) }
        }
    }
}
