/*
 * Wraps one private SharedPreferences file, named after the class's simple name, with typed
 * getters and setters for app settings such as device and machine identity, server URL, capture
 * feedback and retention. Each setter writes through one shared editor and commits at once, so the
 * value is on disk when the call returns. Getters return a fixed default when a key is absent: an
 * empty string for text, 14 for the text blob size, false for most flags, and true for capture
 * vibration and both response flags.
 */
package com.nortatec.android.mobileidsentry;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {
    /**
     * The file name comes from the class name, so renaming the class points every instance at a
     * new, empty file.
     */
    private final static String APP_PREFS = AppPreferences.class.getSimpleName();
    private SharedPreferences m_oSharedPreferences;
    /**
     * One editor serves all setters; each commit flushes whatever is pending in it, including
     * edits made by other setters through the same editor.
     */
    private SharedPreferences.Editor m_oEditor;

    public AppPreferences(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        m_oSharedPreferences = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        m_oEditor = m_oSharedPreferences.edit();
    }
    
    public static final String KEY_DEVICEID = "DeviceId";
    public String getDeviceId() {
        return m_oSharedPreferences.getString(KEY_DEVICEID, "");
    }
    public void putDeviceId(String value) {
    	m_oEditor.putString(KEY_DEVICEID, value);
        m_oEditor.commit();
    }
    public static final String KEY_DEVICETYPE = "DeviceType";
    public String getDeviceType() {
        return m_oSharedPreferences.getString(KEY_DEVICETYPE, "");
    }
    public void putDeviceType(String value) {
    	m_oEditor.putString(KEY_DEVICETYPE, value);
        m_oEditor.commit();
    }
    public static final String KEY_MACHINE = "Machine";
    public String getMachine() {
        return m_oSharedPreferences.getString(KEY_MACHINE, "");
    }
    public void putMachine(String value) {
    	m_oEditor.putString(KEY_MACHINE, value);
        m_oEditor.commit();
    }
    public static final String KEY_MACHINETYPE = "MachineType";
    public String getMachineType() {
        return m_oSharedPreferences.getString(KEY_MACHINETYPE, "");
    }
    public void putMachineType(String value) {
    	m_oEditor.putString(KEY_MACHINETYPE, value);
        m_oEditor.commit();
    }
    public static final String KEY_URL = "URL";
    public String getURL() {
        return m_oSharedPreferences.getString(KEY_URL, "");
    }
    public void putURL(String value) {
    	m_oEditor.putString(KEY_URL, value);
        m_oEditor.commit();
    }
    public static final String KEY_REGISTRATIONCHECKED = "RegistrationChecked";
    /**
     * The flag accessors use boxed Boolean; passing null to a setter fails when it is unboxed for
     * putBoolean.
     */
    public Boolean getRegistrationChecked() {
        return m_oSharedPreferences.getBoolean(KEY_REGISTRATIONCHECKED, false);
    }
    public void putRegistrationChecked(Boolean value) {
    	m_oEditor.putBoolean(KEY_REGISTRATIONCHECKED, value);
        m_oEditor.commit();
    }

    public static final String KEY_CAPTUREASSOCIATIONPHOTO = "CaptureAssociationPhoto";
    public Boolean getCaptureAssociationPhoto() {
        return m_oSharedPreferences.getBoolean(KEY_CAPTUREASSOCIATIONPHOTO, false);
    }
    public void putCaptureAssociationPhoto(Boolean value) {
    	m_oEditor.putBoolean(KEY_CAPTUREASSOCIATIONPHOTO, value);
        m_oEditor.commit();
    }
    public static final String KEY_TEXTBLOBSIZE = "TextBlobSize";
    public float getTextBlobSize() {
    	// Defaults to 14 when nothing is stored; the key must only ever hold a float, since
    	// getFloat throws ClassCastException on a value of another type.
    	return m_oSharedPreferences.getFloat(KEY_TEXTBLOBSIZE, 14.f);
    }
    public void putTextBlobSize(float value) {
    	m_oEditor.putFloat(KEY_TEXTBLOBSIZE, value);
        m_oEditor.commit();
    }
    /**
     * The stored key string differs from the accessor name; saved data lives under
     * UserVerifyFinger, so changing the key loses it.
     */
    public static final String KEY_LOGONFINGER = "UserVerifyFinger";
    public String getLogonFinger() {
        return m_oSharedPreferences.getString(KEY_LOGONFINGER, "");
    }
    public void putLogonFinger(String value) {
    	m_oEditor.putString(KEY_LOGONFINGER, value);
        m_oEditor.commit();
    }
    /**
     * Fingers and retention are kept as raw strings; this class does no parsing of them.
     */
    public static final String KEY_FINGERS = "FINGERS";
    public String getFingers() {
        return m_oSharedPreferences.getString(KEY_FINGERS, "");
    }
    public void putFingers(String value) {
    	m_oEditor.putString(KEY_FINGERS, value);
        m_oEditor.commit();
    }
    public static final String KEY_RETENTION = "RETENTION";
    public String getRetention() {
        return m_oSharedPreferences.getString(KEY_RETENTION, "");
    }
    public void putRetention(String value) {
    	m_oEditor.putString(KEY_RETENTION, value);
        m_oEditor.commit();
    }
    public static final String KEY_FPCAPTUREBEEP = "FPCAPTUREBEEP";
    public Boolean getFPCaptureBeep() {
        return m_oSharedPreferences.getBoolean(KEY_FPCAPTUREBEEP, false);
    }
    public void putFPCaptureBeep(Boolean value) {
    	m_oEditor.putBoolean(KEY_FPCAPTUREBEEP, value);
        m_oEditor.commit();
    }
    public static final String KEY_FPCAPTUREVIBRATE = "FPCAPTUREVIBRATE";
    public Boolean getFPCaptureVibrate() {
        // Unlike the capture beep, capture vibration defaults to on.
        return m_oSharedPreferences.getBoolean(KEY_FPCAPTUREVIBRATE, true);
    }
    public void putFPCaptureVibrate(Boolean value) {
    	m_oEditor.putBoolean(KEY_FPCAPTUREVIBRATE, value);
        m_oEditor.commit();
    }
    public static final String KEY_FPCAPTUREAUTONEXT = "FPCAPTUREAUTONEXT";
    public Boolean getFPCaptureAutoNext() {
        return m_oSharedPreferences.getBoolean(KEY_FPCAPTUREAUTONEXT, false);
    }
    public void putFPCaptureAutoNext(Boolean value) {
    	m_oEditor.putBoolean(KEY_FPCAPTUREAUTONEXT, value);
        m_oEditor.commit();
    }
    public static final String KEY_LASTUSERNAME = "LastUsername";
    public String getLastUsername() {
    	return m_oSharedPreferences.getString(KEY_LASTUSERNAME, "");
    }
    public void putLastUsername(String value) {
    	m_oEditor.putString(KEY_LASTUSERNAME, value);
    	m_oEditor.commit();
    }
    public static final String KEY_RESPONSEBEEP = "RESPONSEBEEP";
    public Boolean getResponseBeep() {
        // Both response feedback flags default to on.
        return m_oSharedPreferences.getBoolean(KEY_RESPONSEBEEP, true);
    }
    public void putResponseBeep(Boolean value) {
    	m_oEditor.putBoolean(KEY_RESPONSEBEEP, value);
        m_oEditor.commit();
    }
    public static final String KEY_RESPONSEVIBRATE = "RESPONSEVIBRATE";
    public Boolean getResponseVibrate() {
        return m_oSharedPreferences.getBoolean(KEY_RESPONSEVIBRATE, true);
    }
    public void putResponseVibrate(Boolean value) {
    	m_oEditor.putBoolean(KEY_RESPONSEVIBRATE, value);
        m_oEditor.commit();
    }
}
