package ru.priralor.android.handyclockwidget.free;

import android.app.Activity;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
		Context context = Steps.App();
		OUT.mkdirs();
		File files = new File( DIR, "handyclock" );
		if ( files.isDirectory() )
			try ( Stream<Path> paths = Files.walk( files.toPath() ) ) {
				paths.filter( Files::isRegularFile ).forEach( p -> Copy( p, new File( Global.DirName, files.toPath().relativize( p ).toString() ).toPath() ) );
			}
		File data = new File( DIR, "providers.json" );
		if ( data.isFile() )
			Steps.Insert( new String( Files.readAllBytes( data.toPath() ), StandardCharsets.UTF_8 ) );

		Activity main = Steps.StartApp();
		Write( "main", main.getWindow().getDecorView(), 0 );

		ShadowAppWidgetManager home = shadowOf( AppWidgetManager.getInstance( context ) );
		home.setAlwaysRecreateViewsDuringUpdate( true );
		List<Integer> widgets = new ArrayList<>();
		Map<Integer, Integer> widths = new HashMap<>();
		for ( ResolveInfo receiver : context.getPackageManager().queryBroadcastReceivers(
				new Intent( AppWidgetManager.ACTION_APPWIDGET_UPDATE ).setPackage( context.getPackageName() ), PackageManager.GET_META_DATA ) ) {
			int id = home.createWidget( Class.forName( receiver.activityInfo.name ).asSubclass( AppWidgetProvider.class ), R.layout.widgetroot );
			widgets.add( id );
			widths.put( id, MinWidth( context, receiver.activityInfo.metaData.getInt( AppWidgetManager.META_DATA_APPWIDGET_PROVIDER ) ) );
		}
		Steps.Settle();

		String tap = System.getProperty( "start.tap" );
		if ( tap != null ) {
			context.sendBroadcast( Widget.CreateWidgetActionIntent( tap ) );
			Steps.Settle();
		}
		String screen = System.getProperty( "start.screen" );
		if ( screen != null ) {
			Intent intent = new Intent( context, Class.forName( screen ) );
			for ( String extra : System.getProperty( "start.extras", "" ).split( "," ) )
				if ( extra.contains( "=" ) )
					intent.putExtra( extra.substring( 0, extra.indexOf( '=' ) ), extra.substring( extra.indexOf( '=' ) + 1 ) );
			Activity activity = Robolectric.buildActivity( Class.forName( screen ).asSubclass( Activity.class ), intent ).setup().get();
			Steps.Settle();
			Write( "screen-" + activity.getClass().getSimpleName(), activity.getWindow().getDecorView(), 0 );
		}

		for ( int id : widgets ) {
			View view = home.getViewFor( id );
			Steps.FillLists( view, home.getAppWidgetProviderFor( id ) instanceof WidgetEventListScroll ? Global.ScrollRemoteViewsFactory_2 : Global.ScrollRemoteViewsFactoryWithTime );
			Write( "widget-" + home.getAppWidgetProviderFor( id ).getClass().getSimpleName(), view, widths.get( id ) );
		}
		try ( PrintWriter w = new PrintWriter( new File( OUT, "notifications.txt" ), "UTF-8" ) ) {
			for ( Notification n : Steps.Notifications().getAllNotifications() )
				w.println( n.extras.getCharSequence( Notification.EXTRA_TITLE ) + " | " + n.extras.getCharSequence( Notification.EXTRA_TEXT ) );
		}
	}

	/** The width a launcher gives a widget: the minWidth of its appwidget-provider info. */
	private static int MinWidth( Context context, int info ) throws Exception {
		try ( XmlResourceParser parser = context.getResources().getXml( info ) ) {
			while ( parser.next() != XmlResourceParser.START_TAG ) { }
			String dp = parser.getAttributeValue( "http://schemas.android.com/apk/res/android", "minWidth" );
			return (int) ( Float.parseFloat( dp.replaceAll( "[a-z]", "" ) ) * context.getResources().getDisplayMetrics().density );
		}
	}

	/** A screen keeps the size the window gave it; a widget takes its width and the height its content needs. */
	private static void Write( String name, View view, int width ) throws Exception {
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
	private static void PreDraw( View view ) {
		view.getViewTreeObserver().dispatchOnPreDraw();
		if ( view instanceof ViewGroup )
			for ( int i = 0; i < ( (ViewGroup) view ).getChildCount(); i++ )
				PreDraw( ( (ViewGroup) view ).getChildAt( i ) );
	}

	private static void Text( View view, String indent, PrintWriter w ) {
		if ( view.getVisibility() != View.VISIBLE )
			return;
		if ( view instanceof TextView && ( (TextView) view ).getText().length() > 0 )
			w.println( indent + ( (TextView) view ).getText() );
		if ( view instanceof ViewGroup )
			for ( int i = 0; i < ( (ViewGroup) view ).getChildCount(); i++ )
				Text( ( (ViewGroup) view ).getChildAt( i ), indent + " ", w );
	}

	private static void Copy( Path from, Path to ) {
		try {
			Files.createDirectories( to.getParent() );
			Files.copy( from, to, StandardCopyOption.REPLACE_EXISTING );
		} catch ( Exception e ) {
			throw new IllegalStateException( e );
		}
	}
}
