/*
 * Binds the DNI QR scanning layout to typed references for a counter text, a hint text, an image,
 * a DecoratedBarcodeView scanner and a DWNavigationView. inflate builds the view tree from the
 * layout and passes its root to bind. bind looks up the five children in a fixed order, stops at
 * the first absent one and throws with its resource name; otherwise it builds the binding. The
 * fields are final and set only in the private constructor, so each binding object refers to one
 * view tree.
 */
package com.beldatec.dniwallet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.beldatec.dniwallet.DWNavigationView;
import com.beldatec.dniwallet.R;

public final class ActivityScanDniqrBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView dniqrCounter;

  @NonNull
  public final TextView dniqrHint;

  @NonNull
  public final ImageView dniqrImage;

  @NonNull
  public final DecoratedBarcodeView dniqrScanner;

  @NonNull
  public final DWNavigationView navView;

  private ActivityScanDniqrBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView dniqrCounter, @NonNull TextView dniqrHint, @NonNull ImageView dniqrImage,
      @NonNull DecoratedBarcodeView dniqrScanner, @NonNull DWNavigationView navView) {
    this.rootView = rootView;
    this.dniqrCounter = dniqrCounter;
    this.dniqrHint = dniqrHint;
    this.dniqrImage = dniqrImage;
    this.dniqrScanner = dniqrScanner;
    this.navView = navView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityScanDniqrBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityScanDniqrBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed to inflate only for layout parameters. Attaching happens separately
    // below, only when asked, and then requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_scan_dniqr, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityScanDniqrBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which names it in the error.
    int id;
    // Checks run in declaration order, so if both dniqr_hint and navView are absent, the error
    // names dniqr_hint, the first one reached.
    missingId: {
      id = R.id.dniqr_counter;
      TextView dniqrCounter = ViewBindings.findChildViewById(rootView, R.id.dniqr_counter);
      if (dniqrCounter == null) {
        break missingId;
      }

      id = R.id.dniqr_hint;
      TextView dniqrHint = ViewBindings.findChildViewById(rootView, R.id.dniqr_hint);
      if (dniqrHint == null) {
        break missingId;
      }

      id = R.id.dniqr_image;
      ImageView dniqrImage = ViewBindings.findChildViewById(rootView, R.id.dniqr_image);
      if (dniqrImage == null) {
        break missingId;
      }

      id = R.id.dniqr_scanner;
      DecoratedBarcodeView dniqrScanner = ViewBindings.findChildViewById(rootView, R.id.dniqr_scanner);
      if (dniqrScanner == null) {
        break missingId;
      }

      id = R.id.navView;
      DWNavigationView navView = ViewBindings.findChildViewById(rootView, R.id.navView);
      if (navView == null) {
        break missingId;
      }

      // Reached only after all five lookups returned non-null; the root must be a ConstraintLayout
      // or the cast fails.
      return new ActivityScanDniqrBinding((ConstraintLayout) rootView, dniqrCounter, dniqrHint,
          dniqrImage, dniqrScanner, navView);
    }
    // id holds the last value set before the break, which is the view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
