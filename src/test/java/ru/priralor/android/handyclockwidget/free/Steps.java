package ru.priralor.android.handyclockwidget.free;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.Spinner;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.priralor.android.handyclockwidget.free.webload.WebLoadAccountList;
import ru.priralor.android.handyclockwidget.free.webload.WebLoadAccountListActivity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The steps a test takes on the app and the phone around it: rows in the providers, settings, the
 * app's start, its work run until it is quiet, placed widgets, web-load accounts and a web server,
 * and what the app holds then.
 */
final class Steps {
	static Application App() {
		return RuntimeEnvironment.getApplication();
	}

	/** Settings as the settings screen stores them: key, value, ... (Boolean, Integer, Long, or text). */
	static void Prefs( Object... keysAndValues ) {
		SharedPreferences.Editor editor = Global.Prefs_2.edit();
		for ( int i = 0; i < keysAndValues.length; i += 2 ) {
			String key = (String) keysAndValues[i];
			Object value = keysAndValues[i + 1];
			if ( value instanceof Boolean )
				editor.putBoolean( key, (Boolean) value );
			else if ( value instanceof Integer )
				editor.putInt( key, (Integer) value );
			else if ( value instanceof Long )
				editor.putLong( key, (Long) value );
			else
				editor.putString( key, String.valueOf( value ) );
		}
		editor.commit();
		Prefs.UpdateCache();
	}

	/**
	 * Rows into the providers as the other apps write them: { 'content://uri': [ { column: value } ] };
	 * "@day+1 10:00" and "@now-30m" become times in milliseconds (Time), "@date+2 1990-MM-dd" that day as text.
	 */
	static void Insert( String json ) throws Exception {
		JSONObject data = new JSONObject( json );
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
					} else if ( value instanceof String && ( (String) value ).startsWith( "@" ) )
						values.put( column, Time( (String) value ) );
					else if ( value instanceof Number )
						values.put( column, value instanceof Double ? (Double) value : ( (Number) value ).longValue() );
					else if ( value instanceof Boolean )
						values.put( column, (Boolean) value ? 1 : 0 );
					else
						values.put( column, String.valueOf( value ) );
				}
				App().getContentResolver().insert( Uri.parse( uri ), values );
			}
		}
	}

	/** Rows (each a Row) into one provider uri. */
	static void Insert( String uri, String... rows ) throws Exception {
		Insert( "{'" + uri + "': [" + String.join( ",", rows ) + "]}" );
	}

	/** A row: column, value, ... */
	static String Row( Object... columnsAndValues ) throws Exception {
		JSONObject row = new JSONObject();
		for ( int i = 0; i < columnsAndValues.length; i += 2 )
			row.put( (String) columnsAndValues[i], columnsAndValues[i + 1] );
		return row.toString();
	}

	static final Pattern TIME = Pattern.compile( "@(day|now)([+-]\\d+)?([mhd])?(?: (\\d\\d?):(\\d\\d))?" );

	/** "@day+1 10:00": tomorrow at 10:00; "@now-30m": half an hour ago; by the app's clock (DateTime.Now, which a test may pin). */
	static long Time( String value ) {
		Matcher m = TIME.matcher( value );
		if ( !m.matches() )
			throw new IllegalArgumentException( value );
		Calendar c = DateTime.Now();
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

	/** Pins the app's clock (DateTime.SetCurrentDateTime) at this time of today, for a test whose data hangs on the time of day. */
	static void Clock( int hour, int minute ) {
		Calendar today = Calendar.getInstance();
		DateTime.SetCurrentDateTime( today.get( Calendar.YEAR ), today.get( Calendar.MONTH ) + 1, today.get( Calendar.DAY_OF_MONTH ), hour, minute, 0 );
	}

	/**
	 * Starts the services the app asked the system to start (a start of the running MainService reaches that
	 * instance, as on a phone) and lets an IntentService do its work; returns whether any was started.
	 */
	static boolean StartServices() throws InterruptedException {
		boolean started = false;
		Intent intent;
		while ( ( intent = shadowOf( App() ).getNextStartedService() ) != null ) {
			started = true;
			if ( MainService.Instance != null && MainService.class.getName().equals( intent.getComponent().getClassName() ) ) {
				MainService.Instance.onStartCommand( intent, 0, 2 );
				continue;
			}
			Class<? extends Service> type;
			try {
				type = Class.forName( intent.getComponent().getClassName() ).asSubclass( Service.class );
			} catch ( ClassNotFoundException e ) {
				throw new IllegalStateException( e );
			}
			Service service = Robolectric.buildService( type, intent ).create().startCommand( 0, 1 ).get();
			if ( service instanceof IntentService ) {
				CountDownLatch done = new CountDownLatch( 1 );
				new Handler( ReflectionHelpers.<Looper>getField( service, "mServiceLooper" ) ).post( done::countDown );
				assertTrue( type.getSimpleName(), done.await( 60, TimeUnit.SECONDS ) );
			}
		}
		return started;
	}

	/**
	 * Lets the app run until it is quiet: its main thread's work done (the clock moving on a second a round), the
	 * services it asked for started, the calendar writer's queue written, no update running and no redraw or balance
	 * read waiting. Those two wait for a quiet spell on the wall clock (ScheduledUpdate), so a round that finds them
	 * waiting lets that spell pass.
	 */
	static void Settle() throws InterruptedException {
		for ( int round = 0; ; round++ ) {
			assertTrue( "the app keeps busy", round < 200 );
			ShadowLooper.idleMainLooper( 1, TimeUnit.SECONDS );
			boolean busy = StartServices();
			busy |= Phone.AwaitWriter();
			boolean waiting = Global.EventList().mScheduledUpdate.IsUpdateScheduled() || Global.Store.WSBalanceByList.mIsBalanceUpdateSheduled;
			if ( !busy && !waiting && !Global.EventList().IsUpdating )
				return;
			if ( waiting )
				Thread.sleep( ScheduledUpdate.Companion.getThresholdInMs() + 10 );
		}
	}

	/** Waits for work the app does on threads of its own (which Settle does not see) to meet the condition. */
	static void WaitFor( BooleanSupplier condition ) throws InterruptedException {
		Settle();
		for ( int i = 0; i < 500 && !condition.getAsBoolean(); i++ ) {
			Thread.sleep( 10 );
			Settle();
		}
		assertTrue( condition.getAsBoolean() );
	}

	/** The service starts as a widget (or the boot) starts it, and makes its first update. */
	static void StartService() throws InterruptedException {
		MainService.CheckStarted();
		Settle();
	}

	/** The user opens the app: its launcher screen, which starts the service and its first update. */
	static Activity StartApp() throws InterruptedException {
		Activity main = Robolectric.buildActivity( MainActivity.class ).setup().get();
		Settle();
		return main;
	}

	/** A broadcast (a widget's tap, a notice of the system) reaches the app, which answers it. */
	static void Send( Intent intent ) throws InterruptedException {
		App().sendBroadcast( intent );
		Settle();
	}

	/** A full update of the event list, as the user's "update" command makes. */
	static void Update() throws InterruptedException {
		EventList.Update( R.string.userCommand );
		Settle();
	}

	/** The held events of a class (removed ones left out), in list order. */
	static <T> List<T> Events( Class<T> type ) {
		List<T> result = new ArrayList<>();
		synchronized ( Global.EventList() ) {
			for ( Event event : Global.EventList().List )
				if ( type.isInstance( event ) && Global.EventList().IsInList( event ) )
					result.add( type.cast( event ) );
		}
		return result;
	}

	/** The first held event whose caption contains the text, or null. */
	static Event Event( String caption ) {
		for ( Event event : Events( Event.class ) )
			if ( event.GetEventCaption( false, false, false ).contains( caption ) )
				return event;
		return null;
	}

	/** The rows of a provider that match the selection with its arguments (null: all), each as its columns' values joined by "|". */
	static List<String> Rows( String uri, String selection, String[] args, String... columns ) {
		List<String> result = new ArrayList<>();
		try ( Cursor c = App().getContentResolver().query( Uri.parse( uri ), columns, selection, args, null ) ) {
			while ( c.moveToNext() ) {
				StringBuilder row = new StringBuilder();
				for ( int i = 0; i < columns.length; i++ )
					row.append( i > 0 ? "|" : "" ).append( c.getString( c.getColumnIndexOrThrow( columns[i] ) ) );
				result.add( row.toString() );
			}
		}
		return result;
	}

	/** The last start of this service the app asked for, of those not yet taken (null: none). */
	static Intent Started( Class<?> service ) {
		Intent result = null, intent;
		while ( ( intent = shadowOf( App() ).getNextStartedService() ) != null )
			if ( intent.getComponent().getClassName().equals( service.getName() ) )
				result = intent;
		return result;
	}

	static ShadowNotificationManager Notifications() {
		return shadowOf( (NotificationManager) App().getSystemService( Context.NOTIFICATION_SERVICE ) );
	}

	/** Places widgets of these providers on the home screen and lets the app draw them. */
	static void Place( Class<?>... providers ) throws InterruptedException {
		ShadowAppWidgetManager home = shadowOf( AppWidgetManager.getInstance( App() ) );
		home.setAlwaysRecreateViewsDuringUpdate( true );
		for ( Class<?> provider : providers )
			home.createWidget( provider.asSubclass( AppWidgetProvider.class ), R.layout.widgetroot );
		Settle();
	}

	/** What the (last) placed widget of this provider shows now. */
	static View Widget( Class<?> provider ) {
		AppWidgetManager manager = AppWidgetManager.getInstance( App() );
		int[] ids = manager.getAppWidgetIds( new ComponentName( App(), provider ) );
		return shadowOf( manager ).getViewFor( ids[ids.length - 1] );
	}

	/** The launcher's part for a collection widget: its list's rows come from the app's RemoteViewsFactory. */
	static void FillLists( View view, RemoteViewsService.RemoteViewsFactory factory ) {
		if ( view instanceof ListView ) {
			ViewGroup parent = (ViewGroup) view.getParent();
			LinearLayout rows = new LinearLayout( App() );
			rows.setOrientation( LinearLayout.VERTICAL );
			factory.onDataSetChanged();
			for ( int i = 0; i < factory.getCount(); i++ ) {
				RemoteViews row = factory.getViewAt( i );
				if ( row != null )
					rows.addView( row.apply( App(), rows ) );
			}
			parent.addView( rows, parent.indexOfChild( view ), view.getLayoutParams() );
			parent.removeView( view );
		} else if ( view instanceof ViewGroup )
			for ( int i = ( (ViewGroup) view ).getChildCount() - 1; i >= 0; i-- )
				FillLists( ( (ViewGroup) view ).getChildAt( i ), factory );
	}

	/** Places a scrolling event-list widget and returns the text of its rows as the launcher shows them. */
	static String ScrollWidgetText() throws InterruptedException {
		Place( WidgetEventListScroll.class );
		View view = Widget( WidgetEventListScroll.class );
		FillLists( view, Global.ScrollRemoteViewsFactory_2 );
		return Views.Text( view );
	}

	/** Writes text to a file under the app's folder (Global.DirName). */
	static void Write( String path, String text ) throws Exception {
		File file = new File( Global.DirName, path );
		file.getParentFile().mkdirs();
		Files.write( file.toPath(), text.getBytes( StandardCharsets.UTF_8 ) );
	}

	/** A web-load provider script whose url is the server's, and the account list (account elements); then the app starts. */
	static void WebLoad( Server server, String provider, String script, String accounts ) throws Exception {
		Write( "webload/" + provider, "<provider url='" + server.Url() + "'>" + script + "</provider>" );
		Write( "webload/account_list.xml", "<root>" + accounts + "</root>" );
		StartApp();
	}

	/** Refreshes a web-load account as a tap on it on the accounts screen does; returns it as the list holds it then. */
	static WebLoadAccountList.WebLoadAccount Refresh( long id ) throws Exception {
		App().startService( Global.GetWebLoadAccountList().GetUpdateStartAccountServiceIntent( id ) );
		Settle();
		return (WebLoadAccountList.WebLoadAccount) Global.GetWebLoadAccountList().AccountList.get( id );
	}

	/** A web-load account as the accounts screen and its refresh leave it: in account_list.xml, its balance in its own preferences file. */
	static void WebLoadAccount( long id, String name, String provider, String balanceId, String balanceName, String value ) throws Exception {
		File list = new File( Global.DirName, "webload/account_list.xml" );
		String xml = list.isFile() ? new String( Files.readAllBytes( list.toPath() ), StandardCharsets.UTF_8 ).replace( "</root>", "" ) : "<root>";
		Write( "webload/account_list.xml", xml + "<account name=\"" + name + "\" provider=\"" + provider + "\" UpdateFreq=\"3\" id=\"" + id + "\"></account></root>" );
		String sep = "***|||***";
		App().getSharedPreferences( "{" + provider + "}" + id, 0 ).edit()
				.putString( "BALANCE_" + balanceName, balanceId + sep + value + sep + "RUB" + sep + balanceName + sep + "0" ).putInt( "UpdateStatus", 1 ).commit();
		Global.GetWebLoadAccountList().ReadAccountList( AbsBalanceList.All.Yes, AbsBalanceList.UpdateWidget.No );
	}

	/** The web-load accounts screen, opened; its list of accounts. */
	static ListView AccountsScreen() {
		return Robolectric.buildActivity( WebLoadAccountListActivity.class ).setup().get().findViewById( R.id.list_view );
	}

	/** account_list.xml as the app saved it. */
	static String AccountListFile() throws Exception {
		return new String( Files.readAllBytes( Global.GetWebLoadAccountList().getMFile().toPath() ), StandardCharsets.UTF_8 );
	}

	/** The long tap on the accounts screen's row at this position, and the item (a string id) chosen in its menu. */
	static void LongTap( ListView list, int position, int item ) {
		list.getOnItemLongClickListener().onItemLongClick( list, list.getAdapter().getView( position, null, list ), position, 0 );
		Views.Item( ShadowAlertDialog.getLatestAlertDialog(), Global.String( item ) );
	}

	/**
	 * Fills the accounts screen's account dialog shown last, as the user does: the provider chosen (null: as it is), then the
	 * texts of its fields in order (name, update period, login, password, the provider's preferences; null: as it is); OK.
	 */
	static void AccountDialog( String provider, String... texts ) throws InterruptedException {
		if ( provider != null ) {
			Spinner providers = Views.All( Views.Dialog(), Spinner.class ).get( 0 );
			for ( int i = 0; i < providers.getCount(); i++ )
				if ( provider.equals( providers.getItemAtPosition( i ) ) )
					providers.setSelection( i );
			ShadowLooper.idleMainLooper();
		}
		List<EditText> fields = Views.All( Views.Dialog(), EditText.class );
		for ( int i = 0; i < texts.length; i++ )
			if ( texts[i] != null )
				fields.get( i ).setText( texts[i] );
		Views.Ok();
		Settle();
	}

	/** A web server on 127.0.0.1 (a port of its own): each path answers the body put in Pages (404 without); it keeps each path's last query, body and headers. */
	static class Server implements AutoCloseable {
		final Map<String, String> Pages = new ConcurrentHashMap<>();
		final Map<String, String> Queries = new ConcurrentHashMap<>();
		final Map<String, String> Posts = new ConcurrentHashMap<>();
		final Map<String, Headers> Headers = new ConcurrentHashMap<>();
		final HttpServer mServer;

		Server() throws Exception {
			mServer = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
			mServer.createContext( "/", exchange -> {
				String path = exchange.getRequestURI().getPath();
				String post = new String( exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8 );
				if ( !post.isEmpty() )
					Posts.put( path, post );
				if ( exchange.getRequestURI().getRawQuery() != null )
					Queries.put( path, exchange.getRequestURI().getRawQuery() );
				Headers.put( path, exchange.getRequestHeaders() );
				String body = Pages.get( path );
				byte[] bytes = body == null ? new byte[0] : body.getBytes( StandardCharsets.UTF_8 );
				exchange.sendResponseHeaders( body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length );
				try ( OutputStream out = exchange.getResponseBody() ) {
					out.write( bytes );
				}
			} );
			mServer.start();
		}

		String Url() {
			return "http://127.0.0.1:" + mServer.getAddress().getPort();
		}

		@Override
		public void close() {
			mServer.stop( 0 );
		}
	}
}
