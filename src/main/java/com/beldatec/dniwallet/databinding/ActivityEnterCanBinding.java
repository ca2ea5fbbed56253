/*
 * Binds activity_enter_can, a LinearLayout root, to a detail TextView, an EditText, two ImageViews
 * and a DWNavigationView. inflate builds the tree and hands its root to bind. bind looks up the
 * five ids in order and returns a binding only when every one is found; otherwise it throws naming
 * the first missing id.
 */
package com.beldatec.dniwallet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.beldatec.dniwallet.DWNavigationView;
import com.beldatec.dniwallet.R;

public final class ActivityEnterCanBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView enterCanDetail;

  @NonNull
  public final EditText enterCanEdit;

  /**
   * The id enter_can_image is also bound by the card scan binding. Each layout has its own view
   * under it.
   */
  @NonNull
  public final ImageView enterCanImage;

  /**
   * Same type as enterCanImage, so bind cannot catch the two being swapped in the layout; only the
   * ids enter_can_image and enter_can_marker tell them apart.
   */
  @NonNull
  public final ImageView enterCanMarker;

  @NonNull
  public final DWNavigationView navView;

  private ActivityEnterCanBinding(@NonNull LinearLayout rootView,
      @NonNull TextView enterCanDetail, @NonNull EditText enterCanEdit,
      @NonNull ImageView enterCanImage, @NonNull ImageView enterCanMarker,
      @NonNull DWNavigationView navView) {
    this.rootView = rootView;
    this.enterCanDetail = enterCanDetail;
    this.enterCanEdit = enterCanEdit;
    this.enterCanImage = enterCanImage;
    this.enterCanMarker = enterCanMarker;
    this.navView = navView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEnterCanBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEnterCanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so that bind receives the layout root; the parent is added to afterwards and
    // must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_enter_can, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEnterCanBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      id = R.id.enter_can_detail;
      TextView enterCanDetail = ViewBindings.findChildViewById(rootView, id);
      if (enterCanDetail == null) {
        break missingId;
      }

      // An EditText is required here; a plain TextView under enter_can_edit fails the assignment
      // with ClassCastException.
      id = R.id.enter_can_edit;
      EditText enterCanEdit = ViewBindings.findChildViewById(rootView, id);
      if (enterCanEdit == null) {
        break missingId;
      }

      id = R.id.enter_can_image;
      ImageView enterCanImage = ViewBindings.findChildViewById(rootView, id);
      if (enterCanImage == null) {
        break missingId;
      }

      id = R.id.enter_can_marker;
      ImageView enterCanMarker = ViewBindings.findChildViewById(rootView, id);
      if (enterCanMarker == null) {
        break missingId;
      }

      id = R.id.navView;
      DWNavigationView navView = ViewBindings.findChildViewById(rootView, id);
      if (navView == null) {
        break missingId;
      }

      return new ActivityEnterCanBinding((LinearLayout) rootView, enterCanDetail, enterCanEdit,
          enterCanImage, enterCanMarker, navView);
    }
    // Reached only via a break. For example, if enter_can_marker is absent, the first three
    // lookups succeed and the message names enter_can_marker.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
