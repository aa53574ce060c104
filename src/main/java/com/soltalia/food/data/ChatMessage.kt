/*
 * One message record: image is nullable, and orderNo, handoff and status default to empty.
 */
package com.soltalia.food.data

data class ChatMessage(
    val id: String,
    val sender: String,
    val text: String,
    val image: String?,
    val createdAt: Long,
    val orderNo: String = "",
    val handoff: String = "",
    val status: String = "",
)
