package com.soltalia.food.ui

// Default content type for list items: none, whatever the item
private object CheckoutItemsNullLambda : (Any?) -> Nothing? {
    /**
     * Returning null gives every item the same, unset content type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
