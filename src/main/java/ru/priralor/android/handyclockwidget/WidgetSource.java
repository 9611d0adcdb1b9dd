/*
 * Abstract base for a serializable widget content source that builds RemoteViews for home, lock
 * screen or notification. Each target has its own update flag and cached last views, and
 * SetNeedsUpdate sets all three flags together. The cached views and the content observer are
 * transient, so only the flags, root ID and name are serialized, and readObject rebuilds the
 * observer. Subclasses override onChangeCO to react to content changes.
 */
package ru.priralor.android.handyclockwidget;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

public abstract class WidgetSource  implements Serializable {
    public WidgetSource(String Name) {
        this.Name = Name;
    }

    enum WidgetType {
        Home,
        Locker,
        Notification
    }

    int RootID = R.id.layoutWidgetContent;
    boolean NeedsUpdate;
    boolean NeedsUpdateLockScreen;
    boolean NeedsUpdateNotification;
    transient RemoteViews LastRemoteViews = null;
    transient RemoteViews LastRemoteViewsLockScreen = null;
    transient RemoteViews LastRemoteViewsNotification = null;


    String Name = "";

    protected ContentObserver CreateObserver() {
        return new ContentObserver( Global.GUIHandler ) {
            @Override
            public void onChange ( boolean selfChange ) {
                // Before API 16 only this form is delivered, so the URI is passed as null; on
                // later versions the two-argument form handles changes instead.
                if ( Build.VERSION.SDK_INT < 16 )
                    onChangeCO ( null );
            }

            @Override
            public void onChange ( boolean selfChange, Uri uri ) {
                onChangeCO ( uri );
            }

        };
    }

    protected void onChangeCO ( Uri uri) {
    }

    transient ContentObserver mContentObserver = CreateObserver();


    // the observer is transient, so it is recreated after deserialization
    private void readObject( ObjectInputStream stream )
            throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
        mContentObserver = CreateObserver();
    }


    void Reset() {
        RootID = R.id.layoutWidgetContent;
    }


    abstract RemoteViews CreateRemoteViews( WidgetType type );


    void SetNeedsUpdate( boolean Value ) {
        NeedsUpdate = Value;
        NeedsUpdateLockScreen = Value;
        NeedsUpdateNotification = Value;
    }

}
