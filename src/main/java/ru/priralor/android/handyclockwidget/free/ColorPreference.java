package ru.priralor.android.handyclockwidget.free;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * One colour setting, edited in ColorDialog and stored as ColorTB and Global.GetPrefColorDefID read
 * it: the text colour as an int under the key, the background under key + "Background".
 * android:defaultValue is the key's colour string ("#AARRGGBB", as the const* strings). Attributes
 * (res-auto): text (false: the key holds a background colour alone), background1 (the colour string
 * the readers default key + "Background" to; without it there is no background part) and
 * istransparency (the alpha bar).
 */
public class ColorPreference extends Preference {
	private final boolean mText, mTransparency;
	private final String mBackgroundDefault;
	private int mDefault;

	public ColorPreference( Context context, AttributeSet attrs ) {
		super( context, attrs );
		TypedArray a = context.obtainStyledAttributes( attrs, R.styleable.ru_priralor_android_handyclockwidget_free_ColorPreference );
		mText = a.getBoolean( R.styleable.ru_priralor_android_handyclockwidget_free_ColorPreference_text, true );
		mBackgroundDefault = a.getString( R.styleable.ru_priralor_android_handyclockwidget_free_ColorPreference_background1 );
		mTransparency = a.getBoolean( R.styleable.ru_priralor_android_handyclockwidget_free_ColorPreference_istransparency, false );
		a.recycle();
	}

	@Override
	protected Object onGetDefaultValue( TypedArray a, int index ) {
		// Called from the super constructor, before the fields above are set.
		mDefault = Color.parseColor( a.getString( index ) );
		return mDefault;
	}

	@Override
	protected void onSetInitialValue( boolean restorePersistedValue, Object defaultValue ) {
		if ( !restorePersistedValue )
			persistInt( (Integer) defaultValue );
	}

	@Override
	protected void onClick() {
		ColorTB color = new ColorTB();
		if ( mText )
			color.Text = getPersistedInt( mDefault );
		else
			color.Background = getPersistedInt( mDefault );
		if ( mBackgroundDefault != null )
			color.Background = getSharedPreferences().getInt( getKey() + "Background", Color.parseColor( mBackgroundDefault ) );
		final ColorDialog dialog = new ColorDialog( getContext(), color, mText, !mText || mBackgroundDefault != null, mTransparency, String.valueOf( getTitle() ) );
		dialog.CreateBuilder().setPositiveButton( R.string.OK, ( d, which ) -> {
			int value = mText ? dialog.mColor.Text : dialog.mColor.Background;
			if ( callChangeListener( value ) ) {
				persistInt( value );
				if ( mBackgroundDefault != null )
					Global.Apply( getSharedPreferences().edit().putInt( getKey() + "Background", dialog.mColor.Background ) );
			}
		} ).setNegativeButton( R.string.cancel, null ).show();
	}
}
