/*
 * Binds activity_dni, a LinearLayout root, to eleven typed child views: two image views, a
 * ZoomableLinearLayout, two text views, three buttons, two inner LinearLayouts and a
 * DWNavigationView. inflate creates the tree and passes its root to bind. bind resolves the ids
 * one at a time in alphabetical order of their field names and throws at the first one missing, so
 * a returned binding has every field set.
 */
package com.beldatec.dniwallet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.beldatec.dniwallet.DWNavigationView;
import com.beldatec.dniwallet.R;
import com.beldatec.dniwallet.ZoomableLinearLayout;

public final class ActivityDniBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Shares the ImageView type with front, so the type check in bind cannot tell the two apart;
   * only the ids back and front do.
   */
  @NonNull
  public final ImageView back;

  @NonNull
  public final LinearLayout buttonRow;

  /**
   * Typed as ZoomableLinearLayout, so a plain LinearLayout under card2sides would fail the
   * assignment in bind with ClassCastException.
   */
  @NonNull
  public final ZoomableLinearLayout card2sides;

  @NonNull
  public final TextView certTextView;

  @NonNull
  public final Button contactless;

  @NonNull
  public final ImageView front;

  @NonNull
  public final LinearLayout innerContainer;

  @NonNull
  public final DWNavigationView navView;

  @NonNull
  public final TextView pinTextView;

  @NonNull
  public final Button scanDniqr;

  @NonNull
  public final Button share;

  private ActivityDniBinding(@NonNull LinearLayout rootView, @NonNull ImageView back,
      @NonNull LinearLayout buttonRow, @NonNull ZoomableLinearLayout card2sides,
      @NonNull TextView certTextView, @NonNull Button contactless, @NonNull ImageView front,
      @NonNull LinearLayout innerContainer, @NonNull DWNavigationView navView,
      @NonNull TextView pinTextView, @NonNull Button scanDniqr, @NonNull Button share) {
    this.rootView = rootView;
    this.back = back;
    this.buttonRow = buttonRow;
    this.card2sides = card2sides;
    this.certTextView = certTextView;
    this.contactless = contactless;
    this.front = front;
    this.innerContainer = innerContainer;
    this.navView = navView;
    this.pinTextView = pinTextView;
    this.scanDniqr = scanDniqr;
    this.share = share;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDniBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDniBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so that inflate returns the layout root that bind requires; the root is
    // added to parent by hand afterwards, which needs a non-null parent when attachToParent is
    // true.
    View root = inflater.inflate(R.layout.activity_dni, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDniBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each lookup overwrites id before checking its result, so at any break id identifies exactly
    // the view that came back null. For example, with only share absent, ten lookups succeed and
    // the message names share.
    missingId: {
      id = R.id.back;
      ImageView back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      id = R.id.buttonRow;
      LinearLayout buttonRow = ViewBindings.findChildViewById(rootView, id);
      if (buttonRow == null) {
        break missingId;
      }

      id = R.id.card2sides;
      ZoomableLinearLayout card2sides = ViewBindings.findChildViewById(rootView, id);
      if (card2sides == null) {
        break missingId;
      }

      id = R.id.certTextView;
      TextView certTextView = ViewBindings.findChildViewById(rootView, id);
      if (certTextView == null) {
        break missingId;
      }

      id = R.id.contactless;
      Button contactless = ViewBindings.findChildViewById(rootView, id);
      if (contactless == null) {
        break missingId;
      }

      id = R.id.front;
      ImageView front = ViewBindings.findChildViewById(rootView, id);
      if (front == null) {
        break missingId;
      }

      id = R.id.innerContainer;
      LinearLayout innerContainer = ViewBindings.findChildViewById(rootView, id);
      if (innerContainer == null) {
        break missingId;
      }

      id = R.id.navView;
      DWNavigationView navView = ViewBindings.findChildViewById(rootView, id);
      if (navView == null) {
        break missingId;
      }

      id = R.id.pinTextView;
      TextView pinTextView = ViewBindings.findChildViewById(rootView, id);
      if (pinTextView == null) {
        break missingId;
      }

      // The resource id is scan_dniqr while the field is scanDniqr, so searching the layout for
      // scanDniqr finds nothing.
      id = R.id.scan_dniqr;
      Button scanDniqr = ViewBindings.findChildViewById(rootView, id);
      if (scanDniqr == null) {
        break missingId;
      }

      id = R.id.share;
      Button share = ViewBindings.findChildViewById(rootView, id);
      if (share == null) {
        break missingId;
      }

      // Reached only when all eleven lookups succeeded. The root cast requires a LinearLayout.
      return new ActivityDniBinding((LinearLayout) rootView, back, buttonRow, card2sides,
          certTextView, contactless, front, innerContainer, navView, pinTextView, scanDniqr, share);
    }
    // Reached only through a break; getResourceName gives the full package:id/name form of the
    // failing id for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
