/*
 * Presents a flow of EntryEntity lists as a flow of Entry lists. Collecting it collects the source
 * through AllEntriesFlowCollector.
 */
package com.norlenix.android.data

import com.norlenix.android.data.local.EntryEntity
import com.norlenix.android.model.Entry

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AllEntriesFlowTransform(private val sourceFlow: Flow<List<EntryEntity>>) : Flow<List<Entry>> {
    override suspend fun collect(collector: FlowCollector<List<Entry>>) { sourceFlow.collect(AllEntriesFlowCollector(collector)) }
}
