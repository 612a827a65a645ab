package cn.valbetor.tiny.util;

/**
 * Device utils
 */
public class DeviceUtils
{
}
