package ru.priralor.android.handyclockwidget.free;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.BatteryManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start in its host, Robolectric: does what the phone does and no more. Robolectric
 * creates the Application (Phone, the app's own Application on a phone with the stand-ins
 * installed), then this launches MainActivity, lets MainService start, places one widget of each declared
 * provider and lets the providers draw. What a user would see goes to target/start: a PNG and the
 * text of the main screen, of each widget and of any screen opened, and the posted notifications.
 *
 * mvn test -Dtest=Start [-Dstart.dir=DIR] [-Dstart.screen=CLASS [-Dstart.extras=k=v,...]] [-Dstart.tap=EXTRA]
 *
 * DIR may hold: prefs.xml (the app's preferences file, which Phone puts in place), handyclock/ (copied into the app's folder:
 * web-load accounts, provider scripts, timetables), providers.json ({ "content://uri": [ {column:
 * value} ] }, inserted through the ContentResolver as the other apps would; "@day+N HH:MM" and
 * "@now-N[m|h|d]" values become times in milliseconds, "@date+N[ PATTERN]" that day as a yyyy-MM-dd or PATTERN date).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	static final File OUT = new File( System.getProperty( "start.out", "target/start" ) );
	static final String DIR = System.getProperty( "start.dir", "" );

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		OUT.mkdirs();
		File files = new File( DIR, "handyclock" );
		if ( files.isDirectory() )
			try ( Stream<Path> paths = Files.walk( files.toPath() ) ) {
				paths.filter( Files::isRegularFile ).forEach( p -> Copy( p, new File( Global.DirName, files.toPath().relativize( p ).toString() ).toPath() ) );
			}
		File data = new File( DIR, "providers.json" );
		if ( data.isFile() )
			Insert( context, new JSONObject( new String( Files.readAllBytes( data.toPath() ), StandardCharsets.UTF_8 ) ) );

		Activity main = Robolectric.buildActivity( MainActivity.class ).setup().get();
		StartServices();
		Idle();
		Write( "main", main.getWindow().getDecorView(), 0 );

		ShadowAppWidgetManager home = shadowOf( AppWidgetManager.getInstance( context ) );
		home.setAlwaysRecreateViewsDuringUpdate( true );
		List<Integer> widgets = new ArrayList<>();
		Map<Integer, Integer> widths = new HashMap<>();
		for ( ResolveInfo receiver : context.getPackageManager().queryBroadcastReceivers(
				new Intent( AppWidgetManager.ACTION_APPWIDGET_UPDATE ).setPackage( context.getPackageName() ), PackageManager.GET_META_DATA ) ) {
			@SuppressWarnings( "unchecked" )
			Class<? extends android.appwidget.AppWidgetProvider> provider =
					(Class<? extends android.appwidget.AppWidgetProvider>) Class.forName( receiver.activityInfo.name );
			int id = home.createWidget( provider, R.layout.widgetroot );
			widgets.add( id );
			widths.put( id, MinWidth( context, receiver.activityInfo.metaData.getInt( AppWidgetManager.META_DATA_APPWIDGET_PROVIDER ) ) );
		}
		StartServices();
		Idle();

		String tap = System.getProperty( "start.tap" );
		if ( tap != null ) {
			context.sendBroadcast( Widget.CreateWidgetActionIntent( tap ) );
			Idle();
		}
		String screen = System.getProperty( "start.screen" );
		if ( screen != null ) {
			Intent intent = new Intent( context, Class.forName( screen ) );
			for ( String extra : System.getProperty( "start.extras", "" ).split( "," ) )
				if ( extra.contains( "=" ) )
					intent.putExtra( extra.substring( 0, extra.indexOf( '=' ) ), extra.substring( extra.indexOf( '=' ) + 1 ) );
			@SuppressWarnings( "unchecked" )
			Activity activity = Robolectric.buildActivity( (Class<? extends Activity>) Class.forName( screen ), intent ).setup().get();
			Idle();
			Write( "screen-" + activity.getClass().getSimpleName(), activity.getWindow().getDecorView(), 0 );
		}

		for ( int id : widgets ) {
			View view = home.getViewFor( id );
			FillLists( context, view, home.getAppWidgetProviderFor( id ) instanceof WidgetEventListScroll ? Global.ScrollRemoteViewsFactory_2 : Global.ScrollRemoteViewsFactoryWithTime );
			Write( "widget-" + home.getAppWidgetProviderFor( id ).getClass().getSimpleName(), view, widths.get( id ) );
		}
		try ( PrintWriter w = new PrintWriter( new File( OUT, "notifications.txt" ), "UTF-8" ) ) {
			for ( Notification n : shadowOf( (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE ) ).getAllNotifications() )
				w.println( n.extras.getCharSequence( Notification.EXTRA_TITLE ) + " | " + n.extras.getCharSequence( Notification.EXTRA_TEXT ) );
		}
	}

	/** Services the app asked the system to start; a start of the running MainService reaches that instance, as on a phone. */
	static void StartServices() {
		Intent intent;
		while ( ( intent = shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedService() ) != null )
			if ( MainService.Instance != null && MainService.class.getName().equals( intent.getComponent().getClassName() ) )
				MainService.Instance.onStartCommand( intent, 0, 2 );
			else try {
				@SuppressWarnings( "unchecked" )
				Class<? extends android.app.Service> cls = (Class<? extends android.app.Service>) Class.forName( intent.getComponent().getClassName() );
				Robolectric.buildService( cls, intent ).create().startCommand( 0, 1 );
			} catch ( ClassNotFoundException e ) {
				throw new IllegalStateException( e );
			}
	}

	static void Idle() throws InterruptedException {
		Idle( 20 );
	}

	/**
	 * Lets the app's main thread and its background tasks run, the clock moving on; the wall clock,
	 * which the app's redraw delay (ScheduledUpdate, 100 ms) reads, keeps pace with the main thread's.
	 */
	static void Idle( int seconds ) throws InterruptedException {
		for ( int i = 0; i < seconds; i++ ) {
			ShadowLooper.idleMainLooper( 1, TimeUnit.SECONDS );
			StartServices();
			Thread.sleep( 150 );
		}
	}

	/** The launcher's part for a collection widget: its list's rows come from the app's RemoteViewsFactory. */
	static void FillLists( Context context, View view, RemoteViewsService.RemoteViewsFactory factory ) {
		if ( view instanceof ListView ) {
			ViewGroup parent = (ViewGroup) view.getParent();
			LinearLayout rows = new LinearLayout( context );
			rows.setOrientation( LinearLayout.VERTICAL );
			factory.onDataSetChanged();
			for ( int i = 0; i < factory.getCount(); i++ ) {
				RemoteViews row = factory.getViewAt( i );
				if ( row != null )
					rows.addView( row.apply( context, rows ) );
			}
			parent.addView( rows, parent.indexOfChild( view ), view.getLayoutParams() );
			parent.removeView( view );
		} else if ( view instanceof ViewGroup )
			for ( int i = ( (ViewGroup) view ).getChildCount() - 1; i >= 0; i-- )
				FillLists( context, ( (ViewGroup) view ).getChildAt( i ), factory );
	}

	/** The width a launcher gives a widget: the minWidth of its appwidget-provider info. */
	static int MinWidth( Context context, int info ) throws Exception {
		try ( XmlResourceParser parser = context.getResources().getXml( info ) ) {
			while ( parser.next() != XmlResourceParser.START_TAG ) { }
			String dp = parser.getAttributeValue( "http://schemas.android.com/apk/res/android", "minWidth" );
			return (int) ( Float.parseFloat( dp.replaceAll( "[a-z]", "" ) ) * context.getResources().getDisplayMetrics().density );
		}
	}

	/** A screen keeps the size the window gave it; a widget takes its width and the height its content needs. */
	static void Write( String name, View view, int width ) throws Exception {
		if ( width > 0 ) {
			view.measure( View.MeasureSpec.makeMeasureSpec( width, View.MeasureSpec.EXACTLY ), View.MeasureSpec.makeMeasureSpec( 0, View.MeasureSpec.UNSPECIFIED ) );
			view.layout( 0, 0, view.getMeasuredWidth(), Math.max( 1, view.getMeasuredHeight() ) );
			PreDraw( view );
		}
		Bitmap bitmap = Bitmap.createBitmap( view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888 );
		bitmap.eraseColor( Color.DKGRAY );
		view.draw( new Canvas( bitmap ) );
		try ( FileOutputStream out = new FileOutputStream( new File( OUT, name + ".png" ) ) ) {
			bitmap.compress( Bitmap.CompressFormat.PNG, 100, out );
		}
		try ( PrintWriter w = new PrintWriter( new File( OUT, name + ".txt" ), "UTF-8" ) ) {
			Text( view, "", w );
		}
	}

	/** The pre-draw pass a window gives its views before drawing (a TextView scrolls a centred single line into sight there); the launcher's window does it for a widget. */
	static void PreDraw( View view ) {
		view.getViewTreeObserver().dispatchOnPreDraw();
		if ( view instanceof ViewGroup )
			for ( int i = 0; i < ( (ViewGroup) view ).getChildCount(); i++ )
				PreDraw( ( (ViewGroup) view ).getChildAt( i ) );
	}

	static void Text( View view, String indent, PrintWriter w ) {
		if ( view.getVisibility() != View.VISIBLE )
			return;
		if ( view instanceof TextView && ( (TextView) view ).getText().length() > 0 )
			w.println( indent + ( (TextView) view ).getText() );
		if ( view instanceof ViewGroup )
			for ( int i = 0; i < ( (ViewGroup) view ).getChildCount(); i++ )
				Text( ( (ViewGroup) view ).getChildAt( i ), indent + " ", w );
	}

	static void Insert( Context context, JSONObject data ) throws Exception {
		for ( Iterator<String> uris = data.keys(); uris.hasNext(); ) {
			String uri = uris.next();
			JSONArray rows = data.getJSONArray( uri );
			for ( int i = 0; i < rows.length(); i++ ) {
				JSONObject row = rows.getJSONObject( i );
				ContentValues values = new ContentValues();
				for ( Iterator<String> columns = row.keys(); columns.hasNext(); ) {
					String column = columns.next();
					Object value = row.get( column );
					if ( value instanceof String && ( (String) value ).startsWith( "@date" ) ) {
						String[] date = ( (String) value ).substring( 5 ).split( " ", 2 );
						values.put( column, new SimpleDateFormat( date.length > 1 ? date[1] : "yyyy-MM-dd", Locale.US ).format( Time( "@day" + date[0] ) ) );
					}
					else if ( value instanceof String && ( (String) value ).startsWith( "@" ) )
						values.put( column, Time( (String) value ) );
					else if ( value instanceof Number )
						values.put( column, value instanceof Double ? (Double) value : ( (Number) value ).longValue() );
					else if ( value instanceof Boolean )
						values.put( column, (Boolean) value ? 1 : 0 );
					else
						values.put( column, String.valueOf( value ) );
				}
				context.getContentResolver().insert( Uri.parse( uri ), values );
			}
		}
	}

	static final Pattern TIME = Pattern.compile( "@(day|now)([+-]\\d+)?([mhd])?(?: (\\d\\d?):(\\d\\d))?" );

	/** "@day+1 10:00": tomorrow at 10:00; "@now-30m": half an hour ago ("@date+2 1990-MM-dd": that day in 1990, as text). */
	static long Time( String value ) {
		Matcher m = TIME.matcher( value );
		if ( !m.matches() )
			throw new IllegalArgumentException( value );
		Calendar c = Calendar.getInstance();
		int n = m.group( 2 ) == null ? 0 : Integer.parseInt( m.group( 2 ) );
		if ( m.group( 1 ).equals( "day" ) ) {
			c.add( Calendar.DAY_OF_MONTH, n );
			c.set( Calendar.HOUR_OF_DAY, m.group( 4 ) == null ? 0 : Integer.parseInt( m.group( 4 ) ) );
			c.set( Calendar.MINUTE, m.group( 5 ) == null ? 0 : Integer.parseInt( m.group( 5 ) ) );
			c.set( Calendar.SECOND, 0 );
			c.set( Calendar.MILLISECOND, 0 );
		} else
			c.add( "h".equals( m.group( 3 ) ) ? Calendar.HOUR_OF_DAY : "d".equals( m.group( 3 ) ) ? Calendar.DAY_OF_MONTH : Calendar.MINUTE, n );
		return c.getTimeInMillis();
	}

	static void Copy( Path from, Path to ) {
		try {
			Files.createDirectories( to.getParent() );
			Files.copy( from, to, StandardCopyOption.REPLACE_EXISTING );
		} catch ( Exception e ) {
			throw new IllegalStateException( e );
		}
	}
}
