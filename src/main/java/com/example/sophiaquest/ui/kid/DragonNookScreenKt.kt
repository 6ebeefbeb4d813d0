package com.example.sophiaquest.ui.kid

import android.content.Context
import android.speech.tts.TextToSpeech
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Density
import com.example.sophiaquest.data.DragonHatchProgress
import com.example.sophiaquest.utils.DevLogger
import com.example.sophiaquest.utils.TtsSanitizer

// This file holds one section of the Dragon Nook screen's top-level helpers. It contains
// small readers and writers for the screen's Compose state holders, plus a density-based
// pixel conversion and a text-to-speech helper that speaks sanitized phrases.

private fun readActiveDragon(activeDragonState: State<DragonHatchProgress?>) = activeDragonState.value

/**
 * Like the other read helpers, this returns the snapshot value at the moment of the call. Reading
 * inside composition or a snapshot observer registers the read, so a later write triggers
 * recomposition. A value captured earlier does not update.
 */
private fun readGraduatedDragons(graduatedDragonsState: State<List<DragonHatchProgress>>) = graduatedDragonsState.value

/**
 * The receiver is in dp and the result is in pixels, scaled by the display's density factor. For
 * example, 24f at density 2.75 gives 66f px, and at density 1.0 the value is unchanged.
 */
private fun Float.toPx(density: Density): Float = this * density.density

private fun readSoundVolumeStr(soundVolumeStr: State<String>) = soundVolumeStr.value

private fun readCalmModeStr(calmModeStr: State<String>) = calmModeStr.value

private fun readActiveCosmetic(activeCosmetic: State<String?>) = activeCosmetic.value

private fun readSkyTheme(skyTheme: MutableState<String>) = skyTheme.value

private fun writeSkyTheme(skyTheme: MutableState<String>, value: String) { skyTheme.value = value }

private fun readChestOpen(chestOpen: MutableState<Boolean>) = chestOpen.value

private fun writeChestOpen(chestOpen: MutableState<Boolean>, value: Boolean) { chestOpen.value = value }

private fun readToyBreatheScale(toyBreatheScale: State<Float>) = toyBreatheScale.value

private fun readToyHaloAlpha(toyHaloAlpha: State<Float>) = toyHaloAlpha.value

private fun readDragonMood(dragonMood: MutableState<String>) = dragonMood.value

private fun writeDragonMood(dragonMood: MutableState<String>, value: String) { dragonMood.value = value }

private fun readMascotJumpTrigger(mascotJumpTrigger: MutableState<Int>) = mascotJumpTrigger.value

private fun writeMascotJumpTrigger(mascotJumpTrigger: MutableState<Int>, value: Int) { mascotJumpTrigger.value = value }

private fun readNookState(nookState: MutableState<NookState>) = nookState.value

private fun writeNookState(nookState: MutableState<NookState>, value: NookState) { nookState.value = value }

private fun readActiveToy(activeToy: MutableState<String?>) = activeToy.value

private fun writeActiveToy(activeToy: MutableState<String?>, value: String?) { activeToy.value = value }

private fun readPreparedGraduationIdStr(preparedGraduationIdStr: State<String>) = preparedGraduationIdStr.value

/**
 * Read and write this flag together with the graduation step held in the holder below; the two are
 * separate holders, so each write is a separate state change.
 */
private fun readIsGraduationCeremonyRunning(isGraduationCeremonyRunning: MutableState<Boolean>) = isGraduationCeremonyRunning.value

private fun writeIsGraduationCeremonyRunning(isGraduationCeremonyRunning: MutableState<Boolean>, value: Boolean) { isGraduationCeremonyRunning.value = value }

private fun readGraduationStep(graduationStep: MutableState<Int>) = graduationStep.value

private fun writeGraduationStep(graduationStep: MutableState<Int>, value: Int) { graduationStep.value = value }

private fun readLayoutCoordinates(layoutCoordinates: MutableState<LayoutCoordinates?>) = layoutCoordinates.value

/**
 * Passing null clears the stored coordinates. Readers must handle null until a layout pass has
 * written them.
 */
private fun writeLayoutCoordinates(layoutCoordinates: MutableState<LayoutCoordinates?>, coordinates: LayoutCoordinates?) { layoutCoordinates.value = coordinates }

private fun readParentWidth(parentWidth: MutableState<Float>) = parentWidth.value

private fun writeParentWidth(parentWidth: MutableState<Float>, value: Float) { parentWidth.value = value }

private fun readParentHeight(parentHeight: MutableState<Float>) = parentHeight.value

private fun writeParentHeight(parentHeight: MutableState<Float>, value: Float) { parentHeight.value = value }

private fun readSelectedStarIndex(selectedStarIndex: MutableState<Int?>) = selectedStarIndex.value

/**
 * A null index means no star is selected, which is distinct from index 0.
 */
private fun writeSelectedStarIndex(selectedStarIndex: MutableState<Int?>, value: Int?) { selectedStarIndex.value = value }

private fun readBowlPos(bowlPos: MutableState<Offset>) = bowlPos.value

private fun writeBowlPos(bowlPos: MutableState<Offset>, value: Offset) { bowlPos.value = value }

private fun readChestPos(chestPos: MutableState<Offset>) = chestPos.value

private fun writeChestPos(chestPos: MutableState<Offset>, value: Offset) { chestPos.value = value }

private fun readPillowPos(pillowPos: MutableState<Offset>) = pillowPos.value

private fun writePillowPos(pillowPos: MutableState<Offset>, value: Offset) { pillowPos.value = value }

private fun readMascotPos(mascotPos: MutableState<Offset>) = mascotPos.value

private fun writeMascotPos(mascotPos: MutableState<Offset>, value: Offset) { mascotPos.value = value }

private fun readMouthPos(mouthPos: State<Offset>) = mouthPos.value

private fun readIsFoodFlying(isFoodFlying: MutableState<Boolean>) = isFoodFlying.value

private fun writeIsFoodFlying(isFoodFlying: MutableState<Boolean>, value: Boolean) { isFoodFlying.value = value }

private fun readFoodType(foodType: MutableState<String>) = foodType.value

private fun writeFoodType(foodType: MutableState<String>, value: String) { foodType.value = value }

private fun readFoodX(foodX: MutableState<Float>) = foodX.value

private fun writeFoodX(foodX: MutableState<Float>, value: Float) { foodX.value = value }

private fun readFoodY(foodY: MutableState<Float>) = foodY.value

private fun writeFoodY(foodY: MutableState<Float>, value: Float) { foodY.value = value }

private fun readIsBallInFlight(isBallInFlight: MutableState<Boolean>) = isBallInFlight.value

private fun writeIsBallInFlight(isBallInFlight: MutableState<Boolean>, value: Boolean) { isBallInFlight.value = value }

private fun readBallX(ballX: MutableState<Float>) = ballX.value

private fun writeBallX(ballX: MutableState<Float>, value: Float) { ballX.value = value }

private fun readBallY(ballY: MutableState<Float>) = ballY.value

private fun writeBallY(ballY: MutableState<Float>, value: Float) { ballY.value = value }

private fun readBallScaleX(ballScaleX: MutableState<Float>) = ballScaleX.value

private fun writeBallScaleX(ballScaleX: MutableState<Float>, value: Float) { ballScaleX.value = value }

private fun readBallScaleY(ballScaleY: MutableState<Float>) = ballScaleY.value

private fun writeBallScaleY(ballScaleY: MutableState<Float>, value: Float) { ballScaleY.value = value }

private fun readBallRestX(ballRestX: MutableState<Float>) = ballRestX.value

private fun writeBallRestX(ballRestX: MutableState<Float>, value: Float) { ballRestX.value = value }

private fun readBallRestY(ballRestY: MutableState<Float>) = ballRestY.value

private fun writeBallRestY(ballRestY: MutableState<Float>, value: Float) { ballRestY.value = value }

private fun readBallPrimaryColor(ballPrimaryColor: MutableState<Color>) = ballPrimaryColor.value

private fun writeBallPrimaryColor(ballPrimaryColor: MutableState<Color>, value: Color) { ballPrimaryColor.value = value }

private fun readBallSecondaryColor(ballSecondaryColor: MutableState<Color>) = ballSecondaryColor.value

private fun writeBallSecondaryColor(ballSecondaryColor: MutableState<Color>, value: Color) { ballSecondaryColor.value = value }

private fun readIsButterflyActive(isButterflyActive: MutableState<Boolean>) = isButterflyActive.value

private fun writeIsButterflyActive(isButterflyActive: MutableState<Boolean>, value: Boolean) { isButterflyActive.value = value }

private fun readButterflyX(butterflyX: MutableState<Float>) = butterflyX.value

private fun writeButterflyX(butterflyX: MutableState<Float>, value: Float) { butterflyX.value = value }

private fun readButterflyY(butterflyY: MutableState<Float>) = butterflyY.value

private fun writeButterflyY(butterflyY: MutableState<Float>, value: Float) { butterflyY.value = value }

private fun readIsFlyByActive(isFlyByActive: MutableState<Boolean>) = isFlyByActive.value

private fun writeIsFlyByActive(isFlyByActive: MutableState<Boolean>, value: Boolean) { isFlyByActive.value = value }

private fun readFlyByY(flyByY: MutableState<Float>) = flyByY.value

private fun writeFlyByY(flyByY: MutableState<Float>, value: Float) { flyByY.value = value }

private fun readFlyByEmoji(flyByEmoji: MutableState<String>) = flyByEmoji.value

private fun writeFlyByEmoji(flyByEmoji: MutableState<String>, value: String) { flyByEmoji.value = value }

private fun readActivePostcardDragon(activePostcardDragon: MutableState<DragonHatchProgress?>) = activePostcardDragon.value

/**
 * Passing null clears the postcard dragon. This holder is separate from the dialog flag, so set
 * both when opening or closing the postcard.
 */
private fun writeActivePostcardDragon(activePostcardDragon: MutableState<DragonHatchProgress?>, progress: DragonHatchProgress?) { activePostcardDragon.value = progress }

private fun readShowPostcardDialog(showPostcardDialog: MutableState<Boolean>) = showPostcardDialog.value

private fun writeShowPostcardDialog(showPostcardDialog: MutableState<Boolean>, value: Boolean) { showPostcardDialog.value = value }

/**
 * The frame tick and both timestamps are Longs, so millisecond or nanosecond clock values fit
 * without overflow.
 */
private fun readFrameTick(frameTick: MutableState<Long>) = frameTick.value

private fun writeFrameTick(frameTick: MutableState<Long>, value: Long) { frameTick.value = value }

private fun readLastInteractionTime(lastInteractionTime: MutableState<Long>) = lastInteractionTime.value

private fun writeLastInteractionTime(lastInteractionTime: MutableState<Long>, value: Long) { lastInteractionTime.value = value }

private fun readLastZTime(lastZTime: MutableState<Long>) = lastZTime.value

private fun writeLastZTime(lastZTime: MutableState<Long>, value: Long) { lastZTime.value = value }

private fun readTts(tts: MutableState<TextToSpeech?>) = tts.value

/**
 * This only replaces the reference. The previous engine, if any, is neither stopped nor shut down
 * here, so whoever swaps or clears it must release the old one.
 */
private fun writeTts(tts: MutableState<TextToSpeech?>, speech: TextToSpeech?) { tts.value = speech }

/**
 * Speaks one phrase through whatever engine the holder has at call time. If the holder is still
 * null (for example, before the engine is set), the safe call skips speaking with no error and
 * nothing is logged.
 */
private fun speak(context: Context, tts: MutableState<TextToSpeech?>, text: String) {
    // Any exception from sanitizing or speaking is caught and logged, never rethrown, so a
    // rejected or failing phrase cannot break the caller's click or animation path.
    try {
        // Sanitize the phrase before it is spoken
        val safeText = TtsSanitizer.sanitize(text)
        // QUEUE_FLUSH drops any utterance still playing or queued, so rapid taps hear only the
        // latest phrase rather than a growing backlog. The null params and utterance id mean no
        // utterance id reaches a progress listener.
        readTts(tts)?.speak(safeText, TextToSpeech.QUEUE_FLUSH, null, null)
    } catch (e: Exception) {
        // The log records the original text, not the sanitized one, so a failure inside the
        // sanitizer still shows the phrase that was asked for.
        DevLogger.log(context, "TTS_BLOCKED", "Blocked phrase: '$text'", e)
    }
}
