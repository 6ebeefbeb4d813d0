/*
 * Builds a new PaActivityViewModel on each create call, from the database's literacy DAO and the
 * application. The requested model class is never inspected, so every request gets this type.
 */
package com.example.sophiaquest

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.example.sophiaquest.data.SophiaQuestDatabase
import com.example.sophiaquest.ui.kid.literacy.PaActivityViewModel

class PaViewModelFactory(
    private val db: SophiaQuestDatabase,
    private val app: Application,
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return PaActivityViewModel(db.literacyDao(), app) as T
    }
}
