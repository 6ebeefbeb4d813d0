package com.example.sophiaquest.ui.kid.literacy

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.sophiaquest.data.literacy.LiteracyDao
import com.example.sophiaquest.data.literacy.SightWordWithGraphemes
import com.example.sophiaquest.data.literacy.SpacedRepetitionScheduler
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SightWordPracticeViewModel(
    private val literacyDao: LiteracyDao
) : ViewModel() {

    /**
     * Rebuilt only by loadSessionQueue; reQueueCurrentWord can grow it past the original size, so
     * it can be longer than sessionTargetCount.
     */
    private val _sessionQueue = MutableStateFlow<List<SightWordWithGraphemes>>(emptyList())
    val sessionQueue: StateFlow<List<SightWordWithGraphemes>> = _sessionQueue.asStateFlow()

    private val _currentWordIndex = MutableStateFlow(0)
    val currentWordIndex: StateFlow<Int> = _currentWordIndex.asStateFlow()

    private val _currentBeat = MutableStateFlow<MeetTheWordBeat>(MeetTheWordBeat.LOADING)
    val currentBeat: StateFlow<MeetTheWordBeat> = _currentBeat.asStateFlow()

    /**
     * -1 means no grapheme is highlighted; startWordSession and skipToBlendSwipe reset it to this.
     */
    private val _activeGraphemeIndex = MutableStateFlow(-1)
    val activeGraphemeIndex: StateFlow<Int> = _activeGraphemeIndex.asStateFlow()

    private val _isSessionComplete = MutableStateFlow(false)
    val isSessionComplete: StateFlow<Boolean> = _isSessionComplete.asStateFlow()
    
    // Number of words in this session's queue when it was built
    private val _sessionTargetCount = MutableStateFlow(0)
    val sessionTargetCount: StateFlow<Int> = _sessionTargetCount.asStateFlow()

    // Track words that triggered the help system during the session
    private var currentWordHasHelp = false
    /**
     * Never cleared, so a word missed once keeps the lower quality for every later pass in this
     * session.
     */
    private val missedWordIds = mutableSetOf<String>()

    // Use flow combination to automatically map the current word
    val currentWord: StateFlow<SightWordWithGraphemes?> = combine(sessionQueue, currentWordIndex) { queue, index ->
        if (index >= 0 && index < queue.size) queue[index] else null
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    init {
        loadSessionQueue()
    }

    private fun loadSessionQueue() {
        viewModelScope.launch {
            // The collection keeps running for the ViewModel's lifetime. Schedule updates written
            // by completeCurrentWord re-emit here and are ignored by the guard below.
            literacyDao.getAllUnlockedSightWords().collect { unlocked ->
                // Only build the queue if it's empty (don't rebuild while they are working)
                if (_sessionQueue.value.isEmpty() && !_isSessionComplete.value) {
                    val currentTime = System.currentTimeMillis()
                    
                    // 1. Separate into new words and known words
                    val newWords = unlocked.filter { it.sightWord.repetitionInterval == 0 }
                    // Words with a negative interval are in neither group.
                    val knownWords = unlocked.filter { it.sightWord.repetitionInterval > 0 }

                    // 2. Identify due reviews vs upcoming reviews
                    val dueReviews = knownWords
                        .filter { it.sightWord.nextReviewDate <= currentTime }
                        .sortedBy { it.sightWord.nextReviewDate } // Most overdue first

                    // Not yet due; the shortest interval is reviewed first.
                    val upcomingReviews = knownWords
                        .filter { it.sightWord.nextReviewDate > currentTime }
                        .sortedBy { it.sightWord.repetitionInterval }

                    // 3. Build the 5-word max session
                    val targetSize = 5
                    val sessionList = mutableListOf<SightWordWithGraphemes>()

                    // Add up to 3 due reviews
                    sessionList.addAll(dueReviews.take(3))

                    // Add up to 2 new words
                    sessionList.addAll(newWords.take(2))

                    // 4. Fill the rest with upcoming reviews if we need to (so the kid has enough to practice)
                    val needed = targetSize - sessionList.size
                    if (needed > 0) {
                        sessionList.addAll(upcomingReviews.take(needed))
                    }
                    
                    // Fallback: if nothing was selected but words are unlocked,
                    // take the first unlocked words (5 words max)
                    if (sessionList.isEmpty() && unlocked.isNotEmpty()) {
                        // Only reached when no word has an interval of 0 or more. Those words are
                        // dropped again by the split below, so the queue can still end up empty.
                        sessionList.addAll(unlocked.take(targetSize))
                    }

                    // 5. Deterministically interleave "New" and "Known" words so they don't blur together
                    // Since they might be grouped by type, we alternate them one by one.
                    val interleavedList = mutableListOf<SightWordWithGraphemes>()
                    // Split again because the fallback and the due reviews can leave the new and
                    // known words grouped together.
                    val newItems = sessionList.filter { it.sightWord.repetitionInterval == 0 }
                    val knownItems = sessionList.filter { it.sightWord.repetitionInterval > 0 }
                    
                    var newIndex = 0
                    var knownIndex = 0
                    
                    // Known words come first at each step, so 3 due and 2 new words give known,
                    // new, known, new, known. Any leftovers of one kind follow in a run.
                    while (knownIndex < knownItems.size || newIndex < newItems.size) {
                        if (knownIndex < knownItems.size) {
                            interleavedList.add(knownItems[knownIndex])
                            knownIndex++
                        }
                        if (newIndex < newItems.size) {
                            interleavedList.add(newItems[newIndex])
                            newIndex++
                        }
                    }

                    // The session list never holds more than 5 words, so this take keeps the queue
                    // at most 5.
                    _sessionQueue.value = interleavedList.take(targetSize)
                    _sessionTargetCount.value = _sessionQueue.value.size
                    
                    if (interleavedList.isNotEmpty()) {
                        _currentWordIndex.value = 0
                        startWordSession()
                    } else {
                        _isSessionComplete.value = true
                    }
                }
            }
        }
    }

    /** The word at the index, read from the queue itself: the derived currentWord may not have caught up yet. */
    private fun queuedWord() = _sessionQueue.value.getOrNull(_currentWordIndex.value)

    private fun startWordSession() {
        queuedWord() ?: return
        currentWordHasHelp = false
        _activeGraphemeIndex.value = -1
        _currentBeat.value = MeetTheWordBeat.CONTEXT
    }

    fun isCurrentWordReview(): Boolean {
        val word = queuedWord() ?: return false
        return word.sightWord.repetitionInterval > 0
    }

    /**
     * Review words skip SOUND_OUT and HEART_REVEAL and go from CONTEXT straight to BLEND_SWIPE.
     * LOADING and DONE are left unchanged.
     */
    fun advanceBeat() {
        val isReview = isCurrentWordReview()
        
        _currentBeat.value = when (_currentBeat.value) {
            MeetTheWordBeat.CONTEXT -> if (isReview) MeetTheWordBeat.BLEND_SWIPE else MeetTheWordBeat.SOUND_OUT
            MeetTheWordBeat.SOUND_OUT -> MeetTheWordBeat.HEART_REVEAL
            MeetTheWordBeat.HEART_REVEAL -> MeetTheWordBeat.BLEND_SWIPE
            MeetTheWordBeat.BLEND_SWIPE -> MeetTheWordBeat.MEANING_CHECK
            MeetTheWordBeat.MEANING_CHECK -> MeetTheWordBeat.DONE
            else -> _currentBeat.value
        }

        if (_currentBeat.value == MeetTheWordBeat.DONE) {
            completeCurrentWord()
        }
    }

    fun setActiveGrapheme(index: Int) {
        _activeGraphemeIndex.value = index
    }

    fun skipToBlendSwipe() {
        _currentBeat.value = MeetTheWordBeat.BLEND_SWIPE
        _activeGraphemeIndex.value = -1
    }

    fun triggerHelp() {
        // Set before the null check, so the next completeCurrentWord skips the schedule update
        // even when no word is current.
        currentWordHasHelp = true
        val word = queuedWord() ?: return
        missedWordIds.add(word.sightWord.wordId)
    }

    fun reQueueCurrentWord() {
        val word = queuedWord() ?: return
        val currentList = _sessionQueue.value.toMutableList()
        
        // The repeat is placed 3 slots ahead. For example, index 1 in a 5-word queue inserts at 4,
        // giving 6 words. Index 4 would target 7, so the word is appended at 5 instead.
        val currentIndex = _currentWordIndex.value
        
        // Exactly 3 words away (2 other words in between)
        val targetInsertIndex = currentIndex + 3
        
        // Fallback if list isn't long enough
        val finalInsertIndex = if (targetInsertIndex > currentList.size) currentList.size else targetInsertIndex
        
        currentList.add(finalInsertIndex, word)
        _sessionQueue.value = currentList
        
        // Move to next word
        val nextIndex = currentIndex + 1
        // Inserting grows the list by one, so the next index is always inside it here.
        if (nextIndex < currentList.size) {
            _currentWordIndex.value = nextIndex
            startWordSession()
        } else {
            _isSessionComplete.value = true
        }
    }

    private fun completeCurrentWord() {
        val word = queuedWord() ?: return

        // If help was needed for this attempt, the schedule is not updated.
        if (!currentWordHasHelp) {
            // A word missed earlier in this session gets quality 3, otherwise 5.
            val hasAlreadyMissedThisSession = missedWordIds.contains(word.sightWord.wordId)
            
            // No help on this attempt: quality 3 if the word was missed earlier in the session,
            // otherwise 5.
            val quality = if (hasAlreadyMissedThisSession) 3 else 5
            
            val result = SpacedRepetitionScheduler.calculateNextReview(
                quality,
                word.sightWord.repetitionInterval,
                word.sightWord.easinessFactor,
                System.currentTimeMillis()
            )

            // The write runs asynchronously after the index has advanced; the values were captured
            // above, so a later word change does not affect them.
            viewModelScope.launch {
                literacyDao.updateWordSchedule(
                    word.sightWord.wordId,
                    result.repetitionInterval,
                    result.nextReviewDate,
                    result.easinessFactor
                )
            }
        }

        // Move to next word
        val nextIndex = _currentWordIndex.value + 1
        // Reads the live queue, so repeats inserted by reQueueCurrentWord are reached before the
        // session completes.
        if (nextIndex < _sessionQueue.value.size) {
            _currentWordIndex.value = nextIndex
            startWordSession()
        } else {
            _isSessionComplete.value = true
        }
    }
}
