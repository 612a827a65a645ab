package cn.valbetor.tiny.upgrade;

import org.json.JSONException;

public class UpgradeResponse {

    private AppVersionInfo appVersion;
    private ResVersionInfo resVersion;
    private String respCode;
    private String respMsg;

    public AppVersionInfo getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(AppVersionInfo appVersion) {
        this.appVersion = appVersion;
    }

    public void setRespMsg(String respMsg) {
        this.respMsg = respMsg;
    }

    public ResVersionInfo getResVersion() {
        return resVersion;
    }

    public void setResVersion(ResVersionInfo resVersion) {
        this.resVersion = resVersion;
    }

    public String getRespCode() {
        return respCode;
    }

    public void setRespCode(String respCode) {
        this.respCode = respCode;
    }

    public static class AppVersionInfo {
        private String appVersion;
        private String name;
        private String newVersion;
        private String note;
        private String respCode;
        private String respMsg;
        private String size;
        private String url;
        private String upgradeFlag;

        public void setNote(String note) {
            this.note = note;
        }

        public void setSize(String size) {
            this.size = size;
        }

        public void setNewVersion(String newVersion) {
            this.newVersion = newVersion;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getRespMsg() {
            return respMsg;
        }

        public void setRespMsg(String respMsg) {
            this.respMsg = respMsg;
        }

        public void setAppVersion(String appVersion) {
            this.appVersion = appVersion;
        }

        public void setRespCode(String respCode) {
            this.respCode = respCode;
        }

        public void setUpgradeFlag(String upgradeFlag) {
            this.upgradeFlag = upgradeFlag;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

    }

    public static class ResVersionInfo {
        // resversionObj
        private String path;
        private String note;
        private String hint;
        private String respMsg;
        private String forceUpdate;
        private String respCode;
        private String newVersion;

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public void setNote(String note) {
            this.note = note;
        }

        public String getHint() {
            return hint;
        }

        public void setHint(String hint) {
            this.hint = hint;
        }

        public void setRespMsg(String respMsg) {
            this.respMsg = respMsg;
        }

        public String getForceUpdate() {
            return forceUpdate;
        }

        public void setForceUpdate(String forceUpdate) {
            this.forceUpdate = forceUpdate;
        }

        public void setRespCode(String respCode) {
            this.respCode = respCode;
        }

        public String getNewVersion() {
            return newVersion;
        }

        public void setNewVersion(String newVersion) {
            this.newVersion = newVersion;
        }
    }

    public static UpgradeResponse parse(String data) {
        UpgradeResponse resp = null;
        try {
            org.json.b businessObj = new org.json.b(data);
            resp = new UpgradeResponse();
            // 返回码
            resp.setRespCode(businessObj.d("respCode"));
            // 返回码描述
            resp.setRespMsg(businessObj.d("respMsg"));

            // appversionObj
            org.json.b appObj = businessObj.c("appversionObj");
            if(appObj != null) {
                AppVersionInfo appInfo = new AppVersionInfo();
                appInfo.setAppVersion(appObj.d("appversion"));
                appInfo.setName(appObj.d("name"));
                appInfo.setNewVersion(appObj.d("newversion"));
                appInfo.setNote(appObj.d("note"));
                appInfo.setRespCode(appObj.d("respCode"));
                appInfo.setSize(appObj.d("size"));
                appInfo.setUpgradeFlag(appObj.d("upgradeflag"));
                appInfo.setUrl(appObj.d("url"));
                appInfo.setRespMsg(appObj.d("respMsg"));
                resp.setAppVersion(appInfo);
            }
            // resversionObj
            org.json.b resObj = businessObj.c("resversionObj");
            if(resObj != null) {
                ResVersionInfo resInfo = new ResVersionInfo();
                resInfo.setPath(resObj.d("path"));
                resInfo.setNote(resObj.d("note"));
                resInfo.setHint(resObj.d("hint"));
                resInfo.setRespMsg(resObj.d("respMsg"));
                resInfo.setForceUpdate(resObj.d("forceUpdate"));
                resInfo.setRespCode(resObj.d("respCode"));
                resInfo.setNewVersion(resObj.d("newVersion"));
                resp.setResVersion(resInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            resp = null;
        }

        return resp;
    }
}
