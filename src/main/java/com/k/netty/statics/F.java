/*
 * Declares an empty interface with no members or behavior.
 */
package com.k.netty.statics;

public interface F {
}
