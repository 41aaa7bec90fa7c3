/*
 * States an auth screen renders: idle, loading, a signed-in user, or an error message.
 */
package com.dratabex.myapplication.ui.auth

import com.dratabex.myapplication.data.model.UserAccount

sealed class AuthUiState {
    object Idle : AuthUiState()
    object Loading : AuthUiState()
    data class Success(val user: UserAccount) : AuthUiState()
    data class Error(val message: String) : AuthUiState()
}
