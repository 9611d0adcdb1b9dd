/*
 * Serializable base for content sources that render RemoteViews for the home screen or a
 * notification. Separate update flags track the two targets, and SetNeedsUpdate raises both.
 * Register watches a content Uri and routes its changes to onChangeCO, which does nothing unless a
 * subclass overrides it.
 */
package ru.priralor.android.handyclockwidget.free;

import android.database.ContentObserver;
import android.net.Uri;
import android.widget.RemoteViews;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

public abstract class WidgetSource implements Serializable {
    enum WidgetType { Home, Notification }

    int RootID = R.id.layoutWidgetContent;
    boolean NeedsUpdate;
    boolean NeedsUpdateNotification;
    /**
     * Transient because an observer cannot be serialized; readObject creates a new one after
     * deserialization, so Register never gets a null observer.
     */
    private transient ContentObserver mContentObserver;

    transient RemoteViews LastRemoteViews = null;
    transient RemoteViews LastRemoteViewsNotification = null;

    protected String Name = "";

    WidgetSource( String name ) {
        Name = name;
        mContentObserver = CreateObserver();
    }

    private ContentObserver CreateObserver() {
        return new ContentObserver( Global.GUIHandler ) {
            // Changes are handled only through the Uri overload; this overload does nothing.
            @Override
            public void onChange( boolean selfChange) { }
            @Override
            public void onChange( boolean selfChange, Uri uri ) {
                onChangeCO( uri );
            }
        };
    }

    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        ois.defaultReadObject();
        mContentObserver = CreateObserver();
    }

    abstract RemoteViews CreateRemoteViews( WidgetType type );

    void Reset() {
        RootID = R.id.layoutWidgetContent;
    }

    public void SetNeedsUpdate() {
        NeedsUpdate = true;
        NeedsUpdateNotification = true;
    }

    void Register( Uri uri ) {
        try {
            Global.Context.getContentResolver().registerContentObserver( uri, true, mContentObserver );
        } catch ( SecurityException e ) {
            DebugApp.AddErrorToLog( "registerContentObserver", e );
        }
    }

    void onChangeCO( Uri uri ) {

    }
}
