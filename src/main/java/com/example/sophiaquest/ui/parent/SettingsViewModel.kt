/*
 * Exposes the parent settings screen's stored preferences as StateFlows and writes changes back
 * through the repository. Each setting is read as a string from repository.getSettingFlow and
 * turned into a StateFlow with stateIn, using the same default as the flow so the screen shows a
 * consistent value before the first emission. Each setter launches a coroutine in viewModelScope
 * and saves the value as a string, so booleans become "true" or "false" and numbers their toString
 * form. setChildAge applies age presets by calling the other setters, and the reminder setters
 * pass both reminder flags to NotificationScheduler together.
 */
package com.example.sophiaquest.ui.parent

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.sophiaquest.data.LedgerEntry
import com.example.sophiaquest.data.SophiaQuestRepository
import com.example.sophiaquest.utils.BackupUtils
import com.example.sophiaquest.utils.NotificationScheduler
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SettingsViewModel(
    private val repository: SophiaQuestRepository
) : ViewModel() {

    /**
     * WhileSubscribed(5000) keeps the repository flow collected for five seconds after the last
     * collector leaves, so a quick configuration change does not restart it; the same pattern
     * holds for the settings below.
     */
    val calmMode = repository.getSettingFlow("calm_mode", "false")
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "false")

    val soundVolume = repository.getSettingFlow("sound_volume", "1.0")
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "1.0")

    val musicEnabled = repository.getSettingFlow("music_enabled", "true")
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "true")

    val eveningMusicStartHour = repository.getSettingFlow("evening_music_start_hour", "17")
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "17")

    val pinRequired = repository.getSettingFlow("parent_pin_required", "false")
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "false")

    /**
     * Holds whatever setParentPin stored, which is the hashPin output rather than the entered
     * digits; it is empty when no PIN has been saved.
     */
    val parentPin = repository.getSettingFlow("parent_pin", "")
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "")

    /**
     * The three jar shares are stored as separate percentage strings; the defaults 40, 40 and 20
     * add up to 100, as do the presets in setChildAge, but updateSplits itself does not check the
     * sum.
     */
    val saveSplit = repository.getSettingFlow("jar_split_save", "40")
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "40")
    val spendSplit = repository.getSettingFlow("jar_split_spend", "40")
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "40")
    val giveSplit = repository.getSettingFlow("jar_split_give", "20")
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "20")

    val routineLayerEnabled = repository.getSettingFlow("routine_layer_enabled", "true")
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "true")
    val dragonLayerEnabled = repository.getSettingFlow("dragon_layer_enabled", "false")
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "false")
    val moneyLayerEnabled = repository.getSettingFlow("money_layer_enabled", "false")
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "false")

    val dailyReminderEnabled = repository.getSettingFlow("daily_reminder_enabled", "false")
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "false")
    val weeklyReminderEnabled = repository.getSettingFlow("weekly_reminder_enabled", "false")
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "false")

    val childAge = repository.getSettingFlow("child_age", "5")
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "5")

    /**
     * Saves the age, then applies a preset: "5", "6" and "7" set split percentages and enable all
     * three layers, "8+" enables the layers but leaves the current splits, and any other string
     * only saves the age. Each helper launches its own coroutine, so the writes are separate saves
     * rather than one grouped step.
     */
    fun setChildAge(age: String) {
        viewModelScope.launch {
            repository.saveSetting("child_age", age)
            when (age) {
                "5" -> {
                    // Age 5: 40% save, 40% spend, 20% give, all layers enabled
                    updateSplits(40, 40, 20)
                    setRoutineLayerEnabled(true)
                    setDragonLayerEnabled(true)
                    setMoneyLayerEnabled(true)
                }
                "6" -> {
                    // Age 6: 3-jar distribution (45/45/10)
                    updateSplits(45, 45, 10)
                    setRoutineLayerEnabled(true)
                    setDragonLayerEnabled(true)
                    setMoneyLayerEnabled(true)
                }
                "7" -> {
                    // Age 7: 55% save, 35% spend, 10% give
                    updateSplits(55, 35, 10)
                    setRoutineLayerEnabled(true)
                    setDragonLayerEnabled(true)
                    setMoneyLayerEnabled(true)
                }
                "8+" -> {
                    // Age 8+: splits stay as they are, all layers enabled
                    setRoutineLayerEnabled(true)
                    setDragonLayerEnabled(true)
                    setMoneyLayerEnabled(true)
                }
            }
        }
    }

    /**
     * Keeps only ledger entries whose transactionType is exactly "RECONCILIATION", in the order
     * the repository gives them; it is an empty list until the first ledger emission arrives.
     */
    val reconciliationEntries: StateFlow<List<LedgerEntry>> = repository.getAllLedgerEntries()
        .map { entries ->
            entries.filter { it.transactionType == "RECONCILIATION" }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    fun setCalmMode(enabled: Boolean) {
        viewModelScope.launch { repository.saveSetting("calm_mode", enabled.toString()) }
    }

    /**
     * A Float is stored via toString, so 0.5f is saved as "0.5", and readers of soundVolume must
     * parse it back.
     */
    fun setSoundVolume(volume: Float) {
        viewModelScope.launch { repository.saveSetting("sound_volume", volume.toString()) }
    }

    fun setMusicEnabled(enabled: Boolean) {
        viewModelScope.launch { repository.saveSetting("music_enabled", enabled.toString()) }
    }

    fun setEveningMusicStartHour(hour: Int) {
        viewModelScope.launch { repository.saveSetting("evening_music_start_hour", hour.toString()) }
    }

    fun setPinRequired(required: Boolean) {
        viewModelScope.launch { repository.saveSetting("parent_pin_required", required.toString()) }
    }

    /**
     * The PIN is hashed with a freshly generated salt before saving, and saving any PIN also
     * switches parent_pin_required to "true", so pinRequired becomes true without a separate call.
     */
    fun setParentPin(pin: String) {
        viewModelScope.launch {
            val salt = BackupUtils.generateSalt()
            val hashed = BackupUtils.hashPin(pin, salt)
            repository.saveSetting("parent_pin", hashed)
            repository.saveSetting("parent_pin_required", "true")
        }
    }

    /**
     * Saves the three keys in sequence within one coroutine; for example, updateSplits(55, 35, 10)
     * writes "55", "35" and "10".
     */
    fun updateSplits(save: Int, spend: Int, give: Int) {
        viewModelScope.launch {
            repository.saveSetting("jar_split_save", save.toString())
            repository.saveSetting("jar_split_spend", spend.toString())
            repository.saveSetting("jar_split_give", give.toString())
        }
    }

    fun setRoutineLayerEnabled(enabled: Boolean) {
        viewModelScope.launch { repository.saveSetting("routine_layer_enabled", enabled.toString()) }
    }

    fun setDragonLayerEnabled(enabled: Boolean) {
        viewModelScope.launch { repository.saveSetting("dragon_layer_enabled", enabled.toString()) }
    }

    fun setMoneyLayerEnabled(enabled: Boolean) {
        viewModelScope.launch { repository.saveSetting("money_layer_enabled", enabled.toString()) }
    }

    /**
     * The scheduler takes both flags at once, so the weekly flag is read from the current value of
     * weeklyReminderEnabled and passed alongside the new daily value.
     */
    fun setDailyReminderEnabled(context: Context, enabled: Boolean) {
        viewModelScope.launch {
            repository.saveSetting("daily_reminder_enabled", enabled.toString())
            val weeklyEnabled = weeklyReminderEnabled.value == "true"
            NotificationScheduler.scheduleReminders(context, enabled, weeklyEnabled)
        }
    }

    /**
     * Mirrors setDailyReminderEnabled: the new weekly value is paired with the current daily flag
     * so that both flags reach the scheduler together.
     */
    fun setWeeklyReminderEnabled(context: Context, enabled: Boolean) {
        viewModelScope.launch {
            repository.saveSetting("weekly_reminder_enabled", enabled.toString())
            val dailyEnabled = dailyReminderEnabled.value == "true"
            NotificationScheduler.scheduleReminders(context, dailyEnabled, enabled)
        }
    }
}
