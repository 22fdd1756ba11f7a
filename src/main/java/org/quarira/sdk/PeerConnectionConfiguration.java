/*
 * Holds peer-connection settings as plain fields with defaults, along with a list of ICE servers,
 * and serializes them to a JSON string through json(). Callers create an instance, adjust values
 * through the setters or addIceServer, and then call json(). No setter validates its value, so
 * strings and numbers pass through exactly as set. The boxed types let each setting be set to
 * null, and json() then leaves that key out instead of writing a JSON null.
 */
package org.quarira.sdk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PeerConnectionConfiguration {


    /**
     * Starts empty and is changed in place by addIceServer.
     */
    private List< IceServer > iceServers = new ArrayList<>();
    /**
     * Defaults to SFU.
     */
    private IceServerType iceTransportType = IceServerType.SFU;


    /**
     * The policy strings here and below pass through unchanged; nothing checks them against a set
     * of allowed names.
     */
    private String iceTransportPolicy="all";//WEBRTC_ICE_TRANSPORT_POLICY
    private String bundlePolicy="balanced";
    private String rtcpMuxPolicy="require";
    private Integer iceCandidatePoolSize=0;//WEBRTC_ICE_CANDIDATE_POOL_SIZE
    private String tcpCandidatePolicy="enabled";

    //andorid专用
    private String  candidateNetworkPolicy="all";//WEBRTC_CANDIDATE_NETWORK_POLICY all non_v802
    private Integer audioJitterBufferMaxPackets=50;//WEBRTC_AUDIO_JITTER_BUFFER_MAX_PACKETS 50
    private Boolean audioJitterBufferFastAccelerate=false;//WEBRTC_AUDIO_JITTER_BUFFER_FAST_ACCELERATE false
    private Integer iceConnectionReceivingTimeout=-1;//WEBRTC_ICE_CONNECTION_RECEIVING_TIMEOUT -1
    private Integer iceBackupCandidatePairPingInterval=-1;//WEBRTC_ICE_BACKUP_CANDIDATE_PAIR_PING_INTERVAL -1
    private String keyType="ECDSA";//WEBRTC_KEY_TYPE ECDSA
    private String continualGatheringPolicy="gather_once";//WEBRTC_CONTINUAL_GATHERING_POLICY gather_once
    private Boolean pruneTurnPorts=false;//pruneTurnPorts false
    private Boolean presumeWritableWhenFullyRelayed=false;//presume_writable_when_fully_relayed false


    public enum IceServerType{
        MESH,SFU;

        /**
         * Maps an ordinal to its constant: 0 gives MESH and 1 gives SFU, and any other index
         * throws ArrayIndexOutOfBoundsException because values() holds only two entries.
         */
        static IceServerType fromIndex(int index){

            return IceServerType.values()[index];
        }

    }

    /**
     * A single ICE server entry; username and credential stay null when it is added through the
     * one-argument addIceServer.
     */
    public static class IceServer {
        public String url;
        public String username;
        public String credential;
    }


    public PeerConnectionConfiguration(){

    }
    public String getIceTransportPolicy() {
        return iceTransportPolicy;
    }

    public void setIceTransportPolicy(String iceTransportPolicy) {
        this.iceTransportPolicy = iceTransportPolicy;
    }

    public String getBundlePolicy() {
        return bundlePolicy;
    }

    public void setBundlePolicy(String bundlePolicy) {
        this.bundlePolicy = bundlePolicy;
    }

    public String getRtcpMuxPolicy() {
        return rtcpMuxPolicy;
    }

    public void setRtcpMuxPolicy(String rtcpMuxPolicy) {
        this.rtcpMuxPolicy = rtcpMuxPolicy;
    }

    public Integer getIceCandidatePoolSize() {
        return iceCandidatePoolSize;
    }

    public void setIceCandidatePoolSize(Integer iceCandidatePoolSize) {
        this.iceCandidatePoolSize = iceCandidatePoolSize;
    }

    public String getTcpCandidatePolicy() {
        return tcpCandidatePolicy;
    }

    public void setTcpCandidatePolicy(String tcpCandidatePolicy) {
        this.tcpCandidatePolicy = tcpCandidatePolicy;
    }

    public String getCandidateNetworkPolicy() {
        return candidateNetworkPolicy;
    }

    public void setCandidateNetworkPolicy(String candidateNetworkPolicy) {
        this.candidateNetworkPolicy = candidateNetworkPolicy;
    }

    public String getKeyType() {
        return keyType;
    }


    public void setKeyType(String keyType) {
        this.keyType = keyType;
    }
    public String getContinualGatheringPolicy() {
        return continualGatheringPolicy;
    }

    public void setContinualGatheringPolicy(String continualGatheringPolicy) {
        this.continualGatheringPolicy = continualGatheringPolicy;
    }


    //ANDROID
    public Integer getAudioJitterBufferMaxPackets() {
        return audioJitterBufferMaxPackets;
    }

    public void setAudioJitterBufferMaxPackets(Integer audioJitterBufferMaxPackets) {
        this.audioJitterBufferMaxPackets = audioJitterBufferMaxPackets;
    }

    public Integer getIceConnectionReceivingTimeout() {
        return iceConnectionReceivingTimeout;
    }

    public void setIceConnectionReceivingTimeout(Integer iceConnectionReceivingTimeout) {
        this.iceConnectionReceivingTimeout = iceConnectionReceivingTimeout;
    }

    public Integer getIceBackupCandidatePairPingInterval() {
        return iceBackupCandidatePairPingInterval;
    }

    public void setIceBackupCandidatePairPingInterval(Integer iceBackupCandidatePairPingInterval) {
        this.iceBackupCandidatePairPingInterval = iceBackupCandidatePairPingInterval;
    }

    public Boolean getAudioJitterBufferFastAccelerate() {
        return audioJitterBufferFastAccelerate;
    }


    public void setAudioJitterBufferFastAccelerate(Boolean audioJitterBufferFastAccelerate) {
        this.audioJitterBufferFastAccelerate = audioJitterBufferFastAccelerate;
    }

    public Boolean getPruneTurnPorts() {
        return pruneTurnPorts;
    }

    public void setPruneTurnPorts(Boolean pruneTurnPorts) {
        this.pruneTurnPorts = pruneTurnPorts;
    }

    public Boolean getPresumeWritableWhenFullyRelayed() {
        return presumeWritableWhenFullyRelayed;
    }

    public void setPresumeWritableWhenFullyRelayed(Boolean presumeWritableWhenFullyRelayed) {
        this.presumeWritableWhenFullyRelayed = presumeWritableWhenFullyRelayed;
    }

    /**
     * Returns the live list rather than a copy, so anything a caller adds to it also changes what
     * json() emits.
     */
    public List<IceServer> getIceServers() {
        return iceServers;
    }

    /**
     * Replaces the list reference, so later addIceServer calls append to the list passed in here.
     */
    public void setIceServers(List<IceServer> iceServers) {
        this.iceServers = iceServers;
    }

    public IceServerType getIceTransportType() {
        return iceTransportType;
    }

    public void setIceTransportType(IceServerType iceTransportType) {
        this.iceTransportType = iceTransportType;
    }


    /**
     * Delegates with null user and pass, so the entry serializes with only a url key.
     */
    public void addIceServer(String url){
        addIceServer(url,null,null);
    }

    /**
     * Appends without checking for duplicates, so adding the same url twice yields two array
     * entries.
     */
    public void addIceServer(String url,String user,String pass){
        IceServer iceServer = new IceServer();
        iceServer.url = url;
        iceServer.username = user;
        iceServer.credential = pass;
        this.iceServers.add(iceServer);
    }


    /**
     * Builds a new JSONObject on each call. putOpt skips any null value, so a field set to null is
     * omitted from the output. Example: with the defaults and no servers, the output holds
     * iceCandidatePoolSize 0 and audioJitterBufferMaxPackets 50 and has no iceServers key.
     */
    public String json(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("iceTransportPolicy",iceTransportPolicy);
            jsonObject.putOpt("bundlePolicy",bundlePolicy);
            jsonObject.putOpt("rtcpMuxPolicy",rtcpMuxPolicy);
            jsonObject.putOpt("iceCandidatePoolSize",iceCandidatePoolSize);
            jsonObject.putOpt("candidateNetworkPolicy",candidateNetworkPolicy);
            jsonObject.putOpt("keyType",keyType);
            jsonObject.putOpt("continualGatheringPolicy",continualGatheringPolicy);
            //ANDROID ONLY
            jsonObject.putOpt("audioJitterBufferMaxPackets",audioJitterBufferMaxPackets);
            jsonObject.putOpt("iceConnectionReceivingTimeout",iceConnectionReceivingTimeout);
            jsonObject.putOpt("iceBackupCandidatePairPingInterval",iceBackupCandidatePairPingInterval);
            jsonObject.putOpt("audioJitterBufferFastAccelerate",audioJitterBufferFastAccelerate);
            jsonObject.putOpt("pruneTurnPorts",pruneTurnPorts);
            jsonObject.putOpt("presumeWritableWhenFullyRelayed",presumeWritableWhenFullyRelayed);
            // The iceServers key appears only once at least one server has been added; an empty
            // list yields no key at all, not an empty array.
            if(iceServers.size()>0){
                JSONArray ja = new JSONArray();
                for(IceServer is : iceServers){
                    JSONObject jo = new JSONObject();
                    // A null username or credential is skipped here too, which is the case for
                    // entries added with url alone.
                    jo.putOpt("url",is.url);
                    jo.putOpt("username",is.username);
                    jo.putOpt("credential",is.credential);
                    ja.put(jo);
                }
                jsonObject.putOpt("iceServers",ja);
            }
        } catch (JSONException e) {
        }

        // Key order in the string follows JSONObject's own iteration, not the order of the putOpt
        // calls.
        return jsonObject.toString();
    }
}
