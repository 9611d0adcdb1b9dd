/*
 * Decides which events have a picture and supplies it to the in-app list and to the widget.
 * Pictures come from three sources, checked in this order: a jpg in Global.ImageDirName named
 * after the event caption (tracked in FileMap), a resource in DefaultMap keyed by caption, or a
 * contact photo (tracked in ContactMap). The file and contact sources count only after Add has
 * been called for the event. List rows get bitmaps through GetBitmapByEvent, which serves
 * ImageCache hits and otherwise loads on an AsyncTask while returning a blank placeholder. Widgets
 * get a URI, bitmap or resource ID through SetupRemoteView.
 */
package ru.priralor.android.handyclockwidget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.HashSet;

public class EventImage {
	/**
	 * FileMap, ContactMap and ImageCache are keyed by the event's WidgetID cast to int.
	 */
	private static final HashSet<Integer> FileMap = new HashSet<Integer>(); 
	private static final HashMap<String, Integer> DefaultMap = new HashMap<String, Integer>();
	static final SparseArray<Bitmap> ImageCache = new SparseArray<Bitmap>();
	private static Bitmap EmptyBitmap = null;
	private static final HashSet<Integer> ContactMap = new HashSet<Integer>(); 
	static void Clear() {
		FileMap.clear(); 
		ContactMap.clear();
		ImageCache.clear();
	}
	/**
	 * A copied file takes precedence; the contact photo is probed only when there is no file, and
	 * it is fully decoded just to learn whether it exists.
	 */
	static void Add(Event event) {		
		if( ( new File( GetDrawableFileName( event ) ) ).exists() ) {
			FileMap.add( (int)event.WidgetID );
			return;
		} else if (event instanceof ContactEvent) {
			Uri photoUri = GetConatctPhotoUri(((ContactEvent)event).ContactID );
			if ( GetBitmapByUri(photoUri) != null ) {
		    	ContactMap.add((int)event.WidgetID);
		    }
		}
	}
	static void Remove(Event event) {
		FileMap.remove( (int)event.WidgetID );
		ContactMap.remove( (int)event.WidgetID );
		ImageCache.remove((int) event.WidgetID);
	}
	static void AddDefaultImages() {
	}
	
	/**
	 * Copies only when the external storage root is writable, and always ends with a toast
	 * reporting success or failure. Success means the single transferTo call moved as many bytes
	 * as the source size.
	 */
	@SuppressLint("NewApi")
	static void CopyFile(String fileOldPath, String fileNewPath ) {	
		boolean result = false;
		File sd = Environment.getExternalStorageDirectory();
	    if( sd.canWrite() ) {
	    	try {
				File source = new File( fileOldPath );
				File destination = new File( fileNewPath );
				// The destination is created only when the source exists, so a missing source
				// leaves no empty file.
				if (!destination.exists() && source.exists())
					destination.createNewFile();
				if (source.exists()) {
					FileChannel src = new FileInputStream(source).getChannel();
					FileChannel dst = new FileOutputStream(destination).getChannel();
					try {
					    result = (src.transferTo(0, src.size(), dst) == src.size());
					}
					finally {
					    if (src != null) src.close();
					    if (dst != null) dst.close();
					}
				}
				// setReadable with an owner flag exists only from API 9. It makes the copy
				// readable to all users.
				if (android.os.Build.VERSION.SDK_INT >= 9)
		    		destination.setReadable(true, false);
	    	} catch (IOException e) {
	    		DebugApp.AddErrorToLog(null, e);
	    	}
	    } else {
	    	result = false;
	    }
	    if( result ) {
	    	String s = String.format( Global.Context.getString( R.string.fileCopied ), fileOldPath );
	    	Toast.makeText(Global.Context, s, Toast.LENGTH_LONG).show();	    	
	    } else {
	    	String s = String.format( Global.Context.getString( R.string.unableToCopyFile ), fileOldPath );
	    	Toast.makeText(Global.Context, s, Toast.LENGTH_LONG).show();
	    }
	}
	/**
	 * Handles an image-picker result. The picked URI is resolved to a file path through the
	 * MediaStore DATA column and copied under the event's file name. Add then registers the file,
	 * and the list, the scrolling widget factory and the drawing are all refreshed.
	 */
	static void SetImageFromIntent(Intent data, Event event) {
		if( data == null )
			return;
		if (data.getData() != null ) {
	    	String absolutePath = GetPathFromUri(data.getData());
			CopyFile( absolutePath, GetDrawableFileName( event ) );
	        Add(event);
 
	    	Global.EventListView.SetNeedsUpdate(true);
			Global.ScrollRemoteFactorySetNeedUpdate();
			Global.EventList().NotifyToDraw( "SetImageFromIntent", false );
	    }
	}
	/**
	 * Returns "" when no cursor is available or it holds no row.
	 */
	private static String GetPathFromUri(Uri uri) {
		String result = "";
		Cursor c = EventList.GetCursor(uri, new String[]{ MediaStore.Images.Media.DATA }, null, null, null, true );
		if (c != null) {
		    if (c.moveToFirst())
		    	result = c.getString(0);
		    EventList.CloseCursor( c ); 
		}
		return result;
	}	
	
	/**
	 * The caption plus ".jpg", with quotes and commas removed; a caption of `Say "hi", Bob` gives
	 * `Say hi Bob.jpg`.
	 */
	static String GetDrawableFileName(Event event) {
		String fileName = (event.GetCaptionForID() + ".jpg").replace("\"", "").replace(",", "");
		return Global.ImageDirName + fileName;
	}

	static boolean IsEventWithImage( Event event ) {
		boolean result = false;
		// Weather and suburban transport events never show an image.
		if( event instanceof Weather.BaseEvent || event instanceof Transport.SuburbanEvent )
			return false;
		// Same precedence as GetBitmap: file, then default resource, then contact photo.
		try {
			if (FileMap.contains( (int)event.WidgetID ) ) 
				result = true;
			else if ( GetDefaultImageID( event ) != null ) 
				result = true;
	    	else if (ContactMap.contains( (int)event.WidgetID ) ) 
	    		result = true;
		} catch ( OutOfMemoryError e ) {
			DebugApp.AddErrorToLog("OutOfMemoryError", null );
		}			
		return result;
	}

	/**
	 * With immediately true, decodes synchronously and does not cache. Otherwise it returns a
	 * cached bitmap, or the placeholder while the list is Busy without starting a load, or starts
	 * a background load and returns the placeholder. It returns null when the event has no image
	 * or on OutOfMemoryError.
	 */
	static Bitmap GetBitmapByEvent(Event event, boolean immediately) {
		Bitmap Result = null;
		try {
			if( IsEventWithImage( event ) ) {				
				if( immediately ) 
					Result = GetBitmap( event );
				else if ( ImageCache.get((int) event.WidgetID) != null ) 
					Result = ImageCache.get((int)event.WidgetID);
				else if( AllEventList.Busy ) {
					if( EmptyBitmap == null )
						EmptyBitmap = Bitmap.createBitmap( GetImageWidth(), GetImageWidth(), Bitmap.Config.ALPHA_8 );
					Result = EmptyBitmap;
				} else {
					// load in background, show the placeholder until it is cached
					class LoadImageTask extends AsyncTask<Event, Void, Void> {
					   
					    private Event Event = null;
					    private Bitmap Result = null;
					    LoadImageTask(Event event) {
					    	Event = event;
					    }
					    @Override         
					    protected void onPreExecute(){
					    }
					    @Override        
					    protected Void doInBackground(Event... params){
					    	Result = GetBitmap( Event );
							return null;
					    }
					    @Override  
					    protected void onPostExecute(Void result){
							// Runs on the UI thread. The list is redrawn only when it is not busy.
							// A failed decode is neither cached nor redrawn, so it starts no new load.
							if( Result == null )
								return;
							// Caching before invalidating the views means the redraw calls this
							// method again and gets the cache hit, not the placeholder.
							ImageCache.put((int) Event.WidgetID, Result);
							Event.InvalidateCache();
							if( AllEventListAdapter.Activity != null )
								if( !AllEventList.Busy ) 
									AllEventListAdapter.Activity.ListView.invalidateViews();
					    }
					}
					(new LoadImageTask(event)).execute( event );
					if( EmptyBitmap == null )
						EmptyBitmap = Bitmap.createBitmap( GetImageWidth(), GetImageWidth(), Bitmap.Config.ALPHA_8 );
					Result = EmptyBitmap;
				}
			}
		} catch ( OutOfMemoryError e ) {
			DebugApp.AddErrorToLog("OutOfMemoryError", null );
		}			
		return Result;
	}
	
	/**
	 * Any failure, including a missing photo, yields null, so callers also use this method as an
	 * existence test.
	 */
	static Bitmap GetBitmapByUri(Uri photoUri) {
		Bitmap result = null;
		try {
			result = MediaStore.Images.Media.getBitmap(Global.Context.getContentResolver(), photoUri );
		} catch (Exception e) {
		}
		return result;
	}
	static Integer GetDefaultImageID( Event event ) {
		return DefaultMap.get( event.GetCaptionForID() );
	}
	/**
	 * Works only for events visible in the widget. A file image is passed as a MediaStore URI, a
	 * contact photo as a decoded bitmap, and a default image as a resource ID. Each source also
	 * shows the image layout with the current border. Any exception is logged and leaves the views
	 * unchanged.
	 */
	static void SetupRemoteView( Event event, RemoteViews eventViews ) {
		if( IsVisibleInWidget( event )) 
			try {
				if ( FileMap.contains( (int)event.WidgetID ) ) {
				    Uri uri = GetMediaUriByFileName( EventImage.GetDrawableFileName( event ) );
				    eventViews.setImageViewUri(R.id.eventImage, uri);
				    eventViews.setInt(R.id.eventImageLayout, "setBackgroundResource", ImageBorderListSelectPreference.GetCurrentID());
		    		eventViews.setViewVisibility(R.id.eventImageLayout, View.VISIBLE);
				} else if (event.ClassName.equals("ContactEvent")) {
					Uri photoUri = GetConatctPhotoUri(((ContactEvent)event).ContactID );
				    if ( GetBitmapByUri(photoUri) != null ) {
				    	eventViews.setImageViewBitmap(R.id.eventImage, MediaStore.Images.Media.getBitmap(Global.Context.getContentResolver(), photoUri ));
				    	eventViews.setInt(R.id.eventImageLayout, "setBackgroundResource", ImageBorderListSelectPreference.GetCurrentID());
			    		eventViews.setViewVisibility(R.id.eventImageLayout, View.VISIBLE);
					}
				} else if (EventImage.GetDefaultImageID(event) != null) {
					eventViews.setImageViewResource(R.id.eventImage, EventImage.GetDefaultImageID(event));
					eventViews.setInt(R.id.eventImageLayout, "setBackgroundResource", ImageBorderListSelectPreference.GetCurrentID());
		    		eventViews.setViewVisibility(R.id.eventImageLayout, View.VISIBLE);
				}
			} catch( Exception e ) {
				EventLog.Write("EventImage.SetupRemoteView exception" + e.toString() );
			}
	}


	public static boolean IsVisibleInWidget(Event event) {
		// && binds tighter than ||, so the event must pass the filter, and then it must either
		// fall on today or be an Orthodoxy event that is past its visible start and visible in the
		// widget.
		return Global.EventListFilter().IsVisible(event) && (DateTime.IsTodayDate( event.EventDate )
				|| Orthodoxy.IsOrthodoxy( event ) 
					&& DateTime.NowLong() > Orthodoxy.GetEventVisibleStartDateDayBefore( event )
					&& event.IsVisibleInWidget() );
	}
	static Uri GetConatctPhotoUri(long contactID ) {
		Uri contactPhotoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactID );
	    Uri photoUri = Uri.withAppendedPath( contactPhotoUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
	    return photoUri;
	}
	/**
	 * Finds the MediaStore row whose DATA equals the file path and builds the content URI from its
	 * _ID. If there is no row, it inserts one for that path and returns the URI that insert gives.
	 */
	static Uri GetMediaUriByFileName( String fileName ) {
		Cursor cur = EventList.GetCursor( MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
	            new String[] { MediaStore.Images.Media._ID },
	            MediaStore.Images.Media.DATA + "=? ",
	            new String[] { fileName }, null, true
	        );
		Uri result;
		if( cur != null && cur.moveToFirst()) {
	        int id = cur.getInt(cur.getColumnIndex(MediaStore.MediaColumns._ID));
	        Uri uri = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString());
	        result = Uri.withAppendedPath(uri, ""+ id);
	    } else {
	        ContentValues values = new ContentValues();
	        values.put(MediaStore.Images.Media.DATA, fileName);
	        result = Global.Context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	    }
		EventList.CloseCursor( cur );
		return result;
	}
	
	static void AddImageViewToListView( final Event event, LinearLayout hLayout, Activity activity ) {
		if( activity != null ) {
			Bitmap bitmap = EventImage.GetBitmapByEvent(event, false);
			if( bitmap != null ) {
				int width = EventImage.GetImageWidth();
				LinearLayout borderLayout = new LinearLayout( Global.Context );
				borderLayout.setOrientation(LinearLayout.HORIZONTAL);
				borderLayout.setBackgroundResource(ImageBorderListSelectPreference.GetCurrentID());
				hLayout.addView( borderLayout, width, LinearLayout.LayoutParams.WRAP_CONTENT);
				ImageView view = new ImageView( hLayout.getContext() );
				view.setImageBitmap(bitmap);
				view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				view.setAdjustViewBounds(true);
				borderLayout.addView(view);
				borderLayout.setGravity( Gravity.CENTER );
			}
		}
	}
	/**
	 * A quarter of the screen width, so a 1080 px wide screen gives 270; the fallback is 50 px
	 * when no list activity is present.
	 */
	static int GetImageWidth() {
		int result = 50; 
		Activity activity = AllEventListAdapter.Activity;
		if( activity != null ) {
			DisplayMetrics displaymetrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			result = displaymetrics.widthPixels / 4;
		} 
		return result;
	}
	static void ClearImageCache() {
		ImageCache.clear();
	}
	@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
	private static Bitmap GetBitmap(Event event) {
		Bitmap result = null;
		if ( FileMap.contains( (int)event.WidgetID ) ) {
			BitmapFactory.Options opt = new BitmapFactory.Options(); 
			// inPreferQualityOverSpeed exists only from API 10; setting it to false favors
			// decoding speed.
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1 ) 
				opt.inPreferQualityOverSpeed = false;	        
	        result = BitmapFactory.decodeFile( GetDrawableFileName(event), opt);
		} else if( GetDefaultImageID(event) != null ) { 
	    	result = BitmapFactory.decodeResource(Global.Context.getResources(), GetDefaultImageID(event) );
	    } else if( event instanceof ContactEvent ) {
	    	Uri photoUri = EventImage.GetConatctPhotoUri(((ContactEvent)event).ContactID );
	    	result = EventImage.GetBitmapByUri(photoUri);
		}
		return result;
	}
}
