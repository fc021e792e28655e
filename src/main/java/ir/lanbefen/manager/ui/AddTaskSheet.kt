/*
 * Shows a modal bottom sheet form for a new task and builds its submit handler from the form's
 * state objects. postTask then maps the chosen repeat kind and weekdays to a wire kind and calls
 * the API client. Every field lives in a remembered MutableState. The composable reads and writes
 * each one through a delegated variable, and the same state objects are handed whole to the submit
 * action, so it reads the values current at click time. Loading and error are only read here and
 * change only through the state passed to that action.
 */
package ir.lanbefen.manager.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ir.lanbefen.manager.data.ApiClient
import ir.lanbefen.manager.data.SessionStore

/**
 * Pairs each weekday index 0 to 6 with its chip label. The index, not the label, goes into the
 * weekday set, and list order sets chip order.
 */
private val weekdayLabels = listOf(
    0 to "ش",
    1 to "ی",
    2 to "د",
    3 to "س",
    4 to "چ",
    5 to "پ",
    6 to "ج",
)

/**
 * Form state is remembered without keys, so initialKind and initialForHoldingManager are read only
 * on first composition; later changes to these arguments do not reset the form.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun AddTaskSheet(
    session: SessionStore,
    initialKind: String = "once",
    initialForHoldingManager: Boolean = false,
    onDismiss: () -> Unit,
    onCreated: () -> Unit,
) {
    // Skipping the partially expanded state opens the sheet straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    // The client is built once from the first session value; recompositions reuse that instance.
    val client = remember { ApiClient(session) }

    // Each field keeps its MutableState object beside a delegated variable: the variable serves
    // the UI, and the object is what the submit action receives.
    val titleState = remember { mutableStateOf("") }
    var title by titleState
    val descriptionState = remember { mutableStateOf("") }
    var description by descriptionState
    // Any kind outside the three known values falls back to "once", so "monthly" starts as "once".
    // An initial holding-manager flag does not change the kind here.
    val kindState = remember { mutableStateOf(initialKind.takeIf { it in setOf("once", "daily", "weekly") } ?: "once") }
    var kind by kindState
    val forHoldingManagerState = remember { mutableStateOf(initialForHoldingManager) }
    var forHoldingManager by forHoldingManagerState
    val timeHintState = remember { mutableStateOf("09:00") }
    var timeHint by timeHintState
    val targetState = remember { mutableIntStateOf(1) }
    var target by targetState
    // A fresh set from defaultWeekdayMask seeds the picker, so edits never touch a shared
    // instance.
    val weekdayMaskState = remember { mutableStateOf(defaultWeekdayMask()) }
    var weekdayMask by weekdayMaskState
    // Loading and error are plain reads in this composable; nothing here assigns them.
    val loadingState = remember { mutableStateOf(false) }
    val loading by loadingState
    val errorState = remember { mutableStateOf<String?>(null) }
    val error by errorState

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        // Vertical scrolling keeps the lower fields and buttons reachable when the form is taller
        // than the sheet.
        Column(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 20.dp)
                .padding(bottom = 24.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                if (forHoldingManager) "روتین تکرارشونده برای مدیر" else "تسک تکرارشونده",
                style = MaterialTheme.typography.titleLarge,
            )
            Text(
                if (forHoldingManager) {
                    "برای مدیر ثبت می‌شود؛ روز و ساعت را مشخص کنید"
                } else {
                    "یک‌بار یا تکرارشونده · با ساعت یادآوری"
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )

            Text("ثبت برای", style = MaterialTheme.typography.labelLarge)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(
                    selected = !forHoldingManager,
                    onClick = { forHoldingManager = false },
                    label = { Text("مسئول") },
                )
                // Choosing the manager turns a "once" kind into "daily". Switching back to the
                // other chip leaves the kind as it is.
                FilterChip(
                    selected = forHoldingManager,
                    onClick = {
                        forHoldingManager = true
                        if (kind == "once") kind = "daily"
                    },
                    label = { Text("مدیر") },
                )
            }

            OutlinedTextField(
                value = title,
                onValueChange = { title = it },
                label = { Text("عنوان تسک") },
                placeholder = { Text("مثلاً: چک کردن فشار میکس") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = description,
                onValueChange = { description = it },
                label = { Text("شرح / هدف") },
                placeholder = { Text("اختیاری") },
                minLines = 2,
                modifier = Modifier.fillMaxWidth(),
            )

            Text("نوع تکرار", style = MaterialTheme.typography.labelLarge)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf("once" to "یک‌بار", "daily" to "روزانه", "weekly" to "هفتگی").forEach { (value, label) ->
                    FilterChip(
                        selected = kind == value,
                        onClick = { kind = value },
                        label = { Text(label) },
                    )
                }
            }

            // The day picker appears only for repeating kinds. For "once" the mask is hidden but
            // kept, and it reappears unchanged if a repeating kind is chosen again.
            if (kind == "daily" || kind == "weekly") {
                Text("روزهای تکرار", style = MaterialTheme.typography.labelLarge)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A click removes a selected day or adds an unselected one. A new set is
                    // assigned each time, so the state change triggers recomposition. The set can
                    // become empty.
                    weekdayLabels.forEach { (d, label) ->
                        FilterChip(
                            selected = d in weekdayMask,
                            onClick = {
                                weekdayMask = if (d in weekdayMask) weekdayMask - d else weekdayMask + d
                            },
                            label = { Text(label) },
                        )
                    }
                }
            }

            // Free text with no format check here; postTask only trims it.
            OutlinedTextField(
                value = timeHint,
                onValueChange = { timeHint = it },
                label = { Text("ساعت یادآوری") },
                placeholder = { Text("HH:MM") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )

            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("تعداد", style = MaterialTheme.typography.labelLarge)
                // Clamped so the count never drops below 1; pressing minus at 1 leaves 1.
                TextButton(
                    onClick = { target = (target - 1).coerceAtLeast(1) },
                ) { Text("−") }
                Text(target.toString(), style = MaterialTheme.typography.titleMedium)
                // The upper bound is 20; pressing plus at 20 leaves 20.
                TextButton(
                    onClick = { target = (target + 1).coerceAtMost(20) },
                ) { Text("+") }
            }

            // The message shows only while errorState holds a non-null value.
            error?.let {
                Text(it, color = MaterialTheme.colorScheme.error)
            }

            // A new action object is built on each recomposition from the same state objects. The
            // button is disabled while loadingState is true, which blocks repeat clicks during a
            // submission.
            Button(
                onClick = AddTaskSheetSubmitAction(
                    scope, titleState, errorState, kindState, weekdayMaskState, loadingState, onCreated, onDismiss,
                    client, descriptionState, timeHintState, targetState, forHoldingManagerState,
                ),
                modifier = Modifier.fillMaxWidth(),
                enabled = !loading,
            ) {
                if (loading) {
                    CircularProgressIndicator(
                        modifier = Modifier.padding(4.dp),
                        color = MaterialTheme.colorScheme.onPrimary,
                    )
                } else {
                    Text("ثبت")
                }
            }
            TextButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) { Text("انصراف") }
        }
    }
}

/**
 * Sends the sheet's task through [ApiClient.createSmTask]. [weekdays] is sorted, and empty for
 * "once".
 */
internal fun postTask(
    api: ApiClient,
    title: String,
    weekdays: List<Int>,
    kindState: MutableState<String>,
    descriptionState: MutableState<String>,
    timeHintState: MutableState<String>,
    targetState: MutableIntState,
    forHoldingManagerState: MutableState<Boolean>,
) {
    // Only "daily" depends on the days. For example, {0,1,2,3,4,5} gives "daily", {4} gives
    // "pdp_th", {2,3} gives "srps_wed", and {1,3} falls back to "daily". "weekly" ignores the
    // days, and any other kind becomes "once".
    val wire = when (kindState.value) {
        "daily" -> when (weekdays.toSet()) {
            setOf(0, 1, 2, 3, 4, 5) -> "daily"
            setOf(4) -> "pdp_th"
            setOf(2, 3) -> "srps_wed"
            else -> "daily"
        }
        "weekly" -> "weekly"
        else -> "once"
    }
    // Description and time hint are trimmed before sending, while the title is passed exactly as
    // received. The weekday list goes out as given, even when the wire kind already encodes the
    // days.
    api.createSmTask(
        title = title,
        kind = wire,
        description = descriptionState.value.trim(),
        timeHint = timeHintState.value.trim(),
        targetCount = targetState.intValue,
        weekdayMask = weekdays,
        forHoldingManager = forHoldingManagerState.value,
    )
}

// Saturday through Thursday
private fun defaultWeekdayMask(): Set<Int> = setOf(0, 1, 2, 3, 4, 5)
