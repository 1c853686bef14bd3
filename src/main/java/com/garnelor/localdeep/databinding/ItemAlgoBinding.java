/*
 * Turns the item_algo layout into an object with typed references to its two text views, algoName
 * and algoStatus, kept beside the LinearLayout root. inflate loads the layout and passes the root
 * to bind, which builds the binding only when both ids are found; otherwise it throws an exception
 * naming the missing view.
 */
package com.garnelor.localdeep.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garnelor.localdeep.R;

public final class ItemAlgoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView algoName;

  @NonNull
  public final TextView algoStatus;

  private ItemAlgoBinding(@NonNull LinearLayout rootView, @NonNull TextView algoName,
      @NonNull TextView algoStatus) {
    this.rootView = rootView;
    this.algoName = algoName;
    this.algoStatus = algoStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAlgoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAlgoBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent supplies layout parameters only; the view is attached by the addView below, which
    // needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.item_algo, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAlgoBinding bind(@NonNull View rootView) {
    int id;
    // id tracks the lookup in progress, so a break reports the right view; if algo_name is present
    // but algo_status is not, the message names algo_status.
    missingId: {
      id = R.id.algo_name;
      TextView algoName = ViewBindings.findChildViewById(rootView, id);
      if (algoName == null) {
        break missingId;
      }

      id = R.id.algo_status;
      TextView algoStatus = ViewBindings.findChildViewById(rootView, id);
      if (algoStatus == null) {
        break missingId;
      }

      return new ItemAlgoBinding((LinearLayout) rootView, algoName, algoStatus);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
