/*
 * Turns the fragment_settings layout into an object with typed references to two buttons and three
 * text views, kept beside the LinearLayout root. inflate loads the layout and passes the root to
 * bind. bind also accepts a view that was inflated elsewhere. bind checks the five ids in a fixed
 * order and builds the binding only when all are found; the first missing view stops the checks
 * and is named in the thrown exception.
 */
package com.garnelor.localdeep.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garnelor.localdeep.R;

public final class FragmentSettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnCheckUpdate;

  @NonNull
  public final Button btnDlSource;

  @NonNull
  public final TextView tvDlSource;

  @NonNull
  public final TextView tvUpdateStatus;

  @NonNull
  public final TextView tvVersion;

  private FragmentSettingsBinding(@NonNull LinearLayout rootView, @NonNull Button btnCheckUpdate,
      @NonNull Button btnDlSource, @NonNull TextView tvDlSource,
      @NonNull TextView tvUpdateStatus, @NonNull TextView tvVersion) {
    this.rootView = rootView;
    this.btnCheckUpdate = btnCheckUpdate;
    this.btnDlSource = btnDlSource;
    this.tvDlSource = tvDlSource;
    this.tvUpdateStatus = tvUpdateStatus;
    this.tvVersion = tvVersion;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no container layout parameters and is not
    // attached; the caller places getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets it supply layout parameters without attaching; attaching is
    // done by addView below, so attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    int id;
    // Lookups go from btnCheckUpdate to tvVersion, with id set before each one; if every view
    // exists except tvUpdateStatus, the break leaves id equal to R.id.tvUpdateStatus, tvVersion is
    // never looked up, and the exception names tvUpdateStatus.
    missingId: {
      id = R.id.btnCheckUpdate;
      Button btnCheckUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnCheckUpdate == null) {
        break missingId;
      }

      id = R.id.btnDlSource;
      Button btnDlSource = ViewBindings.findChildViewById(rootView, id);
      if (btnDlSource == null) {
        break missingId;
      }

      id = R.id.tvDlSource;
      TextView tvDlSource = ViewBindings.findChildViewById(rootView, id);
      if (tvDlSource == null) {
        break missingId;
      }

      id = R.id.tvUpdateStatus;
      TextView tvUpdateStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateStatus == null) {
        break missingId;
      }

      id = R.id.tvVersion;
      TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      // The cast expects a LinearLayout root; any other root type throws ClassCastException here
      // once all five lookups have succeeded.
      return new FragmentSettingsBinding((LinearLayout) rootView, btnCheckUpdate, btnDlSource,
          tvDlSource, tvUpdateStatus, tvVersion);
    }
    // The id is resolved to a name such as "com.garnelor.localdeep:id/tvVersion", so the
    // exception names the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
