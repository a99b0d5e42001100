package org.welrivel.sdk;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Patterns;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.welrivel.api.SipConfigManager;
import org.welrivel.api.SipProfile;
import org.welrivel.api.SipUri;
import org.welrivel.db.DBProvider;
import org.welrivel.utils.Compatibility;
import org.welrivel.utils.InetAddressUtils;
import org.welrivel.utils.Log;
import org.welrivel.utils.PreferencesProviderWrapper;
import org.welrivel.utils.PreferencesWrapper;
import org.welrivel.utils.codec.Codec;
import org.welrivel.utils.network.NetworkType;

/**
 * AbtoPhone configuration util class.
 * This class designed to work with account storage, configuration preferences.
 */
public final class AbtoPhoneCfg {

    /**
     * All settings go through one PreferencesProviderWrapper. Most getters and setters log and
     * swallow errors, returning a fallback such as null, false or a default number instead of
     * throwing.
     */
    private static final String THIS_FILE = "AbtoPhoneConfiguration";

    private Context mContext;
    private PreferencesProviderWrapper mConfig;


    public AbtoPhoneCfg(Context context){
        mContext = context;
        // init must run before firstStart, which reads preferences through mConfig.
        init();
        firstStart();
    }

    private void firstStart() {

        try {
            // Defaults are reset only while this flag is missing or false. Whether the flag is set
            // afterwards is not decided here.
            boolean hasSetup = mConfig.getPreferenceBooleanValue("has_already_setup_service", false);
            Log.d(THIS_FILE, "Service has been setup ? " + hasSetup);

            if (!hasSetup) {
                Log.d(THIS_FILE, "RESET SETTINGS !!!!");
                mConfig.resetAllDefaultValues();
            }
        } catch (Exception e) {
            // A preferences error here is only logged, so construction does not fail because of
            // it.
            Log.e(THIS_FILE, e.getMessage());
        }
    }

    /*
     * Get the preference wrapper for this activity
     */
    protected PreferencesProviderWrapper getConfigService() {
        return mConfig;
    }


    /************************************** CONFIGURATION **********************************/
    public void init() {
        // The wrapper is built on the application context rather than on the context passed in.
        // Calling init again replaces the wrapper.
        mConfig = new PreferencesProviderWrapper(mContext.getApplicationContext());
    }


    // Not implemented, always returns false
    public boolean LoadFromDb(){
        return false;
    }

    // Not implemented, always returns false
    public boolean SaveToDb(){
        return false;
    }

    /************************************** ACCOUNTS **********************************/
    /**
     * @return -the number of account's count.
     */
    public int getAccountsCount() {
        //Ensure we have an authority initialized
        SipProfile.initializeSipManagerAuthority(mContext.getApplicationContext());

        AbtoApplicationInterface abtoInterface = (AbtoApplicationInterface) mContext.getApplicationContext();
        ContentProvider provider = abtoInterface.getContentProvider();

        // The count covers every stored account. A null cursor or a failure while reading yields
        // 0, and the cursor is always closed.
        Cursor c = provider.query(SipProfile.ACCOUNT_URI, DBProvider.ACCOUNT_FULL_PROJECTION, null, null, null);
        if (c != null) {
            try {
                return c.getCount();
            } catch (Exception e) {
                Log.e(THIS_FILE, "Error on looping over sip profiles", e);
            } finally {
                c.close();
            }
        }
        return 0;
    }

    /**
     * Add account.
     * @param domain -
     * @param proxy
     * @param user
     * @param pass
     * @param authId
     * @param displayName
     * @param expire
     * @param enableDoubleRegistration
     * @return  -the new account id, or -1 on failure.
     */
    public long addAccount(String domain, String proxy, String user, String pass, String authId, String displayName, int expire, boolean enableDoubleRegistration) {
        return addAccount(domain, proxy, user, pass, authId, displayName, expire, enableDoubleRegistration, true);
    }

    /**
     * Add account.
     * @param domain -
     * @param proxy
     * @param user
     * @param pass
     * @param authId
     * @param displayName
     * @param expire
     * @param enableDoubleRegistration
     * @param unique - if setted the account in db will be only one
     * @return  -the new account id, or -1 on failure.
     */
    public long addAccount(String domain, String proxy, String user, String pass, String authId, String displayName, int expire, boolean enableDoubleRegistration, boolean unique) {
        // Validate entries
        if (expire != 0 && !Patterns.WEB_URL.matcher(domain).matches()) {
            // Only a registering account (expire other than 0) must have a domain matching
            // Patterns.WEB_URL. An expire of 0 skips this check, which is what lets an empty
            // domain reach the local-IP fallback below.
            return -1;
        }

        //Ensure we have an authority initialized
        SipProfile.initializeSipManagerAuthority(mContext.getApplicationContext());

        // Precondition: the application object must implement AbtoApplicationInterface, otherwise
        // this cast throws ClassCastException. The same holds for every account method in this
        // class.
        AbtoApplicationInterface abtoInterface = (AbtoApplicationInterface) mContext.getApplicationContext();
        ContentProvider provider = abtoInterface.getContentProvider();

        // With unique set, every stored account is deleted before the insert, so afterwards the
        // table holds only the new account. A failure while looping is logged and the insert still
        // goes ahead.
        if (unique) {
            Cursor c = provider.query(SipProfile.ACCOUNT_URI, DBProvider.ACCOUNT_FULL_PROJECTION, null, null, null);
            if (c != null) {
                try {
                    if (c.getCount() > 0) {
                        c.moveToFirst();
                        do {
                            SipProfile account = new SipProfile(c);
                            // Each account's status rows are removed first, matched on account_id,
                            // and then the account row is deleted by its id, so no status row is
                            // left for an account that no longer exists.
                            provider.delete(SipProfile.ACCOUNT_STATUS_URI, String.format("%1$s=%2$s", "account_id", account.id), null);
                            provider.delete(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, account.id), null, null);
                        } while (c.moveToNext());
                    }
                } catch (Exception e) {
                    Log.e(THIS_FILE, "Error on looping over sip profiles", e);
                } finally {
                    c.close();
                }
            }
        }

        SipProfile account = new SipProfile();
        account.display_name = displayName;

        // If domain is empty try a local IP for registration
        if(domain == null || domain.equals("")) {
            // This is reached only with a null or empty domain. The first non-loopback IPv4
            // address becomes the domain, and -1 is returned when none is found.
            String ipAddr = getIPAddress(true);
            if(ipAddr == null || ipAddr.equals("")) {
                return -1;
            }
            domain = ipAddr;
        }

        account.transport = getSignalingTransport().getValue();
        String scheme = "sip";
        // "sips" needs both TLS signalling and getEnableSipsSchemeUse, which counts as true while
        // unset.
        if (account.transport == SignalingTransportType.TLS.getValue() && getEnableSipsSchemeUse()){
            scheme = "sips";
        }

        // Example: user "100", domain "host" and UDP give acc_id "<sip:100@host>" and reg_uri
        // "sip:host". With TLS and the sips option on, both use "sips" instead. Only the user part
        // goes through SipUri.encodeUser; the domain is used as given.
        account.acc_id = String.format("<%1$s:%2$s@%3$s>", scheme, SipUri.encodeUser(user), domain);
        account.reg_uri = String.format("%1$s:%2$s", scheme, domain);
        if (proxy != null && proxy.length() > 0) {
            // A proxy without a "sip:" prefix gets one, so "proxy.host" becomes "sip:proxy.host".
            // A null or empty proxy leaves proxies unset.
            account.proxies = new String[]{(proxy.startsWith("sip:") ? proxy : "sip:" + proxy)};
        }
        // Both rewrite flags always follow enableDoubleRegistration together.
        account.allow_contact_rewrite = enableDoubleRegistration;
        account.allow_via_rewrite = enableDoubleRegistration;
        account.contact_rewrite_method = 2;

        // A realm of "*" keeps the credential from being tied to one named realm.
        account.realm = "*";
        // The credential user falls back to the SIP user when authId is null or empty.
        account.username = (authId == null || authId.equals("")) ? user : authId;
        account.data = pass;
        account.scheme = "Digest";

        account.datatype = isDigestEnabled() ? 1 : 0;

        // An expire of 0 marks the account with the "LOCAL" wizard, and that 0 is still stored as
        // reg_timeout.
        if (expire == 0) {
            account.wizard = "LOCAL";
        }
        account.reg_timeout = expire;
        account.mwi_enabled = isMwiEnabled();
        account.use_rfc5626 = false;

        account.use_srtp = isUseSRTP() ? 2 : 0;

        account.contactDetails = getContactDetails();
        account.contactDetailsUri = getContactDetailsUri();

        account.vid_out_auto_transmit = isEnabledAutoSendRtpVideo() ? 1 : 0;

        account.active = true;

        Uri uri = provider.insert(SipProfile.ACCOUNT_URI, account.getDbContentValues());
        // The new id is the last path segment of the Uri that insert returns.
        return ContentUris.parseId(uri);
    }

    private String getIPAddress(boolean useIPv4) {
        try {
            // Returns the first non-loopback address of the requested family in interface
            // enumeration order, so with several interfaces up the result depends on that order.
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        // Upper-casing changes only IPv6 hex digits and zone names; IPv4 strings
                        // are unaffected.
                        String sAddr = addr.getHostAddress().toUpperCase();
                        boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr);
                        if (useIPv4) {
                            if (isIPv4) {
                                return sAddr;
                            }
                        } else {
                            if (!isIPv4) {
                                // Example: "FE80::1%WLAN0" becomes "FE80::1".
                                int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                return delim < 0 ? sAddr : sAddr.substring(0, delim);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) { } // for now eat exceptions
        // An empty string means no matching address was found or enumeration failed. addAccount
        // treats "" as failure.
        return "";
    }

    public boolean isInitialized(){
        // Reads the same flag that firstStart checks, and is false until something stores it as
        // true.
        return mConfig.getPreferenceBooleanValue("has_already_setup_service", false);
    }


    public void updateAccount(SipProfile account) {


        ContentValues vals = account.getDbContentValues();
        // acc_id is dropped from the values because it is the selection key. The row is matched by
        // acc_id, not by database id, so this method cannot change a stored acc_id.
        vals.remove("acc_id");

        //Ensure we have an authority initialized
        SipProfile.initializeSipManagerAuthority(mContext.getApplicationContext());

        AbtoApplicationInterface abtoInterface = (AbtoApplicationInterface) mContext.getApplicationContext();
        ContentProvider provider = abtoInterface.getContentProvider();

        provider.update(SipProfile.ACCOUNT_URI, vals, "acc_id=?", new String[]{account.acc_id});
    }

    /**
     * Get account
     * @param accId - account uri id
     * @return -SipProfile object
     */
    public SipProfile getAccount(long accId){
        // Returns null when no account has this id. The getters below turn that into "" or 0.
        return SipProfile.getProfileFromDbId(mContext, accId, DBProvider.ACCOUNT_FULL_PROJECTION);
    }



    /**
     * Get account call url
     * @param accId - account uri id
     * @return - call url
     */
    public String getAccountCallURL(long accId) {
        SipProfile acc = getAccount(accId);
        if (acc != null){
            return acc.acc_id;
        }

        return "";
    }


    /**
     * Get account display name
     * @param accId - account id
     * @return - display name
     */
    public String getAccountDisplayName(long accId) {
        SipProfile acc = getAccount(accId);
        if (acc != null){
            return acc.display_name;
        }

        return "";
    }


    /**
     * Get account user name
     * @param accId - account id
     * @return - user name
     */
    public String getAccountUserName(long accId){
        SipProfile acc = getAccount(accId);
        if (acc != null){
            return acc.username;
        }

        return "";
    }

    /**
     * Get account domain
     * @param accId - account id
     * @return - domain
     */
    public String getAccountDomain(long accId) {
        String domain = "";
        SipProfile account = getAccount(accId);
        if(account != null) {
            try {
                // Example: reg_uri "sip:host:5060" splits into "sip", "host" and "5060" and yields
                // "host:5060", while "sip:host" yields "host". Only the first three parts are
                // used. A reg_uri without ':' leaves the result "".
                String[] domSplit = account.reg_uri.split(":");
                domain = domSplit[1];
                if (domSplit.length > 2) {
                    domain += ":" + domSplit[2];
                }
            } catch (IndexOutOfBoundsException ex) {
                Log.w(THIS_FILE, "account domain wrong or not setted");
            }
        }
        return domain;
    }

    /**
     * Get account expire (renew interval)
     * @param accId
     * @return - renew interval in sec
     */
    public int getAccountExpire(long accId){
        SipProfile acc = getAccount(accId);
        if (acc != null){
            // reg_timeout holds the expire given when the account was added, where 0 marks a local
            // account.
            return acc.reg_timeout;
        }

        return 0;
    }

    /************************************** STUN **********************************/
    /**
     * Gets the STUN enabled status.
     * @return true if enabled
     */
    public boolean isSTUNEnabled() {
        try {
            return mConfig.getStunEnabled() == 1;
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
        return false;
    }

    /**
     * Sets the STUN enabled status.
     * @param value enables if true.
     */
    public void setSTUNEnabled(boolean value) {
        try {
            mConfig.setPreferenceBooleanValue("enable_stun", value);
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }

    /**
     * Gets the STUN server.
     * @return the STUN server.
     */
    public String getSTUNServer() {
        try {
            return mConfig.getPreferenceStringValue("stun_server");
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
        return null;
    }

    /**
     * Sets the STUN server.
     * @param value - STUN server
     */
    public void setSTUNServer(String value) {
        try {
            mConfig.setPreferenceStringValue("stun_server", value);
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }

    /********************************** TLS *********************************************/
    /**
     * Set TLS method
     * @param method - TLSMethod object
     */
    public void setTLSMethod(TLSMethod method){
        try{
            mConfig.setPreferenceStringValue("tls_method", String.valueOf(method.getMethod()));
        }catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }

    public TLSMethod getTLSMethod(){
        return TLSMethod.valueOf(mConfig.getTLSMethod());
    }

    /**
     * Set TLS CA list file
     * @param path - certificate full path
     */
    public void setTLSCAListFile(String path){
        try{
            mConfig.setPreferenceStringValue("ca_list_file", path);
        }catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }

    /**
     * Get TLS CA list file
     * @return - certificate full path
     */
    public String getTLSCAListFile(){
        return mConfig.getPreferenceStringValue("ca_list_file");
    }

    /**
     * Set TLS Server Name
     * @param server - TLS Server Name
     */
    public void setTLSServerName(String server){
        try{
            mConfig.setPreferenceStringValue("network_tls_server_name", server);
        }catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }

    /**
     * Get TLS Server Name
     * @return - TLS Server Name
     */
    public String getTLSServerName(){
        return mConfig.getPreferenceStringValue("network_tls_server_name");
    }

    /**
     * Enable/Disable TLS Verify Server.
     * @param verify - TLS Verify Server flag
     */
    public void setTLSVerifyServer(boolean verify){
        try{
            mConfig.setPreferenceBooleanValue("tls_verify_server", verify);
        }catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }

    /**
     * Is TLS Verify Server enabled.
     * @return - TLS Verify Server flag
     */
    public boolean isTLSVerifyServer(){
        return mConfig.getPreferenceBooleanValue("tls_verify_server");
    }

    /************************************** SIMPLE OPTIONS **********************************/

    public void setEnableSipsSchemeUse(boolean use){
        try{
            mConfig.setPreferenceBooleanValue("useSipsScheme", use);
        }catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }

    public boolean getEnableSipsSchemeUse(){
       return mConfig.getPreferenceBooleanValue("useSipsScheme", true);
    }

    public void setEnableContactTransportUse(boolean use){
        try{
            mConfig.setPreferenceBooleanValue("contact_use_transport", use);
        }catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }

    public boolean getEnableContactTransportUse(){
        return mConfig.getPreferenceBooleanValue("contact_use_transport", true);
    }


    /************************************** ICE **********************************/
    /**
     * Gets the ice enabled status.
     * @return true if enabled
     */
    public boolean isICEEnabled() {
        try {
            return mConfig.getIceEnabled() == 1;
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
        return false;
    }

    /**
     * Sets the ice enabled status.
     * @param value enables if true.
     */
    public void setICEEnabled(boolean value) {
        try {
            mConfig.setPreferenceBooleanValue("enable_ice", value);
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }

    /************************************** TURN **********************************/

    /**
     * Gets the TURN enabled status.
     * @return true if enabled
     */
    public boolean isTURNEnabled() {
        try {
            return mConfig.getTurnEnabled() == 1;
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
        return false;
    }

    /**
     * Sets the TURN enabled status.
     * @param value enables if true.
     */
    public void setTURNEnabled(boolean value) {
        try {
            mConfig.setPreferenceBooleanValue("enable_turn", value);
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }

    /**
     * Gets the TURN server.
     * @return the TURN server.
     */
    public String getTURNServer() {
        try {
            return mConfig.getTurnServer();
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
        return null;
    }

    /**
     * Sets the TURN server
     * @param value turn server (string)
     */
    public void setTURNServer(String value) {
        try {
            mConfig.setPreferenceStringValue("turn_server", value);
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }

    /**
     * Gets the TURN username.
     * @return the TURN username.
     */
    public String getTURNUsername() {
        try {
            return mConfig.getPreferenceStringValue("turn_username");
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
        return null;
    }

    /**
     * Sets the TURN username
     * @param value turn username (string)
     */
    public void setTURNUsername(String value) {
        try {
            mConfig.setPreferenceStringValue("turn_username", value);
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }

    /**
     * Gets the TURN password.
     * @return the TURN password.
     */
    public String getTURNPassword() {
        try {
            return mConfig.getPreferenceStringValue("turn_password");
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
        return null;
    }

    /**
     * Sets the TURN password
     * @param value turn password (string)
     */
    public void setTURNPassword(String value) {
        try {
            mConfig.setPreferenceStringValue("turn_password", value);
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }


    /************************************** NETWORKS **********************************/
    /**
     * Check if a network is selected.
     * @param type a valid network type.
     * @return true if the network is enabled.
     */
    public boolean isNetworkSelected(NetworkType type) {
        try {
            // A network counts as selected only when both its incoming and its outgoing flag are
            // true. setNetworkSelected always writes both to the same value.
            return mConfig.getPreferenceBooleanValue(type.getInParamName()) && mConfig.getPreferenceBooleanValue(type.getOutParamNamem());
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
        return false;
    }

    /**
     * Sets the selected status for a network type.
     * @param type a valid network type.
     * @param selected enables if set to true.
     */
    public void setNetworkSelected(NetworkType type, boolean selected) {
        try {
            mConfig.setPreferenceBooleanValue(type.getInParamName(), selected);
            mConfig.setPreferenceBooleanValue(type.getOutParamNamem(), selected);
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }

    /************************************** CODECS **********************************/
    /**
     * Gets the priority of a codec.
     * @param codec the codec to check.
     * @param type - the type of codec 'nb' or 'wb'
     * @param defaultValue the priority to use when none is saved.
     * @return Saved priority for the specified codec.
     */
    public short getCodecPriority(Codec codec, String type, short defaultValue) {
        try {
            // The default is passed as a string for the wrapper to use. -1 is returned only when
            // the read fails.
            return mConfig.getCodecPriority(codec.getName(), type, Short.toString(defaultValue));
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
        return -1;
    }

    /**
     * Set priority for a codec.
     * @param codec the codec.
     * @param type - the type of codec 'nb' or 'wb'
     * @param newValue the new priority for this codec.
     */
    public void setCodecPriority(Codec codec, String type, short newValue) {
        try {
            mConfig.setCodecPriority(codec.getName(), type, Short.toString(newValue));
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }

    /**
     * Set priority for a both narrow band and wide band codecs.
     * @param codec the codec.
     * @param newValue the new priority for this codec.
     */
    public void setCodecPriority(Codec codec, short newValue){
        // Writes the same priority under both the "nb" and "wb" band keys.
        setCodecPriority(codec, CODEC_NB, newValue);
        setCodecPriority(codec, CODEC_WB, newValue);
    }

    /**
     * These strings are the band names passed as the type argument of the codec priority methods.
     */
    public static String CODEC_NB = "nb";
    public static String CODEC_WB = "wb";

    /**
     * Get the current band type.
     * @return the current band type.
     */
    public String getCodecType() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // With no active network there is no band to look up, so null is returned.
        if (ni == null) {
            return null;
        }

        try {
            // The key depends on both network type and subtype, so two mobile subtypes can have
            // different bands.
            return mConfig.getPreferenceStringValue(SipConfigManager.getBandTypeKey(ni.getType(), ni.getSubtype()));
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
        return null;
    }

    public Codec[] getCodecList(){
        return Codec.values();
    }

    /************************************** INFO **********************************/
    /**
     * Gets the user agent to report from the application.
     * @return the user agent string.
     */
    public String getUserAgent() {
        try {
            return mConfig.getUserAgent();
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
        return null;
    }

    /**
     * Sets the user agent to report from the application.
     * @param userAgent the new user agent string.
     */
    public void setUserAgent(String userAgent) {
        try {
            mConfig.setPreferenceStringValue("user_agent", userAgent);
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }

    /************************************** TRANSPORT **********************************/
    private  boolean isValidPort(int port){
        // Accepts 0 through 65534.
        return port >= 0 && port < 65535;
    }

    /**
     * Get the local port for signaling.
     * @return the local port used for signaling.
     */
    public int getSipPort(){
        // Only UDP reads the UDP port key; TCP and TLS both read the TCP key. setSipPort writes
        // the same value to all three keys, so they agree unless set some other way.
        String portKey = getSignalingTransport().equals(SignalingTransportType.UDP) ? "network_udp_transport_port" :  "network_tcp_transport_port";
        int port = 0;
        try{
            port = mConfig.getPreferenceIntegerValue(portKey);
        }catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }

        // A stored value outside 0..65534 falls back to the built-in default for the same key,
        // parsed from PreferencesWrapper.STRING_PREFS. A failed read leaves 0, which passes the
        // check and is returned unchanged.
        if (isValidPort(port)){
            return port;
        }else{
            return Integer.parseInt(PreferencesWrapper.STRING_PREFS.get(portKey));
        }
    }

    /**
     * Set the local port for signaling.
     * @param newPort the new port to set.
     */
    public void setSipPort(int newPort){
        try {
            // The same port goes to the UDP, TCP and TLS keys; there is no per-transport port
            // setter.
            mConfig.setPreferenceStringValue("network_udp_transport_port", String.valueOf(newPort));
            mConfig.setPreferenceStringValue("network_tcp_transport_port", String.valueOf(newPort));
            mConfig.setPreferenceStringValue("network_tls_transport_port", String.valueOf(newPort));
        }catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }

    /**
     * Set the local port for Rtp.
     * @param newPort the new port to set.
     */
    public void setRtpPort(int newPort){
        try {
            mConfig.setPreferenceStringValue("network_rtp_port", String.valueOf(newPort));
        }catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }

    /**
     * Get the local port for Rtp.
     * @return the local port used for Rtp.
     */
    public int getRtpPort(){
        int port = 0;
        try{
            port = mConfig.getPreferenceIntegerValue("network_rtp_port");
        }catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }

        // 0 is returned when the read fails; there is no fallback to a default here.
        return port;
    }


    /************************************** RINGTONE **********************************/
    /**
     * Sets the ringtone configuration.
     * @param ringtone a ringtone string
     */
    public void setRingtone(String ringtone) {
        try {
            mConfig.setPreferenceStringValue("ringtone", ringtone);
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }

    /**
     * Sets the ringtone for a contact.
     * @param contact_uri contact uri
     * @param ringtone a ringtone string
     */
    public void setRingtone(String contact_uri, String ringtone) {
        try {
            // The per-contact key is "ringtone_" followed by what SipUri.getSipNumberSimpleContact
            // returns for contact_uri. getRingtone(String) reads the same key.
            mConfig.setPreferenceStringValue(String.format("%s_%s", "ringtone", SipUri.getSipNumberSimpleContact(contact_uri)), ringtone);
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }

    /**
     * Sets the ringtone for a pattern.
     * @param pattern regexp pattern for a ringtone
     * @param ringtone a ringtone string
     */
    public boolean setRingtoneRegexp(String pattern, String ringtone) {

        try{
            // The pattern is compiled only to validate it. An invalid pattern is rejected with
            // false before anything is stored.
            Pattern.compile(pattern);
        }catch (Exception ex){
            Log.e(THIS_FILE, ex.getMessage());
            return false;
        }

        try {
            // Pattern and ringtone are written as two separate values. The pattern is later
            // applied with Pattern.matches, so it has to match the whole contact URI.
            mConfig.setPreferenceStringValue("regexp_pattern_ringtone", pattern);
            mConfig.setPreferenceStringValue("regexp_value_ringtone", ringtone);
            return true;
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }

        return false;
    }

    public void onDestroy(){
        // Nothing
    }

    /**
     * Gets the ringtone configuration.
     * @return the ringtone
     */
    public String getRingtone() {
        try {
            return mConfig.getRingtone();
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
        return null;
    }

    /**
     * Gets the ringtone configuration for contact.
     * @param contact_uri - contact uri
     * @return the ringtone
     */
    public String getRingtone(String contact_uri) {

        // The global ringtone is read first so that it can serve as the default when neither a
        // per-contact value nor the pattern applies.
        String ringtone = getRingtone();
        try {
            // A per-contact value wins; without one the pattern below is tried.
            String contactRingtone = mConfig.getPreferenceStringValue(String.format("%s_%s", "ringtone", SipUri.getSipNumberSimpleContact(contact_uri)), null);
            if (contactRingtone != null) {
                return contactRingtone;
            }
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }

        String contactRegexp = null;

        try{
            contactRegexp = mConfig.getPreferenceStringValue("regexp_pattern_ringtone", null);
        }catch (Exception ex){
            Log.e(THIS_FILE, ex.getMessage());
        }

        if (contactRegexp != null && Pattern.matches(contactRegexp, contact_uri)){
            try {
                return mConfig.getPreferenceStringValue("regexp_value_ringtone", ringtone);
            }catch (Exception ex){
                Log.e(THIS_FILE, ex.getMessage());
            }
        }

        return ringtone;
    }


    /************************************** VIDEO **********************************/
    /**
     * Gets the video call internal status.
     * @return true if the video call is enabled.
     */
    public boolean isVideoCallEnabled() {
        try {
            return mConfig.getPreferenceBooleanValue("use_video");
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
        return false;
    }

    /**
     * Sets the current video status.
     * @param enable enables the video system.
     */
    public void setVideoCallEnabled(boolean enable) {
        try {
            mConfig.setPreferenceBooleanValue("use_video", enable);
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }


    /**
     * Sets a new transport for signalling.
     * @param transportType
     */
    public void setSignallingTransport(SignalingTransportType transportType) {
        try {
            mConfig.setPreferenceStringValue("signaling_transport", String.valueOf(transportType.getValue()));
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }

    /**
     * Gets signaling transport setted for the whole system.
     * @return -signalling transport type
     */
    public SignalingTransportType getSignalingTransport() {
        // UDP is used only when the read throws. A stored value that matches no transport makes
        // getTypeByValue return null.
        int prefVal = SignalingTransportType.UDP.getValue();
        try {
            prefVal = mConfig.getPreferenceIntegerValue("signaling_transport");
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }

        return SignalingTransportType.getTypeByValue(prefVal);
    }


    /**
     * Whether a valid connection is available for incoming/outgoing calls.
     * @return true if any a valid connection is established.
     */
    public boolean isConnectivityValid() {
        boolean valid = false;
        try {
            valid = mConfig.isValidConnectionForIncoming();
            // Either direction being valid is enough. If the incoming check throws, the outgoing
            // one is not tried and false is returned.
            valid |= mConfig.isValidConnectionForOutgoing();
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
        return valid;
    }


    /************************************** SRTP **********************************/

    /**
     * Sets SRTP use.
     * @param use use if true.
     */
    public void setUseSRTP(boolean use) {
        try {
            // Stored as "1" or "0". isUseSRTP treats any value other than "0", compared
            // case-insensitively, as on.
            mConfig.setPreferenceStringValue("use_srtp", (use ? "1" : "0"));
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }

    /**
     * Whether to use SDES SRTP.
     * @return true if SRTP is used
     */
    public boolean isUseSRTP() {

        try {
            return !mConfig.getPreferenceStringValue("use_srtp").equalsIgnoreCase("0");
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
        return false;
    }

    /**
     * Sets ZRTP use.
     * @param use use if true.
     */
    public void setUseZRTP(boolean use) {
        try {
            // ZRTP uses "2" for on and "1" for off, not "1"/"0". isUseZRTP treats any value other
            // than "1" as on.
            mConfig.setPreferenceStringValue("use_zrtp", (use ? "2" : "1"));
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }

    /**
     * Whether to use ZRTP.
     * @return true if ZRTP is used
     */
    public boolean isUseZRTP() {

        try {
            return !mConfig.getPreferenceStringValue("use_zrtp").equalsIgnoreCase("1");
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
        return false;
    }

    /************************************** TIMEOUT **********************************/

    /**
     * Gets the register timeout.
     * @return the register timeout period in milis
     */
    public int getRegisterTimeout() {
        int time = -1;
        try{
            // A missing or non-numeric value leaves -1, since Integer.valueOf throws
            // NumberFormatException for null as well as for bad text.
            time = Integer.valueOf(mConfig.getPreferenceStringValue("tsx_rtd_timeout"));
        }catch (NumberFormatException e) {}
        return time;
    }


    /**
     * Gets the hangup timeout.
     * @return the hangup timeout period in milis
     */
    public int getHangupTimeout() {
        int time = -1;
        try{
            // Only the BTD value is read, while setHangupTimeout writes the same number to both
            // CTD and BTD.
            time = Integer.valueOf(mConfig.getPreferenceStringValue("tsx_btd_timeout"));
        }catch (NumberFormatException e) {}
        return time;
    }

    /**
     * Gets the invite timeout.
     * @return the invite timeout period in milis
     */
    public int getInviteTimeout() {
        int time = -1;
        try{
            time = Integer.valueOf(mConfig.getPreferenceStringValue("tsx_td_timeout"));
        }catch (NumberFormatException e) {}
        return time;
    }


    /**
     * Gets the keep alive interval
     * @param signalingTransportType - signaling transport type
     * @return the keep alive interval
     */
    public int getKeepAliveInterval(SignalingTransportType signalingTransportType) {
        int interval =  0;
        // Any transport other than TCP or TLS uses the UDP interval.
        switch (signalingTransportType){
            case UDP:
                interval =  mConfig.getUdpKeepAliveInterval();
                break;
            case TCP:
                interval =  mConfig.getTcpKeepAliveInterval();
                break;
            case TLS:
                interval =  mConfig.getTlsKeepAliveInterval();
                break;
            default:
                interval =  mConfig.getUdpKeepAliveInterval();

        }
        return interval;
    }


    /**
     * Sets the keep alive interval
     * @param signalingTransportType - signaling transport type
     * @param interval the keep alive interval
     */
    public void setKeepAliveInterval(SignalingTransportType signalingTransportType, int interval) {
        switch (signalingTransportType){
            case UDP:
                // Each transport keeps separate Wi-Fi and mobile intervals, and this setter writes
                // both to the same value. Transports outside the three cases store nothing.
                mConfig.setPreferenceStringValue("keep_alive_interval_wifi", String.valueOf(interval));
                mConfig.setPreferenceStringValue("keep_alive_interval_mobile", String.valueOf(interval));
                break;
            case TCP:
                mConfig.setPreferenceStringValue("tcp_keep_alive_interval_wifi", String.valueOf(interval));
                mConfig.setPreferenceStringValue("tcp_keep_alive_interval_mobile", String.valueOf(interval));
                break;
            case TLS:
                mConfig.setPreferenceStringValue("tls_keep_alive_interval_wifi", String.valueOf(interval));
                mConfig.setPreferenceStringValue("tls_keep_alive_interval_mobile", String.valueOf(interval));
                break;
        }
    }

    /**
     * Sets the register timeout.
     * @param milis the new timeout in milis
     */
    public void setRegisterTimeout(int milis) {
        // Values below -1 are ignored and nothing is stored. -1 itself is accepted.
        if(milis >= -1) {
            mConfig.setPreferenceStringValue("tsx_rtd_timeout", String.valueOf(milis));
        }
    }

    /**
     * Sets the hangup timeout (CTD and BTD).
     * @param milis the new timeout in milis
     */
    public void setHangupTimeout(int milis) {
        if(milis >= -1) {
            mConfig.setPreferenceStringValue("tsx_ctd_timeout", String.valueOf(milis));
            mConfig.setPreferenceStringValue("tsx_btd_timeout", String.valueOf(milis));
        }
    }

    /**
     * Sets the invite timeout.
     * @param milis the new timeout in milis
     */
    public void setInviteTimeout(int milis) {
        if(milis >= -1) {
            mConfig.setPreferenceStringValue("tsx_td_timeout", String.valueOf(milis));
        }
    }


    /************************************** FEATURES **********************************/
    /**
     * Enable feature Ringtone.
     * @param enable - enable feature flag
     */
    public void enableRingtone(boolean enable) {
        mConfig.setPreferenceBooleanValue("enable_ringtone", enable);
    }

    /**
     * Enable Native Ringback tone
     * @param enable - enable feature flag
     */
    public void enableRingbacktone(boolean enable) {
        // Stored as "1"/"0" text. isRingbackToneEnabled reads it as an integer and treats an unset
        // value as 1, which counts as enabled.
        mConfig.setPreferenceStringValue("use_native_ringback_tone", enable ? "1" : "0");
    }

    /**
     * Native Ringback tone status
     * @return flag
     */
    public boolean isRingbackToneEnabled() {
        // An unset value reads as 1, which counts as enabled.
        return mConfig.getPreferenceIntegerValue("use_native_ringback_tone", 1) == 1;
    }


    /**
     * Set DTMF mode mode - signaling (RTP, INFO...), inband (AUDIO)
     * @param mode - DTMF_MODE object
     */
    public void setDTMFmode(DTMF_MODE mode){
        try {
            // The ordinal is what gets stored, so reordering or inserting DTMF_MODE constants
            // changes the meaning of values already saved.
            mConfig.setPreferenceStringValue("dtmf_mode", String.valueOf(mode.ordinal()));
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }

    /**
     * Get DTMF mode
     * @return DTMF mode
     */
    public DTMF_MODE getDTMFmode(){
        // A missing or non-numeric value throws NumberFormatException, and an ordinal past the
        // last constant throws ArrayIndexOutOfBoundsException. Neither is caught here.
        int ordinal = Integer.valueOf(mConfig.getPreferenceStringValue("dtmf_mode"));
        return DTMF_MODE.values()[ordinal];
    }


    /**
     * Whether digest is enabled.
     * @return true if digest is enabled.
     */
    public boolean isDigestEnabled() {
        try {
            return mConfig.getPreferenceBooleanValue("use_digest");
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
        return false;
    }

    /**
     * Sets digest enabled.
     * @param enabled if set to true, digest is enabled.
     */
    public void setDigestEnabled(boolean enabled) {
        try {
            mConfig.setPreferenceBooleanValue("use_digest", enabled);
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }

    /**
     * Whether MWI is enabled.
     * @return true if MWI is enabled.
     */
    public boolean isMwiEnabled() {
        try {
            return mConfig.getPreferenceBooleanValue("use_mwi");
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
        return false;
    }

    /**
     * Sets MWI enabled.
     * @param selected if set to true, MWI is enabled.
     */
    public void setMwiEnabled(boolean selected) {
        try {
            mConfig.setPreferenceBooleanValue("use_mwi", selected);
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }



    /************************************** Contact **********************************/

    /**
     * Get the contact details.
     * @return the local contact details for signaling.
     */
    public String getContactDetails(){
        String contact = null;
        try{
            contact = mConfig.getPreferenceStringValue("contact_details");
        }catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
        return contact;
    }


    /**
     * Set the contact details.
     * @param contactDetails the new contact details.
     */
    public void setContactDetails(String contactDetails){
        try {
            mConfig.setPreferenceStringValue("contact_details", contactDetails);
        }catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }


    /**
     * Get the contact uri details.
     * @return the local contact uri details for signaling.
     */
    public String getContactDetailsUri(){
        String contact = null;
        try{
            contact = mConfig.getPreferenceStringValue("contact_details_uri");
        }catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
        return contact;
    }


    /**
     * Set the contact uri details.
     * @param contactDetailsUri - contact uri details
     */
    public void setContactDetailsUri(String contactDetailsUri){
        try {
            mConfig.setPreferenceStringValue("contact_details_uri", contactDetailsUri);
        }catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }

    /********************************** VIDEO ***************************************/
    /**
     * Set video quality mode - VIDEO_QUALITY_MODE
     * @param mode - video mode
     * VIDEO_MODE_352_288(352x288@30)
     * VIDEO_MODE_720_480(720x480@15)
     * VIDEO_MODE_1280_720(1280x720@15)
     * VIDEO_MODE_1920_1080(1920x1080@15)
     * VIDEO_MODE_176_144(176x144@15)
     * VIDEO_MODE_352_288_PORTRAIT(equivalent for portrait)
     * VIDEO_MODE_720_480_PORTRAIT(equivalent for portrait)
     * VIDEO_MODE_1280_720_PORTRAIT(equivalent for portrait)
     * VIDEO_MODE_1920_1080_PORTRAIT(equivalent for portrait)
     * VIDEO_MODE_176_144_PORTRAIT(equivalent for portrait)
     */
    public void setVideoQualityMode(VIDEO_QUALITY_MODE mode){
        switch (mode){

            // Each mode writes a capture size with its frame rate, an H.264 profile and level, and
            // a VP8 size. getVideoQualityMode recognises a mode only by the exact capture size
            // string, so the strings here must match the ones there.
            case VIDEO_MODE_1920_1080:
                // landscape
                mConfig.setPreferenceStringValue("video_capture_size", "1920x1080@15");
                mConfig.setPreferenceStringValue("codec_h264_profile", "66");
                mConfig.setPreferenceStringValue("codec_h264_level", "31");
                mConfig.setPreferenceStringValue("VP8", "1920x1080@0");
                break;

            case VIDEO_MODE_1280_720:
                // landscape
                mConfig.setPreferenceStringValue("video_capture_size", "1280x720@15");
                mConfig.setPreferenceStringValue("codec_h264_profile", "66");
                mConfig.setPreferenceStringValue("codec_h264_level", "31");
                mConfig.setPreferenceStringValue("VP8", "1280x720@0");
                break;

            case VIDEO_MODE_720_480:
                // landscape
                mConfig.setPreferenceStringValue("video_capture_size", "720x480@15");
                mConfig.setPreferenceStringValue("codec_h264_profile", "66");
                mConfig.setPreferenceStringValue("codec_h264_level", "22");
                mConfig.setPreferenceStringValue("VP8", "720x480@0");
                break;

            case VIDEO_MODE_720_480_PORTRAIT:
                // portrait
                mConfig.setPreferenceStringValue("video_capture_size", "480x720@15");
                mConfig.setPreferenceStringValue("codec_h264_profile", "66");
                mConfig.setPreferenceStringValue("codec_h264_level", "22");
                mConfig.setPreferenceStringValue("VP8", "480x720@0");
                break;

            case VIDEO_MODE_176_144:
                // landscape
                mConfig.setPreferenceStringValue("video_capture_size", "176x144@15");
                mConfig.setPreferenceStringValue("codec_h264_profile", "66");
                mConfig.setPreferenceStringValue("codec_h264_level", "20");
                mConfig.setPreferenceStringValue("VP8", "176x144@0");
                break;

            case VIDEO_MODE_176_144_PORTRAIT:
                // portrait
                mConfig.setPreferenceStringValue("video_capture_size", "144x176@15");
                mConfig.setPreferenceStringValue("codec_h264_profile", "66");
                mConfig.setPreferenceStringValue("codec_h264_level", "20");
                mConfig.setPreferenceStringValue("VP8", "144x176@0");
                break;

            case VIDEO_MODE_352_288_PORTRAIT:
                // portrait
                mConfig.setPreferenceStringValue("video_capture_size", "288x352@30");
                mConfig.setPreferenceStringValue("codec_h264_profile", "66");
                mConfig.setPreferenceStringValue("codec_h264_level", "20");
                mConfig.setPreferenceStringValue("VP8", "288x352@0");
                break;

            case VIDEO_MODE_1280_720_PORTRAIT:
                // portrait
                mConfig.setPreferenceStringValue("video_capture_size", "720x1280@15");
                mConfig.setPreferenceStringValue("codec_h264_profile", "66");
                mConfig.setPreferenceStringValue("codec_h264_level", "31");
                mConfig.setPreferenceStringValue("VP8", "720x1280@0");
                break;

            case VIDEO_MODE_1920_1080_PORTRAIT:
                // portrait
                mConfig.setPreferenceStringValue("video_capture_size", "1080x1920@15");
                mConfig.setPreferenceStringValue("codec_h264_profile", "66");
                mConfig.setPreferenceStringValue("codec_h264_level", "31");
                mConfig.setPreferenceStringValue("VP8", "1080x1920@0");
                break;

            // VIDEO_MODE_DEFAULT, and any mode without its own case, falls through to the
            // 352x288@30 landscape settings.
            case VIDEO_MODE_352_288:
                //landscape
            default:
                mConfig.setPreferenceStringValue("video_capture_size", "352x288@30");
                mConfig.setPreferenceStringValue("codec_h264_profile", "66");
                mConfig.setPreferenceStringValue("codec_h264_level", "20");
                mConfig.setPreferenceStringValue("VP8", "352x288@0");
                break;
        }
    }

    /**
     * Get quality video mode VIDEO_QUALITY_MODE object
     * @return VIDEO_QUALITY_MODE(VIDEO_MODE_352_288 if not setted or unknown)
     * VIDEO_MODE_352_288(352x288@30)
     * VIDEO_MODE_720_480(720x480@15)
     * VIDEO_MODE_1280_720(1280x720@15)
     * VIDEO_MODE_1920_1080(1920x1080@15)
     * VIDEO_MODE_176_144(176x144@15)
     * VIDEO_MODE_352_288_PORTRAIT(equivalent for portrait)
     * VIDEO_MODE_720_480_PORTRAIT(equivalent for portrait)
     * VIDEO_MODE_1280_720_PORTRAIT(equivalent for portrait)
     * VIDEO_MODE_1920_1080_PORTRAIT(equivalent for portrait)
     * VIDEO_MODE_176_144_PORTRAIT(equivalent for portrait)
     */
    public VIDEO_QUALITY_MODE getVideoQualityMode(){
        // An unset or unrecognised size maps to VIDEO_MODE_352_288, so VIDEO_MODE_DEFAULT is never
        // returned.
        String value = mConfig.getPreferenceStringValue("video_capture_size", "352x288@30");

        if ("176x144@15".equals(value)){
            return VIDEO_QUALITY_MODE.VIDEO_MODE_176_144;
        }else if ("352x288@30".equals(value)){
            return VIDEO_QUALITY_MODE.VIDEO_MODE_352_288;
        }else if ("720x480@15".equals(value)){
            return VIDEO_QUALITY_MODE.VIDEO_MODE_720_480;
        }else if ("1280x720@15".equals(value)){
            return VIDEO_QUALITY_MODE.VIDEO_MODE_1280_720;
        }else if ("1920x1080@15".equals(value)){
            return VIDEO_QUALITY_MODE.VIDEO_MODE_1920_1080;
        }else if ("144x176@15".equals(value)){
            return VIDEO_QUALITY_MODE.VIDEO_MODE_176_144_PORTRAIT;
        }else if ("288x352@30".equals(value)){
            return VIDEO_QUALITY_MODE.VIDEO_MODE_352_288_PORTRAIT;
        }else if ("480x720@15".equals(value)){
            return VIDEO_QUALITY_MODE.VIDEO_MODE_720_480_PORTRAIT;
        }else if ("720x1280@15".equals(value)){
            return VIDEO_QUALITY_MODE.VIDEO_MODE_1280_720_PORTRAIT;
        }else if ("1080x1920@15".equals(value)){
            return VIDEO_QUALITY_MODE.VIDEO_MODE_1920_1080_PORTRAIT;
        }else{
            return VIDEO_QUALITY_MODE.VIDEO_MODE_352_288;
        }
    }

    /**
     * Set video fps to capture
     * @param fps - the given value
     */
    public void setVideoFps(int fps){
        mConfig.setPreferenceStringValue("video_capture_fps",  String.valueOf(fps));
    }

    /**
     * Get video fps
     * @return value fps to capture
     */
    public int getVideoFps(){
        // 15 is kept when the value is missing or not a number.
        int fps = 15;
        try{
            fps =  Integer.valueOf(mConfig.getPreferenceStringValue("video_capture_fps"));
        }catch (NumberFormatException e) {}

        return fps;
    }


    /******************************* ECHO CANCELLATION ******************************/
    public void setEC(int mode, int tailLength) {
        // Mode and tail length are written together. Their getters return 0 when a value is
        // missing or not numeric.
        mConfig.setPreferenceStringValue("echo_mode", String.valueOf(mode));
        mConfig.setPreferenceStringValue("echo_cancellation_tail", String.valueOf(tailLength));
    }

    public int getECMode() {
        int mode = 0;
        try {
            mode =  Integer.valueOf(mConfig.getPreferenceStringValue("echo_mode"));
        }catch (NumberFormatException e) {}
        return mode;
    }

    public int getECTailLength() {
        int tailLength = 0;
        try{
            tailLength =  Integer.valueOf(mConfig.getPreferenceStringValue("echo_cancellation_tail"));
        }
        catch (NumberFormatException e) {}

        return tailLength;
    }

    public boolean isTelephonyManagmentEnabled(){
        try {
            return mConfig.getPreferenceBooleanValue("telephony_management");
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
        // A read failure counts as enabled.
        return true;
    }

    public void setTelephonyManagmentEnabled(boolean enabled){
        try {
            mConfig.setPreferenceBooleanValue("telephony_management", enabled);
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }

    /**************************** AUDIO ********************************************/
    /**
     * Get audio clock rate
     * @return sound clock rate
     */
    public int getSoundClockRate() {
        try {
            // Fallbacks are tried in order: the stored "snd_clock_rate", then
            // Compatibility.getDefaultFrequency(), then 16000.
            return Integer.valueOf(mConfig.getPreferenceStringValue("snd_clock_rate"));
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }

        try{
            return Integer.valueOf(Compatibility.getDefaultFrequency());
        }catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }

        return 16000;
    }

    /**
     * Set audio clock rate
     * @param clockRate - new clock rate
     */
    public void setSoundClockRate(int clockRate) {
        try {
            mConfig.setPreferenceStringValue("snd_clock_rate", String.valueOf(clockRate));
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }


    /**************************** RENDERER ********************************************/
    /**
     * In memory video renderer
     * @param use - use in memory renderer TRUE
     */
    public void useInMemoryVideoRenderer(boolean use){
        try{
            mConfig.setPreferenceBooleanValue("useMemoryVideoRenderer", use);
        }catch (Exception ex) {
            Log.e(THIS_FILE, ex.getMessage());
        }
    }


    public boolean isEnabledAutoSendRtpVideo(){
        try {
            return mConfig.getPreferenceBooleanValue("enable_auto_send_rtp_video", true);
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }

        // A read failure counts as enabled, the same as an unset value.
        return true;
    }

    public void setEnableAutoSendRtpVideo(boolean enabled){
        try {
            mConfig.setPreferenceBooleanValue("enable_auto_send_rtp_video", enabled);
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }

    public boolean isEnabledAutoSendRtpAudio(){
        try {
            return mConfig.getPreferenceBooleanValue("enable_auto_send_rtp_audio", true);
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }

        return true;
    }

    public void setEnableAutoSendRtpAudio(boolean enabled){
        try {
            mConfig.setPreferenceBooleanValue("enable_auto_send_rtp_audio", enabled);
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }

    public boolean holdSIPWhenGSMCallStarted(){
        try {
            return mConfig.getPreferenceBooleanValue("hold_sip_when_gsm_call_started", true);
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }

        return true;
    }

    public void setHoldSIPWhenGSMCallStarted(boolean enabled){
        try {
            mConfig.setPreferenceBooleanValue("hold_sip_when_gsm_call_started", enabled);
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }

    public boolean isSwapVideoUVEnabled(){
        try {
            return mConfig.getPreferenceBooleanValue("yuv_swap_uv", true);
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }

        return false;
    }

    public void setSwapVideoUVEnabled(boolean enabled){
        try {
            mConfig.setPreferenceBooleanValue("yuv_swap_uv", enabled);
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }


    public String getRegisterHeaders() {
        try {
            return mConfig.getPreferenceStringValue("register_headers");
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }

        return null;
    }

    public void setRegisterHeaders(String headers) {
        try {
            mConfig.setPreferenceStringValue("register_headers", headers);
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }

    public boolean isDnsSrvEnabled() {
        try {
            return mConfig.enableDNSSRV();
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }

        return false;
    }

    public void setDnsSrvEnabled(boolean enable) {
        try {
            mConfig.setPreferenceBooleanValue("enable_dns_srv", enable);
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }

    public boolean isAlarmTimerEnabled() {
        try {
            return mConfig.getPreferenceBooleanValue("alarm_timer_use", true);
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }

        return false;
    }

    public void setUseOpusFec(boolean enable){
        try {
            mConfig.setPreferenceBooleanValue("opus_fec", enable);
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }

    public boolean isUseOpusFecEnabled(){
        try {
            return mConfig.getPreferenceBooleanValue("opus_fec", false);
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }

        return false;
    }

    public void setOpusFmtpArgs(String fmtp){
        try {
            mConfig.setPreferenceStringValue("opus_fmtp", fmtp);
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }

    public String getOpusFmtpArgs(){
        try {
            return mConfig.getPreferenceStringValue("opus_fmtp");
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }

        return null;
    }

    public void setAlarmTimerEnabled(boolean enable){
        try {
            mConfig.setPreferenceBooleanValue("alarm_timer_use", enable);
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }

    public void setProcessUnknownTransactionRequests(boolean enable) {
        try {
            mConfig.setPreferenceBooleanValue("process_unhadled_invite_requests", enable);
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }

    public void setAckUserAgentHeader(boolean enable) {
        try {
            mConfig.setPreferenceBooleanValue("ack_user_agent_header", enable);
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }

    public void setPowerButtonRingtoneHandlerEnabled(boolean enable) {
        try {
            mConfig.setPreferenceBooleanValue("screen_lock_silence_audio", enable);
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }

    // Audio
    public int getAudioPTime() {
        // 10 is kept when the value is missing or not a number.
        int ptime = 10;
        try {
            ptime = Integer.valueOf(mConfig.getPreferenceStringValue("snd_ptime"));
        } catch (NumberFormatException e) {}
        return ptime;
    }

    public void setAudioPTime(int ptime) {
        mConfig.setPreferenceStringValue("snd_ptime", String.valueOf(ptime));
    }

    // MEDIA
    public int getCodecPTime() {
        // 0 is kept when the value is missing or not a number.
        int ptime = 0;
        try {
            ptime = Integer.valueOf(mConfig.getPreferenceStringValue("codec_ptime"));
        } catch (NumberFormatException e) {}
        return ptime;
    }

    public void setCodecPTime(int ptime) {
        mConfig.setPreferenceStringValue("codec_ptime", String.valueOf(ptime));
    }

    // Jitter buffer
    public int getJbInit() {
        // -1 is kept when the value is missing or not a number; the other jitter buffer getters
        // below follow the same rule.
        int value = -1;
        try {
            value = Integer.valueOf(mConfig.getPreferenceStringValue("jb_init"));
        } catch (NumberFormatException e) {}
        return value;
    }

    public void setJbInit(int value) {
        mConfig.setPreferenceStringValue("jb_init", String.valueOf(value));
    }

    public int getJbMinPre() {
        int value = -1;
        try {
            value = Integer.valueOf(mConfig.getPreferenceStringValue("jb_min_pre"));
        } catch (NumberFormatException e) {}
        return value;
    }

    public void setJbMinPre(int value) {
        mConfig.setPreferenceStringValue("jb_min_pre", String.valueOf(value));
    }

    public int getJbMaxPre() {
        int value = -1;
        try {
            value = Integer.valueOf(mConfig.getPreferenceStringValue("jb_max_pre"));
        } catch (NumberFormatException e) {}
        return value;
    }

    public void setJbMaxPre(int value) {
        mConfig.setPreferenceStringValue("jb_max_pre", String.valueOf(value));
    }

    public int getJbMax() {
        int value = -1;
        try {
            value = Integer.valueOf(mConfig.getPreferenceStringValue("jb_max_value"));
        } catch (NumberFormatException e) {}
        return value;
    }

    public void setJbMax(int value) {
        mConfig.setPreferenceStringValue("jb_max_value", String.valueOf(value));
    }

    // iLBC
    public int getILbcMode() {
        // 30 is kept when the value is missing or not a number.
        int value = 30;
        try {
            value = Integer.valueOf(mConfig.getPreferenceStringValue("ilbc_mode"));
        } catch (NumberFormatException e) {}
        return value;
    }

    public void setILbcMode(int value) {
        mConfig.setPreferenceStringValue("ilbc_mode", String.valueOf(value));
    }

    public boolean isQosEnabled() {
        try {
            return mConfig.getPreferenceBooleanValue("enable_qos", false);
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }

        return false;
    }

    public void setQosEnabled(boolean enable){
        try {
            mConfig.setPreferenceBooleanValue("enable_qos", enable);
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }

    public boolean isForceStunEnabled() {
        try {
            return mConfig.getPreferenceBooleanValue("force_stun", false);
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }

        return false;
    }

    public void setForceStunEnabled(boolean enable){
        try {
            mConfig.setPreferenceBooleanValue("force_stun", enable);
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }

    public void setBusyToneEnabled(boolean enable){
        try {
            mConfig.setPreferenceBooleanValue("enable_busy_tone", enable);
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }

    /**
     * The same bitrate goes to both H.264 and VP8, while getVideoBitrate reads only the H.264
     * value.
     */
    public void setVideoBitrate(int value) {
        mConfig.setPreferenceStringValue("codec_h264_bitrate", String.valueOf(value));
        mConfig.setPreferenceStringValue("codec_vp8_bitrate", String.valueOf(value));
    }

    public int getVideoBitrate() {
        int value = -1;
        try {
            value = Integer.valueOf(mConfig.getPreferenceStringValue("codec_h264_bitrate"));
        } catch (NumberFormatException e) {}
        return value;
    }

    public void setOpusFecPacketLoss(int value){
        mConfig.setPreferenceStringValue("opus_fec_packet_loss", String.valueOf(value));
    }

    public int getOpusFecPacketLoss() {
        // 10 is kept when the value is missing or not a number.
        int value = 10;
        try {
            value = Integer.valueOf(mConfig.getPreferenceStringValue("opus_fec_packet_loss"));
        } catch (NumberFormatException e) {}
        return value;
    }

    public void setOpusComplexity(int value) {
        mConfig.setPreferenceStringValue("opus_complexity", String.valueOf(value));
    }

    public int getOpusComplexity() {
        // 2 is kept when the value is missing or not a number.
        int value = 2;
        try {
            value = Integer.valueOf(mConfig.getPreferenceStringValue("opus_complexity"));
        } catch (NumberFormatException e) {}
        return value;
    }

    public boolean isPortInFromToHeadersEnabled(){
        try {
            return mConfig.getPreferenceBooleanValue("allow_port_in_fromto_hdr", false);
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }

        return false;
    }

    public void setPortInFromToHeadersEnabled(boolean enable) {
        try {
            mConfig.setPreferenceBooleanValue("allow_port_in_fromto_hdr", enable);
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }

    public static void setLogLevel(int level, boolean toFile){
        // Levels above 5 are clamped to 5 and also install a crash-logging handler. For example, 7
        // sets level 5 plus the handler, while 5 sets level 5 without it.
        setLogLevel(level > 5 ? 5 : level, toFile, level > 5);
    }

    private static void setLogLevel(int level, boolean toFile, boolean installExceptionHandler){
        Log.setLogLevel(level);
        Log.setUseFile(toFile);
        if (!installExceptionHandler){
            return;
        }

        // The previous default handler is captured before replacement and called after logging, so
        // normal crash handling still runs. Each call with a level above 5 wraps the current
        // handler once more.
        final Thread.UncaughtExceptionHandler defHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable ex) {
                // With a null throwable only a marker line is logged before delegating.
                if (ex != null) {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    ex.printStackTrace(pw);
                    String sStackTrace = sw.toString(); // stack trace as a string
                    Log.e(THIS_FILE, "UNHADLED EXCEPTION:" + ex.toString() + sStackTrace);
                } else {
                    Log.e(THIS_FILE, "UNHADLED EXCEPTION: null");
                }

                defHandler.uncaughtException(t, ex);
            }
        });
    }

    public enum SignalingTransportType {
        /**
         * These numbers are the stored form of "signaling_transport" and are copied into
         * SipProfile.transport. Changing them changes how saved settings and stored accounts are
         * read back.
         */
        UDP(1), TCP(2), TLS(3);

        private int value;
        SignalingTransportType(int value){
            this.value = value;
        }

        public int getValue(){
            return value;
        }

        /**
         * Returns null for a value that matches no constant.
         */
        public static SignalingTransportType getTypeByValue(int value){
            for (SignalingTransportType type : SignalingTransportType.values()){
                if (type.getValue() == value){
                    return type;
                }
            }
            return null;
        }
    }
    public enum TLSMethod{
        /**
         * These codes are what setTLSMethod stores and valueOf(int) maps back.
         */
        SSL_UNSPECIFIED_METHOD(0),
        TLSV1_METHOD(31),
        SSLV2_METHOD(20),
        SSLV3_METHOD(30),
        SSLV23_METHOD(23);

        private int method;
        TLSMethod(int method){
            this.method = method;
        }
        public int getMethod(){
            return this.method;
        }

        /**
         * This overload takes the stored number, not a name as the built-in valueOf(String) does.
         * An unknown number gives null, so getTLSMethod can return null.
         */
        public static TLSMethod valueOf(int method)
        {
            for( TLSMethod value : TLSMethod.values() )
            {
                if( method == value.getMethod() )
                    return value;
            }
            return null;
        }
    }
    public enum DTMF_MODE{
        /**
         * Saved by ordinal in setDTMFmode, so new constants go at the end to keep stored values
         * meaningful.
         */
        AUTO, RTP, INBAND, INFO
    }

    public enum VIDEO_QUALITY_MODE{
        /**
         * This constant has no case of its own in setVideoQualityMode and is stored as 352x288.
         */
        VIDEO_MODE_DEFAULT,
        VIDEO_MODE_352_288,
        VIDEO_MODE_720_480,
        VIDEO_MODE_1280_720,
        VIDEO_MODE_1920_1080,
        VIDEO_MODE_176_144,
        VIDEO_MODE_352_288_PORTRAIT,
        VIDEO_MODE_720_480_PORTRAIT,
        VIDEO_MODE_1280_720_PORTRAIT,
        VIDEO_MODE_1920_1080_PORTRAIT,
        VIDEO_MODE_176_144_PORTRAIT
    }
}
