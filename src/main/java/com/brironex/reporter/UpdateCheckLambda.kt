/*
 * Checks the server for a newer build and, if one exists, downloads the package to a cache file
 * and passes it to installApk. updBusy and updText report progress to the UI and are reset when
 * the check finds nothing or the download ends. The download runs in scope, so invoke returns
 * before it finishes.
 */
package com.brironex.reporter

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class UpdateCheckLambda(
    private val container: Container,
    private val context: Context,
    private val scope: CoroutineScope,
    private val updBusy: MutableState<Boolean>,
    private val updText: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(coroutineScope: CoroutineScope) {
        updBusy.value = true
        updText.value = "\u041f\u0440\u043e\u0432\u0435\u0440\u043a\u0430\u2026"
        val info = container.api.checkUpdate()
        updBusy.value = false
        // A null reply, or a versionCode that is missing (read as -1) or not above the installed
        // one, just clears the status.
        if (info == null) {
            updText.value = ""
        } else if (info.optInt("versionCode", -1) <= currentVersionCode(context)) {
            // Nothing newer than the installed build
            updText.value = ""
        } else {
            val url = info.optString("url")
            updBusy.value = true
            updText.value = "\u0421\u043a\u0430\u0447\u0438\u0432\u0430\u043d\u0438\u0435\u2026"
            scope.launch {
                val target = File(context.cacheDir, "vzor-update.apk")
                if (target.exists()) {
                    target.delete()
                }
                // pct is a whole percent: 512 of 2048 bytes gives 25. When total is 0 or less, pct
                // is -1 and no percent is shown. installApk runs only when downloadTo reports
                // success.
                val ok = container.api.downloadTo(url, target) { done, total ->
                    val pct = if (total > 0L) (100 * done / total).toInt() else -1
                    updText.value = "\u0421\u043a\u0430\u0447\u0438\u0432\u0430\u043d\u0438\u0435\u2026 " +
                        (if (pct >= 0) "$pct%" else "")
                }
                updBusy.value = false
                updText.value = ""
                if (ok) {
                    installApk(context, target)
                }
            }
        }
    }
}
