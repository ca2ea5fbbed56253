/*
 * Binds the activity_card_scan layout, whose root is a ConstraintLayout, to six typed fields: two
 * text views, an image view, a GraphicOverlay, a DWNavigationView and a camera PreviewView.
 * inflate creates the tree and hands its root to bind. bind looks each id up in a fixed order and
 * stops at the first one absent, so a binding exists only when all six were found. Callers read
 * the public fields and show getRoot.
 */
package com.beldatec.dniwallet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.beldatec.dniwallet.DWNavigationView;
import com.beldatec.dniwallet.R;
import com.beldatec.dniwallet.cardScan.GraphicOverlay;

public final class ActivityCardScanBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView cardScanTemplate;

  @NonNull
  public final TextView cardScanText;

  @NonNull
  public final ImageView enterCanImage;

  @NonNull
  public final GraphicOverlay graphicOverlay;

  @NonNull
  public final DWNavigationView navView;

  @NonNull
  public final PreviewView preview;

  private ActivityCardScanBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView cardScanTemplate, @NonNull TextView cardScanText,
      @NonNull ImageView enterCanImage, @NonNull GraphicOverlay graphicOverlay,
      @NonNull DWNavigationView navView, @NonNull PreviewView preview) {
    this.rootView = rootView;
    this.cardScanTemplate = cardScanTemplate;
    this.cardScanText = cardScanText;
    this.enterCanImage = enterCanImage;
    this.graphicOverlay = graphicOverlay;
    this.navView = navView;
    this.preview = preview;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCardScanBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCardScanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false keeps the returned view the layout root, which bind casts and
    // searches; the parent is joined only afterwards, so a true flag with a null parent fails at
    // addView.
    View root = inflater.inflate(R.layout.activity_card_scan, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCardScanBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Lookups run in this order, so when several views are missing only the earliest is reported;
    // for example, with graphic_overlay and preview both absent, the message names
    // graphic_overlay.
    missingId: {
      id = R.id.card_scan_template;
      TextView cardScanTemplate = ViewBindings.findChildViewById(rootView, id);
      if (cardScanTemplate == null) {
        break missingId;
      }

      id = R.id.card_scan_text;
      TextView cardScanText = ViewBindings.findChildViewById(rootView, id);
      if (cardScanText == null) {
        break missingId;
      }

      id = R.id.enter_can_image;
      ImageView enterCanImage = ViewBindings.findChildViewById(rootView, id);
      if (enterCanImage == null) {
        break missingId;
      }

      id = R.id.graphic_overlay;
      GraphicOverlay graphicOverlay = ViewBindings.findChildViewById(rootView, id);
      if (graphicOverlay == null) {
        break missingId;
      }

      id = R.id.navView;
      DWNavigationView navView = ViewBindings.findChildViewById(rootView, id);
      if (navView == null) {
        break missingId;
      }

      id = R.id.preview;
      PreviewView preview = ViewBindings.findChildViewById(rootView, id);
      if (preview == null) {
        break missingId;
      }

      return new ActivityCardScanBinding((ConstraintLayout) rootView, cardScanTemplate,
          cardScanText, enterCanImage, graphicOverlay, navView, preview);
    }
    // Turns the id into a resource name of the form package:id/preview for the message. Throwing
    // here keeps the @NonNull fields from ever holding null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
