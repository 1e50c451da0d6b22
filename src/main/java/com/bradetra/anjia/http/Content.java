/*
 * Declares an empty public class with no fields or methods.
 */
package com.bradetra.anjia.http;

public class Content {
}
