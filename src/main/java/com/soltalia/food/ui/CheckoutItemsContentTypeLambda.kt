package com.soltalia.food.ui

// Maps a list index to the content type of the item at that position
private class CheckoutItemsContentTypeLambda(val contentType: (Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? {
    /**
     * Same index lookup as the key mapping; only the applied function differs.
     */
    override fun invoke(it: Int): Any? = contentType(items[it])
}
