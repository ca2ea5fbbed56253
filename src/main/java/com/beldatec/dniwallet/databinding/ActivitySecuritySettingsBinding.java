/*
 * Binds the security settings layout, whose root is a LinearLayout, to typed references for its
 * navigation view and a RecyclerView. inflate produces the view tree, and bind looks up both
 * children by id, navView first. If one is not found, bind throws with the resource name of the
 * first one missing.
 */
package com.beldatec.dniwallet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.beldatec.dniwallet.DWNavigationView;
import com.beldatec.dniwallet.R;

public final class ActivitySecuritySettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final DWNavigationView navView;

  @NonNull
  public final RecyclerView recyclerView;

  private ActivitySecuritySettingsBinding(@NonNull LinearLayout rootView,
      @NonNull DWNavigationView navView, @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.navView = navView;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySecuritySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySecuritySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only lends layout parameters. Attaching is done by hand below and needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_security_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySecuritySettingsBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which names it in the error.
    int id;
    missingId: {
      id = R.id.navView;
      DWNavigationView navView = ViewBindings.findChildViewById(rootView, R.id.navView);
      if (navView == null) {
        break missingId;
      }

      // Reached only if navView was found; if both views are absent, the error names navView, not
      // recyclerView.
      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, R.id.recyclerView);
      if (recyclerView == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root; a layout with another root type throws
      // ClassCastException.
      return new ActivitySecuritySettingsBinding((LinearLayout) rootView, navView, recyclerView);
    }
    // id still holds the value set just before the failed lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
