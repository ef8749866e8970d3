/*
 * Looks up each view the start-up screen uses by id, casts it and stores it in the matching field
 * of the screen. It also wires the button's click to the screen's onBrowse handler, and clears the
 * stored fields again on unbind.
 */
package za.co.lannelor.ui;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import za.co.lannelor.R;

public class StartupLoadActivity$$ViewBinder<T extends StartupLoadActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView raises an error naming the quoted field when the id is not in the layout,
    // so removing any of these ids from the layout breaks binding at once.
    view = finder.findRequiredView(source, android.R.id.progress, "field 'progressBar'");
    target.progressBar = finder.castView(view, android.R.id.progress, "field 'progressBar'");
    view = finder.findRequiredView(source, android.R.id.text1, "field 'text1'");
    target.text1 = finder.castView(view, android.R.id.text1, "field 'text1'");
    view = finder.findRequiredView(source, android.R.id.text2, "field 'text2'");
    target.text2 = finder.castView(view, android.R.id.text2, "field 'text2'");
    view = finder.findRequiredView(source, android.R.id.button1, "field 'button1' and method 'onBrowse'");
    target.button1 = finder.castView(view, android.R.id.button1, "field 'button1'");
    // Clicks pass through a debouncing listener, and the clicked view is cast to Button before
    // onBrowse receives it.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBrowse(finder.<Button>castParam(p0, "doClick", 0, "onBrowse", 0));
      }
    });
    view = finder.findRequiredView(source, R.id.splash_logo, "field 'splashLogo'");
    target.splashLogo = finder.castView(view, R.id.splash_logo, "field 'splashLogo'");
  }

  @Override public void unbind(T target) {
    target.progressBar = null;
    target.text1 = null;
    target.text2 = null;
    target.button1 = null;
    target.splashLogo = null;
  }
}
