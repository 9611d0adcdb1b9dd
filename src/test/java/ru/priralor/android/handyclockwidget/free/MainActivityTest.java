/*
 * Drives the launcher activity under Robolectric and checks what each of its buttons starts. Each
 * test builds a fresh MainActivity and clicks a button. It then reads the result from
 * Robolectric's shadows: the activity or service queued on the shadow, or the latest alert
 * dialog's title. The expected texts come from the app's own string resources, so the checks
 * follow whatever language the resources resolve to.
 */
package ru.priralor.android.handyclockwidget.free;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.priralor.android.handyclockwidget.free.webload.WebLoadAccountListActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/** The launcher screen, inflated from the linked resources by free/R.java ids, opens the screens its buttons name. */
	@Test
	public void buttonsOpenTheirScreens() {
		// setup() runs the activity through create, start and resume, so its layout is inflated
		// and findViewById can reach the buttons.
		Activity main = Robolectric.buildActivity( MainActivity.class ).setup().get();
		Button setup = main.findViewById( R.id.btnSetupWidget );
		assertEquals( RuntimeEnvironment.getApplication().getString( R.string.setup ), setup.getText().toString() );
		setup.performClick();
		assertEquals( MainPreferenceActivity.class.getName(), shadowOf( main ).getNextStartedActivity().getComponent().getClassName() );
		main.findViewById( R.id.btnShowWebAccountList ).performClick();
		Intent next = shadowOf( main ).getNextStartedActivity();
		assertEquals( WebLoadAccountListActivity.class.getName(), next.getComponent().getClassName() );
	}

	/** Starting the launcher screen starts the foreground service. */
	@Test
	public void startsTheService() {
		Robolectric.buildActivity( MainActivity.class ).setup();
		// The service start is recorded on the application's shadow, not the activity's.
		assertEquals( MainService.class.getName(), shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedService().getComponent().getClassName() );
	}

	/** About, support and debug info open their dialogs; Back closes the screen. */
	@Test
	public void otherButtonsOpenTheirDialogs() {
		Activity main = Robolectric.buildActivity( MainActivity.class ).setup().get();
		// Each row pairs a button id with the string expected as its dialog's title.
		int[][] buttons = { { R.id.btnAboutProgram, R.string.aboutProgram }, { R.id.btnSupportApp, R.string.supportApp }, { R.id.btnSendDebugInfo, R.string.sendDebugInfo } };
		for ( int[] b : buttons ) {
			main.findViewById( b[0] ).performClick();
			// Only the most recent dialog is returned, so each title is checked straight after its
			// own click.
			assertEquals( main.getString( b[1] ), shadowOf( ShadowAlertDialog.getLatestAlertDialog() ).getTitle().toString() );
		}
		main.findViewById( R.id.btnBack ).performClick();
		// Back is expected to call finish(), which is what sets isFinishing().
		assertTrue( main.isFinishing() );
	}
}
