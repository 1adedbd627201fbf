/*
 * Base fragment for the app's pages: mContext is the host activity once the fragment is attached,
 * mHandler posts work to the main thread, and the default ResultHandler shows request errors as
 * toasts, as BaseActivity does for activities.
 */
package cn.cyvetia.ph;

import android.content.Context;
import android.os.Handler;
import android.support.v4.app.Fragment;

import cn.cyvetia.callback.ResultHandler;
import cn.cyvetia.util.Toaster;

import java.util.List;
import java.util.Map;

public class BaseFragment extends Fragment implements ResultHandler {

    protected Context mContext = null;
    protected Handler mHandler = new Handler();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onResult(int statusCode, Map<String, List<String>> headers, String body) {
        Toaster.showError(mContext, statusCode, body, true);
    }
}
