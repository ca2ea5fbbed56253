/*
 * Binds the navigation header layout, whose root is a LinearLayout, to a typed reference for the
 * single DWNavigationView it contains. Both inflate overloads pass the inflated root to bind,
 * which finds the view by id or throws.
 */
package com.beldatec.dniwallet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.beldatec.dniwallet.DWNavigationView;
import com.beldatec.dniwallet.R;

public final class DwNavigationHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final DWNavigationView navView;

  private DwNavigationHeaderBinding(@NonNull LinearLayout rootView,
      @NonNull DWNavigationView navView) {
    this.rootView = rootView;
    this.navView = navView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DwNavigationHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root stays detached with default layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DwNavigationHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dw_navigation_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DwNavigationHeaderBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which names it in the error.
    int id;
    missingId: {
      // With only one lookup, id can only name navView when the error path is taken.
      id = R.id.navView;
      DWNavigationView navView = ViewBindings.findChildViewById(rootView, R.id.navView);
      if (navView == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast to succeed.
      return new DwNavigationHeaderBinding((LinearLayout) rootView, navView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message includes the name from getResourceName, so the absent id reads as a resource
    // name rather than a number.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
