package com.brareno.core;

/**
 * The levels PPLog writes, lowest first: a configured level lets through itself and those after it.
 */
public enum LogLevel {
    /**
     * Keep the levels sorted by severity: PPLog compares their ordinals.
     */
    DEBUG, INFO, WARN, ERROR
}
