/*
 * Immutable record of one buyer order: trackingUrl is nullable and createdAt defaults to empty.
 */
package com.soltalia.food.data

data class BuyerOrder(
    val orderNo: String,
    val merchantName: String,
    val status: String,
    val total: Long,
    val fulfillment: String,
    val tableNumber: String,
    val trackingUrl: String?,
    val createdAt: String = "",
)
