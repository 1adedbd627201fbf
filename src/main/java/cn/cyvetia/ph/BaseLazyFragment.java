/*
 * Makes subclasses load their data lazily. onLazyLoad runs only once both onActivityCreated and
 * the first visible hint have called loadIfReady, in either order. After that, visibility changes
 * and later resumes are reported through onVisible, onFirstHidden and onInvisible.
 */
package cn.cyvetia.ph;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import cn.cyvetia.task.AppServices;
import cn.cyvetia.task.StopTask;
import cn.cyvetia.util.HttpClient;

public class BaseLazyFragment extends Fragment {
    private boolean dataLoaded = false;
    private boolean firstResume = true;
    private boolean firstVisible = true;
    private boolean firstHidden = true;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadIfReady();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume is not reported. Every later resume of a fragment whose hint is visible
        // reports onVisible.
        if (firstResume) {
            firstResume = false;
        } else {
            if (getUserVisibleHint()) {
                onVisible();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (getUserVisibleHint()) {
            onInvisible();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            if (firstVisible) {
                firstVisible = false;
                // 提前显示的时候需要加载视图
                loadIfReady();
            } else {
                onVisible();
            }
        } else {
            if (firstHidden) {
                firstHidden = false;
                onFirstHidden();
            } else {
                onInvisible();
            }
        }
    }

    /**
     * The first call only sets dataLoaded, and every later call runs onLazyLoad. Example: the hint
     * turns visible first and sets the flag, then onActivityCreated calls again and the load runs.
     * It is synchronized to guard the flag.
     */
    public synchronized void loadIfReady() {
        if (dataLoaded) {
            // 懒加载
            onLazyLoad();
        } else {
            dataLoaded = true;
        }
    }

    public void onLazyLoad() {
    }

    public void onVisible() {
    }

    public void onFirstHidden() {
    }

    /**
     * The default cancels every pending request of the shared HttpClient, so overrides need super
     * to keep that.
     */
    public void onInvisible() {
        HttpClient.getInstance().cancelAll();
    }

    @Override
    public void onStop() {
        AppServices.getInstance().getHandler().post(new StopTask());
        super.onStop();
    }
}
