/*
 * Binds the html viewer layout to typed references for its navigation view and its WebView; the
 * layout's root is a LinearLayout. Callers either inflate the layout with one of the two inflate
 * overloads or pass an already inflated root to bind. Both routes end in bind, which looks up each
 * child by id once and stores the results in final fields.
 */
package com.beldatec.dniwallet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.beldatec.dniwallet.DWNavigationView;
import com.beldatec.dniwallet.R;

public final class ActivityHtmlViewerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final DWNavigationView navView;

  @NonNull
  public final WebView webView;

  private ActivityHtmlViewerBinding(@NonNull LinearLayout rootView,
      @NonNull DWNavigationView navView, @NonNull WebView webView) {
    this.rootView = rootView;
    this.navView = navView;
    this.webView = webView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHtmlViewerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHtmlViewerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so the parent only supplies layout parameters.
    // When attachToParent is true, the root is added by hand instead, and that call needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.activity_html_viewer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityHtmlViewerBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which names it in the error.
    int id;
    missingId: {
      id = R.id.navView;
      DWNavigationView navView = ViewBindings.findChildViewById(rootView, R.id.navView);
      if (navView == null) {
        break missingId;
      }

      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, R.id.webView);
      if (webView == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout; any other root type throws
      // ClassCastException here.
      return new ActivityHtmlViewerBinding((LinearLayout) rootView, navView, webView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
