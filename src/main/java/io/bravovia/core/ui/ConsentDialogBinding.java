/*
 * Binds the inflated consent dialog layout to typed fields. inflate creates the view tree and
 * passes it to bind, which looks up the two buttons and the message text by ID and throws if any
 * is missing. The root view must be a LinearLayout, or the cast in bind fails.
 */
package io.bravovia.core.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import io.bravovia.core.R;

public final class ConsentDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonAllow;

  @NonNull
  public final Button buttonDeny;

  @NonNull
  public final TextView textMessage;

  private ConsentDialogBinding(@NonNull LinearLayout rootView, @NonNull Button buttonAllow,
      @NonNull Button buttonDeny, @NonNull TextView textMessage) {
    this.rootView = rootView;
    this.buttonAllow = buttonAllow;
    this.buttonDeny = buttonDeny;
    this.textMessage = textMessage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ConsentDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, LayoutInflater has nothing to generate layout parameters against, so the
    // root's layout attributes are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ConsentDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the layout's own root rather than the parent,
    // which bind needs. Attaching is then done by hand, and a null parent with attachToParent true
    // throws NullPointerException.
    View root = inflater.inflate(R.layout.bravovia_dialog_consent, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ConsentDialogBinding bind(@NonNull View rootView) {
    int id;
    // Each id is assigned before its lookup, so a break leaves id holding the first view that was
    // not found, and the error message names that resource.
    missingId: {
      id = R.id.buttonAllow;
      Button buttonAllow = rootView.findViewById(id);
      if (buttonAllow == null) {
        break missingId;
      }

      id = R.id.buttonDeny;
      Button buttonDeny = rootView.findViewById(id);
      if (buttonDeny == null) {
        break missingId;
      }

      id = R.id.textMessage;
      TextView textMessage = rootView.findViewById(id);
      if (textMessage == null) {
        break missingId;
      }

      return new ConsentDialogBinding((LinearLayout) rootView, buttonAllow, buttonDeny,
          textMessage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
