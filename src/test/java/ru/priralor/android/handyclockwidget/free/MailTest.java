package ru.priralor.android.handyclockwidget.free;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MailTest {
	static final String MESSAGES = "content://org.kman.AquaMail.unread/messages";

	static List<String> Mail() {
		List<String> result = new ArrayList<>();
		synchronized ( Global.WSAquaMail.List ) {
			for ( AquaMail.MailItem item : Global.WSAquaMail.List )
				result.add( item.Sender + ": " + item.Subject );
		}
		return result;
	}

	/** AquaMail's unread mail is listed newest first, shown in the scrolling widget, and follows the app's changes; marking one read or deleting it is asked of the app and drops it. */
	@Test
	public void unreadMail() throws Exception {
		Steps.Prefs( "eventListWidgetShowAquaMail", true );
		Steps.Insert( "{'" + MESSAGES + "': [ { 'sender': 'Ann', 'subject': 'Lunch', 'date': '@now-60m', 'body': 'At noon?' },"
				+ " { 'sender': 'Bob', 'subject': 'Report', 'date': '@now-10m', 'body': 'Attached' } ] }" );
		Steps.StartService();
		assertEquals( Arrays.asList( "Bob: Report", "Ann: Lunch" ), Mail() );
		String widget = Steps.ScrollWidgetText();
		assertTrue( widget, widget.contains( "Bob" ) && widget.contains( "Report" ) && widget.contains( "Attached" ) );

		Steps.Insert( "{'" + MESSAGES + "': [ { 'sender': 'Cid', 'subject': 'News', 'date': '@now', 'body': 'Hi' } ] }" );
		Steps.Settle();
		assertEquals( Arrays.asList( "Cid: News", "Bob: Report", "Ann: Lunch" ), Mail() );

		Global.WSAquaMail.DoAction( Global.WSAquaMail.List.get( 0 ).CreateIntent( "CloseMail" ).getExtras(), "MESSAGE_ACTION_MARK_READ" );
		Global.WSAquaMail.DoAction( Global.WSAquaMail.List.get( 1 ).CreateIntent( "DeleteMail" ).getExtras(), "MESSAGE_ACTION_DELETE" );
		Steps.Settle();
		assertEquals( Arrays.asList( "Bob: Report" ), Mail() );
		assertEquals( Arrays.asList( "Bob" ), Steps.Rows( MESSAGES, null, null, "sender" ) );
	}
}
