/*
 * Creates the Butter Knife binding for a CouponsAdapter row holder by passing holder, finder and
 * source to CouponsAdapter$ViewHolder_ViewBinding, which is returned as the Unbinder.
 */
package com.evlemex.android.swhj.adapter;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class CouponsAdapter$ViewHolder_ViewBinder
  implements ViewBinder<CouponsAdapter.ViewHolder>
{
  @Override
  public Unbinder bind(Finder finder, CouponsAdapter.ViewHolder holder, Object source)
  {
    return new CouponsAdapter$ViewHolder_ViewBinding<>(holder, finder, source);
  }
}
