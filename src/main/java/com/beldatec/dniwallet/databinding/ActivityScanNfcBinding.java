/*
 * Binds the NFC scanning layout, whose root is a LinearLayout, to typed references for thirteen
 * child views, from layout containers and progress texts to the scan and cancel buttons. Both
 * inflate overloads end in bind. bind looks up every child by id in the order the fields are
 * declared and throws a NullPointerException naming the first id it cannot find. The resulting
 * object only holds references; it adds no listeners and changes no view state.
 */
package com.beldatec.dniwallet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.beldatec.dniwallet.DWNavigationView;
import com.beldatec.dniwallet.R;

public final class ActivityScanNfcBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RelativeLayout cardAndPhone;

  @NonNull
  public final TextView cardCaption;

  @NonNull
  public final TextView cardIconsProgress;

  @NonNull
  public final TextView cardProgress1;

  @NonNull
  public final TextView cardProgress2;

  @NonNull
  public final DWNavigationView navView;

  @NonNull
  public final FrameLayout nfcAnimation;

  @NonNull
  public final RelativeLayout progress2;

  @NonNull
  public final AppCompatImageButton scanNfcButton;

  @NonNull
  public final Button scanNfcCancel;

  @NonNull
  public final TextView scanNfcDetail;

  @NonNull
  public final ImageView scanNfcImage;

  @NonNull
  public final LinearLayout sheetProgress;

  /**
   * The constructor is private, so a binding can only come from bind, which has already checked
   * every argument for null.
   */
  private ActivityScanNfcBinding(@NonNull LinearLayout rootView,
      @NonNull RelativeLayout cardAndPhone, @NonNull TextView cardCaption,
      @NonNull TextView cardIconsProgress, @NonNull TextView cardProgress1,
      @NonNull TextView cardProgress2, @NonNull DWNavigationView navView,
      @NonNull FrameLayout nfcAnimation, @NonNull RelativeLayout progress2,
      @NonNull AppCompatImageButton scanNfcButton, @NonNull Button scanNfcCancel,
      @NonNull TextView scanNfcDetail, @NonNull ImageView scanNfcImage,
      @NonNull LinearLayout sheetProgress) {
    this.rootView = rootView;
    this.cardAndPhone = cardAndPhone;
    this.cardCaption = cardCaption;
    this.cardIconsProgress = cardIconsProgress;
    this.cardProgress1 = cardProgress1;
    this.cardProgress2 = cardProgress2;
    this.navView = navView;
    this.nfcAnimation = nfcAnimation;
    this.progress2 = progress2;
    this.scanNfcButton = scanNfcButton;
    this.scanNfcCancel = scanNfcCancel;
    this.scanNfcDetail = scanNfcDetail;
    this.scanNfcImage = scanNfcImage;
    this.sheetProgress = sheetProgress;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityScanNfcBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to the three-argument form with a null parent and attachToParent false, so the
    // root is left detached for the caller to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityScanNfcBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here. When attachToParent is true, the root is added with
    // addView instead, so passing true with a null parent fails at that call.
    View root = inflater.inflate(R.layout.activity_scan_nfc, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityScanNfcBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which names it in the error.
    int id;
    // Each step stores the id before its lookup, so the order of steps decides which view is
    // reported. For example, if scan_nfc_cancel is absent, id equals R.id.scan_nfc_cancel and the
    // remaining three lookups never run.
    missingId: {
      id = R.id.card_and_phone;
      RelativeLayout cardAndPhone = ViewBindings.findChildViewById(rootView, R.id.card_and_phone);
      if (cardAndPhone == null) {
        break missingId;
      }

      id = R.id.card_caption;
      TextView cardCaption = ViewBindings.findChildViewById(rootView, R.id.card_caption);
      if (cardCaption == null) {
        break missingId;
      }

      id = R.id.card_icons_progress;
      TextView cardIconsProgress = ViewBindings.findChildViewById(rootView, R.id.card_icons_progress);
      if (cardIconsProgress == null) {
        break missingId;
      }

      id = R.id.card_progress1;
      TextView cardProgress1 = ViewBindings.findChildViewById(rootView, R.id.card_progress1);
      if (cardProgress1 == null) {
        break missingId;
      }

      id = R.id.card_progress2;
      TextView cardProgress2 = ViewBindings.findChildViewById(rootView, R.id.card_progress2);
      if (cardProgress2 == null) {
        break missingId;
      }

      id = R.id.navView;
      DWNavigationView navView = ViewBindings.findChildViewById(rootView, R.id.navView);
      if (navView == null) {
        break missingId;
      }

      id = R.id.nfc_animation;
      FrameLayout nfcAnimation = ViewBindings.findChildViewById(rootView, R.id.nfc_animation);
      if (nfcAnimation == null) {
        break missingId;
      }

      // This RelativeLayout is distinct from the card_progress2 TextView looked up earlier; both
      // ids must exist.
      id = R.id.progress2;
      RelativeLayout progress2 = ViewBindings.findChildViewById(rootView, R.id.progress2);
      if (progress2 == null) {
        break missingId;
      }

      id = R.id.scan_nfc_button;
      AppCompatImageButton scanNfcButton = ViewBindings.findChildViewById(rootView, R.id.scan_nfc_button);
      if (scanNfcButton == null) {
        break missingId;
      }

      id = R.id.scan_nfc_cancel;
      Button scanNfcCancel = ViewBindings.findChildViewById(rootView, R.id.scan_nfc_cancel);
      if (scanNfcCancel == null) {
        break missingId;
      }

      id = R.id.scan_nfc_detail;
      TextView scanNfcDetail = ViewBindings.findChildViewById(rootView, R.id.scan_nfc_detail);
      if (scanNfcDetail == null) {
        break missingId;
      }

      id = R.id.scan_nfc_image;
      ImageView scanNfcImage = ViewBindings.findChildViewById(rootView, R.id.scan_nfc_image);
      if (scanNfcImage == null) {
        break missingId;
      }

      id = R.id.sheetProgress;
      // sheetProgress is the last lookup, so it is reported only when every earlier view is
      // present.
      LinearLayout sheetProgress = ViewBindings.findChildViewById(rootView, R.id.sheetProgress);
      if (sheetProgress == null) {
        break missingId;
      }

      // Reached only once all thirteen lookups have succeeded; the root must be a LinearLayout or
      // the cast throws ClassCastException.
      return new ActivityScanNfcBinding((LinearLayout) rootView, cardAndPhone, cardCaption,
          cardIconsProgress, cardProgress1, cardProgress2, navView, nfcAnimation, progress2,
          scanNfcButton, scanNfcCancel, scanNfcDetail, scanNfcImage, sheetProgress);
    }
    // The message carries the full package:type/entry resource name, so the layout file that lacks
    // the view can be traced.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
