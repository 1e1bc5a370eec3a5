/*
 * Declares an empty final class with no members or behaviour.
 */
package com.lanleno.player;

public final class CataloguePreferences$$ExternalSyntheticBackport0 {
}
