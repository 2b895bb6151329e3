/*
 * Declares an empty public class with no fields or methods.
 */
package com.weldatra.meta.music;

public class ArtistManager {
}
