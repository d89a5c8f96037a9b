/*
 * A ButterKnife view binder for CouponsActivity that hands binding to a new
 * CouponsActivityUnbinder built from the target, finder and source.
 */
package com.evlemex.android.swhj;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class CouponsActivity_ViewBinder implements ViewBinder<CouponsActivity> {
    @Override
    public Unbinder bind(Finder finder, CouponsActivity target, Object source) {
        return bindActivity(finder, target, source);
    }

    public Unbinder bindActivity(Finder finder, CouponsActivity target, Object source) {
        return new CouponsActivityUnbinder<>(target, finder, source);
    }
}
