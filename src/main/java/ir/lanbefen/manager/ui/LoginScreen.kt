/*
 * Shows a username and password form that signs in through ApiClient on the IO dispatcher and, on
 * success, writes every field of the login result into SessionStore before calling onLoggedIn. A
 * failed call leaves the store untouched and shows the exception's message under the fields. While
 * a request runs, the button is disabled and its label is swapped for a spinner. All form state is
 * held with remember, so it survives recomposition but starts empty each time the screen enters
 * the composition again.
 */
package ir.lanbefen.manager.ui

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import ir.lanbefen.manager.R
import ir.lanbefen.manager.data.ApiClient
import ir.lanbefen.manager.data.SessionStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Signs in against the panel, stores the whole session, then hands over to [onLoggedIn]. */
@Composable
fun LoginScreen(store: SessionStore, onLoggedIn: () -> Unit) {
    // The scope belongs to this composition, so a login still in flight is cancelled if the screen
    // leaves the composition before it returns.
    val scope = rememberCoroutineScope()
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    // Null means no error row is drawn; a failed attempt sets it, and the next click clears it
    // before trying again.
    var error by remember { mutableStateOf<String?>(null) }

    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier
                .systemBarsPadding()
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        ) {
            Text(stringResource(R.string.login_title), style = MaterialTheme.typography.headlineSmall)
            Text(
                stringResource(R.string.login_subtitle),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            OutlinedTextField(
                value = username,
                onValueChange = { username = it },
                label = { Text(stringResource(R.string.username)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                label = { Text(stringResource(R.string.password)) },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth(),
            )

            // Only present after a failure, so the column's centred layout shifts by one row when
            // an error appears.
            error?.let {
                Text(it, color = MaterialTheme.colorScheme.error)
            }

            // The error is cleared and loading is set synchronously inside the click, before the
            // coroutine starts, so the button turns disabled on the next frame rather than after
            // the network call.
            Button(
                onClick = {
                    error = null
                    loading = true
                    scope.launch {
                        try {
                            // The blocking network call runs on IO; the store writes and
                            // onLoggedIn below resume on the scope's own dispatcher, which is the
                            // composition's main thread.
                            val result = withContext(Dispatchers.IO) {
                                // Username and password go as typed, with no trimming or empty
                                // check, so an empty form still reaches the server and its answer
                                // decides the error shown.
                                ApiClient(store).login(username, password, Build.MODEL)
                            }
                            // All seven session fields are written before onLoggedIn, so the next
                            // screen reads a complete session; PanelTest.signIn repeats exactly
                            // these writes and has to change with them.
                            store.token = result.token
                            store.orgSlug = result.orgSlug
                            store.displayName = result.displayName
                            store.baseUrl = result.baseUrl
                            store.dashboardUrl = result.dashboardUrl
                            store.sessionId = result.sessionId
                            store.csrfToken = result.csrfToken
                            // onLoggedIn runs inside the try, so an exception thrown by it is also
                            // caught and shown as a login error.
                            onLoggedIn()
                        } catch (e: Exception) {
                            // ApiClient already turns the server's errors into Persian.
                            error = e.message ?: "خطا در ورود"
                        } finally {
                            // Runs on success, failure and cancellation alike, so the button is
                            // never left disabled after a request ends.
                            loading = false
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !loading,
            ) {
                // The spinner takes the label's place inside the same button, keeping its size and
                // position while loading.
                if (loading) {
                    CircularProgressIndicator(
                        modifier = Modifier.padding(4.dp),
                        color = MaterialTheme.colorScheme.onPrimary,
                    )
                } else {
                    Text(stringResource(R.string.login_button))
                }
            }
        }
    }
}
