/*
 * Stand-in for the palette colour type of the ImageGallery library (etiennelawlor/ImageGallery):
 * the library is not served here. It names the swatch that PaletteBackground tries first.
 */
package com.etiennelawlor.imagegallery.library.enums;

public enum PaletteColorType {
    VIBRANT, LIGHT_VIBRANT, DARK_VIBRANT, MUTED, LIGHT_MUTED, DARK_MUTED
}
