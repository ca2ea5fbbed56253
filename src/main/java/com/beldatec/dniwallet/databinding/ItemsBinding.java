/*
 * Gives typed access to the twenty child views of one layout: card, header, footer and navbar
 * texts, several images and indicators, a note field, a slider, a toggle and a
 * title/subtitle/value group. inflate places the layout's views inside a given parent and passes
 * that parent to bind. bind looks up every child in a fixed order and builds the holder only when
 * all are present. Otherwise it stops at the first absent ID and throws with that ID's resource
 * name.
 */
package com.beldatec.dniwallet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.slider.Slider;
import com.google.android.material.textfield.TextInputEditText;
import com.beldatec.dniwallet.R;

public final class ItemsBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageView cardImage;

  @NonNull
  public final ImageView cardIndicator;

  @NonNull
  public final TextView cardText;

  @NonNull
  public final TextView cardTextSubtitle;

  /**
   * Typed as TextInputEditText, so callers can read or change the note text without a cast.
   */
  @NonNull
  public final TextInputEditText etNote;

  @NonNull
  public final TextView footerText;

  @NonNull
  public final TextView headerText;

  @NonNull
  public final TextView headerTitle;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final ImageView imageHeader;

  @NonNull
  public final ImageView indicator;

  @NonNull
  public final TextView navbarAdd;

  @NonNull
  public final TextView navbarSettings;

  /**
   * Typed as the Material Slider, so its value and listeners are reachable directly.
   */
  @NonNull
  public final Slider slider;

  @NonNull
  public final ImageView sliderImage;

  @NonNull
  public final TextView subheaderText;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView title;

  @NonNull
  public final SwitchCompat toggle;

  @NonNull
  public final TextView value;

  /**
   * Private, so an ItemsBinding exists only after bind has found all twenty children. Many
   * neighbouring parameters share a type, so the argument order in bind must match this order
   * exactly, because a swap would still compile.
   */
  private ItemsBinding(@NonNull View rootView, @NonNull ImageView cardImage,
      @NonNull ImageView cardIndicator, @NonNull TextView cardText,
      @NonNull TextView cardTextSubtitle, @NonNull TextInputEditText etNote,
      @NonNull TextView footerText, @NonNull TextView headerText, @NonNull TextView headerTitle,
      @NonNull ImageView icon, @NonNull ImageView imageHeader, @NonNull ImageView indicator,
      @NonNull TextView navbarAdd, @NonNull TextView navbarSettings, @NonNull Slider slider,
      @NonNull ImageView sliderImage, @NonNull TextView subheaderText, @NonNull TextView subtitle,
      @NonNull TextView title, @NonNull SwitchCompat toggle, @NonNull TextView value) {
    this.rootView = rootView;
    this.cardImage = cardImage;
    this.cardIndicator = cardIndicator;
    this.cardText = cardText;
    this.cardTextSubtitle = cardTextSubtitle;
    this.etNote = etNote;
    this.footerText = footerText;
    this.headerText = headerText;
    this.headerTitle = headerTitle;
    this.icon = icon;
    this.imageHeader = imageHeader;
    this.indicator = indicator;
    this.navbarAdd = navbarAdd;
    this.navbarSettings = navbarSettings;
    this.slider = slider;
    this.sliderImage = sliderImage;
    this.subheaderText = subheaderText;
    this.subtitle = subtitle;
    this.title = title;
    this.toggle = toggle;
    this.value = value;
  }

  @Override
  @NonNull
  public View getRoot() {
    // Returns the view that bind was given. After inflate, this is the caller's parent rather than
    // a view defined in the layout file.
    return rootView;
  }

  @NonNull
  public static ItemsBinding inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
    // The @NonNull annotation is not checked at runtime, so a null parent is turned away here
    // before anything is inflated.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    int id = R.layout.items;
    // With a non-null parent, this overload attaches the inflated views to it, so the children end
    // up under parent.
    inflater.inflate(id, parent);
    // The lookups run against parent, because that is where the inflated children now live.
    return bind(parent);
  }

  @NonNull
  public static ItemsBinding bind(@NonNull View rootView) {
    // Holds the ID being searched at each step, so the error path below knows which view was
    // absent.
    int id;
    // Any null lookup breaks out of this labeled block to the error path, and full success returns
    // from inside it. For example, if card_image and card_indicator are found but card_text is
    // not, id still holds R.id.card_text at the break, and the message names that resource.
    missingId: {
      id = R.id.card_image;
      ImageView cardImage = ViewBindings.findChildViewById(rootView, R.id.card_image);
      if (cardImage == null) {
        break missingId;
      }

      id = R.id.card_indicator;
      ImageView cardIndicator = ViewBindings.findChildViewById(rootView, R.id.card_indicator);
      if (cardIndicator == null) {
        break missingId;
      }

      id = R.id.card_text;
      TextView cardText = ViewBindings.findChildViewById(rootView, R.id.card_text);
      if (cardText == null) {
        break missingId;
      }

      id = R.id.card_text_subtitle;
      TextView cardTextSubtitle = ViewBindings.findChildViewById(rootView, R.id.card_text_subtitle);
      if (cardTextSubtitle == null) {
        break missingId;
      }

      // The lookup result is cast to the declared type on assignment, so a view of another class
      // under this ID throws ClassCastException instead of the missing-view error.
      id = R.id.etNote;
      TextInputEditText etNote = ViewBindings.findChildViewById(rootView, R.id.etNote);
      if (etNote == null) {
        break missingId;
      }

      id = R.id.footerText;
      TextView footerText = ViewBindings.findChildViewById(rootView, R.id.footerText);
      if (footerText == null) {
        break missingId;
      }

      id = R.id.header_text;
      TextView headerText = ViewBindings.findChildViewById(rootView, R.id.header_text);
      if (headerText == null) {
        break missingId;
      }

      id = R.id.headerTitle;
      TextView headerTitle = ViewBindings.findChildViewById(rootView, R.id.headerTitle);
      if (headerTitle == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, R.id.icon);
      if (icon == null) {
        break missingId;
      }

      id = R.id.imageHeader;
      ImageView imageHeader = ViewBindings.findChildViewById(rootView, R.id.imageHeader);
      if (imageHeader == null) {
        break missingId;
      }

      id = R.id.indicator;
      ImageView indicator = ViewBindings.findChildViewById(rootView, R.id.indicator);
      if (indicator == null) {
        break missingId;
      }

      id = R.id.navbar_add;
      TextView navbarAdd = ViewBindings.findChildViewById(rootView, R.id.navbar_add);
      if (navbarAdd == null) {
        break missingId;
      }

      id = R.id.navbar_settings;
      TextView navbarSettings = ViewBindings.findChildViewById(rootView, R.id.navbar_settings);
      if (navbarSettings == null) {
        break missingId;
      }

      id = R.id.slider;
      Slider slider = ViewBindings.findChildViewById(rootView, R.id.slider);
      if (slider == null) {
        break missingId;
      }

      id = R.id.sliderImage;
      ImageView sliderImage = ViewBindings.findChildViewById(rootView, R.id.sliderImage);
      if (sliderImage == null) {
        break missingId;
      }

      id = R.id.subheader_text;
      TextView subheaderText = ViewBindings.findChildViewById(rootView, R.id.subheader_text);
      if (subheaderText == null) {
        break missingId;
      }

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, R.id.subtitle);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, R.id.title);
      if (title == null) {
        break missingId;
      }

      id = R.id.toggle;
      // SwitchCompat is the AppCompat switch class, so a plain platform Switch under this ID would
      // fail the cast on assignment.
      SwitchCompat toggle = ViewBindings.findChildViewById(rootView, R.id.toggle);
      if (toggle == null) {
        break missingId;
      }

      id = R.id.value;
      TextView value = ViewBindings.findChildViewById(rootView, R.id.value);
      if (value == null) {
        break missingId;
      }

      // This line is reached only after every lookup above returned non-null, which is what lets
      // each field be declared @NonNull.
      return new ItemsBinding(rootView, cardImage, cardIndicator, cardText, cardTextSubtitle,
          etNote, footerText, headerText, headerTitle, icon, imageHeader, indicator, navbarAdd,
          navbarSettings, slider, sliderImage, subheaderText, subtitle, title, toggle, value);
    }
    // Converts the numeric ID into its full resource name for the message. When several views are
    // missing, only the earliest one in the lookup order above is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
