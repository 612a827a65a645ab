/*
 * Pairs a keystore resource id with its password; the char array is kept and returned by
 * reference, so later changes by any holder show through.
 */
package cn.valbetor.tiny.net;

/**
 * 证书对象
 */
public class KeyStoreModul {
    private char[] password;
    private int keystoreId;

    public KeyStoreModul() {
    }

    public KeyStoreModul(int keystoreId, char[] password) {
        this.password = password;
        this.keystoreId = keystoreId;
    }

    public char[] getPassword() {
        return password;
    }

    public void setPassword(char[] password) {
        this.password = password;
    }

    public int getKeystoreId() {
        return keystoreId;
    }

    public void setKeystoreId(int keystoreId) {
        this.keystoreId = keystoreId;
    }

}
