/*
 * Declares an empty final class with no fields, methods or behavior.
 */
package com.lanleno.player;

public final class Ui$$ExternalSyntheticApiModelOutline0 {
}
