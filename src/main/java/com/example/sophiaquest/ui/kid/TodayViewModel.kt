/*
 * Builds the Today screen state by merging repository flows for active tasks, the current day's
 * completions, the hatching dragon, several settings and the two layer toggles into one
 * TodayUiState stream. A date flow that polls once a minute drives the per-day queries, so
 * completions and the holiday override move to a new day once the date string changes. The merged
 * state is shared through stateIn and starts as Loading. Setup runs once when the view model is
 * created, and the three actions write to the repository using the date read at the moment of the
 * call.
 */
package com.example.sophiaquest.ui.kid

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.sophiaquest.data.SophiaQuestRepository
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class TodayViewModel(
    private val repository: SophiaQuestRepository
) : ViewModel() {

    /**
     * Polls every 60 seconds. distinctUntilChanged lets downstream flows see a new value only when
     * the date string actually changes, for example just after midnight.
     */
    val dateFlow = flow {
        while (true) {
            emit(SophiaQuestRepository.getCurrentDateString())
            delay(60000L)
        }
    }.distinctUntilChanged()

    val childNameFlow = repository.getSettingFlow("child_name", "Lina")
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "Lina")

    val tasksFlow = repository.getActiveTasks()
    
    /**
     * flatMapLatest drops the previous day's query when the date changes, so old completions stop
     * feeding the state.
     */
    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    val completionsFlow = dateFlow.flatMapLatest { date ->
        repository.getCompletionsForDate(date)
    }
    
    val activeDragonFlow = repository.getActiveHatchingDragon()
    
    /**
     * The override is stored under a per-date key, so each day has its own flag. Only the exact
     * string "true" counts as on.
     */
    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    val holidayOverrideFlow = dateFlow.flatMapLatest { date ->
        repository.getSettingFlow("holiday_override_$date", "false").map { it == "true" }
    }

    val moneyLayerEnabledFlow = repository.isMoneyLayerEnabled()
    val dragonLayerEnabledFlow = repository.isDragonLayerEnabled()

    /**
     * Holds comma-separated dragon ids; entries that are empty or not numbers are dropped below,
     * so "3,,x,7" gives {3, 7}.
     */
    val celebratedDragonsFlow = repository.getSettingFlow("celebrated_dragons", "")

    /**
     * Nesting triples keeps the outer combine at four inputs. It emits only after every input has
     * produced a value.
     */
    val uiState: StateFlow<TodayUiState> = combine(
        combine(tasksFlow, completionsFlow, activeDragonFlow) { tasks, completions, dragon -> Triple(tasks, completions, dragon) },
        combine(celebratedDragonsFlow, dateFlow, holidayOverrideFlow) { celebrated, date, override -> Triple(celebrated, date, override) },
        moneyLayerEnabledFlow,
        dragonLayerEnabledFlow
    ) { (tasks, completions, activeDragon), (celebratedStr, todayStr, holidayOverride), isMoneyEnabled, isDragonEnabled ->
        
        val celebratedIds = celebratedStr.split(",")
            .filter { it.isNotEmpty() }
            .mapNotNull { it.toLongOrNull() }
            .toSet()
            
        // A celebration is shown only for a hatched dragon whose id has not been recorded as
        // celebrated.
        val showCelebration = (activeDragon != null) && activeDragon.isHatched && !(celebratedIds.contains(activeDragon.id))

        val calendar = Calendar.getInstance()
        // The weekday name comes from the clock at recompute time in US locale, for example "Wed",
        // and must match the tokens stored in task schedules.
        val todayStrDay = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US) ?: ""
        
        val isSatOrSun = (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
        val isCalendarHoliday = isUSHoliday(calendar)
        
        // Holiday mode is on for a weekend, when isUSHoliday returns true, or when today's
        // override is set.
        val isHolidayModeToday = isSatOrSun || isCalendarHoliday || holidayOverride

        // Extra jobs are hidden unless the money layer is enabled.
        val visibleTasks = if (isMoneyEnabled) tasks else tasks.filter { !it.isExtraJob }

        // Filter tasks that are valid for today
        val tasksForToday = visibleTasks.filter { task ->
            val scheduleParts = task.schedule.split(",").map { it.trim() }
            // "DAILY" matches in any case. Otherwise the schedule "Mon, Wed" is trimmed to [Mon,
            // Wed] and matches on a Wednesday. In holiday mode, Holiday, Sat or Sun tokens also
            // match.
            val isScheduledToday = task.schedule.equals("DAILY", ignoreCase = true) ||
                    scheduleParts.contains(todayStrDay) ||
                    (isHolidayModeToday && scheduleParts.contains("Holiday")) ||
                    (isHolidayModeToday && (scheduleParts.contains("Sat") || scheduleParts.contains("Sat") || scheduleParts.contains("Sun")))
            
            isScheduledToday
        }

        val taskItems = tasksForToday.map { task ->
            val compRecord = completions.find { it.taskId == task.id }
            // A task with no completion today has a null status, so it is neither completed nor
            // pending.
            val status = compRecord?.status
            TaskItem(
                task = task,
                isCompleted = (status == "COMPLETED" || status == "APPROVED"),
                isPendingApproval = (status == "PENDING_APPROVAL")
            )
        }

        // With no active dragon, these fallbacks describe an unhatched egg that needs 10 stars.
        TodayUiState.Success(
            tasks = taskItems,
            activeDragonName = activeDragon?.dragonName ?: "Dragon Egg",
            activeDragonType = activeDragon?.dragonType ?: "Egg",
            earnedStars = activeDragon?.earnedStars ?: 0,
            requiredStars = activeDragon?.requiredStars ?: 10,
            isHatched = activeDragon?.isHatched ?: false,
            activeDragonId = activeDragon?.id ?: 0L,
            showCelebration = showCelebration,
            activeDragonStage = activeDragon?.stage ?: "EGG",
            skyStarsCount = activeDragon?.skyStarsCount ?: 0
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = TodayUiState.Loading
    )

    /**
     * These three calls run one after another inside a single coroutine, so each starts only after
     * the previous one returns.
     */
    init {
        viewModelScope.launch {
            repository.seedDefaultsIfEmpty()
            repository.ensureDragonSelected()
            repository.repairStarsIfNeeded()
        }
    }

    /**
     * The date is read again here, so a completion made just after midnight is filed under the new
     * day.
     */
    fun completeTask(taskId: Long) {
        viewModelScope.launch {
            val todayStr = SophiaQuestRepository.getCurrentDateString()
            repository.completeTask(taskId, todayStr, false)
        }
    }

    fun undoTask(taskId: Long) {
        viewModelScope.launch {
            val todayStr = SophiaQuestRepository.getCurrentDateString()
            repository.undoCompletion(taskId, todayStr)
        }
    }

    fun acknowledgeHatch(dragonId: Long) {
        viewModelScope.launch {
            repository.acknowledgeDragonHatch(dragonId)
        }
    }
}
