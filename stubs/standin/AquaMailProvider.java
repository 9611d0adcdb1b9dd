// Stands in for the unread-mail content provider of the AquaMail app (authority
// org.kman.AquaMail.unread, as the app's AquaMail class names it): the unread messages at
// "messages" (and "messages/id"), date in ms. The calls MESSAGE_ACTION_MARK_READ and
// MESSAGE_ACTION_DELETE with arg = a message's _id take it out of the unread messages.
package standin;

import android.net.Uri;
import android.os.Bundle;

import java.util.List;

public class AquaMailProvider extends StandInProvider {
	static final Uri MESSAGES_URI = Uri.parse( "content://org.kman.AquaMail.unread/messages" );

	@Override
	String[] Schema() {
		return new String[] { "CREATE TABLE messages ( _id INTEGER PRIMARY KEY, sender TEXT, subject TEXT, date INTEGER, body TEXT )" };
	}

	@Override
	String[] Target( Uri uri ) {
		List<String> s = uri.getPathSegments();
		return s.size() > 0 && s.get( 0 ).equals( "messages" ) ? Row( "messages", "_id", s ) : null;
	}

	@Override
	public Bundle call( String method, String arg, Bundle extras ) {
		if ( method.equals( "MESSAGE_ACTION_MARK_READ" ) || method.equals( "MESSAGE_ACTION_DELETE" ) )
			delete( Uri.withAppendedPath( MESSAGES_URI, arg ), null, null );
		return null;
	}
}
