/*
 * Picks one color from a Palette and paints a LinearLayout with it. pickSwatchColor reads all six
 * swatch colors, using 0 as the missing-value default. It then walks a fixed fallback order chosen
 * by swatchType and returns the first nonzero color, or -1. applyBackground leaves the layout
 * untouched on -1.
 */
package app.photo;

import android.widget.LinearLayout;

import androidx.palette.graphics.Palette;
import com.etiennelawlor.imagegallery.library.enums.PaletteColorType;

/**
 * A class for determining a swatch from a palette and applying it
 */
public class PaletteBackground {
    /**
     * This class never reassigns it, so only the VIBRANT fallback order runs here.
     */
    private PaletteColorType swatchType = PaletteColorType.VIBRANT;

    private int pickSwatchColor(Palette palette) {
        // Because 0 is the default, a swatch whose color int is 0 counts the same as an absent
        // swatch.
        int vibrantSwatchColor = palette.getVibrantColor(0);
        int lightVibrantSwatchColor = palette.getLightVibrantColor(0);
        int darkVibrantSwatchColor = palette.getDarkVibrantColor(0);
        int mutedSwatchColor = palette.getMutedColor(0);
        int lightMutedSwatchColor = palette.getLightMutedColor(0);
        int darkMutedSwatchColor = palette.getDarkMutedColor(0);

        // A null type skips every branch and yields -1.
        if (swatchType != null) {
            switch (swatchType) {
                // Order: vibrant, light vibrant, dark vibrant, then muted, light muted, dark
                // muted.
                case VIBRANT:
                    if (vibrantSwatchColor != 0) {
                        return vibrantSwatchColor;
                    } else if (lightVibrantSwatchColor != 0) {
                        return lightVibrantSwatchColor;
                    } else if (darkVibrantSwatchColor != 0) {
                        return darkVibrantSwatchColor;
                    } else if (mutedSwatchColor != 0) {
                        return mutedSwatchColor;
                    } else if (lightMutedSwatchColor != 0) {
                        return lightMutedSwatchColor;
                    } else if (darkMutedSwatchColor != 0) {
                        return darkMutedSwatchColor;
                    } else {
                        return -1;
                    }

                // Light vibrant comes first, then vibrant and dark vibrant, then the three muted
                // colors.
                case LIGHT_VIBRANT:
                    if (lightVibrantSwatchColor != 0) {
                        return lightVibrantSwatchColor;
                    } else if (vibrantSwatchColor != 0) {
                        return vibrantSwatchColor;
                    } else if (darkVibrantSwatchColor != 0) {
                        return darkVibrantSwatchColor;
                    } else if (mutedSwatchColor != 0) {
                        return mutedSwatchColor;
                    } else if (lightMutedSwatchColor != 0) {
                        return lightMutedSwatchColor;
                    } else if (darkMutedSwatchColor != 0) {
                        return darkMutedSwatchColor;
                    } else {
                        return -1;
                    }

                // Dark vibrant comes first, then vibrant and light vibrant, then the three muted
                // colors.
                case DARK_VIBRANT:
                    if (darkVibrantSwatchColor != 0) {
                        return darkVibrantSwatchColor;
                    } else if (vibrantSwatchColor != 0) {
                        return vibrantSwatchColor;
                    } else if (lightVibrantSwatchColor != 0) {
                        return lightVibrantSwatchColor;
                    } else if (mutedSwatchColor != 0) {
                        return mutedSwatchColor;
                    } else if (lightMutedSwatchColor != 0) {
                        return lightMutedSwatchColor;
                    } else if (darkMutedSwatchColor != 0) {
                        return darkMutedSwatchColor;
                    } else {
                        return -1;
                    }

                // The muted family is tried before any vibrant color: muted, light muted, dark
                // muted, then vibrant, light vibrant, dark vibrant.
                case MUTED:
                    if (mutedSwatchColor != 0) {
                        return mutedSwatchColor;
                    } else if (lightMutedSwatchColor != 0) {
                        return lightMutedSwatchColor;
                    } else if (darkMutedSwatchColor != 0) {
                        return darkMutedSwatchColor;
                    } else if (vibrantSwatchColor != 0) {
                        return vibrantSwatchColor;
                    } else if (lightVibrantSwatchColor != 0) {
                        return lightVibrantSwatchColor;
                    } else if (darkVibrantSwatchColor != 0) {
                        return darkVibrantSwatchColor;
                    } else {
                        return -1;
                    }

                // Light muted comes first, then muted and dark muted, then the three vibrant
                // colors.
                case LIGHT_MUTED:
                    if (lightMutedSwatchColor != 0) {
                        return lightMutedSwatchColor;
                    } else if (mutedSwatchColor != 0) {
                        return mutedSwatchColor;
                    } else if (darkMutedSwatchColor != 0) {
                        return darkMutedSwatchColor;
                    } else if (vibrantSwatchColor != 0) {
                        return vibrantSwatchColor;
                    } else if (lightVibrantSwatchColor != 0) {
                        return lightVibrantSwatchColor;
                    } else if (darkVibrantSwatchColor != 0) {
                        return darkVibrantSwatchColor;
                    } else {
                        return -1;
                    }

                // Dark muted comes first, then muted and light muted, then the three vibrant
                // colors.
                case DARK_MUTED:
                    if (darkMutedSwatchColor != 0) {
                        return darkMutedSwatchColor;
                    } else if (mutedSwatchColor != 0) {
                        return mutedSwatchColor;
                    } else if (lightMutedSwatchColor != 0) {
                        return lightMutedSwatchColor;
                    } else if (vibrantSwatchColor != 0) {
                        return vibrantSwatchColor;
                    } else if (lightVibrantSwatchColor != 0) {
                        return lightVibrantSwatchColor;
                    } else if (darkVibrantSwatchColor != 0) {
                        return darkVibrantSwatchColor;
                    } else {
                        return -1;
                    }
            }
        }

        // -1 means no swatch color was picked
        return -1;
    }

    /**
     * Computes a color from the palette and sets it as the layout's background when one was found.
     */
    public void applyBackground(Palette palette, LinearLayout layout) {
        int backgroundColor = pickSwatchColor(palette);

        // On -1 the layout keeps whatever background it already had.
        if (backgroundColor != -1) {
            layout.setBackgroundColor(backgroundColor);
        }
    }
}
