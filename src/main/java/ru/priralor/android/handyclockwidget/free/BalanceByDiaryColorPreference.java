/*
 * Fills the color preference list with one entry per diary account, locking the object returned by
 * Global.BalanceByDiary() while it walks the store's diary list.
 */
package ru.priralor.android.handyclockwidget.free;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class BalanceByDiaryColorPreference extends BaseColorPreference {

    public BalanceByDiaryColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    void PopulateList( LinearLayout root, ArrayList<ItemColor> result ) {
        synchronized ( Global.BalanceByDiary() ) {
            for (BalanceByDiary.Diary item : Global.Store.BalanceByDiary.List.values()) {
                // Each entry is keyed by the diary's account ID and is given the whole persisted
                // preference string to read its color from.
                result.add(new ItemColor(root, item.AccountID, item.Caption, getPersistedString("")));
            }
        }
    }


}
