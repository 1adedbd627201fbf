/*
 * Runs third-party login through ShareSDK for QQ, WeChat and Weibo as one shared object.
 * startLogin either reuses a stored authorization or opens the authorization screen. ShareSDK
 * results are turned into messages posted through UIHandler back to handleMessage. Code 200
 * carries an openid/token/nickname/platform1 bundle to the LoginCallback, while 100 and 300 show
 * an error toast. setLoginCallback must be called before a success message arrives, because
 * handleMessage calls the callback without a null check.
 */
package cn.cyvetia.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.cyvetia.config.StoragePaths;
import cn.cyvetia.ph.R;
import cn.cyvetia.util.Toaster;

import com.mivolia.base.util.StringUtils;
import com.mob.tools.utils.UIHandler;

import java.util.HashMap;

/**
 * 第三方登陆操作类
 */
public class ThirdPartyLogin implements Handler.Callback, PlatformActionListener {

    /**
     * 单例
     */
    private static ThirdPartyLogin instance = null;

    /**
     * 登录回调
     */
    private LoginCallback loginCallback = null;

    /**
     * 获取单例
     *
     * @return 单例
     */
    public synchronized static ThirdPartyLogin getInstance() {
        // Synchronized lazy creation, so concurrent first calls share one instance.
        if (null == instance) {
            instance = new ThirdPartyLogin();
        }
        return instance;
    }

    /**
     * 发起QQ登录
     */
    public void loginQq() {
        Platform qq = ShareSDK.getPlatform(QQ.NAME);
        startLogin(qq);
    }

    /**
     * 发起微信登录
     */
    public void loginWechat() {
        Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
        startLogin(wechat);
    }

    /**
     * 新浪微博登录
     */
    public void loginWeibo() {
        Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
        startLogin(weibo);
    }

    /**
     * 移除登录
     *
     * @param _platformId 平台ID（1：QQ，2：微信，3：微博）
     */
    @SuppressWarnings("ResourceType")
    public void removeAccount(int _platformId) {

        Platform platform = null;

        // Ids 1, 2 and 3 map to QQ, WeChat and Weibo; any other id returns without touching an
        // account.
        switch (_platformId) {
            case 1: {
                platform = ShareSDK.getPlatform(QQ.NAME);
            }
            break;
            case 2: {
                platform = ShareSDK.getPlatform(Wechat.NAME);
            }
            break;
            case 3: {
                platform = ShareSDK.getPlatform(SinaWeibo.NAME);
            }
            break;
            default: {
                return;
            }
        }

        platform.removeAccount();
    }

    /**
     * 清空所有分享平台授权
     */
    @SuppressWarnings("ResourceType")
    public void removeAllAccounts() {

        // Clears the authorization of every platform ShareSDK reports, not just the three used for
        // login.
        Platform[] platforms = ShareSDK.getPlatformList();
        for (Platform plat : platforms) {
            plat.removeAccount();
        }
    }

    /**
     * 发起登录
     *
     * @param platform 平台
     */
    private void startLogin(Platform platform) {

        if (platform != null) {
            // A valid record still needs both a user id and a token. Without them, it is removed
            // and a fresh authorization is requested below.
            if (platform.isValid()) {
                PlatformDb db = platform.getDb();
                String uid = db.getUserId();
                String token = db.getToken();
                String name = db.getUserName();
                int type = platform.getId();

                //如果当前授权记录有效，直接返回登录信息
                if (!StringUtils.isEmpty(uid) && !StringUtils.isEmpty(token)) {
                    //直接维护登录状态
                    Message msg = new Message();
                    // Uses the same bundle keys as onComplete, so the callback receives one format
                    // whether credentials were cached or freshly granted.
                    msg.what = 200;
                    Bundle data = new Bundle();
                    data.putString("openid", uid);
                    data.putString("token", token);
                    data.putString("nickname", name);
                    data.putInt("platform1", type);
                    msg.setData(data);
                    UIHandler.sendMessage(msg, this);
                    return;
                }

                //如果当前授权记录无法找到登录记录，直接移除授权记录
                platform.removeAccount();
            }

            //重新显示授权界面
            platform.setPlatformActionListener(this);
            // The listener is attached before showUser so that the platform's completion, error
            // and cancel events reach this object.
            platform.SSOSetting(false);
            platform.showUser(null);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {

        Context context = StoragePaths.getContext();
        // Always returns false. A missing bundle on 200 is silently skipped, and other codes do
        // nothing.
        switch (msg.what) {
            // 登录成功
            case 200: {
                Bundle data = msg.peekData();
                if (null != data) {
                    loginCallback.onLogin(data);
                }
            }
            break;
            // 取消或失败
            case 100:
            case 300: {
                Toaster.showError(context.getString(R.string.login_auth_error));
            }
            break;
            default: {
            }
            break;
        }

        return false;
    }

    @Override
    public void onCancel(Platform platform, int action) {
        // Only action 8 is handled; a cancel becomes message 100.
        if (action == 8) {
            UIHandler.sendEmptyMessage(100, this);
        }
    }

    @Override
    public void onComplete(Platform platform, int action, HashMap<String, Object> info) {
        // Re-reads credentials from the platform database. A missing uid or token is reported as
        // 300, the same code as an error.
        if (action == 8) {
            //获取账号信息
            PlatformDb db = platform.getDb();
            String uid = db.getUserId();
            String token = db.getToken();
            String name = db.getUserName();
            int type = platform.getId();

            //判断账号信息合法性
            if (StringUtils.isEmpty(uid) || StringUtils.isEmpty(token)) {
                UIHandler.sendEmptyMessage(300, this);
            } else {
                //发送成功
                Message msg = new Message();
                msg.what = 200;
                Bundle data = new Bundle();
                data.putString("openid", uid);
                data.putString("token", token);
                data.putString("nickname", name);
                data.putInt("platform1", type);
                msg.setData(data);
                UIHandler.sendMessage(msg, this);
            }
        }
    }

    @Override
    public void onError(Platform platform, int action, Throwable throwable) {
        // Errors for action 8 become 300 and show the same toast as a cancel.
        if (action == 8) {
            UIHandler.sendEmptyMessage(300, this);
        }
    }

    /**
     * Replaces the previous callback. Since there is one shared instance, only the most recent
     * caller receives login results.
     */
    public void setLoginCallback(LoginCallback loginCallback) {
        this.loginCallback = loginCallback;
    }

    /**
     * 登录回调
     */
    public interface LoginCallback {
        void onLogin(Bundle bundle);
    }
}
