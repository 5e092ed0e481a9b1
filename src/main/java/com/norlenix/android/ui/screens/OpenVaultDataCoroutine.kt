package com.norlenix.android.ui.screens

import com.norlenix.android.data.VaultRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlin.jvm.internal.Ref

internal class OpenVaultDataCoroutine(
    private val viewModel: VaultViewModel,
    private val repository: VaultRepository
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Holds the running sync job across emissions so each emission can cancel the previous
        // one.
        val syncJob = Ref.ObjectRef<Job?>()
        val allEntriesFlow = repository.allEntriesFlow
        val collector = OpenVaultEntriesCollector(viewModel, repository, syncJob)
        // Suspends for as long as the entries flow keeps emitting.
        allEntriesFlow.collect(collector)
    }
}
