/*
 * Implemented by anything that can report a single integer count.
 */
package com.mivorio.dev288282.app335976;

public interface CountProvider {

    int getCount();
}
