/*
 * Binds the annotated views of AlipayActivity: bind casts the target and passes it, the finder and
 * the source to createUnbinder, which builds an AlipayActivityUnbinder from them.
 */
package com.evlemex.android.swhj;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class AlipayActivity_ViewBinder implements ViewBinder {
  @Override
  public Unbinder bind(Finder finder, Object target, Object source) {
    return createUnbinder(finder, (AlipayActivity) target, source);
  }

  public Unbinder createUnbinder(final Finder finder, final AlipayActivity target,
      Object source) {
    return new AlipayActivityUnbinder<>(target, finder, source);
  }
}
