/*
 * Shows the user's recorded sessions from LibraryViewModel as a list of cards, narrowed by date,
 * favourite and sync-state filters chosen through chips, and passes a session id to onOpen when a
 * card is tapped. The groups flow is collected as Compose state, and the filter choices live in
 * rememberSaveable so they survive configuration changes. On every recomposition the visible list
 * is recomputed from the latest groups and filters. Each card is tinted by the session's overall
 * state, and its sync text comes from syncSummary applied to per-segment states.
 */
package cl.fendadex.rec.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.time.LocalDate

/**
 * The model defaults to the screen's scoped LibraryViewModel; callers pass only the navigation
 * callback for a chosen session id.
 */
@Composable
fun RecordingsScreen(onOpen: (String) -> Unit, model: LibraryViewModel = viewModel()) {
    val groups by model.groups.collectAsState()
    var dateFilter by rememberSaveable { mutableStateOf(DateFilter.ALL) }
    var syncFilter by rememberSaveable { mutableStateOf(SyncFilter.ALL) }
    var favorites by rememberSaveable { mutableStateOf(false) }
    var dayText by rememberSaveable { mutableStateOf("") }
    // The current day is read once per composition and serves as the reference for the
    // calendar-day filters.
    val today = LocalDate.now()
    val visible = groups.filter { group ->
        val whenMs = group.session.startedAt
        val dateOk = when (dateFilter) {
            DateFilter.ALL -> true
            DateFilter.TODAY -> sameDay(whenMs, today)
            DateFilter.YESTERDAY -> sameDay(whenMs, today.minusDays(1))
            // WEEK and MONTH are rolling windows measured back from now, not calendar ranges: 7
            // days is 604,800,000 ms and 30 days is 2,592,000,000 ms. The Long literal matters
            // because the 30-day product exceeds Int.MAX_VALUE.
            DateFilter.WEEK -> whenMs >= System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000
            DateFilter.MONTH -> whenMs >= System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000
            // An unparseable day text matches nothing
            DateFilter.DAY -> runCatching { LocalDate.parse(dayText) }.getOrNull()?.let { sameDay(whenMs, it) } == true
        }
        // With the favourites chip off every group passes; with it on, a group needs at least one
        // favourite segment.
        val favoriteOk = !favorites || group.segments.any { it.favorite }
        val syncOk = when (syncFilter) {
            SyncFilter.ALL -> true
            SyncFilter.LOCAL -> group.segments.any { it.syncState == "LOCAL" }
            // The pending filter also accepts segments that are currently syncing.
            SyncFilter.PENDING -> group.segments.any { it.syncState == "PENDING" || it.syncState == "SYNCING" }
            SyncFilter.SYNCED -> group.segments.any { it.syncState == "SYNCED" }
            SyncFilter.ERROR -> group.segments.any { it.syncState == "ERROR" }
        }
        // A group is shown only when all three filters accept it.
        dateOk && favoriteOk && syncOk
    }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { Text("Grabaciones", style = MaterialTheme.typography.headlineMedium) }
        item {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The date chips share one state variable, so selecting one deselects the others,
                // and Todas clears the date filter.
                FilterChip(
                    selected = dateFilter == DateFilter.ALL,
                    onClick = { dateFilter = DateFilter.ALL },
                    label = { Text("Todas") },
                )
                FilterChip(
                    selected = dateFilter == DateFilter.TODAY,
                    onClick = { dateFilter = DateFilter.TODAY },
                    label = { Text("Hoy") },
                )
                FilterChip(
                    selected = dateFilter == DateFilter.WEEK,
                    onClick = { dateFilter = DateFilter.WEEK },
                    label = { Text("7 días") },
                )
                FilterChip(
                    selected = dateFilter == DateFilter.MONTH,
                    onClick = { dateFilter = DateFilter.MONTH },
                    label = { Text("30 días") },
                )
            }
        }
        item {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                FilterChip(
                    selected = favorites,
                    onClick = { favorites = !favorites },
                    label = { Text("Favoritos") },
                )
                // Tapping an already selected sync chip returns the filter to ALL. Because both
                // chips write the same variable, at most one sync filter is active at a time.
                FilterChip(
                    selected = syncFilter == SyncFilter.PENDING,
                    onClick = { syncFilter = if (syncFilter == SyncFilter.PENDING) SyncFilter.ALL else SyncFilter.PENDING },
                    label = { Text("Pendientes") },
                )
                FilterChip(
                    selected = syncFilter == SyncFilter.ERROR,
                    onClick = { syncFilter = if (syncFilter == SyncFilter.ERROR) SyncFilter.ALL else SyncFilter.ERROR },
                    label = { Text("Con error") },
                )
                // Choosing the exact-day chip reveals the text field below. dayText is kept when
                // switching away, so the same date applies again on return.
                FilterChip(
                    selected = dateFilter == DateFilter.DAY,
                    onClick = { dateFilter = DateFilter.DAY },
                    label = { Text("Día exacto") },
                )
            }
        }
        if (dateFilter == DateFilter.DAY) item {
            OutlinedTextField(dayText, { dayText = it }, Modifier.fillMaxWidth(), label = { Text("Fecha aaaa-mm-dd") }, singleLine = true)
        }
        // This message also appears when recordings exist but the current filters exclude all of
        // them.
        if (visible.isEmpty()) item { ProductEmptyState("Todavía no hay grabaciones", "Toca grabar para empezar.") }
        // Keys are session ids, so each id must be unique within the list, because LazyColumn
        // rejects duplicate keys.
        items(visible, key = { it.session.id }) { group ->
            val color = when (model.sessionState(group)) {
                "ERROR" -> MaterialTheme.colorScheme.errorContainer
                "SYNCED" -> MaterialTheme.colorScheme.secondaryContainer
                else -> MaterialTheme.colorScheme.surfaceContainerHigh
            }
            Card(Modifier.fillMaxWidth().clickable { onOpen(group.session.id) }, colors = CardDefaults.cardColors(containerColor = color)) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    // When the automatic title is blank, the formatted start time is used as the
                    // title.
                    Text(group.session.autoTitle().ifBlank { formatWhen(group.session.startedAt) }, style = MaterialTheme.typography.titleMedium)
                    Text(formatWhen(group.session.startedAt), style = MaterialTheme.typography.bodySmall)
                    // Each segment is wrapped in a one-segment SessionGroup so sessionState
                    // reports that segment alone. syncSummary then combines those per-segment
                    // states.
                    Text(
                        "${formatDuration(group.durationMs)} · OGG Opus · ${formatBytes(group.bytes)} · ${syncSummary(group.segments.map { model.sessionState(SessionGroup(group.session, listOf(it))) })}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Listened time is the sum of every segment's playedMs.
                    val played = group.segments.sumOf { it.playedMs }
                    if (played > 0L) {
                        LinearProgressIndicator(
                            progress = { (played.toFloat() / group.durationMs.coerceAtLeast(1L)).coerceIn(0f, 1f) },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Text("Escuchado · ${formatDuration(played)}", style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }
    }
}

/** Summarises the sync states of a session's segments; errors take precedence, then syncing, then pending. */
fun syncSummary(states: List<String>): String = when {
    states.any { it == "ERROR" } -> "Hay un error de sincronización"
    states.any { it == "SYNCING" } -> "Sincronizando"
    states.any { it == "PENDING" } -> "Pendiente de respaldo"
    // An empty list reaches this branch and reads as Sincronizada, because all() is true on empty
    // input. A mix such as SYNCED and LOCAL matches neither all() check and falls through to
    // Estado mixto.
    states.all { it == "SYNCED" } -> "Sincronizada"
    states.all { it == "LOCAL" } -> "Solo en el teléfono"
    else -> "Estado mixto"
}
