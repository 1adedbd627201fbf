/*
 * Checks that an EmptyRecyclerView shows its empty view while the adapter has no items. It also
 * checks that a LoadMoreScrollListener calls onLoadMore once when the list is scrolled to its end
 * and not again until loadComplete. While setNoMore is in force no request is made, and setHasMore
 * allows requests again. The adapter's item count comes from a field, so the test changes the
 * count and then notifies the list.
 */
package cn.mivolia.widgets.recycler;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import cn.cyvetia.widgets.EmptyRecyclerView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The paged space lists: an empty view while there is nothing, and one request per page end. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoadMoreScrollListenerTest {

    /**
     * Read by getItemCount, so a change shows only after notifyDataSetChanged.
     */
    private int count = 0;

    /**
     * Counts each onLoadMore call.
     */
    private int asked = 0;

    private final RecyclerView.Adapter<RecyclerView.ViewHolder> items = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = new View(parent.getContext());
            // Each row is 100 px high, so the 500 px list shows five rows at a time.
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return count;
        }
    };

    /**
     * Measures and lays out at a fixed 400 x 500 px, because scroll positions need a laid-out
     * list.
     */
    private void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 500);
    }

    @Test
    public void asksOnceAtTheEndUntilTheLoadCompletes() {
        Application app = RuntimeEnvironment.getApplication();
        EmptyRecyclerView list = new EmptyRecyclerView(app, null);
        View empty = new View(app);
        list.setLayoutManager(new LinearLayoutManager(app));
        list.setAdapter(items);
        list.addFooterView(new View(app));
        // The footer is added but hidden, so it is counted and not shown.
        list.setFooterVisibility(false);
        list.setEmptyView(empty);
        // With zero items the empty view shows and the list is gone.
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.GONE, list.getVisibility());

        LoadMoreScrollListener listener = new LoadMoreScrollListener() {
            @Override
            public void onLoadMore() {
                asked++;
            }
        };
        // The listener is told about the footer so it can tell where the data ends.
        listener.setFooterCount(list.getFootersCount());
        count = 20;
        items.notifyDataSetChanged();
        // Twenty items swap the visibility back.
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());
        layout(list);

        // At the top, rows 0 to 4 show, far from the end, so nothing is asked.
        listener.onScrolled(list, 0, 30);
        assertEquals(0, asked);

        list.scrollToPosition(20);
        layout(list);
        listener.onScrolled(list, 0, 30);
        // A second scroll at the end is not a new request while the first is still loading.
        listener.onScrolled(list, 0, 30);
        assertEquals(1, asked);

        listener.loadComplete();
        // loadComplete re-arms the listener, so the same position asks again and the count becomes
        // 2.
        listener.onScrolled(list, 0, 30);
        assertEquals(2, asked);

        listener.loadComplete();
        listener.setNoMore();
        // After setNoMore, reaching the end asks nothing.
        listener.onScrolled(list, 0, 30);
        assertEquals(2, asked);
        listener.setHasMore();
        // setHasMore lets the end ask again, which makes the count 3.
        listener.onScrolled(list, 0, 30);
        assertEquals(3, asked);
    }
}
