/*
 * Tracks the runtime permissions the widget needs: one storage entry always, plus one entry for
 * each enabled event source. CreatePermitionCheckList must run before Check or GetStringList,
 * because both use the list and mStoragePermission built there. Check tests only read permissions,
 * GetStringList gives the names to request, and CreateErrorRemoteViews draws the widget row that
 * sends the user to the request.
 */
package ru.priralor.android.handyclockwidget.free;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;

class PermissionCheck 
{
    /**
     * Also the first element of mPermissionCheckList; null until CreatePermitionCheckList runs.
     */
    static PermissionCheck mStoragePermission;
    static ArrayList<PermissionCheck> mPermissionCheckList = new ArrayList<>();
    private String mReadPermition;
    private String mWritePermition;

    private PermissionCheck ( final String aReadPermition, final String aWritePermition, final int ACaptionRes )
    {
        mReadPermition = aReadPermition;
        mWritePermition = aWritePermition;
        mCaption = Global.String( ACaptionRes );
    }
    private String mCaption;

    boolean CheckPermition()
    {
        // Only the read permission is tested, so a granted read with a denied write still counts
        // as granted.
        return Global.Context.checkSelfPermission( mReadPermition ) == PackageManager.PERMISSION_GRANTED;
    }

    static void CreatePermitionCheckList()
    {
        // Cleared first so that repeated calls, one for each UpdateCache, replace entries instead
        // of appending them.
        mPermissionCheckList.clear();
        mStoragePermission = new PermissionCheck( Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.freeStorageExternal );
        mPermissionCheckList.add( mStoragePermission );
        if ( CalendarEvent.ShowEventType() )
            mPermissionCheckList.add( new PermissionCheck( Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR, R.string.calendarEvents ) );
        if ( ContactEvent.ShowEventType() )
            mPermissionCheckList.add( new PermissionCheck( Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, R.string.contactEvents ) );
        if ( SMSList.ShowEventType() )
            mPermissionCheckList.add( new PermissionCheck( Manifest.permission.READ_SMS, "", R.string.SMSEvents ) );
        if ( LastCall.ShowEventType() || MissedCall.ShowEventType() )
            mPermissionCheckList.add( new PermissionCheck( Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG, R.string.missedCallEvents ) );
    }

    RemoteViews CreateErrorRemoteViews( ScrollRemoteViewsFactory.ScrollItem aItem )
    {
        RemoteViews result = EventListView.GetSmallTextViews( Global.String( R.string.permitionRequired ) + " " + mCaption );
        result.setViewVisibility( R.id.eventImageSmall, View.VISIBLE );
        result.setImageViewResource( R.id.eventImageSmall, R.drawable.ic_error );
        result.setFloat( R.id.textText, "setTextSize", Global.GetMainFontSize( null ) );
        // Tapping the row opens MessageBox with the RequestPermission action.
        Intent intent = MessageBox.GetIntent("").putExtra(MessageBox.EXTRA_ACTION, "RequestPermission");
        Widget.SetOnClick( result, R.id.textRoot, intent, aItem );
        return result;
    }

    static boolean Check( boolean aStorageOnly )
    {
        if ( aStorageOnly )
            return mStoragePermission.CheckPermition();
        else
        {
            boolean ok = true;
            for( PermissionCheck each: mPermissionCheckList )
                ok = ok && each.CheckPermition();
            return ok;
        }
    }

    static ArrayList<String> GetStringList( boolean aStorageOnly )
    {
        ArrayList<String> result = new ArrayList<>();
        // A storage-only request asks for the read permission alone, while the full list adds each
        // write permission too.
        if ( aStorageOnly )
            result.add( mStoragePermission.mReadPermition );
        else
        {
            for( PermissionCheck each: mPermissionCheckList )
            {
                if ( !each.mReadPermition.isEmpty() )
                    result.add( each.mReadPermition );
                if ( !each.mWritePermition.isEmpty() )
                    result.add( each.mWritePermition );
            }
        }
        return result;
    }
}
