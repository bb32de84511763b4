/*
 * Yes and no as two constants, for flags written as Y or N.
 */
package com.brareno.core.model;

public enum YN {
    Y, N
}
