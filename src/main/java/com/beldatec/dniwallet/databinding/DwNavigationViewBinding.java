/*
 * Gives typed access to a navigation bar's caption and its left and right buttons, all TextViews.
 * inflate adds the layout's views into a given parent and passes that parent to bind, which finds
 * the three children in turn and either builds the holder or throws with the name of the first one
 * it cannot find.
 */
package com.beldatec.dniwallet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.beldatec.dniwallet.R;

public final class DwNavigationViewBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final TextView caption;

  @NonNull
  public final TextView leftBtn;

  @NonNull
  public final TextView rightBtn;

  private DwNavigationViewBinding(@NonNull View rootView, @NonNull TextView caption,
      @NonNull TextView leftBtn, @NonNull TextView rightBtn) {
    this.rootView = rootView;
    this.caption = caption;
    this.leftBtn = leftBtn;
    this.rightBtn = rightBtn;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static DwNavigationViewBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // @NonNull is not enforced at runtime, so a null parent is rejected here before inflating.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    int id = R.layout.dw_navigation_view;
    // The two-argument inflate attaches the new views to parent, which is why bind receives parent
    // and parent becomes the root.
    inflater.inflate(id, parent);
    return bind(parent);
  }

  @NonNull
  public static DwNavigationViewBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before each lookup, so when a null breaks out of this block, id still names
    // the view that was missing.
    missingId: {
      id = R.id.caption;
      TextView caption = ViewBindings.findChildViewById(rootView, R.id.caption);
      if (caption == null) {
        break missingId;
      }

      id = R.id.leftBtn;
      TextView leftBtn = ViewBindings.findChildViewById(rootView, R.id.leftBtn);
      if (leftBtn == null) {
        break missingId;
      }

      id = R.id.rightBtn;
      TextView rightBtn = ViewBindings.findChildViewById(rootView, R.id.rightBtn);
      if (rightBtn == null) {
        break missingId;
      }

      return new DwNavigationViewBinding(rootView, caption, leftBtn, rightBtn);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
