/*
 * Binds the settings layout to typed references for its navigation view and its RecyclerView, with
 * a LinearLayout as root. Every path to an instance goes through bind. bind looks up both children
 * by id and either returns a binding holding them or throws, naming the first id that is absent.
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

public final class ActivitySettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final DWNavigationView navView;

  @NonNull
  public final RecyclerView recyclerView;

  private ActivitySettingsBinding(@NonNull LinearLayout rootView,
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
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and attachToParent false, so the inflated root has no parent
    // and default layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which names it in the error.
    int id;
    missingId: {
      id = R.id.navView;
      DWNavigationView navView = ViewBindings.findChildViewById(rootView, R.id.navView);
      if (navView == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      // recyclerView is looked up only once navView is present, so an error never reports both
      // ids.
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, R.id.recyclerView);
      if (recyclerView == null) {
        break missingId;
      }

      // Both lookups have succeeded here; the cast assumes the layout root is a LinearLayout.
      return new ActivitySettingsBinding((LinearLayout) rootView, navView, recyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // An absent view surfaces as a NullPointerException, not a null field, so callers never see a
    // partly filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
