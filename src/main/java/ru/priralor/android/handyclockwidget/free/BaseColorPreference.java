package ru.priralor.android.handyclockwidget.free;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Stores colours for all items of a list in one string. Each entry is "id;text;background"
 * followed by "_". An item left at the default writes an empty entry.
 */
public abstract class BaseColorPreference extends Preference {

	public BaseColorPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}

	@Override
	protected void onClick() {
		LinearLayout vLayout = new LinearLayout( getContext() );
		vLayout.setOrientation( LinearLayout.VERTICAL );
		ScrollView scroll = new ScrollView(getContext());
		vLayout.addView( scroll );
        final LinearLayout vListHolder = new LinearLayout( getContext() );
        scroll.addView( vListHolder );
        vListHolder.setBackgroundResource( android.R.drawable.dialog_frame );
        vListHolder.setOrientation( LinearLayout.VERTICAL );
        
		final ArrayList<ItemColor> ItemColorList = new ArrayList<ItemColor>();
		
		PopulateList( vListHolder, ItemColorList );

		new AlertDialog.Builder( getContext(), Theme.GetThemeDialog() ).
			setView( vLayout ).
			setPositiveButton( R.string.OK, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	            	StringBuilder result = new StringBuilder();
	            	for( ItemColor color: ItemColorList )
	            		result.append( color.toString() + "_" );
	            	// The whole string is replaced, so items missing from the current list lose
	            	// their saved colours.
	            	Global.SetPrefAsync( getKey(), result.toString() );

	                dialog.dismiss();
	            }
	        } ).
			setNegativeButton( R.string.cancel, null ).
	        create().show();
		
	}

	abstract void PopulateList( LinearLayout vListHolder, ArrayList<ItemColor> ItemColorList );

	class ItemColor {
		long ID;
		ColorTB ColorTB;
		boolean IsDefault;
		
		ItemColor(LinearLayout vListHolder, 
					  long ID,
					  final String title,
			  		  String namePrefValue ) {
			this.ID = ID;
			
			IsDefault = false;
			// No matching entry means the item uses the default. A fresh ColorTB is still
			// created so the colour dialog has something to edit.
			ColorTB = GetColorFrom( namePrefValue, this.ID, null );
			if ( ColorTB == null ) {
				ColorTB = new ColorTB();
				IsDefault = true;
			}

			LinearLayout hLayout = new LinearLayout( Global.Context );
			vListHolder.addView( hLayout );
			hLayout.setOrientation( LinearLayout.HORIZONTAL );
			hLayout.setGravity( Gravity.CENTER_VERTICAL | Gravity.LEFT );
			hLayout.setPadding(0, 10, 0, 10);
	        
			LinearLayout frame = new LinearLayout( Global.Context );
			frame.setPadding( 2, 2, 2, 2 );
			frame.setBackgroundColor( Color.BLACK );
			// A 50dp black square with 2px padding, which makes the black show as a border around
			// the swatch.
			hLayout.addView( frame, MainActivity.DpToPx( 50 ), MainActivity.DpToPx( 50 ) );

			final TextView v = new TextView( Global.Context );
			frame.addView( v, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT );
			v.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v2) {
					final ColorDialog colorDialog = new ColorDialog( getContext(), ColorTB, true, true, true, title ); 
					AlertDialog.Builder builder = colorDialog.CreateBuilder();
					
					builder.setPositiveButton( R.string.OK, new DialogInterface.OnClickListener() {
			            @Override
			            public void onClick(DialogInterface dialog, int which) {
			            	ColorTB = colorDialog.mColor.clone();
			            	IsDefault = false;
			            	UpdateView( v );
			            	dialog.dismiss();
			            }
			        } );
			        
			        builder.setNeutralButton( R.string.byDefault, new DialogInterface.OnClickListener() {
			            @Override
			            public void onClick(DialogInterface dialog, int which) {
			            	// The previous ColorTB is kept, but with IsDefault set toString writes
			            	// nothing for it, so the colour is dropped on save.
			            	IsDefault = true;
			            	UpdateView( v );
			            	dialog.dismiss();
			            }
			        } );

			        builder.show();

				}
			} );
			v.setGravity( Gravity.CENTER );
			
			TextView vCaption = new TextView( Global.Context );
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
            lp.setMargins( 10, 0, 0, 0 );
            hLayout.addView( vCaption, lp );
            vCaption.setText( title );
            vCaption.setGravity( Gravity.CENTER );
            
            UpdateView( v );
			
		}

		@SuppressLint("DefaultLocale")
		@Override
		public String toString() {
			String Result = "";
			if ( !IsDefault )
				Result = String.format("%d;%d;%d", ID, ColorTB.Text, ColorTB.Background );
			return Result;
		}

		void UpdateView(TextView v) {
			if ( IsDefault ) {
				v.setText( Global.Context.getString( R.string.byDefault ) );
				v.setTextColor( Theme.GetMenuFontColor() );
				v.setBackgroundColor( Color.TRANSPARENT );
			}
			else {
				v.setText( "A" );
				v.setTextColor( ColorTB.Text );
				v.setBackgroundColor( ColorTB.Background );
			}
		}
		
	}

	// Entries are "ID;textColor;backgroundColor" separated by "_"; def is returned when none matches
	static ColorTB GetColorFrom(String str, long ID, ColorTB def) {
		ColorTB Result = def;
		// An empty string yields no entries. Entries that do not split into exactly three fields,
		// such as the empty ones between "__", are skipped. The first entry with a matching ID
		// wins. A non-numeric field throws NumberFormatException to the caller.
		for( String subStr: TextUtils.split(str, "_") ) {
			String[] cols = TextUtils.split( subStr, ";" );
			if ( cols.length == 3 ) {
				if ( Long.parseLong( cols[ 0 ] ) == ID ) {
					Result = ColorTB.Create( Integer.parseInt( cols[ 1 ] ), Integer.parseInt( cols[ 2 ] ) );
					break;
				}
			}
		}
		return Result;
	}
}
