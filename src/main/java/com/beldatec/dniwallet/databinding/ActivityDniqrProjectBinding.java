/*
 * Binds activity_dniqr_project, a ConstraintLayout root holding two buttons and a WebView. inflate
 * builds the tree, and bind resolves btnCancel, btnPrivacyReport and webView by id, throwing on
 * the first one absent. The root view serves both as getRoot and as the constraintLayout field.
 */
package com.beldatec.dniwallet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.beldatec.dniwallet.R;

public final class ActivityDniqrProjectBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnCancel;

  @NonNull
  public final Button btnPrivacyReport;

  /**
   * Holds the same object as rootView; bind never searches for it.
   */
  @NonNull
  public final ConstraintLayout constraintLayout;

  @NonNull
  public final WebView webView;

  private ActivityDniqrProjectBinding(@NonNull ConstraintLayout rootView, @NonNull Button btnCancel,
      @NonNull Button btnPrivacyReport, @NonNull ConstraintLayout constraintLayout,
      @NonNull WebView webView) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnPrivacyReport = btnPrivacyReport;
    this.constraintLayout = constraintLayout;
    this.webView = webView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDniqrProjectBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDniqrProjectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attach false, the inflated root, not the parent, goes to bind; when attachToParent is
    // true, parent must be non-null because addView is called on it.
    View root = inflater.inflate(R.layout.activity_dniqr_project, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDniqrProjectBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      id = R.id.btnCancel;
      Button btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnPrivacyReport;
      Button btnPrivacyReport = ViewBindings.findChildViewById(rootView, id);
      if (btnPrivacyReport == null) {
        break missingId;
      }

      // No lookup is done here: this view is the root itself, and findChildViewById only searches
      // below the view it is given. So the root is cast directly and can never be reported
      // missing.
      ConstraintLayout constraintLayout = (ConstraintLayout) rootView;

      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // rootView and constraintLayout receive the same object, cast twice, so both fields always
      // refer to one view.
      return new ActivityDniqrProjectBinding((ConstraintLayout) rootView, btnCancel, btnPrivacyReport,
          constraintLayout, webView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
