/*
 * Drives the meet-the-word sequence for one word. It loads the word from the DAO, steps through
 * beats, tracks the highlighted grapheme and records a spaced-repetition review. The init
 * collector moves from LOADING to CONTEXT once a non-null word arrives, and advanceBeat then moves
 * forward one beat per call. submitReview reads scheduling fields from the loaded word, so it
 * needs the word to have arrived first.
 */
package com.example.sophiaquest.ui.kid.literacy

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.sophiaquest.data.literacy.LiteracyDao
import com.example.sophiaquest.data.literacy.SightWordWithGraphemes
import com.example.sophiaquest.data.literacy.SpacedRepetitionScheduler
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class MeetTheWordViewModel(
    private val literacyDao: LiteracyDao,
    private val wordId: String
) : ViewModel() {

    private val _wordState = MutableStateFlow<SightWordWithGraphemes?>(null)
    val wordState: StateFlow<SightWordWithGraphemes?> = _wordState.asStateFlow()

    private val _currentBeat = MutableStateFlow(MeetTheWordBeat.LOADING)
    val currentBeat: StateFlow<MeetTheWordBeat> = _currentBeat.asStateFlow()

    /**
     * A value of -1 means no grapheme is highlighted. setActiveGrapheme stores any index without
     * checking its range.
     */
    private val _activeGraphemeIndex = MutableStateFlow(-1)
    val activeGraphemeIndex: StateFlow<Int> = _activeGraphemeIndex.asStateFlow()

    init {
        viewModelScope.launch {
            literacyDao.getWordWithGraphemes(wordId).collectLatest { word ->
                _wordState.value = word
                // Only the first non-null word moves the flow off LOADING. Later emissions refresh
                // the word without resetting the current beat.
                if (word != null && _currentBeat.value == MeetTheWordBeat.LOADING) {
                    _currentBeat.value = MeetTheWordBeat.CONTEXT
                }
            }
        }
    }

    fun advanceBeat() {
        val next = when (_currentBeat.value) {
            MeetTheWordBeat.CONTEXT -> MeetTheWordBeat.SOUND_OUT
            MeetTheWordBeat.SOUND_OUT -> MeetTheWordBeat.HEART_REVEAL
            MeetTheWordBeat.HEART_REVEAL -> MeetTheWordBeat.BLEND_SWIPE
            MeetTheWordBeat.BLEND_SWIPE -> MeetTheWordBeat.MEANING_CHECK
            MeetTheWordBeat.MEANING_CHECK -> MeetTheWordBeat.DONE
            else -> _currentBeat.value
        }
        _currentBeat.value = next
    }

    /**
     * Jumps to BLEND_SWIPE from any beat, including LOADING, and clears the grapheme highlight.
     */
    fun skipToBlendSwipe() {
        _currentBeat.value = MeetTheWordBeat.BLEND_SWIPE
        _activeGraphemeIndex.value = -1
    }

    fun setActiveGrapheme(index: Int) {
        _activeGraphemeIndex.value = index
    }

    fun submitReview(quality: Int) {
        // If the word has not loaded yet, the review is dropped without any error.
        val currentWord = _wordState.value?.sightWord ?: return
        val result: SpacedRepetitionScheduler.ReviewResult = SpacedRepetitionScheduler.calculateNextReview(
            quality = quality,
            currentIntervalDays = currentWord.repetitionInterval,
            currentEasinessFactor = currentWord.easinessFactor,
            currentTimeMillis = System.currentTimeMillis()
        )
        // The write runs in viewModelScope, so submitReview returns before the new schedule is
        // stored.
        viewModelScope.launch {
            literacyDao.updateWordSchedule(
                wordId = wordId,
                newInterval = result.repetitionInterval,
                nextDate = result.nextReviewDate,
                newEf = result.easinessFactor
            )
        }
    }
}
