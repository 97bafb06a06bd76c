/*
 * Drives the smart update of a web app, from the update check through download to applying the new
 * version. checkUpdate asks AppStreamUpdateManager and passes this object as the callback. When
 * onCheckUpdate reports that an update is needed, it stores the details under "smart_update"
 * preferences keyed by app id. In stream-app mode with complete local resources it starts the
 * download at once through update. onUpdateFileDownload marks the package as downloaded and shows
 * a dialog. Its first button shows the splash, applies the update, reloads the app and clears both
 * preference entries.
 */
package io.dcloud.appstream;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import io.dcloud.RInformation;
import io.dcloud.common.DHInterface.IActivityHandler;
import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IReflectAble;
import io.dcloud.common.DHInterface.ISmartUpdate;
import io.dcloud.common.DHInterface.ViewHelper;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.streamdownload.AppStreamUpdateManager;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.StorageUtils;

/**
 * 手机端自动更新实现，包括提示更新、下载、安装、重启
 */
public class WebAppSmartUpdater implements ISmartUpdate, AppStreamUpdateManager.CheckUpdateCallback, AppStreamUpdateManager.UpdateFileDownloadCallback, IReflectAble {
    private static final String UPDATE_BTN_REBOOT = "重启";
    private static final String UPDATE_BTN_IGNORE = "忽略";
    private static final String UPDATE_MSG = "应用已更新，是否立即重启？";
    private static final int UPDATE_AUTO_DISMISS_TIME = 6000;

    IApp mApp = null;


    public WebAppSmartUpdater(IApp app) {
        mApp = app;
    }

    @Override
    public void checkUpdate() {
        // The result is delivered back to onCheckUpdate because this object is the callback.
        AppStreamUpdateManager.requestCheckUpdate(mApp.getActivity(), mApp.obtainAppId(), mApp.obtainAppVersionName(), this);
    }

    @Override
    public void update(ISmartUpdate.SmartUpdateCallbackParams params) {
        AppStreamUpdateManager.downloadUpdateFile(mApp.getActivity(), mApp.obtainAppId(), params.url, params.oldVersion,
                params.updateVersion, params.type, this);
    }

    @Override
    public void reload() {
        Logger.d("AppMgr", "reload mApp" + mApp);
        mApp.applySmartUpdate();
    }

    @Override
    public void onCheckUpdate(boolean needUpdate, int type, String url,String oldVersion, String updateVersion) {
        Logger.d("AppMgr", "onCheckUpdate oldVersion=" + oldVersion + ";updateVersion=" + updateVersion + ";" + needUpdate);
        if (needUpdate) {
            //首先保存更新信息
            //needUpdate|type|url|oldversion|updateversion
            SharedPreferences sp = PlatformUtil.getOrCreateBundle("smart_update");
            String saveValue = new StringBuffer().append(needUpdate)
                    .append("|").append(type)
                    .append("|").append(url)
                    .append("|").append(oldVersion)
                    .append("|").append(updateVersion)
                    .toString();
            PlatformUtil.setBundleData(sp, mApp.obtainAppId() + "_need_update", saveValue);
            IActivityHandler activity = (IActivityHandler) mApp.getActivity();
            // The download starts automatically only when both conditions hold; otherwise only the
            // saved entry records that an update is pending.
            if (activity.isStreamAppMode() && StorageUtils.checkDirResourceComplete(AppidUtils.getAppFilePathByAppid(mApp.obtainAppId()))) {
                Logger.d("AppMgr", "onCheckUpdate url = " + url);
                ISmartUpdate.SmartUpdateCallbackParams params = new ISmartUpdate.SmartUpdateCallbackParams();
                params.needUpdate = needUpdate;
                params.type = type;
                params.url = url;
                params.oldVersion = oldVersion;
                params.updateVersion = updateVersion;
                this.update(params);
            }
        }
    }

    @Override
    public void onUpdateFileDownload(boolean downloadSucceed, final String updateFilePath) {
        final String appid = mApp.obtainAppId();
        // Nothing happens unless the download succeeded and the manager still reports the update
        // as pending for this app.
        if (downloadSucceed && AppStreamUpdateManager.needImplementUpdate(appid)) {
            try {
                Logger.d("AppMgr", "onUpdateFileDownload path = " + updateFilePath + ";" + downloadSucceed);
                //标记此版本已经下载过包了
                SharedPreferences sp = PlatformUtil.getOrCreateBundle("smart_update");
                PlatformUtil.setBundleData(sp, mApp.obtainAppId() + "_packge_success", "true");
                // The negative half of mApp.getInt(1) is passed as the dialog's y argument, for
                // example 1280 gives -640.
                int y = -mApp.getInt(1) / 2;
                final Dialog dialog = ViewHelper.createDefaultDialog(mApp.getActivity(), 0, y);
                View.OnClickListener listener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        int which = v.getId();
                        dialog.dismiss();
                        // The splash is shown before the update is applied and the app reloaded;
                        // the pending entries are cleared only after that, and the second button
                        // leaves them in place.
                        if (which == RInformation.ID_DCLOUD_DIALOG_BTN1) {
                            mApp.showSplash();
                            AppStreamUpdateManager.implementUpdate(mApp.obtainAppId());
                            reload();
                            //点击过之后清除
                            PlatformUtil.removeBundleData("smart_update", mApp.obtainAppId() + "_need_update");
                            PlatformUtil.removeBundleData("smart_update", mApp.obtainAppId() + "_packge_success");

                        } else if (which == RInformation.ID_DCLOUD_DIALOG_BTN2) {
                            // nothing
                        }
                    }
                };
                Intent intent = mApp.obtainWebAppIntent();
                Bitmap iconBitmap = null;
                // The icon stays null when there is no intent, no "app_icon" extra, or the file
                // cannot be decoded.
                if (intent != null) {
                    String iconFilePath = intent.getStringExtra("app_icon");
                    if (iconFilePath != null) {
                        iconBitmap = BitmapFactory.decodeFile(iconFilePath);
                    }
                }
                ViewHelper.showDefaultDialog(dialog, listener, iconBitmap, mApp.obtainAppName(), UPDATE_MSG, UPDATE_BTN_REBOOT, UPDATE_BTN_IGNORE, UPDATE_AUTO_DISMISS_TIME);
            } catch (Exception e) {
                // Any failure while building the dialog is caught here and printed, so it does not
                // propagate to the download callback's caller.
                e.printStackTrace();
            }
        }
    }

}
