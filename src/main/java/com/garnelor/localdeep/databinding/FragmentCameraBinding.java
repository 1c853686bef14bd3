/*
 * Turns the fragment_camera layout into an object with typed references to three image buttons and
 * the camera PreviewView, kept beside the FrameLayout root. inflate loads the layout and hands the
 * root to bind. bind checks the ids in a fixed order and builds the binding only when all four
 * views are found; otherwise it throws an exception naming the first missing one.
 */
package com.garnelor.localdeep.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garnelor.localdeep.R;

public final class FragmentCameraBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton btnImport;

  @NonNull
  public final ImageButton btnShutter;

  @NonNull
  public final ImageButton btnVideo;

  @NonNull
  public final PreviewView previewView;

  private FragmentCameraBinding(@NonNull FrameLayout rootView, @NonNull ImageButton btnImport,
      @NonNull ImageButton btnShutter, @NonNull ImageButton btnVideo,
      @NonNull PreviewView previewView) {
    this.rootView = rootView;
    this.btnImport = btnImport;
    this.btnShutter = btnShutter;
    this.btnVideo = btnVideo;
    this.previewView = previewView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCameraBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCameraBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false gives the root layout parameters from parent without adding it;
    // when attachToParent is true, the addView below does the attaching and needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.fragment_camera, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCameraBinding bind(@NonNull View rootView) {
    int id;
    // id always holds the lookup currently being tried, so breaking out reports exactly that view;
    // for example, with btn_import and btn_shutter present but btn_video missing, the message
    // names btn_video and preview_view is never looked up.
    missingId: {
      id = R.id.btn_import;
      ImageButton btnImport = ViewBindings.findChildViewById(rootView, id);
      if (btnImport == null) {
        break missingId;
      }

      id = R.id.btn_shutter;
      ImageButton btnShutter = ViewBindings.findChildViewById(rootView, id);
      if (btnShutter == null) {
        break missingId;
      }

      id = R.id.btn_video;
      ImageButton btnVideo = ViewBindings.findChildViewById(rootView, id);
      if (btnVideo == null) {
        break missingId;
      }

      id = R.id.preview_view;
      PreviewView previewView = ViewBindings.findChildViewById(rootView, id);
      if (previewView == null) {
        break missingId;
      }

      // The root is cast to FrameLayout, so a layout whose root is another type fails with
      // ClassCastException after all lookups pass.
      return new FragmentCameraBinding((FrameLayout) rootView, btnImport, btnShutter, btnVideo,
          previewView);
    }
    // getResourceName gives a readable name such as "com.garnelor.localdeep:id/btn_video" for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
