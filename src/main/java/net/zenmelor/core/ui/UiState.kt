/*
 * Models one load as loading, empty, a value or an ApiError; because T is declared out, the
 * Nothing-typed states can stand for any UiState<T>.
 */
package net.zenmelor.core.ui

import net.zenmelor.core.net.ApiError

/** What a screen shows for one load. */
sealed interface UiState<out T> {
    data object Loading : UiState<Nothing>
    data object Empty : UiState<Nothing>
    data class Content<T>(val value: T) : UiState<T>
    data class Error(val error: ApiError) : UiState<Nothing> {
        val message: String get() = error.userMessage
    }
}
