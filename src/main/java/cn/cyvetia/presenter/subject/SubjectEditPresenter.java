/*
 * Checks a new subject's name and description read from the view and, if they pass, sends them
 * with power, scope and owner id to SubjectApi.createSubject. The checks run in a fixed order and
 * stop at the first failure, and each failure has its own view hook. Request start, success,
 * failure and error responses are each reported through the view.
 */
package cn.cyvetia.presenter.subject;

import cn.cyvetia.api.SubjectApi;
import cn.cyvetia.callback.ResultHandler;
import cn.cyvetia.net.JsonRequestCallback;

import com.mivolia.base.util.ValidationUtils;

import java.util.List;
import java.util.Map;

public class SubjectEditPresenter {

    private SubjectEditView view = null;
    private int scope = 0;
    private String ownerId = null;

    public SubjectEditPresenter(SubjectEditView view) {
        this.view = view;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    /**
     * Only one message is shown per call: a name over the limit is reported before an empty or
     * overlong description.
     */
    public void submit() {
        String name = view.getName();
        int power = view.getPower();
        String desc1 = view.getDesc1();

        // The name limit is 72 and the description limit is 10000, both checked by
        // ValidationUtils.isWithinMaxLength; the name gets no separate empty check here.
        if (!ValidationUtils.isWithinMaxLength(name, 72)) {
            view.showNameInvalid();
            return;
        }

        // Calling length() requires getDesc1 to return non-null; empty text is rejected before the
        // length limit is checked.
        if (desc1.length() == 0) {
            view.showDescEmpty();
            return;
        }

        if (!ValidationUtils.isWithinMaxLength(desc1, 10000)) {
            view.showDescInvalid();
            return;
        }

        SubjectApi.createSubject(scope, ownerId, name, power, desc1, new JsonRequestCallback<String>() {

            @Override
            public void onStart() {
                view.showLoading();
            }

            @Override
            public String parseResponse(boolean success, int statusCode, Map<String, List<String>> headers, String response) {
                // handleSuccess does not use the body, so nothing is parsed.
                return null;
            }

            @Override
            public void onComplete(boolean success, int statusCode, Map<String, List<String>> headers, String response) {
                view.onSubmitFailed();
            }

            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> headers, String response) {
                handleSuccess(statusCode, headers, response);
            }

            @Override
            public void onError(int statusCode, Map<String, List<String>> headers, String response) {
                view.onResult(statusCode, headers, response);
            }

            private void handleSuccess(int statusCode, Map<String, List<String>> headers, String response) {
                view.onSubmitSuccess();
            }
        });
    }

    public interface SubjectEditView extends ResultHandler {

        String getName();

        int getPower();

        String getDesc1();

        void showNameInvalid();

        void showDescEmpty();

        void showDescInvalid();

        void showLoading();

        void onSubmitSuccess();

        void onSubmitFailed();
    }
}
