/*
 * Binds activity_contactless, a LinearLayout root with a DWNavigationView and a RecyclerView, to
 * public fields of those types. inflate produces the tree and forwards its root to bind. bind
 * looks up navView first and recyclerView second, so if both are absent the exception names
 * navView.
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

public final class ActivityContactlessBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final DWNavigationView navView;

  @NonNull
  public final RecyclerView recyclerView;

  private ActivityContactlessBinding(@NonNull LinearLayout rootView,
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
  public static ActivityContactlessBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityContactlessBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false keeps the returned view the layout root, which bind casts to
    // LinearLayout; the parent is joined only afterwards and must not be null when attachToParent
    // is true.
    View root = inflater.inflate(R.layout.activity_contactless, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityContactlessBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      id = R.id.navView;
      DWNavigationView navView = ViewBindings.findChildViewById(rootView, id);
      if (navView == null) {
        break missingId;
      }

      // Reached only after navView was found; a null here leaves id at recyclerView for the
      // message below.
      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // Any root other than a LinearLayout fails this cast with ClassCastException, even when both
      // children are present.
      return new ActivityContactlessBinding((LinearLayout) rootView, navView, recyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
