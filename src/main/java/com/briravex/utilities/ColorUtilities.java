/*
 * Utility methods for packed 32-bit ARGB colour ints. They mix two colours, raise or lower the RGB
 * channels with saturation, and read a colour resource using the call that matches the running
 * Android version. Each channel is pulled out with a mask and an unsigned shift, changed as a
 * number, then shifted back and ORed into place.
 */
package com.briravex.utilities;

import android.content.Context;
import android.os.Build;

public class ColorUtilities{
	
	/**
	 * Linear mix of all four channels, with ratio clamped to 0..1 (0 gives color1, 1 gives
	 * color2); for ratio 0.25 and red channels 200 and 40, red becomes 200*0.75+40*0.25 = 160, and
	 * fractions are truncated by the int cast.
	 */
	public static int blend (int color1, int color2, float ratio) {
	    final float clampedRatio = Math.max (0, Math.min (ratio, 1.0f));
	    final float inverseRatio = 1.0f - clampedRatio;
	    float a = ((color1& 0xff000000)>>>24) * inverseRatio + ((color2 & 0xff000000)>>>24) * clampedRatio;
	    float r = ((color1& 0x00ff0000)>>>16) * inverseRatio + ((color2 & 0x00ff0000)>>>16) * clampedRatio;
	    float g = ((color1& 0x0000ff00)>>>8) * inverseRatio + ((color2 & 0x0000ff00)>>>8) * clampedRatio;
	    float b = ((color1& 0x000000ff)) * inverseRatio + ((color2 & 0x000000ff)) * clampedRatio;
	    return (((int) a)<<24) | (((int) r)<<16) | (((int) g)<<8) | ((int) b);
	}

	/**
	 * Adds the RGB channels of increase to color, capping each at 255 (red 200 plus 100 gives
	 * 255); alpha comes from color alone.
	 */
	public static int increase (int color, int increase){
		return  ((color & 0xff000000)) |
				(Math.min (255, ((color & 0x00ff0000)>>>16) + ((increase & 0x00ff0000)>>>16))<<16) |
				(Math.min (255, ((color & 0x0000ff00)>>>8) + ((increase & 0x0000ff00)>>>8))<<8) |
				(Math.min (255, (color & 0x000000ff) + (increase & 0x000000ff)));
	}

	/**
	 * Subtracts per channel with a floor of 0 instead of wrapping into the neighbouring channel;
	 * alpha is kept from color.
	 */
	public static int decrease (int color, int decrease){
		return  ((color & 0xff000000)) |
				(Math.max (0, ((color & 0x00ff0000)>>>16) - ((decrease & 0x00ff0000)>>>16))<<16) |
				(Math.max (0, ((color & 0x0000ff00)>>>8) - ((decrease & 0x0000ff00)>>>8))<<8) |
				(Math.max (0, (color & 0x000000ff) - (decrease & 0x000000ff)));
	}
	
	@SuppressWarnings("deprecation")
	public static int getColorFromResource(Context context, int resourceId) {
		// Below API 23 the theme-less overload is the only one available.
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)?context.getResources().getColor(resourceId):context.getResources().getColor(resourceId, null);
	}
}
