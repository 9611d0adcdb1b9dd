package ru.priralor.android.handyclockwidget.free;

import android.Manifest;
import android.content.Intent;
import android.os.BatteryManager;

import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone the app runs on under Robolectric (robolectric.properties names it as the
 * Application): a new process, whose user granted the app's permissions, with the phone's own
 * providers and the other apps' providers (the stand-ins of stubs/standin) installed, a battery
 * and, when the start is given a folder, the app's preferences file in its storage.
 */
public class Phone extends HandyClockApplication {
	@Override
	public void onCreate() {
		// Each test's app is a new process: the process-wide state of the last one goes.
		Global.Context = null;
		MainService.Instance = null;
		Widget.mWidgetTypeList = null;
		try {
			java.lang.reflect.Field started = MainService.class.getDeclaredField( "Started" );
			started.setAccessible( true );
			started.set( null, false );
		} catch ( ReflectiveOperationException e ) {
			throw new IllegalStateException( e );
		}
		shadowOf( this ).grantPermissions( Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CONTACTS,
				Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_SMS, Manifest.permission.READ_CALL_LOG,
				Manifest.permission.WRITE_CALL_LOG, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS );
		sendStickyBroadcast( new Intent( Intent.ACTION_BATTERY_CHANGED ).putExtra( BatteryManager.EXTRA_LEVEL, 80 ).putExtra( BatteryManager.EXTRA_SCALE, 100 ) );
		Robolectric.setupContentProvider( standin.CalendarProvider.class, "com.android.calendar" );
		Robolectric.setupContentProvider( standin.ContactsProvider.class, "com.android.contacts" );
		Robolectric.setupContentProvider( standin.CallLogProvider.class, "call_log" );
		Robolectric.setupContentProvider( standin.SmsProvider.class, "sms" );
		Robolectric.setupContentProvider( standin.BalanceByProvider.class, "com.vladyud.balance.BalanceProvider" );
		Robolectric.setupContentProvider( standin.AnyBalanceProvider.class, "com.dukei.android.provider.anybalance" );
		Robolectric.setupContentProvider( standin.GTasksProvider.class, "org.dayup.gtask.data" );
		Robolectric.setupContentProvider( standin.TickTickStandInProvider.class, "com.ticktick.task.provider" );
		Robolectric.setupContentProvider( standin.CalenGooProvider.class, "com.calengoo.android.tasksprovider" );
		Robolectric.setupContentProvider( standin.DrShopperProvider.class, "com.zetriva.drshopperdata" );
		Robolectric.setupContentProvider( standin.LazyShopperProvider.class, "com.begemota.lazyshopper" );
		Robolectric.setupContentProvider( standin.AquaMailProvider.class, "org.kman.AquaMail.unread" );
		File prefs = new File( System.getProperty( "start.dir", "" ), "prefs.xml" );
		if ( prefs.isFile() )
			try {
				File to = new File( getDataDir(), "shared_prefs/" + getPackageName() + "_preferences.xml" );
				to.getParentFile().mkdirs();
				Files.copy( prefs.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING );
			} catch ( Exception e ) {
				throw new IllegalStateException( e );
			}
		super.onCreate();
	}
}
