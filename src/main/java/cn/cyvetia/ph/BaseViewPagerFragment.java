/*
 * Calls onPageSelected when a resume finds the page already visible, or when the hint turns
 * visible after that resume. pageShown stops both paths firing for the same showing.
 */
package cn.cyvetia.ph;

/**
 * 分页Fragment的基类
 * 防止重复执行的问题
 */
public class BaseViewPagerFragment extends BaseFragment {
    private boolean pageShown = false;

    @Override
    public void onResume() {
        super.onResume();
        if (!pageShown) {
            if (getUserVisibleHint()) {
                onPageSelected();
            }
            pageShown = true;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser && pageShown) {
            onPageSelected();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Reset so the next resume can report the page again if it is the visible one.
        pageShown = false;
    }

    protected void onPageSelected() {
        // 可以重载此方法来实现分页选择逻辑
    }
}
