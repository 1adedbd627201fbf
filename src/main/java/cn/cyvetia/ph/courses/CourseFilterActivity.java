/*
 * Shows a course filter screen: after a short delay it loads filter groups from CourseTypeApi,
 * parses the JSON into a CourseFilterEntity and builds one tag row for each group. "Other" groups
 * each allow one chosen tag. All subgroups under the "type_id" key share one choice between them,
 * tracked in typeSelections. Every chosen tag goes into selectedTypes, which selectedAdapter and
 * the click listeners share, and the top chosen-tags row is shown only while that list is
 * non-empty. Deleting a chosen tag clears the matching group, and pressing back returns the chosen
 * tags as intent extras.
 */
package cn.cyvetia.ph.courses;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.mivolia.widgets.flowlayout.FlowLayout;
import cn.mivolia.widgets.flowlayout.TagFlowLayout;
import cn.mivolia.widgets.flowlayout.TagView;
import cn.cyvetia.course.adapter.CourseFilterTagAdapter;
import cn.cyvetia.course.adapter.CourseTypeTagAdapter;
import cn.cyvetia.entities.CourseFilterEntity;
import cn.cyvetia.entities.CourseTypeEntity;
import cn.cyvetia.api.CourseTypeApi;
import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.ph.BaseActivity;
import cn.cyvetia.ph.R;
import cn.cyvetia.util.Toaster;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选课筛选
 */
public class CourseFilterActivity extends BaseActivity implements CourseFilterTagAdapter.DeleteListener {

    /**
     * 保存上下文
     */
    private Context mContext = null;


    /**
     * 加载中进度动画
     */
    private ProgressBar progressBar = null;

    /**
     * 已选择标签布局View
     */
    private TagFlowLayout tagLayout = null;

    /**
     * 保存已经选择的类型
     */
    private List<CourseTypeEntity> selectedTypes = null;

    /**
     * 用于已选择条件的标签的adapter
     */
    private CourseFilterTagAdapter selectedAdapter = null;


    // 其他类型选择容器
    private LinearLayout otherListContainer = null;

    /**
     * One adapter per "other" group, in the iteration order of entity.otherList; onDeleteClick
     * scans these to find the group a removed tag came from.
     */
    private CourseTypeTagAdapter[] otherAdapters = null;


    // 课程类型选择容器
    private TextView typeNameView = null;

    private LinearLayout typeListContainer = null;

    /**
     * One adapter per type subgroup; the array itself is handed to every TypeTagListener so any
     * listener can clear the others.
     */
    private CourseTypeTagAdapter[] typeAdapters = null;

    /**
     * Chosen position per type subgroup, -1 when none; shared by reference with every
     * TypeTagListener, so changes made there are seen here and in onDeleteClick.
     */
    private int[] typeSelections = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.course_filter_activity);

        // Must run before initViews, which hands selectedAdapter to the chosen-tags layout.
        initAdapters();

        initViews();
    }

    private void initAdapters() {
        mContext = this;
        selectedTypes = new ArrayList<CourseTypeEntity>();
        selectedAdapter = new CourseFilterTagAdapter(mContext, selectedTypes);
        selectedAdapter.setDeleteListener(this);
    }

    private void initViews() {

        super.initToolbar(R.id.course_filter_activity_toolbar);

        progressBar = (ProgressBar) findViewById(R.id.course_filter_activity_progress);

        tagLayout = (TagFlowLayout) findViewById(R.id.course_filter_activity_choices);
        tagLayout.setAdapter(selectedAdapter);
        // selectedTypes is always empty at this point, so the chosen-tags row starts hidden.
        if (selectedTypes.size() > 0)
            tagLayout.setVisibility(View.VISIBLE);
        else
            tagLayout.setVisibility(View.GONE);

        otherListContainer = (LinearLayout) findViewById(R.id.course_filter_activity_first_container);

        typeNameView = (TextView) findViewById(R.id.course_filter_activity_type_name);
        typeListContainer = (LinearLayout) findViewById(R.id.course_filter_activity_type_container);

        // The Handler is created on the UI thread, so loadFilterData runs there about 100 ms after
        // the views are set up.
        Handler delayed = new Handler();
        delayed.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadFilterData();
            }
        }, 100);
    }

    /**
     * Rows are added to the containers, not replaced, and are built from the maps' iteration
     * order.
     */
    @SuppressWarnings("unchecked")
    private void showFilterEntity(CourseFilterEntity entity) {
        // 添加其他列表
        int count = entity.otherList.size();
        otherAdapters = new CourseTypeTagAdapter[count];
        int i = 0;
        for (Map.Entry<String, List<CourseTypeEntity>> item : entity.otherList.entrySet()) {
            otherAdapters[i] = new CourseTypeTagAdapter(mContext, item.getValue());
            View itemView = LayoutInflater.from(mContext).inflate(R.layout.course_filter_other_list_item_view, null);
            TextView label = (TextView) itemView.findViewById(R.id.course_filter_other_list_item_view_label);
            label.setText(item.getKey());
            TagFlowLayout tagLayout = (TagFlowLayout) itemView.findViewById(R.id.course_filter_other_list_item_view_flow);
            // this.tagLayout is the chosen-tags row; the local tagLayout shadows it and is this
            // group's own flow layout.
            tagLayout.setOnTagClickListener(new OtherTagListener(otherAdapters[i], this.tagLayout, selectedAdapter));
            tagLayout.setAdapter(otherAdapters[i]);
            // Only the last row hides its divider: with 3 groups, i runs 0, 1, 2 and only i == 2
            // matches count - 1.
            if (i == count - 1)
                itemView.findViewById(R.id.course_filter_other_list_item_view_line).setVisibility(View.GONE);
            otherListContainer.addView(itemView);
            ++i;
        }

        // 添加type列表
        count = entity.typeList.size();
        typeNameView.setText(entity.typeName);
        typeAdapters = new CourseTypeTagAdapter[count];
        typeSelections = new int[count];
        i = 0;
        for (Map.Entry<String, List<CourseTypeEntity>> item : entity.typeList.entrySet()) {
            typeAdapters[i] = new CourseTypeTagAdapter(mContext, item.getValue());
            // -1 marks that nothing is chosen yet in this subgroup.
            typeSelections[i] = -1;
            View itemView = LayoutInflater.from(mContext).inflate(R.layout.course_filter_type_list_item_view, null);
            TextView label = (TextView) itemView.findViewById(R.id.course_filter_type_list_item_view_label);
            label.setText(item.getKey());
            TagFlowLayout tagLayout = (TagFlowLayout) itemView.findViewById(R.id.course_filter_type_list_item_view_flow);
            // The listener gets the whole shared arrays plus its own index i, so it can clear its
            // sibling subgroups.
            tagLayout.setOnTagClickListener(new TypeTagListener(typeAdapters, typeSelections, i, this.tagLayout, selectedAdapter));
            tagLayout.setAdapter(typeAdapters[i]);
            if (i == count - 1)
                itemView.findViewById(R.id.course_filter_type_list_item_view_line).setVisibility(View.GONE);
            typeListContainer.addView(itemView);
            ++i;
        }
    }

    private void loadFilterData() {
        CourseTypeApi.getCourseTypes(false, new JsonRequestCallback<CourseFilterEntity>() {
            @Override
            public void onStart() {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> headers, CourseFilterEntity responseJson) {
                showFilterEntity(responseJson);
            }

            @Override
            public void onError(int statusCode, Map<String, List<String>> headers, String message) {
                Toaster.showError(mContext, statusCode, message, true);
                // On any load error the screen closes right after the error toast.
                finish();
            }

            @Override
            public void onComplete(boolean success, int statusCode, Map<String, List<String>> headers, String message) {
                // onComplete hides the spinner whether the load succeeded or failed.
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public CourseFilterEntity parseResponse(boolean success, int statusCode, Map<String, List<String>> headers, String response) throws JSONException {

                JSONObject object = new JSONObject(response);
                CourseFilterEntity entity = new CourseFilterEntity();
                entity.otherList = new HashMap<String, List<CourseTypeEntity>>();
                entity.typeList = new HashMap<String, List<CourseTypeEntity>>();

                for (Iterator<String> iterator = object.keys(); iterator.hasNext(); ) {
                    String key = iterator.next();

                    JSONObject tempObject = object.getJSONObject(key);

                    // Only the first key of the inner object is used; any further keys are
                    // ignored, and an empty inner object makes next() throw.
                    String subKey = tempObject.keys().next();

                    if ("type_id".equalsIgnoreCase(key)) {
                        entity.typeName = subKey;
                        entity.typeList = new Gson().fromJson(tempObject.getString(subKey), new TypeToken<Map<String, List<CourseTypeEntity>>>() {
                        }.getType());
                        for (Map.Entry<String, List<CourseTypeEntity>> item : entity.typeList.entrySet()) {
                            for (CourseTypeEntity typeItem : item.getValue()) {
                                // Setting the type to the top-level key is what lets the listeners
                                // and onBackPressed match tags by type and id.
                                typeItem.type = key;
                            }
                        }
                    } else {
                        List<CourseTypeEntity> list = new Gson().fromJson(tempObject.getString(subKey), new TypeToken<List<CourseTypeEntity>>() {
                        }.getType());
                        for (CourseTypeEntity i : list) {
                            i.type = key;
                        }
                        // Two groups with the same name would leave only the later one in the
                        // HashMap.
                        entity.otherList.put(subKey, list);
                    }
                }

                return entity;
            }
        });
    }


    @Override
    public void onDeleteClick(View view, int position) {
        // selectedTypes is the same list as selectedAdapter.getTypes(), so this single removal
        // updates what the adapter shows.
        CourseTypeEntity type = selectedTypes.remove(position);
        selectedAdapter.notifyDataChanged();
        if (selectedAdapter.getTypes().size() <= 0)
            tagLayout.setVisibility(View.GONE);
        else
            tagLayout.setVisibility(View.VISIBLE);

        int i = 0;

        // Stops at the first "other" group holding a tag with the same type and id, clears every
        // selection in that group and returns, leaving the type subgroups untouched.
        for (CourseTypeTagAdapter adapter : otherAdapters) {
            int index = 0;
            for (CourseTypeEntity item : adapter.getTypes()) {
                if (item.type == type.type && item.id == type.id)
                    break;
                ++index;
            }
            if (index < adapter.getTypes().size()) {
                adapter.setSelectedList(new HashSet<Integer>());
                return;
            }
        }

        // Reached only when no "other" group matched, so the removed tag is taken to be the single
        // type choice, and every type subgroup is reset.
        for (CourseTypeTagAdapter adapter : typeAdapters) {
            typeSelections[i] = -1;
            adapter.setSelectedList(new HashSet<Integer>());
            ++i;
        }
    }


    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        if (selectedTypes.size() > 0) {
            for (CourseTypeEntity item : selectedTypes) {
                // Each tag becomes an extra keyed by its type with its id as the value, so a type
                // choice arrives under "type_id". A later tag with the same type would overwrite
                // an earlier one.
                intent.putExtra(item.type, item.id);
            }
        }

        // RESULT_OK is set even when nothing is chosen; the intent then has no extras.
        setResult(RESULT_OK, intent);
        finish();
    }

    private static class TypeTagListener implements TagFlowLayout.OnTagClickListener {

        private CourseTypeTagAdapter[] typeAdapters = null;

        private int[] selections = null;

        private int typeIndex = -1;

        private TagFlowLayout tagLayout = null;

        private CourseFilterTagAdapter selectedAdapter = null;


        public TypeTagListener(CourseTypeTagAdapter[] typeAdapters, int[] selections, int typeIndex, TagFlowLayout tagLayout, CourseFilterTagAdapter selectedAdapter) {
            this.typeAdapters = typeAdapters;
            this.selections = selections;
            this.typeIndex = typeIndex;
            this.tagLayout = tagLayout;
            this.selectedAdapter = selectedAdapter;
        }

        /**
         * The first loop visits each subgroup that has a recorded choice. A sibling subgroup is
         * cleared in both the view and selections, while its own subgroup records the new
         * position. In every visited case, the previously chosen tag is removed from the chosen
         * list. Example: subgroup 0 holds position 2 and the user taps position 0 in subgroup 1,
         * so selections[0] becomes -1, adapter 0 is cleared and its tag is dropped. The tap then
         * adds tag (1, 0) and sets selections[1] to 0.
         */
        @Override
        public boolean onTagClick(View view, int position, FlowLayout parent) {

            int i = 0;

            for (; i < selections.length; ++i) {
                if (selections[i] == -1) continue;
                int index = selections[i];
                if (i != typeIndex) {
                    selections[i] = -1;
                    typeAdapters[i].setSelectedList(new HashSet<Integer>());
                } else {
                    if (index != position)
                        selections[i] = position;
                }

                int j = 0;
                while (j < selectedAdapter.getTypes().size()) {
                    CourseTypeEntity temp = selectedAdapter.getTypes().get(j);
                    // index was read before selections[i] could change, so this is the old choice
                    // that is being removed.
                    CourseTypeEntity ti = typeAdapters[i].getTypes().get(index);
                    if (temp.type == ti.type && temp.id == ti.id) {
                        break;
                    }
                    ++j;
                }
                if (j < selectedAdapter.getTypes().size())
                    selectedAdapter.getTypes().remove(j);
            }

            CourseTypeEntity type = typeAdapters[typeIndex].getTypes().get(position);
            for (i = 0; i < selectedAdapter.getTypes().size(); ++i) {
                CourseTypeEntity temp = selectedAdapter.getTypes().get(i);
                if (temp.type == type.type && temp.id == type.id) {
                    break;
                }
            }
            // A checked TagView adds the tapped tag if it is not already listed; an unchecked one
            // removes it and marks the subgroup empty.
            if (((TagView) view.getParent()).isChecked()) {
                selections[typeIndex] = position;
                if (i >= selectedAdapter.getTypes().size())
                    selectedAdapter.getTypes().add(type);
            } else {
                selections[typeIndex] = -1;
                if (i < selectedAdapter.getTypes().size())
                    selectedAdapter.getTypes().remove(i);
            }

            selectedAdapter.notifyDataChanged();
            if (selectedAdapter.getTypes().size() <= 0)
                tagLayout.setVisibility(View.GONE);
            else
                tagLayout.setVisibility(View.VISIBLE);
            return false;
        }
    }

    private static class OtherTagListener implements TagFlowLayout.OnTagClickListener {

        private CourseTypeTagAdapter otherAdapter = null;

        private TagFlowLayout tagLayout = null;

        private CourseFilterTagAdapter selectedAdapter = null;


        public OtherTagListener(CourseTypeTagAdapter otherAdapter, TagFlowLayout tagLayout, CourseFilterTagAdapter selectedAdapter) {
            this.otherAdapter = otherAdapter;
            this.tagLayout = tagLayout;
            this.selectedAdapter = selectedAdapter;
        }

        /**
         * Drops the first chosen tag that belongs to this group, then adds the tapped tag back if
         * its view is checked. Example: A is chosen and B is tapped and checked, so A is removed
         * and B is added. Tapping A to uncheck it removes A in the first loop, and the second
         * search then finds nothing to remove.
         */
        @Override
        public boolean onTagClick(View view, int position, FlowLayout parent) {
            int i = 0;
            // isBreak carries the inner loop's match out, so the outer loop stops with i pointing
            // at the group's chosen tag.
            boolean isBreak = false;
            // 找到已选择列表中属于本组的第一个条件
            for (; i < selectedAdapter.getTypes().size(); ++i) {
                CourseTypeEntity type = selectedAdapter.getTypes().get(i);
                for (int j = 0; j < otherAdapter.getTypes().size(); ++j) {
                    CourseTypeEntity t = otherAdapter.getTypes().get(j);
                    if (type.id == t.id && type.type == t.type) {
                        isBreak = true;
                        break;
                    }
                }
                if (isBreak) break;
            }
            if (i < selectedAdapter.getTypes().size())
                selectedAdapter.getTypes().remove(i);


            CourseTypeEntity type = otherAdapter.getTypes().get(position);
            for (i = 0; i < selectedAdapter.getTypes().size(); ++i) {
                CourseTypeEntity t = selectedAdapter.getTypes().get(i);
                if (t.id == type.id && t.type == type.type) {
                    break;
                }
            }

            if (((TagView) view.getParent()).isChecked()) {
                if (i >= selectedAdapter.getTypes().size())
                    selectedAdapter.getTypes().add(type);
            } else {
                if (i < selectedAdapter.getTypes().size())
                    selectedAdapter.getTypes().remove(i);
            }

            // Updates the chosen-tags view and hides the row once the list is empty.
            selectedAdapter.notifyDataChanged();
            if (selectedAdapter.getTypes().size() <= 0)
                tagLayout.setVisibility(View.GONE);
            else
                tagLayout.setVisibility(View.VISIBLE);
            return false;
        }
    }
}
