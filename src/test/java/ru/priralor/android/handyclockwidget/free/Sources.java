package ru.priralor.android.handyclockwidget.free;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.priralor.android.handyclockwidget.free.webload.WebLoadAccountList;

import static org.robolectric.Shadows.shadowOf;

/** What the tests of the data sources share: files in the app's folder, a web server on this machine, a scroll widget's text. */
class Sources {
	/** Sets the app's preferences (Boolean, Integer or String values), as its settings screen stores them. */
	static void Prefs( Object... keysAndValues ) {
		android.content.SharedPreferences.Editor editor = Global.Prefs_2.edit();
		for ( int i = 0; i < keysAndValues.length; i += 2 )
			if ( keysAndValues[i + 1] instanceof Boolean )
				editor.putBoolean( (String) keysAndValues[i], (Boolean) keysAndValues[i + 1] );
			else if ( keysAndValues[i + 1] instanceof Integer )
				editor.putInt( (String) keysAndValues[i], (Integer) keysAndValues[i + 1] );
			else
				editor.putString( (String) keysAndValues[i], (String) keysAndValues[i + 1] );
		editor.commit();
		ru.priralor.android.handyclockwidget.free.Prefs.UpdateCache();
	}

	/** Starts the app (its launcher screen, which starts the service and the first update) and lets it settle. The web-load list of an
	 * earlier test's process (its folder gone) goes first. */
	static void StartApp() throws Exception {
		java.lang.reflect.Field webLoad = Global.class.getDeclaredField( "mWebLoadAccountList" );
		webLoad.setAccessible( true );
		webLoad.set( null, null );
		Robolectric.buildActivity( MainActivity.class ).setup();
		Settle();
	}

	/** Writes text to a file under the app's folder (Global.DirName). */
	static void Write( String path, String text ) throws IOException {
		File file = new File( Global.DirName, path );
		file.getParentFile().mkdirs();
		Files.write( file.toPath(), text.getBytes( StandardCharsets.UTF_8 ) );
	}

	/** Writes a web-load provider script whose url is the given server's, and the account list (account elements), then starts the app. */
	static void WebLoad( Server server, String provider, String script, String accounts ) throws Exception {
		Write( "webload/" + provider, "<provider url='" + server.Url() + "'>" + script + "</provider>" );
		Write( "webload/account_list.xml", "<root>" + accounts + "</root>" );
		StartApp();
	}

	/** Lets the app run until its event list is no longer updating. */
	static void Settle() throws InterruptedException {
		Start.StartServices();
		Start.Idle();
		for ( int i = 0; i < 20 && Global.EventList().IsUpdating; i++ )
			Start.Idle();
	}

	/** Refreshes a web-load account as a tap on it on the accounts screen does; returns it as the list holds it then. */
	static WebLoadAccountList.WebLoadAccount Refresh( long id ) throws Exception {
		Global.Context.startService( Global.GetWebLoadAccountList().GetUpdateStartAccountServiceIntent( id ) );
		Settle();
		return (WebLoadAccountList.WebLoadAccount) Global.GetWebLoadAccountList().AccountList.get( id );
	}

	/** The events of the app's event list that are of the given class. */
	static <T> List<T> Events( Class<T> type ) {
		List<T> result = new ArrayList<>();
		synchronized ( Global.EventList() ) {
			for ( Event event : Global.EventList().List )
				if ( type.isInstance( event ) )
					result.add( type.cast( event ) );
		}
		return result;
	}

	/** A web server on 127.0.0.1 (port of its own): each path answers the body put in Pages (404 without); it keeps each path's last query, body and headers. */
	static class Server implements AutoCloseable {
		final Map<String, String> Pages = new ConcurrentHashMap<>();
		final Map<String, String> Queries = new ConcurrentHashMap<>();
		final Map<String, String> Posts = new ConcurrentHashMap<>();
		final Map<String, Headers> Headers = new ConcurrentHashMap<>();
		final HttpServer mServer;

		Server() throws IOException {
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

	/** Places a scroll widget, lets the app draw it and returns the text of its rows as the launcher shows them. */
	static String ScrollWidgetText() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ShadowAppWidgetManager home = shadowOf( AppWidgetManager.getInstance( context ) );
		home.setAlwaysRecreateViewsDuringUpdate( true );
		int id = home.createWidget( WidgetEventListScroll.class, R.layout.widgetroot );
		Start.StartServices();
		Start.Idle();
		View view = home.getViewFor( id );
		Start.FillLists( context, view, Global.ScrollRemoteViewsFactory_2 );
		StringWriter text = new StringWriter();
		Start.Text( view, "", new PrintWriter( text ) );
		return text.toString();
	}
}
