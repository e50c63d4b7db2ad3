/*
 * Callback set for parsed packets, with one method per packet type: realtime and stored readings,
 * acks, parameter ids and values, login and heartbeat. An implementation must provide every
 * method.
 */
package rk.netDevice.sdk.p2;

/**
 * 数据监听器
 *
 */
public interface IDataListener {
    void receiveRealtimeData(RealTimeData realtimeData);
    void receiveLoginData(LoginData loginData);
    void receiveStoreData(StoreData storeData);
    void receiveTelecontrolAck(TelecontrolAck ack);
    void receiveTimmingAck(TimmingAck ack);
    void receiveParamIds(ParamIdsData paramIds);
    void receiveParam(ParamData param);
    void receiveWriteParamAck(WriteParamAck ack);
    void receiveTransDataAck(TransDataAck ack);
    void receiveHeartbeatData(HeartbeatData heartbeatData);
}
