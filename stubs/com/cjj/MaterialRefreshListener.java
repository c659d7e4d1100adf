/*
 * Replacement for com.cjj's MaterialRefreshListener, which no registry serves: told of a pull on a
 * MaterialRefreshLayout.
 */
package com.cjj;

public interface MaterialRefreshListener {
    void onRefresh(MaterialRefreshLayout materialRefreshLayout);
}
