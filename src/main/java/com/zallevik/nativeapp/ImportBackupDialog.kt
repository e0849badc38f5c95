/*
 * The backup import dialog. A pasted backup JSON is imported at once through importBackupData.
 * Picked files go through an AWT file dialog, are read and sorted by name, get their avatars
 * inlined by AppState.prepareImportFiles, and are then imported one by one through
 * importBackupFilesData. A clean run hands its outcomes straight to onFinished. When some files
 * failed, or when debugImport asks for the details, the dialog instead lists the outcomes and
 * failures and waits for Done. Errors that stop the whole import are shown inside the dialog.
 */
package com.zallevik.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zallevik.nativeapp.ui.zalleVikAccent
import com.zallevik.nativeapp.ui.zalleVikText
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.io.FilenameFilter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * These are the dialog's own copies of the muted, error and link colours.
 */
private val importMuted = Color(0xFFBDB3D6)
private val importError = Color(0xFFFF8A80)
private val importLink = Color(0xFFC9B6FF)

/**
 * The dialog has three states. It shows the input view while result is null, a busy state while a
 * file import runs, and the result view once result is set. onDismiss is only reachable from the
 * idle input view.
 */
@Composable
internal fun ImportBackupDialog(
    app: AppState,
    debugImport: Boolean,
    onDismiss: () -> Unit,
    onFinished: (List<ImportOutcome>) -> Unit,
) {
    // The scope is tied to the dialog's composition. If the dialog leaves composition during a
    // file import, the coroutine is cancelled.
    val scope = rememberCoroutineScope()
    var pasted by remember { mutableStateOf("") }
    // busy is only set by the file path. The pasted import runs synchronously in the click
    // handler, so the UI waits for it.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Set once an import ran but the dialog has to stay open to show failures or debug details.
    var result by remember { mutableStateOf<BulkImportResult?>(null) }

    // For example, three files all imported with debugImport off call onFinished at once. One
    // failure, or debugImport on, stores the result and switches the dialog to the result view.
    fun finish(done: BulkImportResult) {
        if (done.failures.isEmpty() && !debugImport) onFinished(done.outcomes) else result = done
    }

    // The pasted JSON goes straight to importBackupData. There is no avatar preparation step here,
    // unlike the file path.
    fun importPasted() {
        error = null
        try {
            val outcome = importBackupData(app.repository, app.characters, pasted)
            app.refresh()
            // The single outcome is wrapped in a BulkImportResult with no failures, so finish
            // treats it like a clean one-file run.
            finish(BulkImportResult(listOf(outcome), emptyList()))
        } catch (failure: Exception) {
            // A failure can come after the character was already written, so the lists are reloaded.
            runCatching { app.refresh() }
            error = failure.message ?: "Import failed."
        }
    }

    fun importFiles() {
        error = null
        // The file dialog opens before busy is set, on the calling thread. A cancelled or empty
        // pick returns here and changes nothing.
        val files = pickBackupFiles()
        if (files.isEmpty()) return
        busy = true
        scope.launch {
            try {
                // Only reading and sorting the files runs on the IO dispatcher. Preparation,
                // import and refresh resume on the scope's own dispatcher.
                val picked = withContext(Dispatchers.IO) { sortedPickedTextFiles(files) }
                val prepared = app.prepareImportFiles(picked)
                val done = importBackupFilesData(app.repository, app.characters, prepared)
                // The lists are reloaded even when some files failed, because the files that did
                // import are already stored.
                app.refresh()
                finish(done)
            } catch (failure: Exception) {
                error = failure.message ?: "Import failed."
            } finally {
                // finally clears busy after success, failure or cancellation, which enables the
                // buttons again.
                busy = false
            }
        }
    }

    // The delegated state is copied into a local val so the null check smart-casts inside the
    // lambdas below.
    val shown = result
    // Clicks outside are ignored while busy or while results are shown. A running import cannot be
    // dropped this way, and results must be closed with Done.
    AlertDialog(
        onDismissRequest = { if (!busy && shown == null) onDismiss() },
        containerColor = Color(0xFF241D33),
        titleContentColor = zalleVikText,
        textContentColor = zalleVikText,
        title = { Text("Import") },
        text = {
            Column(
                Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The input view and the result view share the spinner and the error line below.
                if (shown == null) {
                    Text("Paste a backup JSON, or choose backup files.", color = importMuted)
                    OutlinedTextField(
                        value = pasted,
                        onValueChange = { pasted = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Backup JSON") },
                        minLines = 6,
                        maxLines = 12,
                        enabled = !busy,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = zalleVikText,
                            unfocusedTextColor = zalleVikText,
                            focusedBorderColor = zalleVikAccent,
                            unfocusedBorderColor = importMuted,
                            focusedLabelColor = importLink,
                            unfocusedLabelColor = importMuted,
                            cursorColor = zalleVikText,
                        ),
                    )
                } else {
                    val count = shown.outcomes.size
                    // The count picks the plural: 1 gives "Imported 1 backup.", 3 gives "Imported
                    // 3 backups.".
                    Text("Imported $count backup${if (count == 1) "" else "s"}.", fontWeight = FontWeight.SemiBold)
                    // Per-outcome kinds, message counts and warnings are listed only when
                    // debugImport is on.
                    if (debugImport) {
                        shown.outcomes.forEach { outcome ->
                            Text("${outcome.character.name}: ${outcome.kind}, ${outcome.messageCount} messages")
                            outcome.warnings.forEach { warning ->
                                Text("• $warning", color = importMuted, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                    // Failures are listed by name and message. These are files that failed one by
                    // one, not errors that stopped the whole run.
                    if (shown.failures.isNotEmpty()) {
                        Text("Not imported:", fontWeight = FontWeight.SemiBold)
                        shown.failures.forEach { failure ->
                            Text("${failure.name}: ${failure.message}", color = importError)
                        }
                    }
                }
                // The spinner shows while the file import coroutine runs.
                if (busy) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        CircularProgressIndicator(Modifier.size(18.dp), color = zalleVikAccent, strokeWidth = 2.dp)
                        Text("Importing…")
                    }
                }
                // The error line is shown in either view until the next import attempt clears it.
                error?.let { Text(it, color = importError) }
            }
        },
        confirmButton = {
            if (shown == null) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(
                        onClick = { importFiles() },
                        enabled = !busy,
                        colors = ButtonDefaults.textButtonColors(contentColor = importLink),
                    ) { Text("Choose files…") }
                    Button(
                        onClick = { importPasted() },
                        enabled = !busy,
                        colors = ButtonDefaults.buttonColors(containerColor = zalleVikAccent, contentColor = Color.White),
                    ) { Text("Import pasted") }
                }
            } else {
                // Done passes only the successful outcomes to onFinished. Failed files are
                // reported in this view alone.
                Button(
                    onClick = { onFinished(shown.outcomes) },
                    colors = ButtonDefaults.buttonColors(containerColor = zalleVikAccent, contentColor = Color.White),
                ) { Text("Done") }
            }
        },
        dismissButton = {
            if (shown == null) {
                // Cancel exists only in the input view. In the result view, Done is the only way
                // out.
                TextButton(
                    onClick = onDismiss,
                    enabled = !busy,
                    colors = ButtonDefaults.textButtonColors(contentColor = importLink),
                ) { Text("Cancel") }
            }
        },
    )
}

/** Opens the native file dialog (modal, on the calling UI thread) and returns the chosen files. */
private fun pickBackupFiles(): List<File> {
    // Passing a null owner Frame makes this a standalone native dialog in LOAD mode, which is used
    // for opening files.
    val dialog = FileDialog(null as Frame?, "Choose backup files", FileDialog.LOAD)
    dialog.isMultipleMode = true
    // The name match ignores case, so BACKUP.JSON and notes.TXT both pass.
    dialog.filenameFilter = FilenameFilter { _, name ->
        name.endsWith(".json", ignoreCase = true) || name.endsWith(".txt", ignoreCase = true)
    }
    return try {
        // Making a modal FileDialog visible blocks until the user closes it.
        dialog.isVisible = true
        // files is empty when the user cancels, and the caller treats that as nothing to do.
        dialog.files.toList()
    } finally {
        // dispose runs even when showing the dialog throws, which releases its native resources.
        dialog.dispose()
    }
}
