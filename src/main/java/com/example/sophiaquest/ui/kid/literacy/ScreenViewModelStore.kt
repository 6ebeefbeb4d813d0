package com.example.sophiaquest.ui.kid.literacy

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

/**
 * A view-model store that lives as long as the calling screen stays in composition: each opening
 * of the screen gets fresh view models, and leaving it clears them.
 */
@Composable
internal fun rememberScreenViewModelStoreOwner(): ViewModelStoreOwner {
    // remember keeps this one owner across recompositions, so view models built in it survive
    // recomposition but not the screen leaving composition.
    val owner = remember { object : ViewModelStoreOwner { override val viewModelStore = ViewModelStore() } }
    // clear() clears every view model in the store.
    DisposableEffect(owner) { onDispose { owner.viewModelStore.clear() } }
    return owner
}
