package ru.priralor.android.handyclockwidget.free;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;

/**
 * Unread mail of the AquaMail app, read from its content provider. The contract used here is this
 * app's own minimal one, not a published one: AUTHORITY below is chosen here (it starts with the
 * package name, as the provider change broadcasts MainService reacts to do), MESSAGES_URI lists the
 * unread messages with the columns COL_*, and an action on one message is the provider call
 * (method = the action, e.g. "MESSAGE_ACTION_MARK_READ" or "MESSAGE_ACTION_DELETE", arg = its _id).
 */
public final class AquaMail extends WidgetSource {
	static final String PACKAGE_NAME = "org.kman.AquaMail";
	static final String AUTHORITY = PACKAGE_NAME + ".unread";
	static final Uri CONTENT_URI = Uri.parse( "content://" + AUTHORITY );
	static final Uri MESSAGES_URI = Uri.withAppendedPath( CONTENT_URI, "messages" );
	static final String COL_ID = "_id";
	static final String COL_SENDER = "sender";
	static final String COL_SUBJECT = "subject";
	static final String COL_DATE = "date";
	static final String COL_BODY = "body";
	private static final String MailIDExtra = "MailID";

	final ArrayList<MailItem> List = new ArrayList<>();
	static MailItem ActiveItem;

	public AquaMail() {
		super( "AquaMail" );
		Register( CONTENT_URI );
	}

	static boolean ShowEventType() {
		return Global.GetPref( "eventListWidgetShowAquaMail", false );
	}

	/**
	 * Rereads the unread messages, newest first. The active item stays active if still unread.
	 */
	void Update() {
		final Cursor cursor = EventList.GetCursor( MESSAGES_URI, new String[] { COL_ID, COL_SENDER, COL_SUBJECT, COL_DATE, COL_BODY },
				null, null, COL_DATE + " DESC", true );
		synchronized ( List ) {
			List.clear();
			if ( cursor != null ) {
				while ( cursor.moveToNext() ) {
					final MailItem item = new MailItem( cursor );
					if ( ActiveItem != null && ActiveItem.ID == item.ID )
						ActiveItem = item;
					List.add( item );
				}
				EventList.CloseCursor( cursor );
			}
		}
		SetNeedsUpdate();
		Global.ScrollRemoteFactorySetNeedUpdate();
	}

	@Override
	void onChangeCO( Uri uri ) {
		if ( ShowEventType() ) {
			Update();
			Global.EventList().NotifyToDraw( "AquaMail.onChange", false, true );
		}
	}

	/**
	 * Returns null when the extras name no listed message.
	 */
	MailItem GetItemByID( Bundle extras ) {
		final long id = extras.getLong( MailIDExtra, -1 );
		synchronized ( List ) {
			for ( MailItem item : List )
				if ( item.ID == id )
					return item;
		}
		return null;
	}

	/**
	 * Asks the mail app to do the action on the message and drops it from the list.
	 */
	void DoAction( Bundle extras, String action ) {
		final MailItem item = GetItemByID( extras );
		if ( item == null )
			return;
		try {
			Global.Context.getContentResolver().call( CONTENT_URI, action, String.valueOf( item.ID ), null );
		} catch ( Exception e ) {
			DebugApp.AddErrorToLog( action, e );
		}
		synchronized ( List ) {
			List.remove( item );
		}
		if ( ActiveItem == item )
			ActiveItem = null;
		SetNeedsUpdate();
		Global.ScrollRemoteFactorySetNeedUpdate();
		Global.EventList().NotifyToDraw( action, false, true );
	}

	@Override
	RemoteViews CreateRemoteViews( WidgetType type ) {
		// This source builds no view by itself; the scroll widgets show each MailItem's row.
		return null;
	}

	/**
	 * Also drops the items' cached rows, so a change of the active item is drawn.
	 */
	@Override
	public void SetNeedsUpdate() {
		super.SetNeedsUpdate();
		synchronized ( ScrollRemoteViewsFactory.mSync ) {
			synchronized ( List ) {
				for ( MailItem item : List )
					item.CachedScrollRemoteViews = null;
			}
		}
	}

	class MailItem {
		long ID;
		String Sender;
		String Subject;
		long Date;
		String Body;
		RemoteViews CachedScrollRemoteViews = null;

		MailItem( Cursor cursor ) {
			ID = cursor.getLong( cursor.getColumnIndex( COL_ID ) );
			Sender = Text( cursor, COL_SENDER );
			Subject = Text( cursor, COL_SUBJECT );
			Date = cursor.getLong( cursor.getColumnIndex( COL_DATE ) );
			Body = Text( cursor, COL_BODY );
		}

		private String Text( Cursor cursor, String column ) {
			final String s = cursor.getString( cursor.getColumnIndex( column ) );
			return s == null ? "" : s;
		}

		/**
		 * Collapsed, a row shows sender, date, subject and one line of the body; a tap expands it.
		 * Expanded, it shows the whole body and the open and delete buttons; a tap marks it read.
		 */
		RemoteViews CreateRemoteViews( ScrollRemoteViewsFactory.ScrollItem scrollItem, WidgetType type ) {
			final float fontSize = Global.GetMainFontSize( "phoneEventsFontSize" );
			RemoteViews rv = new RemoteViews( Global.Context.getPackageName(), R.layout.widget_mail_item );
			Widget.SetupTextView( Sender, rv, R.id.MailItemSender, fontSize, true );
			Widget.SetupTextView( Event.TimeWithDateToString( Date ), rv, R.id.MailItemDate, fontSize, true );
			Widget.SetupTextView( Subject, rv, R.id.MailItemSubject, fontSize, ActiveItem != this );
			rv.setViewVisibility( R.id.imageSaveMailAsEvent, View.GONE );
			final boolean active = ActiveItem == this;
			rv.setViewVisibility( R.id.MailItemBody, active ? View.VISIBLE : View.GONE );
			rv.setViewVisibility( R.id.MailItemBodyShort, active ? View.GONE : View.VISIBLE );
			rv.setViewVisibility( R.id.imageOpenMailApp, active ? View.VISIBLE : View.GONE );
			rv.setViewVisibility( R.id.imageDeleteMail, active ? View.VISIBLE : View.GONE );
			if ( active ) {
				Widget.SetupTextView( Body, rv, R.id.MailItemBody, fontSize, false );
				Widget.SetOnClick( rv, R.id.imageOpenMailApp, CreateIntent( "ViewMail" ), scrollItem );
				Widget.SetOnClick( rv, R.id.imageDeleteMail, CreateIntent( "DeleteMail" ), scrollItem );
				Widget.SetOnClick( rv, R.id.MailItemFrameLayout, CreateIntent( "CloseMail" ), scrollItem );
			} else {
				Widget.SetupTextView( Body, rv, R.id.MailItemBodyShort, Global.GetSmallFontSize( null ), true );
				Widget.SetOnClick( rv, R.id.MailItemFrameLayout, CreateIntent( "SetMailActive" ), scrollItem );
			}
			if ( type != WidgetType.Notification )
				rv = Widget.CreateRemoteViewWithColoredBorder( Global.GetPrefColorDefID( "eventListWidgetMailBorderColor", R.string.constDefaultMailBorderColor ), true, rv, null );
			return rv;
		}

		Intent CreateIntent( String action ) {
			return Widget.CreateWidgetActionIntent( action ).putExtra( MailIDExtra, ID );
		}

		Intent CreateStartMailActivityIntent() {
			final Intent intent = new Intent( Intent.ACTION_VIEW, ContentUris.withAppendedId( MESSAGES_URI, ID ) );
			intent.setPackage( PACKAGE_NAME );
			intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
			return intent;
		}
	}
}
