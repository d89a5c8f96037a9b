/*
 * ButterKnife view binder for GoAlipayFragment. Both bind paths return a new
 * GoAlipayFragmentUnbinder built from the target, the finder and the source.
 */
package com.evlemex.android.swhj.fragment;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class GoAlipayFragment_ViewBinder implements ViewBinder<GoAlipayFragment> {
  @Override
  public Unbinder bind(Finder finder, GoAlipayFragment target, Object source) {
    return bindFragment(finder, target, source);
  }

  public Unbinder bindFragment(Finder finder, GoAlipayFragment target, Object source) {
    return new GoAlipayFragmentUnbinder<>(target, finder, source);
  }
}
