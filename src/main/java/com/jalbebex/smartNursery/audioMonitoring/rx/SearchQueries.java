/*
 * Turns a SearchView's text edits into an RxJava stream of query strings that completes when the
 * user submits.
 */
package com.jalbebex.smartNursery.audioMonitoring.rx;

import android.support.v7.widget.SearchView;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public class SearchQueries {

  /**
   * Replaces any query listener already on the view. The subject is hot, so subscribers see only
   * edits made after they subscribe, and once a submit completes it, later edits are ignored.
   */
  public static Observable<String> observeQueries(final SearchView search) {
    final PublishSubject<String> recentQuery = PublishSubject.create();
    search.setOnQueryTextListener(
        new SearchView.OnQueryTextListener() {
          @Override
          public boolean onQueryTextSubmit(String query) {
            recentQuery.onComplete();
            return true; // We have taken care of reacting to this event
          }

          @Override
          public boolean onQueryTextChange(String newText) {
            recentQuery.onNext(newText);
            return true;
          }
        });
    return recentQuery;
  }
}
