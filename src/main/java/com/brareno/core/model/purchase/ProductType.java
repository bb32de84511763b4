/*
 * The two kinds of in-app product a purchase can have.
 */
package com.brareno.core.model.purchase;

public enum ProductType {
    CONSUMABLE, SUBSCRIPTION
}
