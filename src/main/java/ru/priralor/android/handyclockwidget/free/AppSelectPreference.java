/*
 * Lets the user choose, from a spinner, what a widget tap should do: nothing, a built-in action,
 * or any launcher activity. The choice is stored as a name string, and GetActionIntent later turns
 * that string back into an Intent. All choices live in one static sorted set, mAppList, which
 * CreateAppList builds once, normally on a background thread through UpdateAppList with a progress
 * dialog. Every preference instance and the static lookup helpers share that set. Launcher entries
 * are named "package#class", and a "#" is what separates them from built-in keys. The adapter's
 * position map is filled only at the end of CreateAppList, so the list should exist before the
 * view is created.
 */
package ru.priralor.android.handyclockwidget.free;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.TreeSet;

import ru.priralor.android.handyclockwidget.free.webload.WebLoadAccountListActivity;

public class AppSelectPreference extends Preference {

/**
 * Sorted set of every selectable entry; its iteration order defines the spinner positions, and
 * IndexToItem records that order by position once CreateAppList has filled it.
 */
class AppList extends TreeSet<SelectActivityInfo>
{
	AppList() {
		// "no app" first, then built-in actions, then applications; each group sorted by caption
		super(new Comparator<SelectActivityInfo>() {
			@Override
			public int compare(SelectActivityInfo o1,
					SelectActivityInfo o2) {
				// Resulting order: the "noApp" entry, then built-in keys by caption, then launcher
				// activities by caption; for example a built-in entry captioned "Z" still precedes
				// an app captioned "A".
				if ( o1.mName.equals(cNoApp) )
					return -1;
				if ( o2.mName.equals(cNoApp) )
					return 1;

				// Built-in keys contain no "#", while launcher names are "package#class", so the
				// separator alone decides the group.
				if ( !IsAppAction( o1.mName ) && IsAppAction( o2.mName ) )
					return -1;
				if ( IsAppAction( o1.mName ) && !IsAppAction( o2.mName ) )
					return 1;

				// Entries with equal captions fall back to package name, then class name. When either has no
				// package name, equal captions compare as 0 and the TreeSet keeps only the first
				// one added.
				int t = o1.mCaption.compareTo(o2.mCaption);
				if ( t == 0 && o1.PackageName != null && o2.PackageName != null)
					t = o1.PackageName.compareTo(o2.PackageName);
				if ( t == 0 && o1.ClassName != null && o2.ClassName != null)
					t = o1.ClassName.compareTo(o2.ClassName);
				return t;
			}
		});
	}
	private static final long serialVersionUID = 1L;
	/**
	 * Filled only by CreateAppList after every add, because TreeSet positions shift on each
	 * insertion; an adapter built over an unfilled map gets null items.
	 */
	SparseArray<SelectActivityInfo> IndexToItem = new SparseArray<SelectActivityInfo>();
	SelectActivityInfo GetItemByIndex( int index ) {
		return IndexToItem.get( index );
	}
};

/**
 * Shared by every instance; null means not yet built, and both CreateAppList and the adapter
 * constructor test for it.
 */
private static AppList mAppList = null;

static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
private static final int cImageDim = 40;
static final String cNoApp = "noApp";
static final String cAllEventList = "allEventList";
static final String cOpenSetup = "openSetup";
static final  String cUpdateEvents = "updateEvents";
static final  String cOpenContextMenu = "openContextMenu";
private static final String cOpenEvent = "openEvent";
static final String cDebugInfo = "debugInfo";
private static final String cAddCalendarEvent = "addCalendarEvent";
static final String cAddCalendarEventDialog = "addCalendarEventDialog";
private static final String cAddGTaskTask = "addGTaskTask";
static final String cAdditionalActions = "additionalActions";
static final String cOpenAlarmApp = "openAlarmApp";
static final String cEventFilter = "eventFilter";
static final String cWeatherDetails = "weatherDetails";
/**
 * Joins package and class in stored names; String.split treats it as a regex, where "#" has no
 * special meaning, so it splits literally.
 */
private static final String Separator = "#";
static final String cWebLoad = "openWebLoad";

private String DefaultValue = cNoApp;
private AppListAdapter mAdapter;
private Spinner mSpinApp;

public AppSelectPreference(Context context, AttributeSet attrs) {
	super(context, attrs);
	// Takes android:defaultValue from the XML attributes; getAttributeValue yields null when the
	// attribute is absent.
	DefaultValue = attrs.getAttributeValue(ANDROID_NS, "defaultValue" );
}

public AppSelectPreference(Context context) {
  super(context);
}

@Override
protected View onCreateView(ViewGroup parent)
{
	{
		LinearLayout l = new LinearLayout(getContext());
		l.setOrientation(LinearLayout.VERTICAL);
		l.setPadding(15, 10, 15, 10);
		{	
			{
				TextView  t=new TextView(getContext());
				t.setText(getTitle());
				t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
				l.addView(t);	
			}
			{
				mSpinApp = new Spinner (getContext());
				mAdapter = new AppListAdapter(mSpinApp) ;
				mSpinApp.setAdapter( mAdapter );
				// Restores the persisted name, or DefaultValue when nothing is persisted, by
				// mapping it to its sorted position.
				mSpinApp.setSelection(GetSpinnerItemPosByName(getPersistedString(DefaultValue))) ;
				mSpinApp.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// Writes the chosen entry's name back, so the stored value is one of the
						// list names, or "" when the spinner has no selection.
						persistString(GetCurrentApp());
					}
					@Override
					public void onNothingSelected(AdapterView<?> parent) {}
				});
				l.addView(mSpinApp);
			}
			if ( ( getSummary() != null ) && ( getSummary().length() > 0 ) ) {
				TextView  t=new TextView(getContext());
				t.setText(getSummary());
				l.addView(t);
			}
		}
		return l;
	}
}
/**
 * Counts positions while walking mAppList in sorted order, which is the same order used to fill
 * IndexToItem, so i equals the adapter position; selects it as a side effect and returns -1 when
 * no name matches.
 */
private int GetSpinnerItemPosByName( String theName ) {
	int i = 0;
	for(SelectActivityInfo ai : mAppList ) {
		if (ai.mName.equals(theName)) {
			mSpinApp.setSelection(i);
			return i;
		}
		i++;
	}
	return -1;
}
/**
 * Linear scan by stored name; null when the list is not built yet or the name is unknown.
 */
static Drawable GetDrawableByName( String theName ) {
	if ( mAppList != null )
		for(SelectActivityInfo ai : mAppList )
			if (ai.mName.equals(theName)) {
				return ai.GetIcon();
			}
	return null;
}
static String GetCaptionByName( String theName ) {
	if ( mAppList != null )
		for(SelectActivityInfo ai : mAppList )
			if (ai.mName.equals(theName)) {
				return ai.mCaption;
			}
	return null;
}
private String GetCurrentApp() {
	if ( mSpinApp.getSelectedItem() != null )
		return ((SelectActivityInfo)mSpinApp.getSelectedItem()).mName;
	else
		return "";
}


/**
 * Reads straight from the static mAppList; if none exists the constructor creates an empty set
 * whose index map stays empty.
 */
private class AppListAdapter extends BaseAdapter implements SpinnerAdapter
{
	Spinner mSpinner;
	AppListAdapter( Spinner theSpinner ) {
		mSpinner = theSpinner;
		if ( mAppList == null ){
			mAppList = new AppList();
		}
	}
   
    @Override
    public View getDropDownView(int position, View convertView,
    		ViewGroup parent) {
    	// Builds a new row on every call, ignoring convertView, and shows the currently selected
    	// entry in bold.
    	LinearLayout l = new LinearLayout(getContext()); 
    	l.setOrientation(LinearLayout.HORIZONTAL);
    	l.setBackgroundColor(Theme.GetMenuBackgroundColor());
    	AddImageView(l, getItem( position ).GetIcon(), 0);
    	TextView t=new TextView(getContext());
    	t.setText(getItem( position ).mCaption);
    	t.setTextColor(Theme.GetMenuFontColor());
    	t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
    	t.setPadding( 10,0,0,0);
    	t.setGravity(Gravity.CENTER_VERTICAL);
    	if ( position == mSpinner.getSelectedItemPosition() )
    		t.setTypeface(Typeface.DEFAULT_BOLD);
    	l.addView(t,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT));
    	return l;
    }
    @Override
	public View getView(int position, View view, ViewGroup parent) {
    	LinearLayout l = new LinearLayout(getContext());
    	l.setOrientation(LinearLayout.HORIZONTAL);
    	SelectActivityInfo ai = getItem( position ); 
    	// getItem returns null when IndexToItem has no entry for the position, in which case the
    	// row stays empty.
    	if ( ai != null ) {
	    	AddImageView(l, ai.GetIcon(), 0);
	    	TextView t=new TextView(getContext());
	    	t.setText(getItem( position ).mCaption);
	    	t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
	    	t.setPadding( 10,0,0,0);
	    	t.setGravity(Gravity.CENTER_VERTICAL);
	    	l.addView(t);
    	}
    	return l;
	}
    @Override
    public int getCount() {
        return mAppList.size();
    }

    @Override
    public SelectActivityInfo getItem(int position) {
        return mAppList.GetItemByIndex( position );
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * -1 is Adapter.IGNORE_ITEM_VIEW_TYPE, so the spinner does not recycle rows; both view methods
     * build fresh layouts anyway.
     */
    @Override
    public int getItemViewType(int pos) {
        return -1;
    }


    @Override
    public boolean isEmpty() {
        return mAppList.isEmpty();
    }
    /**
     * Observers are dropped because the adapter never reports changes; the list is fixed once
     * built.
     */
    @Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer ) {}
	@Override
	public int getViewTypeCount() {
		return 1;
	}

};
/**
 * Built-in entries set IconID and leave PackageName and ClassName null; launcher entries set both
 * names and leave IconID at 0.
 */
private class SelectActivityInfo {
	int IconID = 0;
	String mName;
	String mCaption;
	String PackageName;
	String ClassName;
    @Override
    public String toString() {
        return mCaption;
    }
    /**
     * Resource icon for built-in entries, otherwise the activity's own icon from PackageManager;
     * null if that activity is no longer installed.
     */
    Drawable GetIcon() {
    	if ( IconID != 0 )
    		return Global.Context.getDrawable(IconID) ;
    	else {
    		PackageManager pm = Global.Context.getPackageManager();
    		Drawable d;
			try {
				d = pm.getActivityIcon(new ComponentName(PackageName, ClassName) );
			} catch (NameNotFoundException e) {
				return null;
			}
    		return d;
    	}
    }
};
private static boolean IsAppAction( String AppName ) {
	return AppName.contains(Separator);
}

public static PendingIntent GetActionPIntent( String prefName, String DefValue, String theDate, Event theEvent, long cityID )
{ 
	return Widget.CreatePIntent( GetActionIntent( prefName, DefValue, theDate, theEvent, cityID ) );
}

private static Intent GetAlaramFromListIntent() {
	return new Intent( android.provider.AlarmClock.ACTION_SHOW_ALARMS );
}

/**
 * A throwaway outer instance is created only to construct the inner class; mAppList must already
 * exist, which CreateAppList guarantees.
 */
private static void AddItem(String packageName, int nameID, int iconID ) {
	SelectActivityInfo appInfo = (new AppSelectPreference(Global.Context)).new SelectActivityInfo();
	appInfo.mName = packageName;
	appInfo.mCaption = Global.Context.getString(nameID);
	appInfo.IconID = iconID;
	mAppList.add(appInfo);
}
/**
 * The same query sizes the progress dialog in UpdateAppList, so the dialog maximum matches the
 * number of progress steps published.
 */
private static ArrayList<ResolveInfo> GetAppResolveInfoList() {
	Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
	mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
	return (ArrayList<ResolveInfo>) Global.Context.getPackageManager().queryIntentActivities(mainIntent, PackageManager.MATCH_ALL );
}
/**
 * Does nothing once the list exists. Adds the fixed built-in entries, then one entry per launcher
 * activity, reporting a running count after each. The count rises even when the comparator treats
 * an entry as a duplicate and the set drops it. For example, with 120 activities progress ends at
 * 120, the dialog maximum.
 */
static void CreateAppList(UpdateAppList updateList, Context Context) {
	if ( mAppList == null ) {
		mAppList = (new AppSelectPreference(Context)).new AppList();
		mAppList.clear();
		AddItem(cNoApp, R.string.empty, android.R.drawable.btn_dialog);
		AddItem(cAllEventList, R.string.eventListView, android.R.drawable.ic_menu_agenda);
		AddItem(cOpenAlarmApp, R.string.startAlarmApp, android.R.drawable.ic_lock_idle_alarm);
		AddItem(cOpenSetup, R.string.openSetup, android.R.drawable.ic_menu_preferences);
		AddItem(cWebLoad, R.string.openWebload, R.drawable.pref_balance);
		AddItem(cOpenContextMenu, R.string.showContextMenu, android.R.drawable.ic_menu_info_details);
		AddItem(cAddCalendarEvent, R.string.addCalendarEvent, android.R.drawable.ic_menu_add);
		AddItem(cAddCalendarEventDialog, R.string.addCalendarEventDialog, android.R.drawable.ic_menu_add);
		AddItem(cAddGTaskTask, R.string.addGTasksTask, android.R.drawable.ic_menu_add);
		AddItem(cEventFilter, R.string.eventFilter, android.R.drawable.btn_star_big_off);
		AddItem(cAdditionalActions, R.string.additionalActions, android.R.drawable.ic_menu_more);
		AddItem(cDebugInfo, R.string.debugInfo, android.R.drawable.ic_menu_info_details);
		AddItem(cUpdateEvents, R.string.updateData, R.drawable.update);
		AddItem(cWeatherDetails, R.string.weatherDetails, android.R.drawable.ic_menu_info_details);
		int j = 0;
		PackageManager pm = Global.Context.getPackageManager();
		for (ResolveInfo ai: GetAppResolveInfoList()) {
			SelectActivityInfo appInfo = (new AppSelectPreference(Global.Context)).new SelectActivityInfo();
			appInfo.mName = GetAppName( ai.activityInfo.packageName, ai.activityInfo.name );
			// String.format turns the CharSequence label into a plain String for caption
			// comparison.
			appInfo.mCaption = String.format("%s", ai.loadLabel(pm));
			appInfo.ClassName = ai.activityInfo.name;
			appInfo.PackageName = ai.activityInfo.packageName;
			mAppList.add(appInfo);
			j++;
			if ( updateList != null )
				updateList.PublishProgress(j);
		}
		// Positions are assigned only after the set is complete, since each earlier insertion
		// could have shifted them.
		int i = 0;
		for(SelectActivityInfo ai : mAppList ) {
			mAppList.IndexToItem.put(i, ai);
			i++;
		}
	}
}
/**
 * For example ("com.example", "com.example.Main") gives "com.example#com.example.Main".
 */
public static String GetAppName( String packageName, String className ) {
	return String.format("%s%s%s", packageName, Separator, className );
}
/**
 * Reads the stored choice, or DefValue, and maps it to an Intent; returns null for "noApp",
 * unknown names and launcher entries whose package has no ACTION_MAIN activity.
 */
public static Intent GetActionIntent( String prefName, String DefValue, String theDate, Event theEvent, long cityID )
{ 
	Intent i = null;
	String appName = Global.Prefs_2.getString( prefName, DefValue);
	if ( IsAppAction(appName)) {
		String parts[] = appName.split(Separator);
		// A package or class name containing "#" gives more than two parts and therefore no
		// intent.
		if ( parts.length == 2 ) {
			String packageName = parts[0];
			String activityName = parts[1];
			Intent mainIntent = new Intent(Intent.ACTION_MAIN);
			mainIntent.setPackage(packageName);
			// Serves only as an installed-package check; the activity actually launched is the
			// stored class, not a query result.
			ArrayList<ResolveInfo> list = (ArrayList<ResolveInfo>) Global.Context.getPackageManager().queryIntentActivities(mainIntent, 0);
			if ( (list != null) && (list.size() > 0) ) {
				ComponentName cn = new ComponentName( packageName, activityName );
				i = new Intent(Intent.ACTION_MAIN);
				i.addCategory(Intent.CATEGORY_LAUNCHER);
				i.setComponent(cn);
				// FLAG_ACTIVITY_NEW_TASK is required because the intent is started from a
				// non-activity context such as the widget.
				i.setFlags(Intent. FLAG_ACTIVITY_NEW_TASK );
			} 
		}
	} else { //built-in action
		if ( appName.equals( cAllEventList ) )
			i = new Intent(Global.Context, AllEventList.class);
		else if ( appName.equals( cOpenSetup ) )
			i = new Intent(Global.Context, MainPreferenceActivity.class);
		else if ( appName.equals( cWebLoad ) )
			i = new Intent(Global.Context, WebLoadAccountListActivity.class);
		else if ( appName.equals( cAddCalendarEvent ) ) {
			i = ContextMenu.GetAddCalendarEventIntent(theDate);
		} else if ( appName.equals( cAddGTaskTask ) )
			i = GTasksEvent.GetAddGTaskTaskIntent();
		else if ( appName.equals( cOpenContextMenu ) ) {
			i = new Intent(Global.Context, ContextMenu.class );
			i.putExtra( "mDate", theDate );
			if ( theEvent != null)
				theEvent.SetupIntent( i );
			// The "event" action is set after SetupIntent so it is the action the intent finally
			// carries.
			i.setAction("event");
		}
		else if ( appName.equals( cOpenAlarmApp ) )
			i = GetAlaramFromListIntent();
		else if ( appName.equals( cAddCalendarEventDialog ) )
			i = new Intent(Global.Context, CalendarEventDialog.class);
		else if ( ( theEvent != null ) && ( appName.equals( cOpenEvent ) ) )
		{
			theEvent.ClassName.equals("CalendarEvent");
		}
		else if ( appName.equals( cWeatherDetails ) ) {
			i = Widget.CreateWidgetActionIntent("WeatherDetails" );
			i.putExtra( "CityID", cityID );
		}
		else if ( appName.equals( cUpdateEvents ) ) {
			i = Widget.CreateWidgetActionIntent("updateEvents" );
		}
		// Built-in intents get the same new-task flag as launcher intents.
		if (i != null)
			i.setFlags(Intent. FLAG_ACTIVITY_NEW_TASK );
	}
	// Runs for both branches and tolerates null.
	PutComponentToExtra(i);
	// Adds the date to every resolved intent; for the context menu it overwrites the same value
	// set earlier.
	if ( ( theDate != null ) && (i != null) )
		i.putExtra( "mDate", theDate );
	return i;
}

/**
 * Only explicit intents have a component, so implicit ones such as the alarm-list intent get no
 * extras.
 */
static void PutComponentToExtra( Intent i ) {
	if ( ( i != null ) && ( i.getComponent() != null ) ) {
		i.putExtra("packageName", i.getComponent().getPackageName() );
		i.putExtra("className", i.getComponent().getClassName() );
	}
}

static ImageView AddImageView(LinearLayout l, int imageID, int size) {
	return AddImageView( l, Global.Context.getDrawable(imageID), size );
}

static ImageView AddImageView(LinearLayout l, Drawable drawable, int size) {
	// A size of 0 means "use the appShortcutImageSize preference"; if that is also 0, no minimum
	// is set and the view is laid out at 40 dp converted by MainActivity.DpToPx.
	if ( size == 0 )
		size = Global.GetPrefStringAsInt( "appShortcutImageSize", 0 );
	ImageView iv = new ImageView( Global.Context );
	iv.setImageDrawable(drawable);
	iv.setScaleType(ScaleType.CENTER_INSIDE);
	iv.setAdjustViewBounds(true);
	if ( size != 0  ){
		iv.setAdjustViewBounds(true);
		iv.setMinimumWidth(size);
		iv.setMinimumHeight(size);
	} else
		size = MainActivity.DpToPx(cImageDim);
	// The ImageView is added with width and height equal to the chosen size, so the icon area is
	// square.
	l.addView( iv, size, size );
	return iv;
}
        /**
         * Builds mAppList off the UI thread, showing a horizontal progress dialog while the
         * launcher activities are read.
         */
        class UpdateAppList extends AsyncTask<Void, Integer, Void> {
			   ProgressDialog Dialog = null;
			   @Override
			   protected Void doInBackground(Void... params) {
				   CreateAppList(this, getContext());
			        return null;
			   }
			   @Override
			   protected void onProgressUpdate(Integer... values) {
				    // Progress arrives only when CreateAppList actually builds, which requires
				    // mAppList to be null, the same condition under which onPreExecute created
				    // Dialog.
				    Dialog.setProgress(values[0]);
			   }
			   @Override
			   protected void onPreExecute() {
				   if ( mAppList == null ) {
			           Dialog = new ProgressDialog(getContext());
			           Dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			           // Runs the launcher query once more on the UI thread just to learn the step
			           // count.
			           Dialog.setMax(GetAppResolveInfoList().size());
			           Dialog.setMessage(Global.Context.getText(R.string.appListLoading));
			           Dialog.show();
				   }
			   }
			   @Override
			   protected void onPostExecute(Void result) {
				   if ( Dialog != null )
					   try {
						Dialog.dismiss();
					} catch (IllegalArgumentException e) {
					}
			   }
			   void PublishProgress( int index ) {
				   publishProgress(index);
			   }
        };
        
        
/**
 * Starts the background build only when no list exists; execute returns at once, so the list may
 * still be incomplete when this method returns.
 */
static void InitAndOpenSetup( Context context ) {
	if ( mAppList == null )
		(new AppSelectPreference(context)).new UpdateAppList().execute((Void) null);
}
};
