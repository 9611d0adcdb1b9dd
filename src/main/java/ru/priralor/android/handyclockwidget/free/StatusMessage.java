/*
 * A widget source showing one status line, such as an updating notice, in the status colour and
 * small font. Set stores the text and marks the source for redraw, while empty text leaves the
 * container empty.
 */
package ru.priralor.android.handyclockwidget.free;

import android.view.View;
import android.widget.RemoteViews;

public class StatusMessage extends WidgetSource {
	private String Text = "";

	public StatusMessage() {
		super( "StatusMessage" );
	}

	public void Set( final String text ) {
		Text = text;
		SetNeedsUpdate();
	}

	public void Set( final int id ) {
		Set( Global.String( id ) );
	}


	void SetUpdating( final int id ) {
		SetUpdating( Global.String( id ) );
	}

	void SetUpdating( final String text ) {
		// Example: "Weather" becomes "Weather. " followed by the localized updating string.
		Set( text + ". " + Global.String( R.string.updaing ) );
	}

	@Override
	RemoteViews CreateRemoteViews( WidgetSource.WidgetType type ) {
		RemoteViews res = new RemoteViews( Global.Context.getPackageName(), R.layout.layout_vertical_inner );
		AddText( Text, 0xFFCCCCCC, res );
		return res;
	}

	private static void AddText( String text, int color, final RemoteViews res ) {
		if ( text.length() > 0 ) {
			final RemoteViews v = Widget.RemoteViews( R.layout.text_width_fill, R.layout.text_width_fill_nosh );
			// The shared layout's small event image is hidden because status rows show text only.
			v.setViewVisibility( R.id.eventImageSmall, View.GONE );
			Widget.SetText( v, R.id.textText, text, GetColor(), Global.GetSmallFontSize( null ), false );
			res.addView( R.id.layoutVerticalRootInner, v );
		}
	}

	static ColorTB GetColor() {
		return new ColorTB( "eventListWidgetStatusColor", R.string.constDefaultStatusColor, R.string.constDefaultBackGroundColor );
	}

	String GetProgressMessage() {
		return Text;
	}

}
