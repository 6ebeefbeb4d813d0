/*
 * Holds reusable composable lambdas for the literacy hub: a back-arrow icon and an egg placeholder
 * for a ColumnScope slot. Because they are stored as vals, each can be passed wherever a slot of
 * the matching function type is expected, without building a new lambda at each call site.
 */
package com.example.sophiaquest.ui.kid.literacy

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The fixed 32dp size and dark-gray tint make the arrow look the same in every slot, and the
 * AutoMirrored variant flips in right-to-left layouts.
 */
val backArrowIcon: @Composable () -> Unit = @Composable {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Go Back",
        modifier = Modifier.size(32.dp),
        tint = Color.DarkGray
    )
}

val lockedWordEgg: @Composable ColumnScope.() -> Unit = @Composable {
    // The ColumnScope receiver means this slot fits only callers that invoke it inside a Column.
    // fillMaxSize with 16dp padding centres the egg in whatever space it gets.
    Box(modifier = Modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.Center) {
        Text("🥚", fontSize = 40.sp, textAlign = TextAlign.Center)
    }
}
