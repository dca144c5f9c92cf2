/*
 * Declares a public class with no fields, constructors or methods of its own.
 */
package org.syrovan.utils;

public class ColorContainer {
}
