package com.soltalia.food.ui

// Maps a list index to the key of the item at that position
private class CheckoutItemsKeyLambda(val key: (Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? {
    /**
     * An index outside items throws; items is read on each call.
     */
    override fun invoke(it: Int): Any? = key(items[it])
}
