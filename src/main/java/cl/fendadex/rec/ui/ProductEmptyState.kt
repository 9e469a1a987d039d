/*
 * Stacks the title over a muted help line, both centered, with 8 dp between them and 32 dp of
 * space above and below.
 */
package cl.fendadex.rec.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** Aviso centrado para una lista vacía: un título y una línea de ayuda. */
@Composable
fun ProductEmptyState(title: String, body: String) {
    // Filling the width lets horizontal centering place the texts mid-screen rather than at the
    // left.
    Column(
        Modifier.fillMaxWidth().padding(vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        // TextAlign.Center keeps wrapped lines centered too, and onSurfaceVariant sets this line
        // below the title.
        Text(body, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
    }
}
