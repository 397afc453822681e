/*
 * Draws the activity's whole UI from viewModel state. A full-screen dark Box, padded clear of the
 * system bars, holds either the drawing editor or the dashboard, with an optional loading overlay
 * on top. The editor shows whenever viewModel.activeEditingDrawing is non-null, and a back press
 * in that state calls closeDrawingEditor. While viewModel.isLoading is true, the overlay covers
 * whichever screen is showing and displays viewModel.loadingMessage next to a spinner.
 */
package com.norvaza.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norvaza.app.ui.BluePrintDashboardScreen
import com.norvaza.app.ui.DrawingEditorScreen
import com.norvaza.app.ui.HubBgDark

@Composable
internal fun MainActivity.MainActivityContent() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(HubBgDark)
            .systemBarsPadding()
    ) {
        // Reading the drawing once into a local lets the null check smart-cast it, so the editor
        // receives the same non-null value that was tested.
        val activeDrawing = viewModel.activeEditingDrawing
        if (activeDrawing != null) {
            // BackHandler is composed only in the editor branch, so back presses on the dashboard
            // keep their default handling while in the editor they go to closeDrawingEditor.
            BackHandler {
                viewModel.closeDrawingEditor()
            }
            DrawingEditorScreen(activeDrawing, viewModel)
        } else {
            BluePrintDashboardScreen(viewModel)
        }

        // Dimmed overlay shown on top of the current screen while processing
        if (viewModel.isLoading) {
            // Declared after the screen in the same Box, so it draws above it. The translucent
            // fill dims the whole area behind the centred card.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xAA0B1220)),
                contentAlignment = Alignment.Center
            ) {
                Surface(
                    shape = RoundedCornerShape(20.dp),
                    color = Color(0xFF1E293B),
                    shadowElevation = 12.dp
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 24.dp, vertical = 20.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(26.dp),
                            color = Color(0xFF4A8AA2),
                            strokeWidth = 3.dp
                        )
                        Spacer(modifier = Modifier.width(16.dp))
                        Column {
                            // The top line comes from the view model and can differ per operation;
                            // the hint line beneath it is fixed text.
                            Text(
                                text = viewModel.loadingMessage,
                                color = Color.White,
                                fontWeight = FontWeight.Bold,
                                fontSize = 14.sp
                            )
                            Text(
                                text = "請稍候，安卓離線引擎正在重繪牆體與家具...",
                                color = Color.LightGray,
                                fontSize = 11.sp
                            )
                        }
                    }
                }
            }
        }
    }
}
