/*
 * Stand-in for the taflib library, which can't be had: BreakException, written from its callers.
 */
package com.privenex.taflib.types;

/**
 * Thrown to leave an action early without counting as a failure.
 * It is unchecked (a RuntimeException, so still an Exception): Server catches it after try
 * blocks that throw no checked exception, which javac refuses for a checked type.
 */
public class BreakException extends RuntimeException {

    public BreakException(String message) {
        super(message);
    }
}
