/*
 * Pairs a Product with a quantity, and equality compares both fields.
 */
package com.soltalia.food.data

data class CartLine(
    val product: Product,
    val quantity: Int,
)
