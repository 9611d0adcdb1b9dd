/*
 * Robolectric tests of web-load accounts: provider scripts in the webload folder run against a
 * local test server. The tests check the requests the scripts send and the balances, plan, events
 * and images they produce, how a failed run is handled, and the account dialog's add, edit, copy
 * and remove actions. Most tests write a script and an account list through Setup or
 * Steps.WebLoad, then refresh by account id. The server keeps, for each path, the query, POST body
 * and headers it was sent, so the tests can check what a script sent.
 */
package ru.priralor.android.handyclockwidget.free;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import ru.priralor.android.handyclockwidget.free.webload.WebLoadAccountList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebLoadTest {
	Steps.Server mServer;

	@Before
	public void setUp() throws Exception {
		mServer = new Steps.Server();
	}

	@After
	public void tearDown() {
		mServer.close();
	}

	void Setup( String script ) throws Exception {
		// Writes bank.xml around the script and one account with login me and password pw. The
		// account has no id here, so refreshes find it through Account.
		Steps.WebLoad( mServer, "bank.xml", script, "<account name='My bank' provider='bank.xml' login='me' password='pw' UpdateFreq='3'/>" );
	}

	static WebLoadAccountList.WebLoadAccount Refresh() throws Exception {
		// Refreshes the first account of the ordered list and returns it, so it only suits tests
		// with a single account.
		return Steps.Refresh( Account().ID );
	}

	static WebLoadAccountList.WebLoadAccount Account() {
		return Global.GetWebLoadAccountList().getOrderedList().get( 0 );
	}

	/** An account whose script lies in the webload folder is listed on the accounts screen; a tap runs it against the server, and its balances reach the account list and the scroll widget. */
	@Test
	public void accountRunsAndShowsBalances() throws Exception {
		mServer.Pages.put( "/account", "{\"balance\": \"123.45\", \"plan\": \"Basic\"}" );
		Setup( "<request url='${provider.url}/account?user=${account.login}'><json>"
				+ "<balance name='Balance' value='${json.balance}' units='р'/><plan value='${json.plan}'/></json></request>" );
		ListView list = Steps.AccountsScreen();
		assertEquals( 1, list.getAdapter().getCount() );
		assertEquals( "My bank", ( (TextView) list.getAdapter().getView( 0, null, list ).findViewById( R.id.text_name ) ).getText().toString() );
		// Tapping the row runs the account's script, and Settle lets that work finish before the
		// server's record is read.
		list.performItemClick( list.getAdapter().getView( 0, null, list ), 0, 0 );
		Steps.Settle();
		assertEquals( "user=me", mServer.Queries.get( "/account" ) );
		assertEquals( 123.45, Account().GetBalanceByID( "Balance" ).Value, 0.001 );
		assertEquals( "Basic", Account().Plan );
		String widget = Steps.ScrollWidgetText();
		// 123.45 appears in the widget as "123р", with its units appended.
		assertTrue( widget, widget.contains( "My bank" ) && widget.contains( "123р" ) );
	}

	/** request (param, header), search (regex group, start/end), var (date, function, addtovalue), json, jsonarray, foreach, table, for and else, each as its script uses it. */
	@Test
	public void scriptActions() throws Exception {
		mServer.Pages.put( "/login", "<html><b>Token: abc123</b></html>" );
		mServer.Pages.put( "/data", "{\"items\":[{\"name\":\"Minutes\",\"value\":\"50\"},{\"name\":\"SMS\",\"value\":\"7\"}],\"info\":{\"tariff\":\"Max\"},\"dates\":[\"01.05.2031\"]}" );
		mServer.Pages.put( "/table", "<table><tr><td>Internet</td><td>2048</td></tr>\n<tr><td>Bonus</td><td>12,5</td></tr></table>" );
		// The first request posts the login as a form parameter and sends an X-App header. Its
		// page gives the token by regex group 1 and the Bold text between the start and end
		// markers. Because "Missing" never matches, the else branch runs. The later requests use
		// json, jsonarray, foreach and table, and a for loop builds a var.
		Setup( "<request url='${provider.url}/login'><param name='user' value='${account.login}'/><header name='X-App' value='hc'/>"
				+ "<search regex='Token: (\\w+)' group='1' var='token'/>"
				+ "<search start='&lt;b&gt;' end='&lt;/b&gt;'><balance name='Bold' type='text'/></search>"
				+ "<search regex='Missing (\\d+)'><balance name='Never' value='1'/><else><balance name='Fallback' type='text' value='none'/></else></search></request>"
				+ "<var name='from' date='month_start' format='yyyy-MM-dd'/><var name='n' value='40' function='add_int,2'/>"
				+ "<request url='${provider.url}/data?token=${var.token}&amp;from=${var.from}&amp;n=${var.n}'><json>"
				+ "<jsonarray name='items'><foreach><balance name='${json.name}' value='${json.value}'/></foreach></jsonarray>"
				+ "<json name='info'><plan value='${json.tariff}'/></json>"
				+ "<jsonarray name='dates'><balance name='Due' type='text' value='${json_array_item.1}'/></jsonarray></json></request>"
				+ "<request url='${provider.url}/table'><table><foreach>"
				+ "<search value='${result.1}' regex='&lt;td&gt;(.*?)&lt;/td&gt;' group='1' var='cell'/>"
				+ "<balance name='${var.cell}' value='${result.2}' encode='htmlRemove'/></foreach></table></request>"
				+ "<for start='1' end='2'><var name='list' value='x${for.i}' addtovalue='true'/></for><balance name='For' type='text' value='${var.list}'/>" );
		// An empty error message means every action ran without error.
		WebLoadAccountList.WebLoadAccount account = Refresh();
		assertEquals( "", account.mErrorMessage );
		// The param travels in the POST body, followed by "&".
		assertEquals( "user=me&", mServer.Posts.get( "/login" ) );
		assertEquals( "hc", mServer.Headers.get( "/login" ).getFirst( "X-App" ) );
		// Builds the first day of the current month, the date that month_start is expected to
		// give.
		Calendar from = Calendar.getInstance();
		from.set( Calendar.DAY_OF_MONTH, 1 );
		// n is 40 plus 2 from add_int,2, and the token found on the login page is passed on.
		assertEquals( "token=abc123&from=" + new SimpleDateFormat( "yyyy-MM-dd", Locale.US ).format( from.getTime() ) + "&n=42", mServer.Queries.get( "/data" ) );
		// The found text keeps the start marker but not the end marker.
		assertEquals( "<b>Token: abc123", account.GetBalanceByID( "Bold" ).TextValue );
		assertEquals( null, account.GetBalanceByID( "Never" ) );
		assertEquals( "none", account.GetBalanceByID( "Fallback" ).TextValue );
		assertEquals( 50, account.GetBalanceByID( "Minutes" ).Value, 0 );
		assertEquals( 7, account.GetBalanceByID( "SMS" ).Value, 0 );
		assertEquals( "Max", account.Plan );
		// json_array_item.1 is the array's first element.
		assertEquals( "01.05.2031", account.GetBalanceByID( "Due" ).TextValue );
		assertEquals( 2048, account.GetBalanceByID( "Internet" ).Value, 0 );
		// The first cell of each row gives the name through its regex. The second cell gives the
		// value with the HTML removed, and "12,5" with a comma reads as 12.5.
		assertEquals( 12.5, account.GetBalanceByID( "Bonus" ).Value, 0 );
		// The loop runs for i = 1 and 2, appending x1 and then x2 to the same var.
		assertEquals( "x1x2", account.GetBalanceByID( "For" ).TextValue );
	}

	/** A date balance becomes an event at its time of day; an image balance is downloaded into the images folder. */
	@Test
	public void dateEventsAndImages() throws Exception {
		mServer.Pages.put( "/logo.png", "PNGDATA" );
		// Tomorrow at 14:30, written in the balance's own format.
		String tomorrow = new SimpleDateFormat( "yyyy-MM-dd", Locale.US ).format( Steps.Time( "@day+1" ) ) + " 14:30";
		Setup( "<balance name='Meeting' type='date' format='yyyy-MM-dd HH:mm' value='" + tomorrow + "'/>"
				+ "<balance name='Logo' type='image' value='${provider.url}/logo.png'/>" );
		Refresh();
		Event event = Steps.Events( WebLoadAccountList.WebLoadEvent.class ).get( 0 );
		assertEquals( tomorrow, new SimpleDateFormat( "yyyy-MM-dd HH:mm", Locale.US ).format( event.EventDate ) );
		// The image is stored under the balance's name, and the test expects the file to hold the
		// served bytes unchanged.
		File image = new File( EventImage.GetImagePath( "Logo", true ) );
		assertTrue( image.getPath(), image.isFile() );
		assertEquals( "PNGDATA", new String( Files.readAllBytes( image.toPath() ), StandardCharsets.UTF_8 ) );
	}

	/** A failed run keeps the last balances and counts the failure; its error shows on the accounts screen and in the widget. */
	@Test
	public void failedRunKeepsBalances() throws Exception {
		mServer.Pages.put( "/account", "Balance: 10" );
		// On an error page, group 1 becomes the exception's message; otherwise the balance digits
		// are taken.
		Setup( "<request url='${provider.url}/account' required='true'><search regex='Error: ([a-z ]+)' group='1'><exception/></search>"
				+ "<search regex='Balance: (\\d+)' group='1'><balance name='Balance' units='р'/></search></request>" );
		// A first good run stores a balance of 10 before the failure.
		assertTrue( Refresh().IsStatusOK() );
		mServer.Pages.put( "/account", "Error: wrong password" );
		WebLoadAccountList.WebLoadAccount account = Refresh();
		assertEquals( AbsBalanceList.Status.Error, account.GetStatus() );
		assertEquals( "wrong password", account.mErrorMessage );
		// The failed run is counted once, and the earlier balance survives it.
		assertEquals( 1, account.mErrorUpdateCount );
		assertEquals( 10, account.GetBalanceByID( "Balance" ).Value, 0 );
		ListView list = Steps.AccountsScreen();
		assertEquals( "wrong password", ( (TextView) list.getAdapter().getView( 0, null, list ).findViewById( R.id.text_error ) ).getText().toString() );
		String widget = Steps.ScrollWidgetText();
		assertTrue( widget, widget.contains( "wrong password" ) );
		// With its page removed the server answers 404. The message carries that code, and the
		// count goes up to 2.
		mServer.Pages.remove( "/account" );
		account = Refresh();
		assertTrue( account.mErrorMessage, account.mErrorMessage.contains( "404" ) );
		assertEquals( 2, account.mErrorUpdateCount );
	}
	/**
	 * A city preference with a default of Omsk, plus a request that sends the login, password and
	 * city in its query.
	 */
	static final String ACCOUNT_SCRIPT = "<preference name='city' default='Omsk'/><request url='${provider.url}/account?user=${account.login}&amp;pw=${account.password}&amp;city=${property.city}'>"
			+ "<json><balance name='Balance' value='${json.balance}' units='р'/></json></request>";

	/** Add account: a login, a password and the provider's preference (shown with its default) go into account_list.xml and into the refresh's request. */
	@Test
	public void addedAccountSendsItsLoginAndPreference() throws Exception {
		mServer.Pages.put( "/account", "{\"balance\": \"7\"}" );
		Steps.Write( "webload/bank.xml", "<provider url='" + mServer.Url() + "'>" + ACCOUNT_SCRIPT + "</provider>" );
		Steps.StartApp();
		ListView list = Steps.AccountsScreen();
		shadowOf( (Activity) list.getContext() ).clickMenuItem( R.id.menu_add );
		// The dialog's fifth edit field is the preference, filled with its default.
		assertEquals( "Omsk", Views.All( Views.Dialog(), EditText.class ).get( 4 ).getText().toString() );
		// The texts follow the dialog's field order, with null leaving a field as it is. The login
		// is me, the password secret, and the city changes to Tomsk.
		Steps.AccountDialog( "bank.xml", "My bank", null, "me", "secret", "Tomsk" );
		assertEquals( "user=me&pw=secret&city=Tomsk", mServer.Queries.get( "/account" ) );
		assertEquals( 7, Account().GetBalanceByID( "Balance" ).Value, 0 );
		// The preference is saved as an attribute of the account, next to the login.
		assertTrue( Steps.AccountListFile(), Steps.AccountListFile().contains( "login=\"me\"" ) && Steps.AccountListFile().contains( "city=\"Tomsk\"" ) );
	}

	/** Edit account: the dialog shows the account's values; what the user changes is saved and sent by the next refresh, the account keeping its id. */
	@Test
	public void editedAccountSendsTheNewValues() throws Exception {
		mServer.Pages.put( "/account", "{\"balance\": \"7\"}" );
		// The explicit id 4 lets the later refresh prove that editing keeps it.
		Steps.WebLoad( mServer, "bank.xml", ACCOUNT_SCRIPT, "<account name='My bank' provider='bank.xml' login='me' password='pw' city='Omsk' UpdateFreq='3' id='4'/>" );
		Steps.LongTap( Steps.AccountsScreen(), 0, R.string.edit_account );
		// The third edit field holds the account's login.
		assertEquals( "me", Views.All( Views.Dialog(), EditText.class ).get( 2 ).getText().toString() );
		// The null provider, name and password keep their values: pw is still sent, while the
		// login becomes you and the city Kazan.
		Steps.AccountDialog( null, null, null, "you", null, "Kazan" );
		assertEquals( "user=you&pw=pw&city=Kazan", mServer.Queries.get( "/account" ) );
		// Clearing the queries makes the next assertion depend on this refresh alone.
		mServer.Queries.clear();
		assertEquals( 4, Steps.Refresh( 4 ).ID );
		assertEquals( "user=you&pw=pw&city=Kazan", mServer.Queries.get( "/account" ) );
		assertEquals( 1, Global.GetWebLoadAccountList().AccountList.size() );
	}

	/** Copy account: a second account with a new id and the same values, saved; both refresh. */
	@Test
	public void copiedAccountRefreshesBesideTheFirst() throws Exception {
		mServer.Pages.put( "/account", "{\"balance\": \"7\"}" );
		// The account has no password, so the query sends an empty pw.
		Steps.WebLoad( mServer, "bank.xml", ACCOUNT_SCRIPT, "<account name='My bank' provider='bank.xml' login='me' city='Omsk' UpdateFreq='3' id='4'/>" );
		ListView list = Steps.AccountsScreen();
		Steps.LongTap( list, 0, R.string.copy_account );
		// The copy gets the name Her bank and the login she, and keeps the original's other
		// values.
		Steps.AccountDialog( null, "Her bank", null, "she" );
		assertEquals( 2, list.getAdapter().getCount() );
		assertTrue( Steps.AccountListFile(), Steps.AccountListFile().contains( "Her bank" ) && Steps.AccountListFile().contains( "My bank" ) );
		for ( WebLoadAccountList.WebLoadAccount account : Global.GetWebLoadAccountList().getOrderedList() )
			assertEquals( 7, Steps.Refresh( account.ID ).GetBalanceByID( "Balance" ).Value, 0 );
		// The recorded query is the last refresh's: the copy's login, an empty password and the
		// original's city.
		assertEquals( "user=she&pw=&city=Omsk", mServer.Queries.get( "/account" ) );
	}

	/** Remove account: after the confirmation it is gone from the screen, from account_list.xml and from the widget. */
	@Test
	public void removedAccountLeavesListFileAndWidget() throws Exception {
		// Two accounts with ids 3 and 5 under the same provider, each with one balance.
		Steps.WebLoadAccount( 3, "Bank", "bank.xml", "main_1", "Card", "12.5" );
		Steps.WebLoadAccount( 5, "Shop", "bank.xml", "main_1", "Bonus", "40" );
		Steps.StartApp();
		// Shop is in the widget before the removal, so its absence afterwards shows the removal
		// took effect.
		assertTrue( Steps.ScrollWidgetText().contains( "Shop" ) );
		ListView list = Steps.AccountsScreen();
		// Row 1 is Shop.
		Steps.LongTap( list, 1, R.string.remove_account );
		assertNotNull( Views.Find( Views.Dialog(), Global.String( R.string.remove_account_confirmation ) ) );
		// Ok confirms the removal, and Settle lets the list, the file and the widget catch up.
		Views.Ok();
		Steps.Settle();
		assertEquals( 1, list.getAdapter().getCount() );
		assertFalse( Steps.AccountListFile(), Steps.AccountListFile().contains( "Shop" ) );
		String widget = Steps.ScrollWidgetText();
		assertTrue( widget, widget.contains( "Bank" ) && !widget.contains( "Shop" ) );
	}
}
