package com.soltalia.food.ui

import androidx.compose.runtime.MutableState

// State accessors for the auth screen fields and the helper that submits them to the view model.
private fun authScreenAccount(accountDelegate: MutableState<String>): String = accountDelegate.value
private fun updateAuthScreenAccount(
    accountDelegate: MutableState<String>,
    value: String,
) {
    // Writing a MutableState's value schedules recomposition of anything that read it.
    accountDelegate.value = value
}
private fun authScreenPassword(passwordDelegate: MutableState<String>): String = passwordDelegate.value
private fun updateAuthScreenPassword(
    passwordDelegate: MutableState<String>,
    value: String,
) {
    passwordDelegate.value = value
}
private fun authScreenRegister(registerDelegate: MutableState<Boolean>): Boolean = registerDelegate.value
private fun updateAuthScreenRegister(
    registerDelegate: MutableState<Boolean>,
    value: Boolean,
) {
    registerDelegate.value = value
}
private fun authScreenName(nameDelegate: MutableState<String>): String = nameDelegate.value
private fun updateAuthScreenName(
    nameDelegate: MutableState<String>,
    value: String,
) {
    nameDelegate.value = value
}
private fun authScreenPhone(phoneDelegate: MutableState<String>): String = phoneDelegate.value
private fun updateAuthScreenPhone(
    phoneDelegate: MutableState<String>,
    value: String,
) {
    phoneDelegate.value = value
}
private fun authScreenCode(codeDelegate: MutableState<String>): String = codeDelegate.value
private fun updateAuthScreenCode(
    codeDelegate: MutableState<String>,
    value: String,
) {
    codeDelegate.value = value
}
/**
 * Reads each state's value when called, so a submit sends whatever the fields hold at that moment.
 */
private fun loginFromAuthScreen(
    vm: BuyerViewModel,
    accountDelegate: MutableState<String>,
    passwordDelegate: MutableState<String>,
    registerDelegate: MutableState<Boolean>,
    nameDelegate: MutableState<String>,
    codeDelegate: MutableState<String>,
    phoneDelegate: MutableState<String>,
) {
    // Arguments are positional and all but the register flag are Strings, so the compiler will not
    // catch a swap. Note that code is passed before phone, unlike the order of the accessors
    // above.
    vm.login(
        authScreenAccount(accountDelegate),
        authScreenPassword(passwordDelegate),
        authScreenRegister(registerDelegate),
        authScreenName(nameDelegate),
        authScreenCode(codeDelegate),
        authScreenPhone(phoneDelegate),
    )
}
