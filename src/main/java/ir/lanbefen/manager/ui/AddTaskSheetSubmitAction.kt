/*
 * Validates the add-task sheet's inputs and posts a new task in the background, driving the
 * sheet's Compose state. The class acts as a no-argument function, such as a click handler.
 * Invalid input sets an error message and stops before anything else happens. Valid input sets
 * loading, clears the error and launches a coroutine that posts on the IO dispatcher, then calls
 * onCreated and onDismiss, or stores the failure message.
 */
package ir.lanbefen.manager.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ir.lanbefen.manager.data.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class AddTaskSheetSubmitAction(
    private val scope: CoroutineScope,
    private val titleState: MutableState<String>,
    private val errorState: MutableState<String?>,
    private val kindState: MutableState<String>,
    private val weekdayMaskState: MutableState<Set<Int>>,
    private val loadingState: MutableState<Boolean>,
    private val onCreated: () -> Unit,
    private val onDismiss: () -> Unit,
    private val api: ApiClient,
    private val descriptionState: MutableState<String>,
    private val timeHintState: MutableState<String>,
    private val targetState: MutableIntState,
    private val forHoldingManagerState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The trimmed title is both checked and sent, so "  a " is posted as "a".
        val title = titleState.value.trim()
        if (title.isBlank()) {
            errorState.value = "عنوان را وارد کنید"

            return
        }

        // Repeating tasks send their selected weekdays in ascending order
        val weekdays = if (kindState.value == "daily" || kindState.value == "weekly") {
            // For example, a selected set {5, 1, 3} is sent as [1, 3, 5]; any other kind sends an
            // empty list.
            weekdayMaskState.value.sorted()
        } else
            emptyList()

        // A repeating kind with no selected day stops here, before loading is set, so nothing is
        // posted.
        if ((kindState.value == "daily" || kindState.value == "weekly") && weekdays.isEmpty()) {
            errorState.value = "حداقل یک روز تکرار را انتخاب کنید"

            return
        }

        loadingState.value = true
        errorState.value = null

        scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // The kind, description, time hint, target and holding-manager states are
                    // passed as holders, so their values are read inside postTask rather than
                    // captured here.
                    postTask(
                        api,
                        title,
                        weekdays,
                        kindState,
                        descriptionState,
                        timeHintState,
                        targetState,
                        forHoldingManagerState
                    )
                }

                // onCreated runs before onDismiss, and both run only when postTask returns without
                // throwing.
                onCreated()

                onDismiss()
            } catch (e: Exception) {
                errorState.value = e.message ?: "ثبت نشد"
            } finally {
                // Loading is cleared after both success and failure.
                loadingState.value = false
            }
        }
    }
}
