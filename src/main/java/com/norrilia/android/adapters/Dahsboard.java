/*
 * Declares an empty public class with no fields or methods.
 */
package com.norrilia.android.adapters;

public class Dahsboard {
}
