/*
 * Modes of the player; STREAM is the only constant declared.
 */
package com.pelvitix.mckekeloffline;

public enum PlayerMode {
    STREAM
}
