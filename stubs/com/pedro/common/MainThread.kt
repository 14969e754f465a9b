// Stand-in for RootEncoder's com.pedro.common.onMainThread: runs the code on the main dispatcher.
package com.pedro.common

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun onMainThread(code: () -> Unit) {
  withContext(Dispatchers.Main) { code() }
}
