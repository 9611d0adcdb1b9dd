package ru.priralor.android.handyclockwidget.free;

import android.graphics.Color;

import java.io.Serializable;

/**
 * A text colour and a background colour, both ARGB ints. From preferences, the text colour is read
 * under prefKey and the background under prefKey + "Background" (the naming of keys such as
 * "eventFilterGroupColorBackground"), through Global.GetPrefColorDefID with a colour string
 * resource as default. A fresh ColorTB() (both 0) means "no colour set".
 */
public class ColorTB implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;
	public int Text = 0;
	public int Background = 0;

	public ColorTB() {
	}

	public ColorTB( String prefKey, int textDefaultResId, int backgroundDefaultResId ) {
		Text = FromPrefs( prefKey, textDefaultResId );
		Background = FromPrefs( prefKey + "Background", backgroundDefaultResId );
	}

	public static ColorTB Create( int text, int background ) {
		ColorTB result = new ColorTB();
		result.Text = text;
		result.Background = background;
		return result;
	}

	public static ColorTB CreateFromPref( String prefKey, int textDefaultResId, int backgroundDefaultResId ) {
		return new ColorTB( prefKey, textDefaultResId, backgroundDefaultResId );
	}

	public static int FromPrefs( String prefKey, int defaultResId ) {
		return Global.GetPrefColorDefID( prefKey, defaultResId );
	}

	public boolean IsEmpty() {
		return Text == 0 && Background == 0;
	}

	/**
	 * A fully transparent background counts as none.
	 */
	public boolean HasBackground() {
		return Color.alpha( Background ) != 0;
	}

	/**
	 * Sets the alpha (0-255) of the text, and of the background when there is one.
	 */
	public void SetTransparency( int alpha ) {
		Text = ( Text & 0x00FFFFFF ) | ( alpha << 24 );
		if ( HasBackground() )
			Background = ( Background & 0x00FFFFFF ) | ( alpha << 24 );
	}

	@Override
	public ColorTB clone() {
		try {
			return (ColorTB) super.clone();
		} catch ( CloneNotSupportedException e ) {
			throw new AssertionError( e );
		}
	}

	@Override
	public boolean equals( Object o ) {
		return o instanceof ColorTB && ( (ColorTB) o ).Text == Text && ( (ColorTB) o ).Background == Background;
	}

	@Override
	public int hashCode() {
		return 31 * Text + Background;
	}
}
