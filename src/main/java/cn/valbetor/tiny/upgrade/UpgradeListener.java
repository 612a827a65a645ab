package cn.valbetor.tiny.upgrade;

public interface UpgradeListener {
    /**
     * Callback on upgrade.
     */
    void onCallback();
}
