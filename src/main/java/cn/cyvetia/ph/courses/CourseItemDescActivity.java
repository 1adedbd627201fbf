/*
 * Shows the description text of a course, or of one of its chapters, in its own screen. readIntent
 * takes the ids from the launching intent. initViews wires the close button and immediately
 * requests the description. On success the returned entity's desc1 is placed in the text view.
 */
package cn.cyvetia.ph.courses;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.cyvetia.api.CourseApi;
import cn.cyvetia.entities.UcourseEntity;
import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.ph.BaseActivity;
import cn.cyvetia.ph.R;
import cn.cyvetia.util.Toaster;

import com.google.gson.Gson;

import java.util.List;
import java.util.Map;

/**
 * 课程说明
 */
public class CourseItemDescActivity extends BaseActivity {
    private Context mContext = null;
    private TextView descText = null;
    private ProgressBar loadingBar = null;
    private String courseId = null;
    /**
     * Null when only "course_id" was sent, as from the course header; the chapter adapter's more
     * action also sets it.
     */
    private String chapterId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.course_item_desc_activity);
        // readIntent must run before initViews, because initViews starts the request using the ids
        // read here.
        readIntent();
        initViews();
    }

    /**
     * 读取意图数据
     */
    private void readIntent() {
        mContext = this;
        Intent intent = getIntent();
        courseId = intent.getStringExtra("course_id");
        chapterId = intent.getStringExtra("chapter_id");
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        descText = (TextView) findViewById(R.id.course_item_desc_activity_desc);
        findViewById(R.id.course_item_desc_activity_close)
                .setOnClickListener(closeListener);
        loadingBar = (ProgressBar) findViewById(R.id.course_item_desc_activity_progressbar_loading);
        loadDescription();
    }

    /**
     * 加载课程说明
     */
    private void loadDescription() {
        // Passes false as the first argument, along with both ids; chapterId may be null.
        CourseApi.getCourseItemDesc(false, courseId, chapterId,
                new JsonRequestCallback<UcourseEntity>() {
                    @Override
                    public void onStart() {
                        loadingBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public UcourseEntity parseResponse(boolean isCacheData,
                                                       int statusCode, Map<String, List<String>> headers,
                                                       String rawData) {
                        // The whole body becomes a UcourseEntity, but only desc1 is used.
                        return new Gson().fromJson(rawData, UcourseEntity.class);
                    }

                    @Override
                    public void onComplete(boolean isCacheData, int statusCode,
                                           Map<String, List<String>> headers, String rawData) {
                        loadingBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onSuccess(int statusCode,
                                          Map<String, List<String>> headers, UcourseEntity data) {
                        // Runs after parseResponse, so data is the entity parsed above.
                        descText.setText(data.getDesc1());
                    }

                    @Override
                    public void onError(int statusCode,
                                        Map<String, List<String>> headers, String errorMsg) {
                        // On error the screen stays open with empty text and only the error toast
                        // appears.
                        Toaster.showError(mContext, statusCode, errorMsg, true);
                    }
                });
    }

    /**
     * 关闭视图事件
     */
    private View.OnClickListener closeListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Only the close view uses this listener, so the switch has a single case that ends
            // the screen.
            switch (v.getId()) {
                case R.id.course_item_desc_activity_close:
                    finish();
                    break;
            }
        }
    };
}
