package com.beldatec.dniwallet;

import android.view.View;
import android.widget.Button;

/**
 * Two-field click listener. In modes 0 and 1 first is the activity and second the button; in other
 * modes first is the list callback and second the view holder.
 */
public final class ButtonClickListener implements View.OnClickListener {
    public final int mode;
    public final Object first;
    public final Object second;

    public ButtonClickListener(int i, Object obj, Object obj2) {
        this.mode = i;
        this.first = obj;
        this.second = obj2;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                DniActivity.onShareMenuClick((DniActivity) this.first, (Button) this.second, view);
                return;
            case 1:
                DniActivity.onContactlessClick((DniActivity) this.first, (Button) this.second, view);
                return;
            default:
                RootCardsAdapter.CardViewHolder.handleClick((RootCardsAdapter.IRootCardsList) this.first, (RootCardsAdapter.CardViewHolder) this.second, view);
                return;
        }
    }
}
