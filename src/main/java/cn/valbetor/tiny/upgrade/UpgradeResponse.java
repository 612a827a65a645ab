/*
 * Holds the result of an upgrade check parsed from JSON: a top-level response code and message,
 * plus optional app-version and resource-version details. parse builds the whole object in one
 * pass. It returns null when the text is not a valid JSON object, so callers check for null before
 * reading.
 */
package cn.valbetor.tiny.upgrade;

import org.json.JSONException;

public class UpgradeResponse {

    /**
     * Null when the JSON has no appversionObj object. resVersion is likewise null without
     * resversionObj.
     */
    private AppVersionInfo appVersion;
    private ResVersionInfo resVersion;
    /**
     * Filled with optString, so a missing key gives an empty string rather than null.
     */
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

    /**
     * App package details from appversionObj. In this class only name, respMsg and url can be read
     * back through getters.
     */
    public static class AppVersionInfo {
        private String appVersion;
        private String name;
        private String newVersion;
        private String note;
        private String respCode;
        private String respMsg;
        private String size;
        private String url;
        /**
         * Stored as the text of upgradeflag. Nothing in this class compares or converts it.
         */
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

    /**
     * Resource package details from resversionObj. path, hint, forceUpdate and newVersion have
     * getters.
     */
    public static class ResVersionInfo {
        // resversionObj
        private String path;
        private String note;
        private String hint;
        private String respMsg;
        /**
         * A string, not a boolean. optString turns a JSON true into "true", so readers compare
         * text.
         */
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

    /**
     * Example: {"respCode":"0000"} yields respCode "0000", respMsg "", and null app and resource
     * details.
     */
    public static UpgradeResponse parse(String data) {
        UpgradeResponse resp = null;
        try {
            org.json.JSONObject businessObj = new org.json.JSONObject(data);
            resp = new UpgradeResponse();
            // 返回码
            resp.setRespCode(businessObj.optString("respCode"));
            // 返回码描述
            resp.setRespMsg(businessObj.optString("respMsg"));

            // appversionObj
            org.json.JSONObject appObj = businessObj.optJSONObject("appversionObj");
            // optJSONObject gives null when the key is missing or holds a non-object, and the
            // section is then left null.
            if(appObj != null) {
                AppVersionInfo appInfo = new AppVersionInfo();
                // Keys here are lower-case (appversion, newversion, upgradeflag), unlike respCode
                // and respMsg. A key spelled any other way reads as an empty string.
                appInfo.setAppVersion(appObj.optString("appversion"));
                appInfo.setName(appObj.optString("name"));
                appInfo.setNewVersion(appObj.optString("newversion"));
                appInfo.setNote(appObj.optString("note"));
                appInfo.setRespCode(appObj.optString("respCode"));
                appInfo.setSize(appObj.optString("size"));
                appInfo.setUpgradeFlag(appObj.optString("upgradeflag"));
                appInfo.setUrl(appObj.optString("url"));
                appInfo.setRespMsg(appObj.optString("respMsg"));
                resp.setAppVersion(appInfo);
            }
            // resversionObj
            org.json.JSONObject resObj = businessObj.optJSONObject("resversionObj");
            if(resObj != null) {
                ResVersionInfo resInfo = new ResVersionInfo();
                // Resource keys use camel case (newVersion, forceUpdate), unlike the app section's
                // newversion.
                resInfo.setPath(resObj.optString("path"));
                resInfo.setNote(resObj.optString("note"));
                resInfo.setHint(resObj.optString("hint"));
                resInfo.setRespMsg(resObj.optString("respMsg"));
                resInfo.setForceUpdate(resObj.optString("forceUpdate"));
                resInfo.setRespCode(resObj.optString("respCode"));
                resInfo.setNewVersion(resObj.optString("newVersion"));
                resp.setResVersion(resInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            resp = null;
        }

        return resp;
    }
}
