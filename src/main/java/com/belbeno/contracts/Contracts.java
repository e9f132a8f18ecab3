/*
 * Guards arguments with a null check that throws a NullPointerException naming the value, or else
 * returns the value so the check can sit inline in an assignment.
 */
package com.belbeno.contracts;

/**
 * Checks the contracts that callers place on their arguments.
 */
public final class Contracts {

    /**
     * Checks that a value is not null.
     * 
     * @param <T> the type of the value.
     * @param value the value to check.
     * @param name the name of the value, used in the exception message.
     * @return the value, unchanged.
     * @throws NullPointerException thrown if the value is null.
     */
    public static <T> T nonNullValue(T value, String name) {
        if (value == null) {
            throw new NullPointerException(name + " must not be null");
        }
        return value;
    }

    // Prevent instantiation as this class only has static members.
    //
    private Contracts() { }
}
