/*
 * Final class with no members; it holds no state and cannot be subclassed.
 */
package com.wellelor;

public final class EmptyHolder {}
