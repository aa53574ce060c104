/*
 * Immutable support-conversation record; merchantId and orderId may be null, and orderId defaults
 * to null.
 */
package com.soltalia.food.data

data class SupportConversation(
    val no: String,
    val title: String,
    val channel: String,
    val merchantId: String?,
    val lastMessage: String,
    val unread: Int,
    val orderId: String? = null
)
