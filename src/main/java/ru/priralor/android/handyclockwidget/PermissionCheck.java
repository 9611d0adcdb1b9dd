/*
 * Describes the runtime permissions the enabled event sources need and tells whether they are
 * granted. CreatePermitionCheckList rebuilds the shared static list from the current event-type
 * settings. CheckAll asks each entry's CheckPermition, and GetStringList collects the permission
 * names to request. CreateErrorRemoteViews builds the widget row that tells the user a permission
 * is required.
 */
package ru.priralor.android.handyclockwidget;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;

class PermissionCheck {
	
	/**
	 * Empty when the source has no write permission, as for the SMS entry; GetStringList then
	 * skips it.
	 */
	private String mWritePermition = "";
	String mCaption;
	String mReadPermition = "";

	public PermissionCheck(String readPermition, String writePermition, int captionID) {
		mReadPermition = readPermition;
		mWritePermition = writePermition;
		mCaption = Global.String( captionID );
	}

	/**
	 * Only the read permission is tested. Below API 23 the result is true unless the test
	 * content-provider setting is on, which always makes it false.
	 */
	boolean CheckPermition() {
		return ( !Prefs.TestContentProviderData() &&
                 ( ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M ) ||
                     ( Global.Context.checkSelfPermission( mReadPermition ) == PackageManager.PERMISSION_GRANTED ) ) );
	}
	
	static ArrayList<PermissionCheck> mPermissionCheckList = new ArrayList<PermissionCheck>();
    /**
     * Clearing first keeps repeated calls from duplicating entries. Storage is always listed; the
     * other entries are added only for enabled event types.
     */
    static void CreatePermitionCheckList() {
		mPermissionCheckList.clear();
		mPermissionCheckList.add( new PermissionCheck( Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.freeStorageExternal ) );
		if ( CalendarEvent.ShowEventType() ) {
			mPermissionCheckList.add( new PermissionCheck( Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR, R.string.calendarEvents ) );
		}
		if ( ContactEvent.ShowEventType() ) 
			mPermissionCheckList.add( new PermissionCheck( Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, R.string.contactEvents ) );
		if ( SMSList.ShowEventType() )
			mPermissionCheckList.add( new PermissionCheck( Manifest.permission.READ_SMS, "", R.string.SMSEvents ) );
		if ( LastCall.ShowEventType() || MissedCall.ShowEventType() )
    		mPermissionCheckList.add( new PermissionCheck( Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG, R.string.missedCallEvents ) );
	}
    RemoteViews CreateErrorRemoteViews(ScrollRemoteViewsFactory.ScrollItem scrollItem) {
    	
    	// The text joins the required-permission label with this entry's caption, so each failing
    	// source can show its own row.
    	RemoteViews views = EventListView.GetSmallTextViews( Global.String( R.string.permitionRequired ) + " " + mCaption );
	    views.setViewVisibility(R.id.eventImageSmall, View.VISIBLE);
		views.setImageViewResource(R.id.eventImageSmall, R.drawable.ic_error );
        views.setFloat(R.id.textText, "setTextSize", Global.GetMainFontSize( null ) );
        
    	Widget.SetOnClick( views, R.id.textRoot,  MessageBox.GetIntent( "" ).putExtra( "Action", "RequestPermission" ), scrollItem );
    	
    	return views;
    }
	/**
	 * Returns false once any entry fails, and later entries are not checked; an empty list yields
	 * true.
	 */
	static boolean CheckAll() {
		boolean result = true;
		for ( PermissionCheck item: mPermissionCheckList ) {
			if ( !result )
				continue;
			if ( result ) {
				if ( !item.CheckPermition() )
					result = false;
				else
					result = true;
			}
		}
		return result;
	}
	/**
	 * Each entry adds its read permission and then its write permission, skipping empty names;
	 * duplicates across entries are not removed.
	 */
	static ArrayList<String> GetStringList() {
        ArrayList<String> list = new ArrayList<String>();
		for ( PermissionCheck item: mPermissionCheckList ) {
			if ( !item.mReadPermition.isEmpty() )
				list.add( item.mReadPermition );
			if ( !item.mWritePermition.isEmpty() )
				list.add(item.mWritePermition );
		}
        return list; 
    }

}
