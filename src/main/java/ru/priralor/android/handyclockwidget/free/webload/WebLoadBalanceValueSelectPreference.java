/*
 * A settings entry for choosing web-load balance IDs. ListSelectPreference does the storage and
 * the selection logic; this class supplies only the two keys, the separator and the rows built
 * from the web-load account list.
 */
package ru.priralor.android.handyclockwidget.free.webload;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import ru.priralor.android.handyclockwidget.free.AbsBalanceList;
import ru.priralor.android.handyclockwidget.free.Global;
import ru.priralor.android.handyclockwidget.free.ListSelectPreference;

public class WebLoadBalanceValueSelectPreference extends ListSelectPreference {
  final static String cKeySelectedLists = "selectedWebLoadBalanceValues";
  private final static String cKeyAllLists = "allWebLoadBalanceValues";
  /**
   * The selected balance IDs are saved as one string joined by ';' under cKeySelectedLists, the
   * key WebLoadAccountList.hideBalance adds to; GetIsAll reads cKeyAllLists.
   */
  private final static char cSeparator = ';';

  public WebLoadBalanceValueSelectPreference(Context context,
      AttributeSet attrs) {
    super( context, cKeySelectedLists, cKeyAllLists, cSeparator, true, attrs );
    // Sets the same key given to the superclass, so the entry's stored value is the joined ID
    // string.
    setKey( cKeySelectedLists );

  }

  @Override
  protected void PopulateList( ViewGroup aPreferenceLayout ) {
    // The rows come from the account list's balances, marked against the stored IDs split by
    // cSeparator.
    AbsBalanceList.PopulateList( Global.GetWebLoadAccountList(), aPreferenceLayout, cKeySelectedLists, cSeparator );
  }

  static boolean GetIsAll() { return GetIsAll( cKeyAllLists ); }
  /**
   * Static, so other classes can ask without an instance; it passes the same keys, separator and
   * true flag as the constructor, so the answer matches what the screen stores.
   */
  static boolean IsIDInList( String aID ) { return IsIDInList( aID, cKeySelectedLists, cKeyAllLists, cSeparator, true ); }

}
