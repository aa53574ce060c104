package com.soltalia.food.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

private val Forest = Color(0xFF103D31)    // 深绿主色
@Composable
private fun BuyerShell(vm: BuyerViewModel) {
    // These states are remembered before the early returns, so the tab, dialog flag and order
    // number survive opening and leaving a chat or store.
    var tab by remember { mutableStateOf(Tab.HOME) }
    var showCheckout by remember { mutableStateOf(false) }
    var successNo by remember { mutableStateOf<String?>(null) }

    // An open conversation takes over the whole screen, ahead of the store and the tabs.
    val conv = vm.activeConversation
    if (conv != null) {
        ChatScreen(vm, onBack = { vm.activeConversation = null; vm.loadConversations() })
        return
    }
    if (vm.selectedMerchant != null) {
        StoreScreen(vm, onBack = { vm.selectedMerchant = null }, onCheckout = { showCheckout = true })
        if (showCheckout) {
            CheckoutDialog(vm, onDismiss = { showCheckout = false }, onSuccess = {
                successNo = it; showCheckout = false
            })
        }
        // The store path returns early, so it shows its own dialogs. Closing the success dialog
        // also leaves the store and switches to Orders.
        successNo?.let { SuccessDialog(vm, it) { successNo = null; vm.selectedMerchant = null; tab = Tab.ORDERS } }
        return
    }

    Scaffold(
        bottomBar = {
            Column {
                if (tab == Tab.HOME && vm.cart.isNotEmpty()) {
                    CartBar(vm, onCheckout = { showCheckout = true })
                }
                NavigationBar(containerColor = Forest) {
                    Tab.entries.forEach { t ->
                        NavigationBarItem(
                            selected = tab == t,
                            onClick = { tab = t },
                            icon = { Text(t.name) }
                        )
                    }
                }
            }
        }
    ) { pad ->
        Box(Modifier.padding(pad).fillMaxSize()) {
            when (tab) {
                Tab.HOME -> HomeScreen(vm) { showCheckout = true }
                Tab.ORDERS -> OrdersScreen(vm)
                Tab.SUPPORT -> SupportScreen(vm)
                Tab.ACCOUNT -> AccountScreen(vm)
            }
        }
    }
    // This is reached only with no store selected, so only one of the two checkout dialogs is ever
    // shown.
    if (showCheckout) {
        CheckoutDialog(vm, onDismiss = { showCheckout = false }, onSuccess = { successNo = it; showCheckout = false })
    }
    successNo?.let { SuccessDialog(vm, it) { successNo = null; tab = Tab.ORDERS } }
}

/**
 * Declaration order sets the bottom bar order, and the raw names are its labels.
 */
enum class Tab { HOME, ORDERS, SUPPORT, ACCOUNT }
