/*
 * Turns the activity_viewer layout into an object with typed references to its error, loading,
 * image and surface views, kept beside the FrameLayout root. Both inflate overloads end in bind,
 * which looks up seven child views by id in a fixed order. It stops at the first lookup that fails
 * and throws an exception naming that view. As a result, a constructed binding holds all seven
 * views, and callers can use the fields without null checks.
 */
package com.garnelor.localdeep.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garnelor.localdeep.R;

public final class ActivityViewerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button btnRetry;

  @NonNull
  public final LinearLayout errorPanel;

  @NonNull
  public final ImageView ivPhotoFull;

  @NonNull
  public final ImageView ivPhotoRef;

  @NonNull
  public final SurfaceView surfaceView;

  @NonNull
  public final TextView tvError;

  @NonNull
  public final TextView tvLoading;

  private ActivityViewerBinding(@NonNull FrameLayout rootView, @NonNull Button btnRetry,
      @NonNull LinearLayout errorPanel, @NonNull ImageView ivPhotoFull,
      @NonNull ImageView ivPhotoRef, @NonNull SurfaceView surfaceView, @NonNull TextView tvError,
      @NonNull TextView tvLoading) {
    this.rootView = rootView;
    this.btnRetry = btnRetry;
    this.errorPanel = errorPanel;
    this.ivPhotoFull = ivPhotoFull;
    this.ivPhotoRef = ivPhotoRef;
    this.surfaceView = surfaceView;
    this.tvError = tvError;
    this.tvLoading = tvLoading;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the view gets no layout parameters from a container and is attached nowhere;
   * the caller must add getRoot() to a hierarchy itself.
   */
  @NonNull
  public static ActivityViewerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityViewerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used here only for layout parameters; attaching is done below with addView, so
    // passing attachToParent true with a null parent fails there.
    View root = inflater.inflate(R.layout.activity_viewer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityViewerBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run from btnRetry through tvLoading, and id is updated before each one; if only
    // tvLoading is absent, the six earlier lookups succeed, the break leaves id equal to
    // R.id.tvLoading, and the exception names that view.
    missingId: {
      id = R.id.btnRetry;
      Button btnRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnRetry == null) {
        break missingId;
      }

      id = R.id.errorPanel;
      LinearLayout errorPanel = ViewBindings.findChildViewById(rootView, id);
      if (errorPanel == null) {
        break missingId;
      }

      id = R.id.ivPhotoFull;
      ImageView ivPhotoFull = ViewBindings.findChildViewById(rootView, id);
      if (ivPhotoFull == null) {
        break missingId;
      }

      id = R.id.ivPhotoRef;
      ImageView ivPhotoRef = ViewBindings.findChildViewById(rootView, id);
      if (ivPhotoRef == null) {
        break missingId;
      }

      id = R.id.surfaceView;
      SurfaceView surfaceView = ViewBindings.findChildViewById(rootView, id);
      if (surfaceView == null) {
        break missingId;
      }

      id = R.id.tvError;
      TextView tvError = ViewBindings.findChildViewById(rootView, id);
      if (tvError == null) {
        break missingId;
      }

      id = R.id.tvLoading;
      TextView tvLoading = ViewBindings.findChildViewById(rootView, id);
      if (tvLoading == null) {
        break missingId;
      }

      // The cast expects the layout's root to be a FrameLayout; another root type throws
      // ClassCastException here, even after all seven lookups have passed.
      return new ActivityViewerBinding((FrameLayout) rootView, btnRetry, errorPanel, ivPhotoFull,
          ivPhotoRef, surfaceView, tvError, tvLoading);
    }
    // The numeric id is turned into its full resource name, for example
    // "com.garnelor.localdeep:id/tvError", so the failure names the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
