package ru.priralor.android.handyclockwidget.free;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
	/** A contact with a name and one dated row (Event TYPE 3 birthday, 1 anniversary, 0 custom with its label); returns the row's id. */
	static long Contact( String given, String family, String date, int type, String label ) {
		android.content.ContentResolver resolver = Steps.App().getContentResolver();
		ContentValues v = new ContentValues();
		v.put( "account_type", "LOCAL" );
		long raw = ContentUris.parseId( resolver.insert( Uri.parse( "content://com.android.contacts/raw_contacts" ), v ) );
		v = new ContentValues();
		v.put( "raw_contact_id", raw );
		v.put( "mimetype", ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE );
		v.put( "data2", given );
		v.put( "data3", family );
		resolver.insert( ContactsContract.Data.CONTENT_URI, v );
		v = new ContentValues();
		v.put( "raw_contact_id", raw );
		v.put( "mimetype", ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE );
		v.put( "data1", date );
		v.put( "data2", type );
		v.put( "data3", label );
		return ContentUris.parseId( resolver.insert( ContactsContract.Data.CONTENT_URI, v ) );
	}

	/** "days caption" of each held contact event. */
	static List<String> Held() {
		List<String> result = new ArrayList<>();
		for ( ContactEvent e : Steps.Events( ContactEvent.class ) )
			result.add( e.GetDaysTo() + " " + e.GetEventCaption( true, false, false ) );
		return result;
	}

	static String Birthday( String name, int age ) {
		return Global.String( R.string.birthdayType ) + ": " + name + " (" + age + ")";
	}

	/** Birthdays of the phone's contacts reach the event list with the age reached. */
	@Test
	public void birthdayFromContacts() throws Exception {
		LocalDate in2 = LocalDate.now().plusDays( 2 );
		Contact( "Anna", "Smith", "1990" + in2.toString().substring( 4 ), 3, null );
		Steps.StartService();
		assertEquals( Arrays.asList( "2 " + Birthday( "Smith Anna", in2.getYear() - 1990 ) ), Held() );
	}

	/** The next date and the age across the year's end, a date passed a few days ago, date forms, a date without a year, other types; a date of no known form is not listed. */
	@Test
	public void nextDateAndAge() throws Exception {
		DateTime.SetCurrentDateTime( 2026, 12, 30, 10, 0, 0 );
		Contact( "Ann", "New", "1990-01-02", 3, null );
		Contact( "Bob", "Past", "27.12.1980", 3, null );
		Contact( "Cid", "Gone", "1970-12-15", 3, null );
		Contact( "Dan", "Noyear", "--12-31", 3, null );
		Contact( "Eve", "Compact", "19850101T000000", 3, null );
		Contact( "Fay", "Wed", "2016-01-01", 1, null );
		Contact( "Gil", "Own", "2020-12-31", 0, "Graduation" );
		Contact( "Hal", "Slash", "14/03/1985", 3, null );
		Steps.StartService();
		assertEquals( Arrays.asList( "-3 " + Birthday( "Past Bob", 46 ),
				"1 " + Global.String( R.string.birthdayType ) + ": Noyear Dan",
				"1 Graduation: Own Gil (6)",
				"2 " + Birthday( "Compact Eve", 42 ),
				"2 " + Global.String( R.string.anniversaryType ) + ": Wed Fay (11)",
				"3 " + Birthday( "New Ann", 37 ) ), Held() );
	}

	/** One row per name, type and date when asked; a label set in the context menu is written to the contact and shown. */
	@Test
	public void distinctAndLabel() throws Exception {
		String date = LocalDate.now().plusDays( 1 ).toString().substring( 5 );
		long id = Contact( "Ann", "Twin", "1990-" + date, 3, null );
		Contact( "Ann", "Twin", "1990-" + date, 3, null );
		Steps.Prefs( "eventListWidgetContactDistinct", true );
		Steps.StartService();
		assertEquals( 1, Held().size() );

		Intent intent = new Intent( Steps.App(), ContextMenu.class );
		Steps.Events( ContactEvent.class ).get( 0 ).SetupIntent( intent );
		View menu = Robolectric.buildActivity( ContextMenu.class, intent ).setup().get().getWindow().getDecorView();
		Views.Find( menu, Global.String( R.string.setContactEventLabel ) ).performClick();
		Views.<EditText>Find( ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), Global.String( R.string.birthdayType ) ).setText( "Name day" );
		ShadowAlertDialog.getLatestAlertDialog().getButton( android.content.DialogInterface.BUTTON_POSITIVE ).performClick();
		Steps.Settle();
		assertTrue( Steps.Rows( ContactsContract.Data.CONTENT_URI.toString(), "_id = ?", new String[]{ String.valueOf( id ) }, "data3" ).contains( "Name day" ) );
		Steps.Prefs( "eventListWidgetContactDistinct", false );
		Steps.Update();
		int age = LocalDate.now().plusDays( 1 ).getYear() - 1990;
		assertEquals( Arrays.asList( "1 Name day: Twin Ann (" + age + ")", "1 " + Birthday( "Twin Ann", age ) ), Held() );
	}

	/** Name days (Czech list): today's name is an event of today only. */
	@Test
	public void nameDays() throws Exception {
		Steps.Prefs( "eventListWidgetShowNameDayEvents", true );
		DateTime.SetCurrentDateTime( 2027, 1, 2, 10, 0, 0 );
		Steps.StartService();
		List<String> held = new ArrayList<>();
		for ( NameDayEvent e : Steps.Events( NameDayEvent.class ) )
			held.add( e.GetDaysTo() + " " + e.GetEventCaption( true, false, false ) + " " + e.IsVisibleInWidget() );
		assertEquals( Arrays.asList( "0 " + Global.String( R.string.nameDay ) + ": Karina true" ), held );
		DateTime.SetCurrentDateTime( 2027, 1, 3, 10, 0, 0 );
		Steps.Update();
		assertEquals( 0, Steps.Events( NameDayEvent.class ).size() );
	}
}
