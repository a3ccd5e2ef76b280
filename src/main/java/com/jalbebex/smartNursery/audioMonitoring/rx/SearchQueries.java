package com.jalbebex.smartNursery.audioMonitoring.rx;

import android.support.v7.widget.SearchView;

import io.b.h_2;

public class SearchQueries {

  /**
   * Replaces any query listener already on the SearchView. The returned stream is the same object
   * both callbacks write to.
   */
  public static h_2<String> observeQueries(final SearchView search) {
    final io.b.i.a_2<String> recentQuery = io.b.i.a_2.h();
    search.setOnQueryTextListener(
        new SearchView.OnQueryTextListener() {
          @Override
          public boolean a(String query) {
            recentQuery.m_();
            return true; // We have taken care of reacting to this event
          }

          @Override
          public boolean b(String newText) {
            recentQuery.a_(newText);
            return true;
          }
        });
    return recentQuery;
  }
}
