/*
 * Builds the JSON request strings for local router commands. Each assemble method creates a
 * request object from a DefaultReq subclass and sets msgSeq to the decimal string of the given
 * sequence number. It sets msgType by looking up the command ID in ELiveCommand.LOCAL_CMD_MAP.
 * Some methods then copy payload values from the ProtocolData singleton's runData and routerData.
 * Those values must be set there before the call. One shared Gson turns the object into text, and
 * any field left null is dropped from the output.
 */
package com.chinamobile.iot.smarthome.protocol;

import com.chinamobile.iot.smarthome.model.TimePeriodData;
import com.chinamobile.iot.smarthome.protocol.data.ProtocolData;
import com.chinamobile.iot.smarthome.secruity.encript.AESTools;
import com.chinamobile.iot.smarthome.secruity.encript.Base64Util;
import com.chinamobile.iot.smarthome.util.RandomUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class LocalAssembler {

  private Gson gson = new GsonBuilder().disableHtmlEscaping().create();

  // Base64 of hex(MD5(random + hex(MD5(password))))
  public String passwordEncode(String adminPassword,String random) {
		// A null password yields null with no random mixed in, and Gson then leaves the
		// adminPassword key out of the request.
		if (adminPassword == null) {
			return null;
		}
		String resPwd = null;
		try {
			// The one MessageDigest instance serves both hashes, since digest() resets it after
			// each call.
			MessageDigest md = MessageDigest.getInstance("MD5");
			// getBytes() uses the platform default charset, so non-ASCII passwords hash
			// differently on platforms with different defaults.
			String passwordHex = AESTools.parseByte2HexStr(md.digest(adminPassword.getBytes()));
			String digestHex = AESTools.parseByte2HexStr(md.digest((random + passwordHex).getBytes()));
			// Interior newlines that the Base64 encoder may insert become spaces, and trim() drops
			// a trailing line break.
			resPwd = Base64Util.encode(digestHex.getBytes()).replace("\n"," ").trim();
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return resPwd;
  }
  
  public String assembleRouterStatus(int msgSeq, int commandId) {
    DefaultReq req = new DefaultReq();
    req.msgSeq = Integer.toString(msgSeq);
    // If LOCAL_CMD_MAP has no entry for commandId, msgType is null and the JSON has no msgType key
    // at all.
    req.msgType = ELiveCommand.LOCAL_CMD_MAP.get(commandId);
    return gson.toJson(req);
  }

  public String assembleGetSN(int msgSeq, int commandId) {
    DefaultReq req = new DefaultReq();
    req.msgSeq = Integer.toString(msgSeq);
    req.msgType = ELiveCommand.LOCAL_CMD_MAP.get(commandId);
    return gson.toJson(req);
  }
  
  public String assembleRouterPassword(int msgSeq, int commandId) {
	RouterPassword req = new RouterPassword();
	req.msgSeq = Integer.toString(msgSeq);
    req.msgType = ELiveCommand.LOCAL_CMD_MAP.get(commandId);
	// A fresh 32-character random value is made for each request and sent alongside the hash built
	// from it. The encoded password therefore differs on every call even when the stored password
	// does not change.
	req.random = RandomUtils.getRandomNumbersAndLetters(32);
	req.adminPassword = passwordEncode(ProtocolData.getInstance().runData.adminPassword, req.random);
	return gson.toJson(req);
  }
  
  public String assembleRouterSpace(int msgSeq, int commandId) {
	DefaultReq req = new DefaultReq();
	req.msgSeq = Integer.toString(msgSeq);
	req.msgType = ELiveCommand.LOCAL_CMD_MAP.get(commandId);
    return gson.toJson(req);
  }
  
  public String assembleRouterAbility(int msgSeq, int commandId) {
	DefaultReq req = new DefaultReq();
	req.msgSeq = Integer.toString(msgSeq);
	req.msgType = ELiveCommand.LOCAL_CMD_MAP.get(commandId);
    return gson.toJson(req);
  }
  
  public String assembleImgUploadURL(int msgSeq, int commandId) {
	ImgUploadURL req = new ImgUploadURL();
	req.msgSeq = Integer.toString(msgSeq);
	req.msgType = ELiveCommand.LOCAL_CMD_MAP.get(commandId);
    // fileName and fileSize are read from runData at call time, so they must be set before this
    // request is assembled.
    req.fileName = ProtocolData.getInstance().runData.fileName;
    req.fileSize = ProtocolData.getInstance().runData.fileSize;
    return gson.toJson(req);
  }
  
  public String assembleImgList(int msgSeq, int commandId) {
	DefaultReq req = new DefaultReq();
	req.msgSeq = Integer.toString(msgSeq);
	req.msgType = ELiveCommand.LOCAL_CMD_MAP.get(commandId);
    return gson.toJson(req);
  }
  
  public String assembleRouterUpdate(int msgSeq, int commandId) {
	DefaultReq req = new DefaultReq();
	req.msgSeq = Integer.toString(msgSeq);
	req.msgType = ELiveCommand.LOCAL_CMD_MAP.get(commandId);
    return gson.toJson(req);
  }
  
  public String assembleSetNetwork(int msgSeq, int commandId) {
	Network req = new Network();
	req.msgSeq = Integer.toString(msgSeq);
	req.msgType = ELiveCommand.LOCAL_CMD_MAP.get(commandId);
	// The random is set before passwordEncode runs because the hash is computed from it.
	req.random = RandomUtils.getRandomNumbersAndLetters(32);
	req.adminPassword = passwordEncode(ProtocolData.getInstance().runData.adminPassword, req.random);
	// All network and Wi-Fi settings are copied from routerData as they stand. Any that are null
	// are left out of the JSON, and netType is written as a number.
	req.netType = ProtocolData.getInstance().routerData.netType;
	req.netAccount = ProtocolData.getInstance().routerData.netAccount;
	req.netPassword = ProtocolData.getInstance().routerData.netPassword;
	req.wifiName = ProtocolData.getInstance().routerData.wifiName;
	req.wifiPassword = ProtocolData.getInstance().routerData.wifiPassword;
	req.ipv4Address = ProtocolData.getInstance().routerData.ipv4Address;
	req.subnetMask = ProtocolData.getInstance().routerData.subnetMask;
	req.gateway = ProtocolData.getInstance().routerData.gateway;
	req.dnsServer = ProtocolData.getInstance().routerData.dnsServer;
	req.dnsServerBackup = ProtocolData.getInstance().routerData.dnsServerBackup;
    return gson.toJson(req);
  }
  
  public String assembleRouterDetect(int msgSeq, int commandId) {
	RouterDetect req = new RouterDetect();
	req.msgSeq = Integer.toString(msgSeq);
	req.msgType = ELiveCommand.LOCAL_CMD_MAP.get(commandId);
	// The value 1 is fixed here; callers cannot pick a different faultType through this method.
	req.faultType = 1;
    return gson.toJson(req);
  }
  
  public String assembleOpenWPS(int msgSeq, int commandId) {
	RouterWPS req = new RouterWPS();
	req.msgSeq = Integer.toString(msgSeq);
	req.msgType = ELiveCommand.LOCAL_CMD_MAP.get(commandId);
	// assembleOpenWPS and assembleCloseWPS differ only in this value: 1 here and 0 in
	// assembleCloseWPS.
	req.wpsSwitch = 1;
    return gson.toJson(req);
  }
  
  public String assembleCloseWPS(int msgSeq, int commandId) {
	RouterWPS req = new RouterWPS();
	req.msgSeq = Integer.toString(msgSeq);
	req.msgType = ELiveCommand.LOCAL_CMD_MAP.get(commandId);
	req.wpsSwitch = 0;
    return gson.toJson(req);
  }
  
  public String assembleGetToAdd(int msgSeq, int commandId) {
	DefaultReq req = new DefaultReq();
	req.msgSeq = Integer.toString(msgSeq);
	req.msgType = ELiveCommand.LOCAL_CMD_MAP.get(commandId);
    return gson.toJson(req);
  }
  
  public String assembleAddDev(int msgSeq, int commandId) {
	AllowDev req = new AllowDev();
	req.msgSeq = Integer.toString(msgSeq);
	req.msgType = ELiveCommand.LOCAL_CMD_MAP.get(commandId);
	// Index 0 exists because the AllowDev constructor seeds one entry, so each request names
	// exactly one device MAC.
	req.subDevAllowList.get(0).mac = ProtocolData.getInstance().runData.devMAC;
	// Adding and deleting share the same message shape; only allowAdd changes, set to 1 here and 0
	// in assembleDelDev.
	req.subDevAllowList.get(0).allowAdd = 1;
    return gson.toJson(req);
  }
  
  public String assembleDelDev(int msgSeq, int commandId) {
	AllowDev req = new AllowDev();
	req.msgSeq = Integer.toString(msgSeq);
	req.msgType = ELiveCommand.LOCAL_CMD_MAP.get(commandId);
	req.subDevAllowList.get(0).mac = ProtocolData.getInstance().runData.devMAC;
	req.subDevAllowList.get(0).allowAdd = 0;
    return gson.toJson(req);
  }
  
  public String assembleGetVistorMang(int msgSeq, int commandId) {
	DefaultReq req = new DefaultReq();
	req.msgSeq = Integer.toString(msgSeq);
	req.msgType = ELiveCommand.LOCAL_CMD_MAP.get(commandId);
    return gson.toJson(req);
  }
  
  public String assembleSetVistorMang(int msgSeq, int commandId) {
	VistorMang req = new VistorMang();
	req.msgSeq = Integer.toString(msgSeq);
	req.msgType = ELiveCommand.LOCAL_CMD_MAP.get(commandId);
	// The four guest-access settings are copied as they stand, with no range checks on openTime or
	// the switches.
	req.wifiSwitch = ProtocolData.getInstance().routerData.wifiSwitch;
	req.passwordSwitch = ProtocolData.getInstance().routerData.passwordSwitch;
	req.password = ProtocolData.getInstance().routerData.password;
	req.openTime = ProtocolData.getInstance().routerData.openTime;
    return gson.toJson(req);
  }
  
  public String assembleGetTermStatus(int msgSeq, int commandId) {
    TermStatus req = new TermStatus();
    req.msgSeq = Integer.toString(msgSeq);
    req.msgType = ELiveCommand.LOCAL_CMD_MAP.get(commandId);
    req.devMac = ProtocolData.getInstance().runData.devMAC;
    return gson.toJson(req);
  }
  
  public String assembleSetTermAccess(int msgSeq, int commandId) {
    TermAccess req = new TermAccess();
    req.msgSeq = Integer.toString(msgSeq);
    req.msgType = ELiveCommand.LOCAL_CMD_MAP.get(commandId);
    req.devMac = ProtocolData.getInstance().runData.devMAC;
    req.accessControl = ProtocolData.getInstance().routerData.accessControl;
    req.netLimit = ProtocolData.getInstance().routerData.netLimit;
    // Each period is copied into a new TimePeriodData, so the request never shares objects with
    // routerData. The output has the same number of periods as the source list.
    for (int i = 0; i < ProtocolData.getInstance().routerData.netTime.size(); i++) {
      TimePeriodData period = new TimePeriodData();
      TimePeriodData sourcePeriod = ProtocolData.getInstance().routerData.netTime.get(i);
      // A null entry or a null start or end time leaves that part of the new period at its
      // default. For example, a source list of [null, {08:00, 18:00}] produces two periods, the
      // first of them empty.
      if (sourcePeriod != null && sourcePeriod.startTime != null) {
        period.startTime = sourcePeriod.startTime;
      }
      if (sourcePeriod != null && sourcePeriod.endTime != null) {
        period.endTime = sourcePeriod.endTime;
      }
      req.netTime.add(period);
    }
    return gson.toJson(req);
  }

  public String assembleGetWifiStrength(int msgSeq, int commandId) {
    DefaultReq req = new DefaultReq();
    req.msgSeq = Integer.toString(msgSeq);
    req.msgType = ELiveCommand.LOCAL_CMD_MAP.get(commandId);
    return gson.toJson(req);
  }

  public String assembleSetWifiStrength(int msgSeq, int commandId) {
    WifiStrength req = new WifiStrength();
    req.msgSeq = Integer.toString(msgSeq);
    req.msgType = ELiveCommand.LOCAL_CMD_MAP.get(commandId);
    req.wifiStrength = ProtocolData.getInstance().routerData.wifiStrength;
    return gson.toJson(req);
  }

  public String assembleGetWifiClose(int msgSeq, int commandId) {
    DefaultReq req = new DefaultReq();
    req.msgSeq = Integer.toString(msgSeq);
    req.msgType = ELiveCommand.LOCAL_CMD_MAP.get(commandId);
    return gson.toJson(req);
  }

  public String assembleGetRouterChannel(int msgSeq, int commandId) {
    DefaultReq req = new DefaultReq();
    req.msgSeq = Integer.toString(msgSeq);
    req.msgType = ELiveCommand.LOCAL_CMD_MAP.get(commandId);
    return gson.toJson(req);
  }

  public String assembleSetRouterChannel(int msgSeq, int commandId) {
    WifiChannel req = new WifiChannel();
    req.msgSeq = Integer.toString(msgSeq);
    req.msgType = ELiveCommand.LOCAL_CMD_MAP.get(commandId);
    // The value comes from routerData.wifiChannel but goes out under the JSON key workingChannel,
    // so renaming either field changes different things.
    req.workingChannel = ProtocolData.getInstance().routerData.wifiChannel;
    return gson.toJson(req);
  }
  
  /**
   * The field names of this class and its subclasses are the JSON keys on the wire, so renaming a
   * field changes the protocol.
   */
  public class DefaultReq {
    public int version = 1;
    public String msgSeq = "1";
    /**
     * This default msgType is always replaced by the assemble methods, even with null when the map
     * lookup misses.
     */
    public String msgType = "MSG_IS_USER_REGISTERED_REQ";
  }
  
  private class RouterPassword extends DefaultReq {
	public String random;
	public String adminPassword;
  }
  
  private class ImgUploadURL extends DefaultReq {
	public String fileName;
    public int fileSize;
  }
  
  private class Network extends DefaultReq {
    public String adminPassword;
    public byte netType;
    public String netAccount;
    public String netPassword;
    public String wifiName;
    public String wifiPassword;
    public String ipv4Address;
    public String subnetMask;
    public String gateway;
    public String dnsServer;
    public String dnsServerBackup;
    public String random;
  }
  
  private class RouterDetect extends DefaultReq {
    public int faultType;
  }
  
  private class RouterWPS extends DefaultReq {
    public byte wpsSwitch;
  }
  
  /**
   * A static nested class, since each entry holds only a MAC and a flag and needs no outer
   * instance.
   */
  private static class AllowDevDetail {
    public String mac;
    public byte allowAdd;
  }
  
  private class AllowDev extends DefaultReq {
    public List<AllowDevDetail> subDevAllowList = new ArrayList<>();

    /**
     * Seeds one empty detail so that callers can set get(0) directly without adding an entry
     * themselves.
     */
    public AllowDev() {
      super();
      subDevAllowList.add(new AllowDevDetail());
    }
  }
  
  private class VistorMang extends DefaultReq {
    public int wifiSwitch;
    public int passwordSwitch;
    public String password;
    public int openTime;
  }
  
  private class TermStatus extends DefaultReq {
    public String devMac;
  }
  
  private class TermAccess extends DefaultReq {
    public String devMac;
    public int accessControl;
    /**
     * The list starts empty and assembleSetTermAccess fills it. With no source periods, netTime is
     * sent as an empty JSON array rather than being left out.
     */
    public List<TimePeriodData> netTime = new ArrayList<>();
    public int netLimit;

    public TermAccess() {
      super();
    }
  }
  
  private class WifiStrength extends DefaultReq {
    public int wifiStrength;
  }

  private class WifiChannel extends DefaultReq {
    /**
     * A String, unlike the numeric fields in the other requests, so the channel is sent as quoted
     * text.
     */
    public String workingChannel;
  }
}
