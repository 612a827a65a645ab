/*
 * Signing algorithms a request may use, or NULL for unsigned.
 */
package cn.valbetor.tiny.util;

/**
 * 请求签名类型.
 *
 */
public enum SignRequestType {
	MD5, SHA256, NULL
}
