package ru.priralor.android.handyclockwidget.free;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Picks a text and a background colour: preset swatches plus transparency/red/green/blue bars that
 * edit whichever of the two is selected. The caller adds the buttons to CreateBuilder's builder
 * and reads mColor, a copy of the colour passed in.
 */
public class ColorDialog {
	ColorTB mColor;
	private final Context mContext;
	private final boolean mWithText, mWithBackground, mWithTransparency;
	private final String mTitle;
	private boolean mEditText;
	private TextView mPreview;
	private final SeekBar[] mBars = new SeekBar[ 4 ];
	private static final int[] PRESETS = { Color.WHITE, Color.LTGRAY, Color.GRAY, Color.BLACK, Color.RED, Color.YELLOW,
			Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.TRANSPARENT };
	private static final int[] BAR_CAPTIONS = { R.string.transparency, R.string.colorRed, R.string.colorGreen, R.string.colorBlue };

	/**
	 * withText and withBackground choose which colours can be edited, withTransparency shows the
	 * alpha bar (without it an edited colour is opaque).
	 */
	public ColorDialog( Context context, ColorTB color, boolean withText, boolean withBackground, boolean withTransparency, String title ) {
		mContext = context;
		mColor = color.clone();
		mWithText = withText;
		mWithBackground = withBackground;
		mWithTransparency = withTransparency;
		mTitle = title;
		mEditText = withText;
	}

	public AlertDialog.Builder CreateBuilder() {
		ScrollView scroll = new ScrollView( mContext );
		LinearLayout layout = new LinearLayout( mContext );
		layout.setOrientation( LinearLayout.VERTICAL );
		scroll.addView( layout );

		mPreview = new TextView( mContext );
		mPreview.setText( "A" );
		mPreview.setGravity( Gravity.CENTER );
		layout.addView( mPreview, LinearLayout.LayoutParams.MATCH_PARENT, MainActivity.DpToPx( 50 ) );

		if ( mWithText && mWithBackground ) {
			RadioGroup group = new RadioGroup( mContext );
			group.setOrientation( LinearLayout.HORIZONTAL );
			final RadioButton text = AddRadioButton( group, R.string.text );
			AddRadioButton( group, R.string.background );
			group.check( text.getId() );
			group.setOnCheckedChangeListener( ( g, checkedId ) -> {
				mEditText = checkedId == text.getId();
				ShowColor();
			} );
			layout.addView( group );
		}

		LinearLayout presets = new LinearLayout( mContext );
		for ( final int preset : PRESETS ) {
			View swatch = new View( mContext );
			swatch.setBackgroundColor( preset );
			swatch.setOnClickListener( v -> {
				SetCurrent( preset );
				ShowColor();
			} );
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( 0, MainActivity.DpToPx( 30 ), 1 );
			lp.setMargins( 2, 2, 2, 2 );
			presets.addView( swatch, lp );
		}
		layout.addView( presets );

		for ( int i = mWithTransparency ? 0 : 1; i < mBars.length; i++ ) {
			Event.AddSmallText( layout, BAR_CAPTIONS[ i ] );
			mBars[ i ] = new SeekBar( mContext );
			mBars[ i ].setMax( 255 );
			mBars[ i ].setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
					if ( fromUser ) {
						SetCurrent( Color.argb( mWithTransparency ? mBars[ 0 ].getProgress() : 255,
								mBars[ 1 ].getProgress(), mBars[ 2 ].getProgress(), mBars[ 3 ].getProgress() ) );
						ShowPreview();
					}
				}
				@Override
				public void onStartTrackingTouch( SeekBar seekBar ) { }
				@Override
				public void onStopTrackingTouch( SeekBar seekBar ) { }
			} );
			layout.addView( mBars[ i ] );
		}
		ShowColor();
		scroll.setBackgroundColor( Theme.GetMenuBackgroundColor() );
		return Theme.CreateDialog( mContext ).setTitle( mTitle ).setView( scroll );
	}

	private RadioButton AddRadioButton( RadioGroup group, int captionID ) {
		RadioButton button = new RadioButton( mContext );
		button.setId( View.generateViewId() );
		button.setText( captionID );
		button.setTextColor( Theme.GetMenuFontColor() );
		group.addView( button );
		return button;
	}

	private void SetCurrent( int color ) {
		if ( mEditText )
			mColor.Text = color;
		else
			mColor.Background = color;
	}

	/**
	 * Moves the bars to the colour being edited, then redraws the preview.
	 */
	private void ShowColor() {
		final int color = mEditText ? mColor.Text : mColor.Background;
		final int[] parts = { Color.alpha( color ), Color.red( color ), Color.green( color ), Color.blue( color ) };
		for ( int i = 0; i < mBars.length; i++ )
			if ( mBars[ i ] != null )
				mBars[ i ].setProgress( parts[ i ] );
		ShowPreview();
	}

	private void ShowPreview() {
		mPreview.setTextColor( mColor.Text );
		mPreview.setBackgroundColor( mColor.Background );
	}
}
