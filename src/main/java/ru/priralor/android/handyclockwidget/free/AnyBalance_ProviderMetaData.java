package ru.priralor.android.handyclockwidget.free;

import android.net.Uri;

/**
 * The AnyBalance app's provider as read here. AUTHORITY is this app's assumption about it, not a
 * published value. Account.CONTENT_URI + "-ex" lists the accounts (columns _id, account_name,
 * last_counters as JSON, last_checked, last_error); ICON_CONTENT_URI/<account id> is an account's
 * icon.
 */
public final class AnyBalance_ProviderMetaData {
	public static final String AUTHORITY = "com.dukei.android.provider.anybalance";
	public static final Uri CONTENT_URI = Uri.parse( "content://" + AUTHORITY );
	public static final Uri ICON_CONTENT_URI = Uri.withAppendedPath( CONTENT_URI, "icon" );

	public static final class Account {
		public static final Uri CONTENT_URI = Uri.withAppendedPath( AnyBalance_ProviderMetaData.CONTENT_URI, "accounts" );
	}
}
