/*
 * Tracks a set of selected integer ids in a SparseIntArray and forwards login checks and logout to
 * UserApi; the view passed in is only held in a field.
 */
package cn.cyvetia.presenter;

import android.util.SparseIntArray;

import cn.cyvetia.api.UserApi;
import cn.cyvetia.callback.ResultHandler;

public class SelectionPresenter {

    private SelectionView view = null;
    /**
     * Each selected id is stored as both key and value, so membership is tested by looking the key
     * up.
     */
    private SparseIntArray selectedIds = null;

    public SelectionPresenter(SelectionView view) {
        this.view = view;
        selectedIds = new SparseIntArray();
    }

    public void select(int id) {
        selectedIds.put(id, id);
    }

    public void deselect(int id) {
        selectedIds.delete(id);
    }

    public boolean isSelected(int id) {
        // Absent keys read back as -1, so a selected id of -1 would be reported as not selected.
        return selectedIds.get(id, -1) != -1;
    }

    public void clearSelection() {
        selectedIds.clear();
    }

    public boolean isLoggedIn() {
        return UserApi.getInstance().isLoggedIn();
    }

    public void logout() {
        UserApi.getInstance().logout();
    }

    public interface SelectionView extends ResultHandler {

    }
}
