/*
 * Tracks which events have a picture and supplies it to the in-app event list and to the
 * home-screen widget. Add probes for a permanent image file, then a temporary one, then a contact
 * photo, and records the event's WidgetID in one of three static sets; Remove and Clear drop those
 * records. IsEventWithImage and GetBitmap consult the same sets plus a caption-keyed map of
 * default resource IDs. For the list, GetBitmapByEvent serves bitmaps from ImageCache, or a blank
 * placeholder while an AsyncTask decodes the image, caches it and redraws the list. For widgets,
 * SetupRemoteView hides the image area and shows it again only when a file URI, contact photo or
 * default resource is found. All state is static and shared, so an event must go through Add
 * before file or contact images can be found for it.
 */
package ru.priralor.android.handyclockwidget.free;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class EventImage {
    /**
     * WidgetIDs of events whose permanent image file existed when Add ran; it is checked first by
     * every lookup.
     */
    protected final static HashSet<Integer> FileMap = new HashSet<>();
    /**
     * WidgetIDs whose image exists only in the temporary image directory; it is consulted after
     * FileMap.
     */
    protected final static HashSet<Integer> TempFileMap = new HashSet<>();
    /**
     * Default drawable resource IDs keyed by GetCaptionForID(); it is read only through
     * GetDefaultImageID.
     */
    private final static HashMap<String, Integer> DefaultMap = new HashMap<>();
    /**
     * Decoded list bitmaps keyed by WidgetID, filled by the background task in GetBitmapByEvent
     * and emptied by Clear, Remove and ClearImageCache.
     */
    final static SparseArray<Bitmap> ImageCache = new SparseArray<>();
    /**
     * Shared blank ALPHA_8 square at GetImageWidth() size, created on first need and returned
     * while the real image is not yet cached.
     */
    private static Bitmap EmptyBitmap = null;
    /**
     * WidgetIDs of contact events whose photo could be decoded when Add ran.
     */
    private static final HashSet<Integer> ContactMap = new HashSet<>();

    /**
     * Drops every per-event record and cached bitmap; DefaultMap and the placeholder bitmap are
     * kept.
     */
    static void Clear() {
        FileMap.clear();
        TempFileMap.clear();
        ContactMap.clear();
        ImageCache.clear();
    }

    /**
     * Precedence is permanent file, temporary file, then contact photo, so an event is added to at
     * most one set per call. The contact test fully decodes the photo just to see whether it
     * loads. Add never removes entries, so a stale record stays until Remove or Clear.
     */
    static void Add( Event e ) {
        if ( new File( GetDrawableFileName( e, false ) ).exists() )
            FileMap.add( e.WidgetID );
        else if ( new File( GetDrawableFileName( e, true ) ).exists() )
            TempFileMap.add( e.WidgetID );
        else if (e instanceof ContactEvent) {
            ContactEvent contactEvent = (ContactEvent) e;
            if (GetBitmapByUri( GetConatctPhotoUri( contactEvent.ContactID ) ) != null )
                ContactMap.add( e.WidgetID );
        }
    }
    static void Remove( Event e ) {
        // ImageCache is a SparseArray keyed by int, so passing a null WidgetID to it would fail
        // when unboxed; returning early also leaves the sets untouched.
        if ( e.WidgetID == null )
            return;

        FileMap.remove( e.WidgetID );
        TempFileMap.remove( e.WidgetID );
        ContactMap.remove( e.WidgetID );
        ImageCache.remove( e.WidgetID );
    }

    static void SetImageFromIntent(final Activity activity, final Event e, final String path, boolean isContentUri) {
        if ( path != null ) {
            // The copy must come before Add, because Add decides by checking whether the file
            // exists on disk.
            FileSelectDialog.Companion.copyFile( path, GetDrawableFileName(e, false), isContentUri );
            EventImage.Add( e );

            // The list view and the scrolling widget factory are flagged before the redraw request
            // so that both rebuild with the new image.
            Global.EventListView.SetNeedsUpdate();
            Global.ScrollRemoteFactorySetNeedUpdate();

            Global.EventList().NotifyToDraw( "SetImageFromIntent", false, true );
            activity.finish();
        }
    }

    /**
     * The file name comes from the caption, so every event with the same GetCaptionForID() shares
     * one image file.
     */
    static String GetDrawableFileName( Event e, boolean temp ) {
        return GetImagePath( e.GetCaptionForID(), temp );
    }

    public static String GetImagePath( String caption, boolean temp ) {
        return (temp ? Global.TempImageDirName : Global.ImageDirName )
                + getImageFileName(caption);
    }

    /**
     * Only double quotes and commas are removed; for example the caption `Day "A", B` becomes `Day
     * A B`.
     */
    public static String getImageFileName(String caption) {
        return caption.replace("\"", "")
                .replace(",", "");
    }

    /**
     * Weather and suburban transport events never report an image. For other events, the sets and
     * DefaultMap are checked without touching the disk, and an OutOfMemoryError is logged and
     * treated as no image.
     */
    static boolean IsEventWithImage(Event e) {
        if ( (e instanceof Weather.BaseEvent) || (e instanceof Transport.SuburbanEvent) )
            return false;
        try {
            if ( FileMap.contains( e.WidgetID ) )
                return true;
            if ( TempFileMap.contains( e.WidgetID ) )
                return true;
            if ( GetDefaultImageID( e ) != null )
                return true;
            if ( ContactMap.contains( e.WidgetID ) )
                return true;
        }
        catch (OutOfMemoryError er) {
            DebugApp.AddErrorToLog( "OutOfMemoryError", null );
        }
        return false;
    }

    static Bitmap GetBitmapByEvent( final Event e, boolean itemTaskView ) {
        try {
            if ( !IsEventWithImage( e ) )
                return null;
            // Task views decode synchronously on every call and bypass ImageCache.
            if ( itemTaskView )
                return GetBitmap( e );
            else {
                if ( ImageCache.get( e.WidgetID ) != null )
                    return ImageCache.get( e.WidgetID );
                else if ( AllEventList.Busy) {
                    if ( EmptyBitmap == null )
                        EmptyBitmap = Bitmap.createBitmap( GetImageWidth(), GetImageWidth(), Bitmap.Config.ALPHA_8 );
                    return EmptyBitmap;
                }
                else
                {
                    // load the image in background and refresh the list when it is ready
                    AsyncTask<Event, Void, Void> task = new AsyncTask<Event, Void, Void>() {

                        private Bitmap Result = null;
                        private Event Event = e;

                        @Override
                        protected void onPreExecute() {

                        }

                        @Override
                        protected Void doInBackground(Event... none) {
                            Result = GetBitmap( Event );
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            // A failed decode is neither cached nor redrawn, so it does not start
                            // another load by itself.
                            if ( Result == null )
                                return;
                            // After caching, the next GetBitmapByEvent call for this WidgetID
                            // returns the real bitmap. Invalidating the event and the list views
                            // is what triggers that call.
                            EventImage.ImageCache.put( e.WidgetID, Result );
                            e.InvalidateCache();
                            if ( AllEventListAdapter.Activity != null && !AllEventList.Busy )
                                AllEventListAdapter.Activity.ListView.invalidateViews();
                        }

                    };
                    task.execute(e );
                    if ( EmptyBitmap == null )
                        EmptyBitmap = Bitmap.createBitmap( GetImageWidth(), GetImageWidth(), Bitmap.Config.ALPHA_8 );
                    return EmptyBitmap;
                }
            }
        }
        catch (OutOfMemoryError er) {
            DebugApp.AddErrorToLog( "OutOfMemoryError", null );
        }
        return null;
    }

    /**
     * Any exception from the content resolver load turns into null, which callers read as "no
     * image".
     */
    static Bitmap GetBitmapByUri( Uri uri ) {
        try {
            return MediaStore.Images.Media.getBitmap( Global.Context.getContentResolver(), uri );
        } catch ( Exception e ) {
            return null;
        }

    }
    static private Integer GetDefaultImageID( Event event ) {
        return DefaultMap.get( event.GetCaptionForID() );
    }
    static void SetupRemoteView( Event event, RemoteViews views ) {
        // The image area starts hidden, so every branch that finds nothing, or throws, leaves it
        // hidden.
        views.setViewVisibility( R.id.eventImageLayout, View.GONE );
        if ( IsVisibleInWidget( event ) )
            try {
                if ( TempFileMap.contains( event.WidgetID ) || FileMap.contains( event.WidgetID )  )
                {
                    boolean fUseTemp = TempFileMap.contains( event.WidgetID );
                    // Temporary images of Orthodoxy feast events are shown only when
                    // isShowImageInEventList() allows it; permanent files are always shown.
                    if ( !fUseTemp || !(event instanceof Orthodoxy.FeastEvent) ||
                            ((Orthodoxy.FeastEvent) event).isShowImageInEventList() ) {
                        Uri uri = getEventImageUri( event, fUseTemp );
                        views.setImageViewUri( R.id.eventImage, uri );
                        views.setInt( R.id.eventImageLayout, "setBackgroundResource", ImageBorderListSelectPreference.GetCurrentID() );
                        views.setViewVisibility( R.id.eventImageLayout, View.VISIBLE );
                    }
                }

                else if ( event.ClassName.equals( "ContactEvent" ) ) {
                    ContactEvent contactEvent = ((ContactEvent)event);
                    Uri uri = GetConatctPhotoUri( contactEvent.ContactID );
                    if ( GetBitmapByUri( uri ) != null ) {
                        views.setImageViewBitmap( R.id.eventImage, MediaStore.Images.Media.getBitmap( Global.Context.getContentResolver(), uri ) );
                        views.setInt( R.id.eventImageLayout, "setBackgroundResource", ImageBorderListSelectPreference.GetCurrentID() );
                        views.setViewVisibility( R.id.eventImageLayout, View.VISIBLE );
                    }
                }
                else if ( GetDefaultImageID( event ) != null ) {
                    // Default images are used only when neither an image file nor a contact branch
                    // applied.
                    views.setImageViewResource( R.id.eventImage, GetDefaultImageID( event ) );
                    views.setInt( R.id.eventImageLayout, "setBackgroundResource", ImageBorderListSelectPreference.GetCurrentID() );
                    views.setViewVisibility( R.id.eventImageLayout, View.VISIBLE );
                }

            }

            catch(Exception e)
            {
                EventLog.Write( "EventImage.SetupRemoteView exception" + e.toString() );
            }



    }

    // grants the home screen apps access to the image file of the event
    static Uri getEventImageUri(Event event, boolean tempFile) {
        // Read and write access is granted to every package that resolves the HOME intent with
        // MATCH_DEFAULT_ONLY, so the launcher hosting the widget can load the URI passed to
        // setImageViewUri.
        File file = new File( GetDrawableFileName( event, tempFile ) );
        final Uri uri = DebugApp.getFileUri( file );
        final Intent i = new Intent( Intent.ACTION_MAIN);
        i.addCategory( Intent.CATEGORY_HOME );

        final PackageManager packageManager = Global.Context.getPackageManager();
        final List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities( i, PackageManager.MATCH_DEFAULT_ONLY );

        for ( ResolveInfo resolveInfo : resolveInfoList ) {
            Global.Context.grantUriPermission( resolveInfo.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION );
        }
        return uri;
    }

    /**
     * The event must pass the list filter and also be dated today, fall in an expanded hidden date
     * group, or be an Orthodoxy event that is past its day-before start time and visible in the
     * widget.
     */
    private static boolean IsVisibleInWidget( Event event ) {
        return Global.EventListFilter().IsVisible( event ) &&
                ( DateTime.IsTodayDate( event.EventDate ) || EventListView.IsHiddenExpanded( event.EventDate ) ||
                        ( Orthodoxy.IsOrthodoxy( event ) && DateTime.NowLong() > Orthodoxy.GetEventVisibleStartDateDayBefore( event ) &&
                                event.IsVisibleInWidget() ) );
    }

    /**
     * Builds the photo sub-directory URI under the contact's entry in the Contacts provider.
     */
    static Uri GetConatctPhotoUri(long contactID) {
        return Uri.withAppendedPath( ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactID),
                ContactsContract.Contacts.Photo.CONTENT_DIRECTORY );
    }

    /**
     * Nothing is added without an activity or a bitmap, or for a feast event whose list image is
     * switched off. Otherwise a bordered wrapper one GetImageWidth() wide holds the image, scaled
     * to fit and centred.
     */
    static void AddImageViewToListView(Event e, LinearLayout layout, Activity activity ) {
        if ( activity == null )
            return;
        Bitmap bitmap = GetBitmapByEvent(e, false );
        if ( bitmap != null && ( !( e instanceof Orthodoxy.FeastEvent ) || ((Orthodoxy.FeastEvent)e).isShowImageInEventList() ) ) {
            int maxWidth = GetImageWidth();

            LinearLayout linearLayout = new LinearLayout( Global.Context );
            linearLayout.setOrientation( LinearLayout.HORIZONTAL);
            linearLayout.setBackgroundResource( ImageBorderListSelectPreference.GetCurrentID() );
            layout.addView( linearLayout, maxWidth, LinearLayout.LayoutParams.WRAP_CONTENT );

            ImageView image = new ImageView( layout.getContext() );
            image.setImageBitmap(  bitmap );
            image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            image.setAdjustViewBounds(true);
            linearLayout.addView( image );
            linearLayout.setGravity( Gravity.CENTER );
        }
    }

    /**
     * Returns a quarter of the display width in pixels (a 1080-pixel-wide screen gives 270), or 50
     * when the list activity is not open.
     */
    private static int GetImageWidth() {
        int result = 50;
        Activity activity = AllEventListAdapter.Activity;
        if ( activity != null ) {
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics( dm );
            result = dm.widthPixels;
            result /= 4;
        }
        return result;
    }

    static void ClearImageCache() {
        ImageCache.clear();
    }

    /**
     * Decodes on the calling thread using the same order as IsEventWithImage: permanent file,
     * temporary file, default resource, then contact photo. If nothing applies, or a decode fails,
     * the result is null.
     */
    private static Bitmap GetBitmap(Event e) {
        if ( FileMap.contains( e.WidgetID ) ) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inPreferQualityOverSpeed = false;
            return BitmapFactory.decodeFile( GetDrawableFileName( e, false ), o );
        }
        else if ( TempFileMap.contains( e.WidgetID ) ) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inPreferQualityOverSpeed = false;
            return BitmapFactory.decodeFile( GetDrawableFileName( e, true ), o );
        }
        else if (GetDefaultImageID( e) != null)
            return BitmapFactory.decodeResource( Global.Context.getResources(), GetDefaultImageID( e ) );
        else if (e instanceof ContactEvent)
            return GetBitmapByUri(GetConatctPhotoUri(((ContactEvent) e).ContactID));
        return null;
    }

    static void AddDefaultImages() {
    }

}
