/*
 * Wires ClipImageActivity's annotated fields and its click handler to views found by id under a
 * root view, and undoes that wiring in unbind. The one-argument constructor uses the activity
 * window's decor view as that root. Each lookup carries a description naming the field and, where
 * relevant, the method, so a missing or mistyped view can be reported by name. The return and save
 * views share one listener path into onViewClicked, which tells them apart by id. unbind clears
 * every field and detaches both listeners, and it may run only once.
 */
package com.plugin.clipimage;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.R;
import com.plugin.clipimage.view.ClipViewLayout;

public class ClipImageActivity_ViewBinding implements Unbinder {
  private ClipImageActivity target;

  /**
   * Only these two views are kept, because they carry listeners that unbind must detach later.
   */
  private View ivReturnView;
  private View tvRightView;

  public ClipImageActivity_ViewBinding(ClipImageActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public ClipImageActivity_ViewBinding(final ClipImageActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.ivReturn, "field 'ivReturn' and method 'onViewClicked'");
    target.ivReturn = Utils.castView(view, R.id.ivReturn, "field 'ivReturn'", ImageView.class);
    ivReturnView = view;
    // DebouncingOnClickListener drops rapid repeat clicks, so one tap on the return button cannot
    // reach onViewClicked twice in a row.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tvTitle, "field 'tvTitle'", TextView.class);
    view = Utils.findRequiredView(source, R.id.tvRight, "field 'tvRight' and method 'onViewClicked'");
    target.tvRight = Utils.castView(view, R.id.tvRight, "field 'tvRight'", TextView.class);
    tvRightView = view;
    // The save button uses the same handler as the return button; onViewClicked picks the action
    // by view id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.tvCenter = Utils.findRequiredViewAsType(source, R.id.tvCenter, "field 'tvCenter'", TextView.class);
    target.ivRightOperation = Utils.findRequiredViewAsType(source, R.id.ivRightOperation, "field 'ivRightOperation'", ImageView.class);
    target.llToolbarRoot = Utils.findRequiredViewAsType(source, R.id.ll_toolbar_root, "field 'llToolbarRoot'", LinearLayout.class);
    target.clipViewLayout = Utils.findRequiredViewAsType(source, R.id.clipViewLayout, "field 'clipViewLayout'", ClipViewLayout.class);
  }

  @Override
  public void unbind() {
    ClipImageActivity target = this.target;
    // A second unbind throws, because the first call nulls target before clearing anything.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivReturn = null;
    target.tvTitle = null;
    target.tvRight = null;
    target.tvCenter = null;
    target.ivRightOperation = null;
    target.llToolbarRoot = null;
    target.clipViewLayout = null;

    // Removing the listeners stops these views from keeping the anonymous listeners, and through
    // them the activity, reachable after unbind.
    ivReturnView.setOnClickListener(null);
    ivReturnView = null;
    tvRightView.setOnClickListener(null);
    tvRightView = null;
  }
}
