package com.beldatec.dniwallet;

import android.view.View;

/**
 * One click listener for many screens. The target's type must match the mode, otherwise the cast
 * throws on click rather than at construction. Any mode above 19 is treated as the watermark
 * screen's back button.
 */
public final class ClickDispatcher implements View.OnClickListener {
    public final int mode;
    public final Object target;

    public ClickDispatcher(Object obj, int i) {
        this.mode = i;
        this.target = obj;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.mode;
        Object obj = this.target;
        switch (i) {
            case 0:
                CardScanActivity.onCloseClicked((CardScanActivity) obj, view);
                return;
            case 1:
                ContactActivity.onBackClicked((ContactActivity) obj, view);
                return;
            case 2:
                // Here the target is the bound option item, not a view holder or activity.
                ContactAdapter.ViewHolder.onOptionClicked((ContactOption) obj, view);
                return;
            case 3:
                ContactlessActivity.onBackClick((ContactlessActivity) obj, view);
                return;
            case 4:
                // The target is a menu item, dispatched to a top-level function.
                DNIMenuLayoutKt.onMenuItemClicked((DniMenuItem) obj, view);
                return;
            case 5:
                DNIQRProjectActivity.onCancelClick((DNIQRProjectActivity) obj, view);
                return;
            case 6:
                HtmlViewerActivity.onBackClicked((HtmlViewerActivity) obj, view);
                return;
            case 7:
                MenuRootCardsAdapter.MenuViewHolder.onItemClicked((MenuRootCardsAdapter.MenuViewHolder) obj, view);
                return;
            case 8:
                ScanDniQRActivity.finishActivity((ScanDniQRActivity) obj, view);
                return;
            case 9:
                SettingsActivity.finishOnClick((SettingsActivity) obj, view);
                return;
            case 10:
                // Cases 10 to 15 take settings item models as the target, matching the adapter
                // view holder for each item kind.
                SettingsAdapter.FooterViewHolder.onFooterClicked((SettingsItem.FooterOption) obj, view);
                return;
            case 11:
                SettingsAdapter.ImageHeaderViewHolder.onImageHeaderClicked((SettingsItem.ImageHeaderOption) obj, view);
                return;
            case 12:
                SettingsAdapter.ImageViewHolder.onImageClicked((SettingsItem.ImageViewOption) obj, view);
                return;
            case 13:
                SettingsAdapter.OptionViewHolder.onOptionClicked((SettingsItem.Option) obj, view);
                return;
            case 14:
                SettingsAdapter.TextHeaderViewHolder.onTextHeaderClicked((SettingsItem.TextHeaderOption) obj, view);
                return;
            case 15:
                SettingsAdapter.ValueOptionViewHolder.onValueOptionClicked((SettingsItem.ValueOption) obj, view);
                return;
            case 16:
                SettingsDesignActivity.onBackClicked((SettingsDesignActivity) obj, view);
                return;
            case 17:
                SettingsOptionActivity.onBackClicked((SettingsOptionActivity) obj, view);
                return;
            case 18:
                SettingsRenderActivity.onBackClicked((SettingsRenderActivity) obj, view);
                return;
            case 19:
                SettingsSecurityActivity.onBackClicked((SettingsSecurityActivity) obj, view);
                return;
            default:
                SettingsWatermarkActivity.onBackClicked((SettingsWatermarkActivity) obj, view);
                return;
        }
    }
}
