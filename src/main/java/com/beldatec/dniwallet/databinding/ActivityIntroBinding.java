/*
 * Binds the intro layout, whose root is a ConstraintLayout, to a typed reference for its single
 * FrameLayout child. Both inflate overloads pass the root to bind, which looks up the child by id
 * and throws if it is absent.
 */
package com.beldatec.dniwallet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.beldatec.dniwallet.R;

public final class ActivityIntroBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout intro;

  private ActivityIntroBinding(@NonNull ConstraintLayout rootView, @NonNull FrameLayout intro) {
    this.rootView = rootView;
    this.intro = intro;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityIntroBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets default layout parameters and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityIntroBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_intro, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityIntroBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which names it in the error.
    int id;
    missingId: {
      id = R.id.intro;
      // findChildViewById returns null rather than throwing when nothing under rootView has this
      // id, which is why the null check follows.
      FrameLayout intro = ViewBindings.findChildViewById(rootView, R.id.intro);
      if (intro == null) {
        break missingId;
      }

      return new ActivityIntroBinding((ConstraintLayout) rootView, intro);
    }
    // getResourceName turns the int id into its package:type/entry form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
