/*
 * Defines a closed set of four tab values, ordered HOME through ACCOUNT.
 */
package com.soltalia.food.ui

enum class Tab { HOME, ORDERS, SUPPORT, ACCOUNT }
