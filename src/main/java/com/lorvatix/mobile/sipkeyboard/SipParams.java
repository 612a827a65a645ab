/*
 * Holds the settings for the password keyboard (encryption, input limits, output and cipher
 * choice, display options and custom texts or images) and carries them across Android Parcel
 * boundaries. Callers fill an instance through setters; writeToParcel then flattens it and CREATOR
 * rebuilds it through the private Parcel constructor. Both walk the fields in one fixed order, and
 * that order is the only format the two sides share.
 */
package com.lorvatix.mobile.sipkeyboard;

import android.os.Parcel;
import android.os.Parcelable;

public class SipParams implements Parcelable {

    private boolean isEncrypt = true;//默认加密
    /**
     * Null until set; it goes through writeString/readString, so a null value comes back as null.
     */
    private String serverRandom = null;
    /**
     * Null means no pattern has been set; the string is stored and parcelled exactly as given.
     */
    private String inputRegex = null;
    /** 输入长度限制最小值，默认0 */
    private int minLength = 0;
    /** 输入长度限制最大值，默认100 */
    private int maxLength = 100;
    /** 输出值类型，哈希值或原始密文，默认哈希值 */
    private int outputValueType = OUTPUT_VALUE_HASH;
    /** 哈希值 */
    public static final int OUTPUT_VALUE_HASH = 1;
    /** 原始密文 */
    public static final int OUTPUT_VALUE_ORIGINAL = 2;

    /** 密码键盘使用的加密算法，默认SM2 */
    private int cipherType = CIPHER_SM2;
    /**
     * These are the two values named for cipherType; setCipherType stores any int it is given.
     */
    public static final int CIPHER_SM2 = 0;
    public static final int CIPHER_RSA = 1;

    /**
     * 是否带按键动画
     */
    private boolean isWithKeyAnimation = false;

    /**
     * Off by default; like every boolean option here it travels through the parcel as a single
     * byte.
     */
    private boolean hasKeyClickedSound = false;

    private boolean isLastCharacterShown = false;

    /**
     * 乱序键盘配置，默认不乱序
     */
    private DisorderType disorderType = DisorderType.NONE;

    /**
     * 点击键盘外部是否消失
     */
    private boolean isOutsideDisappear = false;

    /** 密码键盘类型，默认字母键盘 */
    private SIPKeyboardType keyboardType = SIPKeyboardType.QWERT_KEYBOARD;

    /** 自定义的背景图片的base64编码的字符传  */
    private String imageDataFromBase64;

    /** 自定义的确定键的文字 */
    private String finishKeyText;

    /** 自定义的删除键的文字 */
    private String backKeyText;


    public DisorderType getDisorderType() {
        return disorderType;
    }

    public void setDisorderType(DisorderType disorderType) {
        this.disorderType = disorderType;
    }

    public String getImageDataFromBase64() {
        return imageDataFromBase64;
    }

    public void setImageDataFromBase64(String imageDataFromBase64) {
        this.imageDataFromBase64 = imageDataFromBase64;
    }

    public SIPKeyboardType getKeyboardType() {
        return keyboardType;
    }

    public void setKeyboardType(SIPKeyboardType keyboardType) {
        this.keyboardType = keyboardType;
    }

    public boolean isEncrypt() {
        return isEncrypt;
    }

    public void setEncrypt(boolean encrypt) {
        isEncrypt = encrypt;
    }

    public String getInputRegex() {
        return inputRegex;
    }

    public void setInputRegex(String inputRegex) {
        this.inputRegex = inputRegex;
    }

    public String getServerRandom() {
        return serverRandom;
    }

    public void setServerRandom(String serverRandom) {
        this.serverRandom = serverRandom;
    }

    public int getMaxLength() {
        return maxLength;
    }

    /**
     * Stored as given; nothing in this class compares it with minLength.
     */
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public int getMinLength() {
        return minLength;
    }

    public void setMinLength(int minLength) {
        this.minLength = minLength;
    }

    public int getOutputValueType() {
        return outputValueType;
    }

    /**
     * Stores any int; the named values are OUTPUT_VALUE_HASH and OUTPUT_VALUE_ORIGINAL.
     */
    public void setOutputValueType(int outputValueType) {
        this.outputValueType = outputValueType;
    }


    public int getCipherType() {
        return cipherType;
    }

    public void setCipherType(int cipherType) {
        this.cipherType = cipherType;
    }

    public boolean isWithKeyAnimation() {
        return isWithKeyAnimation;
    }

    public void setWithKeyAnimation(boolean withKeyAnimation) {
        isWithKeyAnimation = withKeyAnimation;
    }

    public boolean isHasKeyClickedSound() {
        return hasKeyClickedSound;
    }

    public void setHasKeyClickedSound(boolean hasKeyClickedSound) {
        this.hasKeyClickedSound = hasKeyClickedSound;
    }

    public boolean isLastCharacterShown() {
        return isLastCharacterShown;
    }

    public void setLastCharacterShown(boolean lastCharacterShown) {
        isLastCharacterShown = lastCharacterShown;
    }

    public boolean isOutsideDisappear() {
        return isOutsideDisappear;
    }

    public void setOutsideDisappear(boolean outsideDisappear) {
        isOutsideDisappear = outsideDisappear;
    }

    public String getFinishKeyText() {
        return finishKeyText;
    }

    public void setFinishKeyText(String finishKeyText) {
        this.finishKeyText = finishKeyText;
    }

    public String getBackKeyText() {
        return backKeyText;
    }

    public void setBackKeyText(String backKeyText) {
        this.backKeyText = backKeyText;
    }

    /**
     * Returning 0 declares that the parcelled contents hold no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each boolean is written as one byte, 1 or 0, and the reader treats any non-zero byte as
        // true; the write sequence here must stay in step with the reads in the Parcel
        // constructor.
        dest.writeByte(this.isEncrypt ? (byte) 1 : (byte) 0);
        dest.writeString(this.serverRandom);
        dest.writeString(this.inputRegex);
        dest.writeInt(this.minLength);
        dest.writeInt(this.maxLength);
        dest.writeInt(this.outputValueType);
        dest.writeInt(this.cipherType);
        dest.writeByte(this.isWithKeyAnimation ? (byte) 1 : (byte) 0);
        dest.writeByte(this.hasKeyClickedSound ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isLastCharacterShown ? (byte) 1 : (byte) 0);
        // Enums are written as their ordinal, with -1 standing for null: a null disorderType
        // writes -1 and reads back as null, while the first declared constant writes 0 and reads
        // back as values()[0]. Because ordinals follow declaration order, reordering the constants
        // of DisorderType or SIPKeyboardType changes what an existing parcel decodes to.
        dest.writeInt(this.disorderType == null ? -1 : this.disorderType.ordinal());
        dest.writeByte(this.isOutsideDisappear ? (byte) 1 : (byte) 0);
        dest.writeInt(this.keyboardType == null ? -1 : this.keyboardType.ordinal());
        dest.writeString(this.imageDataFromBase64);
        dest.writeString(this.finishKeyText);
        dest.writeString(this.backKeyText);
    }

    /**
     * Leaves every field at its declared default: encryption on, length 0 to 100, hash output,
     * SM2, no disorder and the QWERT keyboard.
     */
    public SipParams() {
    }

    /**
     * Reads fields in exactly the sequence writeToParcel wrote them; a field added to one method
     * but not the other shifts every later read onto the wrong value.
     */
    private SipParams(Parcel in) {
        this.isEncrypt = in.readByte() != 0;
        this.serverRandom = in.readString();
        this.inputRegex = in.readString();
        this.minLength = in.readInt();
        this.maxLength = in.readInt();
        this.outputValueType = in.readInt();
        this.cipherType = in.readInt();
        this.isWithKeyAnimation = in.readByte() != 0;
        this.hasKeyClickedSound = in.readByte() != 0;
        this.isLastCharacterShown = in.readByte() != 0;
        int tmpDisorderType = in.readInt();
        this.disorderType = tmpDisorderType == -1 ? null : DisorderType.values()[tmpDisorderType];
        this.isOutsideDisappear = in.readByte() != 0;
        int tmpKeyboardType = in.readInt();
        // A keyboardType parcelled as null comes back as null, not as the QWERT_KEYBOARD default.
        this.keyboardType = tmpKeyboardType == -1 ? null : SIPKeyboardType.values()[tmpKeyboardType];
        this.imageDataFromBase64 = in.readString();
        this.finishKeyText = in.readString();
        this.backKeyText = in.readString();
    }

    /**
     * The Android Parcelable framework looks up this static field by the name CREATOR to rebuild
     * instances; newArray returns an array whose slots are all null.
     */
    public static final Creator<SipParams> CREATOR = new Creator<SipParams>() {
        @Override
        public SipParams createFromParcel(Parcel source) {
            return new SipParams(source);
        }

        @Override
        public SipParams[] newArray(int size) {
            return new SipParams[size];
        }
    };
}
