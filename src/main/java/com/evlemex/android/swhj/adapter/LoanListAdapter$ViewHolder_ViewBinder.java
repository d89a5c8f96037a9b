/*
 * Creates the Butter Knife binding for a LoanListAdapter row holder by passing holder, finder and
 * source to LoanListAdapter$ViewHolder_ViewBinding, which is returned as the Unbinder.
 */
package com.evlemex.android.swhj.adapter;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class LoanListAdapter$ViewHolder_ViewBinder
  implements ViewBinder<LoanListAdapter.ViewHolder>
{
  @Override
  public Unbinder bind(Finder finder, LoanListAdapter.ViewHolder holder, Object source)
  {
    return new LoanListAdapter$ViewHolder_ViewBinding<>(holder, finder, source);
  }
}
