package cn.mivolia.widgets.recycler;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Asks for the next page once the last item before the footers scrolls into view. It asks
 * again only after loadComplete(), and not at all after setNoMore() until setHasMore().
 */
public abstract class LoadMoreScrollListener extends RecyclerView.OnScrollListener {

    private int footerCount = 0;

    private boolean loading = false;

    private boolean hasMore = true;

    public abstract void onLoadMore();

    public void setFooterCount(int count) {
        footerCount = count;
    }

    public void loadComplete() {
        loading = false;
    }

    public void setHasMore() {
        hasMore = true;
    }

    public void setNoMore() {
        hasMore = false;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (loading || !hasMore || dy <= 0) {
            return;
        }
        LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (manager.findLastVisibleItemPosition() >= manager.getItemCount() - 1 - footerCount) {
            loading = true;
            onLoadMore();
        }
    }
}
