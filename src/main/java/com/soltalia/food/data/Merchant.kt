/*
 * Immutable value records for merchant data. Only the first eight fields of Merchant are required,
 * so callers can omit the rest.
 */
package com.soltalia.food.data

/**
 * Omitted optional fields default to empty strings, null coordinates or zero monthly sales.
 */
data class Merchant(
    val id: String,
    val name: String,
    val category: String,
    val rating: Double,
    val logo: String?,
    val address: String,
    val phone: String,
    val open: Boolean,
    val wechat: String = "",
    val latitude: Double? = null,
    val longitude: Double? = null,
    val openTime: String = "",
    val closeTime: String = "",
    val eta: String = "",
    val badge: String = "",
    val cover: String = "",
    val salesMonth: Int = 0,
    val notice: String = ""
)
