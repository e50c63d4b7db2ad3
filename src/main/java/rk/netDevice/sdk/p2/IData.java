/*
 * Common contract for parsed packets: each exposes the id of its sending device.
 */
package rk.netDevice.sdk.p2;

/**
 * 数据包定义
 *
 */
interface IData {
    int getDeviceId();
}
