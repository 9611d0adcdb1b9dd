/*
 * A widget source that holds one status text. Set stores the text and marks the source for a
 * widget update. SetUpdating appends the "updating" string after ". ", so "Loading" becomes
 * "Loading. " followed by that string. CreateRemoteViews puts the text into an inner vertical
 * layout, which stays empty when the text is empty.
 */
package ru.priralor.android.handyclockwidget;

import android.view.View;
import android.widget.RemoteViews;

public class StatusMessage extends WidgetSource {
	
	private String Text;

	public StatusMessage() {
		super( "StatusMessage" );
		Text = "";
	}

	void Set( String value ){
		Text = value;
		SetNeedsUpdate(true);
	}
	void Set(int stringID) {
		Set( Global.String( stringID ) );		
	}

	void SetUpdating(int stringID) {
		SetUpdating( Global.String( stringID ) );
	}

	void SetUpdating(String text) {
		Set( text + ". " + Global.String(R.string.updaing) );
	}

	@SuppressWarnings( "deprecation" )
	@Override
	RemoteViews CreateRemoteViews( WidgetType widgetType ) {
		RemoteViews result = new RemoteViews( Global.Context.getPackageName(), R.layout.layout_vertical_inner );
		AddText( Text, 0x0ffcccccc, result );
		return result;
	}

	/**
	 * Adds a full-width text row only for non-empty text. Its color comes from GetColor and its
	 * size from the small font setting.
	 */
	static void AddText( String text, int color, RemoteViews result ) {
		if ( text.length() > 0 ) {
			RemoteViews vsRoot1  = Widget.RemoteViews(R.layout.text_width_fill, R.layout.text_width_fill_nosh );
			vsRoot1.setViewVisibility( R.id.eventImageSmall, View.GONE );
			Widget.SetText( vsRoot1, R.id.textText, text, GetColor(), 
							Global.GetSmallFontSize(null), false );
			result.addView( R.id.layoutVerticalRootInner, vsRoot1 );		  
		}				
	}

	/**
	 * The color is read from the preference key, with resource defaults for text and background.
	 */
	static ColorTB GetColor() {
		return new ColorTB( "eventListWidgetStatusColor", R.string.constDefaultStatusColor, R.string.constDefaultBackGroundColor );
	}

	String GetProgressMessage() {
		return Text;
	}
	
}
