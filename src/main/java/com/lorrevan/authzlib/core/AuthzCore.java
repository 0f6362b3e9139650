/*
 * Keeps a license type and an activation code in private SharedPreferences and fetches an
 * activation code from a license server with an HTTP GET. It also provides AES, digest, Base64 and
 * date helpers. The AES pair derives its key and IV from the password through encrypt's SHA-1
 * digest, so aesDecrypt reverses aesEncrypt only when given the same password.
 * fetchActiveCodeFromServer builds headers and query parameters, opens the connection through
 * createGetHttpConn and reads the body through streamToString. Many methods catch their failures
 * and return null, an empty string, 0 or -1 instead of throwing.
 */
package com.lorrevan.authzlib.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * 权限核心代码
 */
public class AuthzCore {

    private final String TAG = "AppAuthzJAVA";
    /**
     * Set in the constructor to a preference file named after the runtime class name, so an
     * instance of a subclass reads and writes a different file than a plain AuthzCore.
     */
    private SharedPreferences mSharedPreference = null;

    /**
     * getType returns -1 while this key is unset; getActiveCode returns an empty string while
     * KEY_ACTIVE_CODE is unset.
     */
    private final String KEY_TYPE = "type";
    private final String KEY_ACTIVE_CODE = "active_code";

    //---------------------------------------------------------------------------------------------
    // Constructor
    //---------------------------------------------------------------------------------------------

    public AuthzCore(Context cxt)
    {
        Log.i(TAG, "version : 202204070");

        /** 初始化 */
        mSharedPreference = cxt.getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE);
    }

    //---------------------------------------------------------------------------------------------
    // private methods
    //---------------------------------------------------------------------------------------------
    private byte[] aes_128_cbc_pkcs5_encrypt(final byte[] content, final String password)
    {
        // Empty content or an empty password throws NullPointerException, which aesEncrypt catches
        // and turns into null; a null argument fails here the same way.
        if (content.length == 0) {
            throw new NullPointerException("Invalid parameter - content");
        }
        if (password.length() == 0) {
            throw new NullPointerException("Invalid parameter - password");
        }

        byte[] ciphertext = null;

        try {
            // Key and IV both come from the first 16 of the 20 SHA-1 bytes of the UTF-8 password,
            // so decryption needs exactly the same password string.
            SecretKeySpec secretKeySpec = getSecretKeySpec(password);
            IvParameterSpec ivParameterSpec = getIvParameterSpec(password);
            // PKCS5 padding rounds the ciphertext up to the next multiple of 16: 5 bytes become
            // 16, and 16 bytes become 32.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
            // Any cipher failure is caught and printed, and the method then returns null.
            ciphertext = cipher.doFinal(content);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ciphertext;
    }

    /**
     * Mirrors the encrypt method with the same derived key and IV. A wrong password or corrupted
     * input normally fails the padding check inside doFinal, which leaves plaintext null.
     */
    private byte[] aes_128_cbc_pkcs5_decrypt(final byte[] content, final String password)
    {
        if (content.length == 0){
            throw new NullPointerException("Invalid parameter - content");
        }
        if (password.length() == 0){
            throw new NullPointerException("Invalid parameter - password");
        }

        byte[] plaintext = null;

        try {
            SecretKeySpec secretKeySpec = getSecretKeySpec(password);
            IvParameterSpec ivParameterSpec = getIvParameterSpec(password);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
            plaintext = cipher.doFinal(content);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return plaintext;
    }

    private HttpURLConnection createGetHttpConn(String strUrl, HashMap<String, String> pHttpRequestHead, HashMap<String, String> pHttpRequestBody)
    {
        // Body entries are joined as key=value& in HashMap iteration order, with keys and values
        // appended as given; {a=1, b=2} becomes url?a=1&b=2 or url?b=2&a=1.
        StringBuffer strParams = new StringBuffer();
        if (pHttpRequestBody != null) {
            for (Map.Entry<String, String> item : pHttpRequestBody.entrySet()) {
                strParams.append(item.getKey() + "=" + item.getValue() + "&");
            }
            // Drops the trailing '&'. An empty map leaves the buffer empty, so no '?' is added.
            if (!strParams.toString().trim().equals("")) {
                strParams.deleteCharAt(strParams.length() - 1);
                strUrl = strUrl + "?" + strParams;
            }
        }
        HttpURLConnection pHttpUrlConnection = null;
        try {
            URL url = new URL(strUrl);
            pHttpUrlConnection = (HttpURLConnection) url.openConnection();
            if (pHttpRequestHead != null) {
                for (Map.Entry<String, String> item : pHttpRequestHead.entrySet()) {
                    pHttpUrlConnection.setRequestProperty(item.getKey(), item.getValue());
                }
            }
            // Connect and read timeouts are 60 seconds each.
            pHttpUrlConnection.setConnectTimeout(60000);
            pHttpUrlConnection.setReadTimeout(60000);
            // Returned unconnected; the caller calls connect() and later disconnect(). A malformed
            // URL or open failure yields null.
            return pHttpUrlConnection;
        } catch (Exception pE) {
            pE.printStackTrace();
            return null;
        }
    }

    /**
     * Builds the same 16 bytes that getSecretKeySpec uses as the key.
     */
    private IvParameterSpec getIvParameterSpec(String key) throws UnsupportedEncodingException, NoSuchAlgorithmException {

        byte[] initParam = new byte[16];
        Arrays.fill(initParam, (byte)0);

        byte[] keyBytes = key.getBytes("UTF-8");
        byte[] keyHashBytes = encrypt(keyBytes, "SHA-1");

        // Copies min(digest length, 16) bytes; with SHA-1 that is 16 of 20, and a shorter digest
        // would leave the remaining bytes zero.
        System.arraycopy(keyHashBytes, 0, initParam, 0, keyHashBytes.length<16 ? keyHashBytes.length : 16);
        return new IvParameterSpec(initParam);
    }

    private SecretKeySpec getSecretKeySpec(String key) throws UnsupportedEncodingException, NoSuchAlgorithmException {

        byte[] rawKey = new byte[16];
        Arrays.fill(rawKey, (byte)0);

        byte[] keyBytes = key.getBytes("UTF-8");
        byte[] keyHashBytes = encrypt(keyBytes, "SHA-1");

        System.arraycopy(keyHashBytes, 0, rawKey, 0, keyHashBytes.length<16 ? keyHashBytes.length : 16);

        SecretKeySpec secretKeySpec = new SecretKeySpec(rawKey, "AES");
        return secretKeySpec;
    }

    /**
     * Fields are neither zero-padded nor time-zone converted: minute 5 prints as "5", the month is
     * shifted from Calendar's 0-based value, and the trailing Z is literal text.
     */
    private String getRequestTime()
    {
        Calendar now = Calendar.getInstance();
        return String.format("%d-%d-%dT%d:%d:%dZ", now.get(Calendar.YEAR),
                now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
                now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE),
                now.get(Calendar.SECOND));
    }

    private String streamToString(InputStream pInputStream)
    {
        String strReturn = null;
        try {
            ByteArrayOutputStream pByteOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len = 0;
            // Reads in 1024-byte chunks until read() returns -1, so it blocks until the stream
            // ends.
            while ((len = pInputStream.read(buffer)) != -1) {
                pByteOutputStream.write(buffer, 0, len);
            }
            pByteOutputStream.close();
            pInputStream.close();

            byte[] data = pByteOutputStream.toByteArray();
            // Decodes with the platform default charset. Any read error returns null instead of
            // partial text.
            strReturn =  new String(data);

        } catch (Exception pE) {
            Log.e("LibSSDroid", pE.toString());
            return null;
        }
        return strReturn;
    }

    //---------------------------------------------------------------------------------------------
    // public methods
    //---------------------------------------------------------------------------------------------
    public int getType() {

        if (null != mSharedPreference) {
            // Returns -1 both when no type was ever stored and when preferences are unavailable.
            return mSharedPreference.getInt(KEY_TYPE, -1);
        } else {
            return -1;
        }
    }

    public void setType(int type) {

        if (null != mSharedPreference) {
            SharedPreferences.Editor editor = mSharedPreference.edit();
            editor.putInt(KEY_TYPE, type);
            // commit() writes synchronously, so a following getType in the same process sees the
            // new value.
            editor.commit();
        }
    }

    public String getActiveCode(){

        if (null != mSharedPreference) {
            return mSharedPreference.getString(KEY_ACTIVE_CODE, "");
        } else {
            return "";
        }
    }

    public void setActiveCode(String activeCode){

        if (null != mSharedPreference) {
            SharedPreferences.Editor editor = mSharedPreference.edit();
            editor.putString(KEY_ACTIVE_CODE, activeCode);
            editor.commit();
        }
    }

    public String aesEncrypt(String strContent, String strPassword)
    {
        try {
            // Plaintext is UTF-8, matching the UTF-8 decoding in aesDecrypt.
            byte[] pContent = strContent.getBytes("UTF-8");

            byte[] cipher = aes_128_cbc_pkcs5_encrypt(pContent, strPassword);
            // Base64.DEFAULT output ends with a newline and wraps long lines; unlike base64Encode,
            // this result is not trimmed.
            String output = Base64.encodeToString(cipher, Base64.DEFAULT);

            return output;

        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }

    public String aesDecrypt(String strEncryptContent, String strPassword)
    {
        try {
            // Any failure, including bad Base64, an empty input, a wrong password or a null
            // plaintext, ends in the catch below and returns null.
            byte[] pBytes = Base64.decode(strEncryptContent, Base64.DEFAULT);
            byte[] data = aes_128_cbc_pkcs5_decrypt(pBytes, strPassword);
            return new String(data, "UTF-8");
        }catch (Exception pE){
            pE.printStackTrace();
            return null;
        }
    }

    /**
     * Despite its name, this returns the message digest of byteInput for the named algorithm: 20
     * bytes for "SHA-1" and 16 for "MD5". An unknown name throws NoSuchAlgorithmException.
     */
    public byte[] encrypt(byte[] byteInput, String strModule) throws NoSuchAlgorithmException {

        MessageDigest pMessageDigest = MessageDigest.getInstance(strModule);

        pMessageDigest.update(byteInput);
        byte[] retBytes = pMessageDigest.digest();

        return retBytes;
    }

    public String fetchActiveCodeFromServer(String strSignature, String strRequestTime, String strPermCode, String strIMEI,
                                            String strPackageName, String strVersionName, int nVersionCode)
    {
        String strStatusCode = "";
        HttpURLConnection pHttpUrlConnection = null;
        try {
            //请求头
            HashMap<String, String> hashMapHead = new HashMap<>();
            hashMapHead.put("service-name", "appAuth");
            hashMapHead.put("service-version", "1.0");
            hashMapHead.put("device-id", strPermCode);
            hashMapHead.put("signature", strSignature);

            //请求体
            HashMap<String, String> hashMapBody = new HashMap<>();
            // activationCode and meid are always sent empty.
            hashMapBody.put("activationCode", "");
            hashMapBody.put("packageName", strPackageName);
            hashMapBody.put("versionName", strVersionName);
            hashMapBody.put("versionCode", String.valueOf(nVersionCode));
            hashMapBody.put("imei", strIMEI);
            hashMapBody.put("meid", "");
            hashMapBody.put("requestTime", strRequestTime);

            Log.d("test_authority","hashMapHead:" + hashMapHead.toString()+":hashMapBody:"+hashMapBody);

            // The body map becomes the query string of a GET request; no request body is written.
            pHttpUrlConnection = createGetHttpConn("http://mdm.vendor.example/mdm/services/app-api/app/auth/get/license", hashMapHead, hashMapBody);

            // If createGetHttpConn returned null, this throws NullPointerException, which the
            // outer catch absorbs, and the method returns "".
            pHttpUrlConnection.connect();
            int nResponseCode = pHttpUrlConnection.getResponseCode();
            // Any status other than 200 leaves the result as "".
            if (nResponseCode == 200) {
                InputStream inputStream = pHttpUrlConnection.getInputStream();
                String strResponse = streamToString(inputStream);

                if (!TextUtils.isEmpty(strResponse)) {
                    try {
                        JSONObject jsonObject = new JSONObject(strResponse);
                        // A missing "status" or "data" field throws inside the inner try. The code
                        // is returned only when status is 1 and data is non-empty.
                        int status = jsonObject.getInt("status");
                        String data = jsonObject.getString("data");
                        if (status == 1 && !TextUtils.isEmpty(data)) {
                            strStatusCode = data;
                        }
                    } catch (Exception pE) {
                        pE.printStackTrace();
                    }
                }
            }

        }catch (Exception pE){
            pE.printStackTrace();
        }finally {
            // Runs on every path, so the connection is released even after an exception.
            if (pHttpUrlConnection != null){
                pHttpUrlConnection.disconnect();
            }
        }

        return strStatusCode;
    }

    /**
     * 计算MD5值
     */
    public String generateMd5(String strPermCode)
    {
        // Produces 32 lowercase hex characters; if hashing throws, for example on a null argument,
        // it returns an empty string.
        StringBuilder strResult = new StringBuilder();
        try {
            // Uses the platform default charset for the input bytes.
            byte[] byteResult = encrypt(strPermCode.getBytes(), "MD5");
            for (int i = 0; i<byteResult.length; i++) {

                // Masking with 0xff turns negative bytes into 0 to 255. A byte of 0x0A gives "a",
                // which the next check pads to "0a".
                String strHex = Integer.toHexString(byteResult[i] & 0xff);
                if (strHex.length() == 1){
                    strResult.append("0");
                }
                strResult.append(strHex);
            }
        }catch (Exception pE){
            pE.printStackTrace();
        }

        return strResult.toString();
    }

    public String getCurLocalTime(String strFormat)
    {
        // Formats the current time in the default locale and time zone; an invalid pattern throws
        // IllegalArgumentException.
        SimpleDateFormat formatter = new SimpleDateFormat(strFormat);
        String strDate = formatter.format(new Date());
        return strDate;
    }

    public long getDateMillis(String strDate, String strFormat)
    {
        SimpleDateFormat format = new SimpleDateFormat(strFormat);
        // Stays 0 when parsing fails, so 0 also means "could not parse".
        long millionSeconds = 0;
        try {
            Date mDate = format.parse(strDate);//毫秒
            millionSeconds = mDate.getTime();
        }catch (ParseException pE){
            pE.printStackTrace();
        }

        return millionSeconds;
    }

    public String base64Encode(byte[] byteData)
    {
        // trim() removes the trailing newline that Base64.DEFAULT adds, but not line breaks inside
        // long outputs.
        String strEncrypt = Base64.encodeToString(byteData, Base64.DEFAULT);
        strEncrypt = strEncrypt.trim();

        return strEncrypt;
    }

    public String utc2LocalTime(String utcTime, String utcPattern, String locPattern)
    {
        SimpleDateFormat utcFormat = new SimpleDateFormat(utcPattern);
        // Parses the input as UTC and formats it in the device zone: with pattern "HH:mm", "12:00"
        // becomes "20:00" in a zone eight hours ahead.
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date gpsUTCDate = null;
        try {
            gpsUTCDate = utcFormat.parse(utcTime);
        } catch (ParseException pE) {
            pE.printStackTrace();
            // On a parse failure, returns the input string unchanged.
            return utcTime;
        }
        SimpleDateFormat localFormater = new SimpleDateFormat(locPattern);
        localFormater.setTimeZone(TimeZone.getDefault());
        String localTime = localFormater.format(gpsUTCDate.getTime());

        return localTime;
    }

}
