package com.dortaria.universal.sources.soundcloud.helpers;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks for the first page at once, then for the next page each time the end of the list comes
 * into view while no load is pending. A load is pending until more than a footer row is added.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    private final LinearLayoutManager layoutManager;
    private final int startPage;
    /**
     * page is the next page to ask for. countAtLoad is the item count when the last load began.
     */
    private int page, countAtLoad;
    private boolean lastPageReached;

    public EndlessScrollListener(LinearLayoutManager layoutManager, int startPage) {
        this.layoutManager = layoutManager;
        this.startPage = startPage;
        // onLoadMore runs inside this constructor, before a subclass's own fields are set.
        reset();
    }

    public abstract void onLoadMore(int page);

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int count = layoutManager.getItemCount();
        // A single footer row added while loading does not end the load. With 20 rows at load and
        // 21 with the footer, there is no new load until 22 rows.
        if (count > countAtLoad + 1 && !lastPageReached && layoutManager.findLastVisibleItemPosition() >= count - 1)
            loadNext();
    }

    public void setLastPageReached(boolean lastPageReached) {
        this.lastPageReached = lastPageReached;
    }

    /** Starts over from the first page. */
    public void reset() {
        page = startPage;
        lastPageReached = false;
        loadNext();
    }

    private void loadNext() {
        countAtLoad = layoutManager.getItemCount();
        onLoadMore(page++);
    }
}
