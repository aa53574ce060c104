/*
 * Immutable product record that points to its merchant through merchantId.
 */
package com.soltalia.food.data

data class Product(
    val id: String,
    val merchantId: String,
    val name: String,
    val description: String,
    val price: Long,
    val image: String?
)
