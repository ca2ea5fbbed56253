/*
 * Binds activity_contact, a LinearLayout root holding a DWNavigationView and a RecyclerView, to
 * typed public fields. inflate builds the tree; bind resolves navView, then recyclerView, and
 * either returns a binding with both or throws naming the first id not found.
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

public final class ActivityContactBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Found under the id navView; the view with that id must be a DWNavigationView, or the
   * assignment in bind fails with ClassCastException.
   */
  @NonNull
  public final DWNavigationView navView;

  @NonNull
  public final RecyclerView recyclerView;

  private ActivityContactBinding(@NonNull LinearLayout rootView, @NonNull DWNavigationView navView,
      @NonNull RecyclerView recyclerView) {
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
  public static ActivityContactBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityContactBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so that bind gets the layout root, not the parent; if attachToParent is
    // true, parent must be non-null because addView is called on it.
    View root = inflater.inflate(R.layout.activity_contact, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityContactBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      id = R.id.navView;
      DWNavigationView navView = ViewBindings.findChildViewById(rootView, id);
      if (navView == null) {
        break missingId;
      }

      // This layout uses the id recyclerView, which is a different resource from the recycler_view
      // id used by the card list and add-card bindings.
      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // The cast assumes the root is a LinearLayout; a root of another type fails here even when
      // both children were found.
      return new ActivityContactBinding((LinearLayout) rootView, navView, recyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
