/*
 * Binds the annotated views of ActivitySWHJContract: bind casts the target and passes it, the
 * finder and the source to createUnbinder, which builds an ActivitySWHJContractUnbinder from them.
 */
package com.evlemex.android.swhj;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class ActivitySWHJContract_ViewBinder implements ViewBinder {
  @Override
  public Unbinder bind(Finder finder, Object target, Object source) {
    return createUnbinder(finder, (ActivitySWHJContract) target, source);
  }

  public Unbinder createUnbinder(final Finder finder, final ActivitySWHJContract target,
      Object source) {
    return new ActivitySWHJContractUnbinder<>(target, finder, source);
  }
}
