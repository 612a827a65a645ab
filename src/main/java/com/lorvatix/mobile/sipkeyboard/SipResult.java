package com.lorvatix.mobile.sipkeyboard;

/**
 * Encrypted input and the encrypted client random that goes with it.
 */
public class SipResult {
    private String encryptInput;
    private String encryptRandomNum;

    public String getEncryptInput() {
        return encryptInput;
    }

    public void setEncryptInput(String encryptInput) {
        this.encryptInput = encryptInput;
    }

    public String getEncryptRandomNum() {
        return encryptRandomNum;
    }

    public void setEncryptRandomNum(String encryptRandomNum) {
        this.encryptRandomNum = encryptRandomNum;
    }
}
