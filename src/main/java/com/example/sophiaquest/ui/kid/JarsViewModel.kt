/*
 * Reads the jar balances, active save goal and ledger from the repository as flows, and writes
 * changes back in coroutines launched on viewModelScope. Spending adds a negative ledger entry, a
 * new goal replaces the active one, and reconciliation passes the counted amount to the
 * repository.
 */
package com.example.sophiaquest.ui.kid

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.sophiaquest.data.Cents
import com.example.sophiaquest.data.LedgerEntry
import com.example.sophiaquest.data.SaveGoal
import com.example.sophiaquest.data.SophiaQuestRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class JarsViewModel(private val repository: SophiaQuestRepository) : ViewModel() {

    val saveBalance: Flow<Cents> = repository.getJarBalance("SAVE")
    val spendBalance: Flow<Cents> = repository.getJarBalance("SPEND")
    val giveBalance: Flow<Cents> = repository.getJarBalance("GIVE")
    val activeGoal: Flow<SaveGoal?> = repository.getActiveSaveGoal()
    /**
     * Re-sorted on every emission, so the entry with the newest timestamp comes first.
     */
    val allLedgerEntries: Flow<List<LedgerEntry>> = repository.getAllLedgerEntries()
        .map { it.sortedByDescending { e -> e.timestamp } }

    fun recordSpend(jarType: String, amountCents: Int, note: String, transactionType: String = "SPEND") {
        viewModelScope.launch {
            // The amount is negated, so a spend of 250 cents is stored as -250; callers pass a
            // positive amount.
            repository.addLedgerEntry(
                LedgerEntry(
                    jarType = jarType,
                    amountCents = -amountCents,
                    transactionType = transactionType,
                    note = note
                )
            )
        }
    }

    /** The new goal is inserted active; the goal that was active stays, no longer active. */
    fun setSaveGoal(name: String, targetCents: Int) {
        viewModelScope.launch {
            // first() reads one snapshot instead of collecting the flow; with no active goal, only
            // the insert runs.
            repository.getActiveSaveGoal().first()?.let { repository.dao.updateSaveGoal(it.copy(isActive = false)) }
            repository.dao.insertSaveGoal(SaveGoal(name = name, imageRef = "", targetCents = targetCents))
        }
    }

    fun reconcileJar(jarType: String, countedCents: Int) {
        viewModelScope.launch {
            repository.reconcileJar(jarType, countedCents)
        }
    }
}
