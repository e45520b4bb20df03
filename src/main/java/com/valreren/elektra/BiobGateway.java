/*
 * Bridges Java code to a native biometric acquisition library through JNI. Loading the class loads
 * the library and runs its native setup. Callers then open the service with openBiob, query or
 * open devices by string ID through the native methods, register listeners per device and event,
 * and later call closeBiob. Integer codes that cross the native boundary map to Java enums through
 * fromEnum and fromInt, and acquired data arrives as BiobData objects. Every native entry point
 * except nativeInit can fail with BiobException.
 */
package com.valreren.elektra;

import java.util.HashMap;
import java.util.Map;

 public class BiobGateway
 {
    /**
     * Runs once when the class is initialised, so the library is loaded and nativeInit has run
     * before any other native method here is called; if the library cannot be found, class
     * initialisation fails with an UnsatisfiedLinkError.
     */
    static
    {
        System.loadLibrary("elektra_biobjni");
        nativeInit();
    }

    /*	interface version */
    public static class InterfaceVersion
    {
        /**
         * Major and minor version reported by the native interface; openBiob checks only the major
         * number.
         */
        public int mMajor;
        public int mMinor;

        public  InterfaceVersion(int major, int minor)
        {
            mMajor = major;
            mMinor = minor;
        }
    }

    /* Image format type */
    public enum BiobImageFormatType
    {
        /**
         * Each constant carries an explicit code that is stored in intToTypeMap; the codes are not
         * contiguous, since BIOB_FORMAT_NULL uses 999, so lookup goes through a map rather than
         * ordinals.
         */
        IOB_IIR(0),
        BIOB_FIR(1),
        BIOB_FACE_IR(2),
        BIOB_BMP(3),
        BIOB_JPG(4),
        BIOB_FORMAT_NULL(999);

        private final int mValue;
        BiobImageFormatType(int val)
        {
            mValue = val;
        }

        /**
         * Returns the numeric code, the inverse of fromInt.
         */
        public int fromEnum()
        {
            return mValue;
        }

        /**
         * Filled once in the static block below from values(); if two constants shared a code,
         * only the later one would stay mapped.
         */
        private static final Map<Integer, BiobImageFormatType> intToTypeMap = new HashMap<Integer, BiobImageFormatType>();
        static
        {
            for (BiobImageFormatType type : BiobImageFormatType.values())
            {
                intToTypeMap.put(type.mValue, type);
            }
        }

        /**
         * Returns the constant whose code equals i, or null for a code with no constant, such as
         * 5, so callers must check the result.
         */
        public static BiobImageFormatType fromInt(int i)
        {
            return intToTypeMap.get(i);
        }
    }

    /* Object quality states */
    public enum BioBObjectQualityState
    {
        BIOB_OBJECT_NOT_PRESENT(0),
        BIOB_OBJECT_GOOD(1),
        BIOB_OBJECT_TOO_LIGHT(2),
        BIOB_OBJECT_TOO_DARK(3),
        BIOB_OBJECT_BAD_SHAPE(4),
        BIOB_OBJECT_POSITION_NOT_OK(5),
        BIOB_OBJECT_CORE_NOT_PRESENT(6),
        BIOB_OBJECT_TRACKING_NOT_OK(7),
        BIOB_OBJECT_POSITION_TOO_HIGH(8),
        BIOB_OBJECT_POSITION_TOO_LEFT(9),
        BIOB_OBJECT_POSITION_TOO_RIGHT(10),
        BIOB_OBJECT_POSITION_TOO_LOW(11),
        BIOB_OBJECT_FLEX_POSITION_TOO_HIGH(12),
        BIOB_OBJECT_FLEX_POSITION_TOO_LEFT(13),
        BIOB_OBJECT_FLEX_POSITION_TOO_RIGHT(14),
        BIOB_OBJECT_FLEX_POSITION_TOO_LOW(15),
        BIOB_OBJECT_TOO_CLOSE(16),
        BIOB_OBJECT_TOO_FAR(17),
        BIOB_OBJECT_NOT_FOCUSED(18),
        BIOB_OBJECT_NOT_STILL(19),
        BIOB_OBJECT_NOT_ALIGNED(20),
        BIOB_OBJECT_OCCLUSION(21);

        private final int mValue;
        BioBObjectQualityState(int val)
        {
            mValue = val;
        }

        public int fromEnum()
        {
            return mValue;
        }

        /**
         * Codes here run from 0 to 21 in declaration order, but lookup still goes through the map,
         * so an unknown code makes fromInt return null instead of throwing.
         */
        private static final Map<Integer, BioBObjectQualityState> intToTypeMap = new HashMap<Integer, BioBObjectQualityState>();
        static
        {
            for (BioBObjectQualityState type : BioBObjectQualityState.values())
            {
                intToTypeMap.put(type.mValue, type);
            }
        }

        public static BioBObjectQualityState fromInt(int i)
        {
            return intToTypeMap.get(i);
        }
    }

    /* Data structure type to return acquired data */
    public static class BiobData
    {
        /**
         * Holds the raw bytes; mDataSize is passed separately and is not checked against
         * mData.length.
         */
        public byte[] mData;
        public int mDataSize;
        public int mFormatType;
        public int mIsFinal;
		  /**
		   * After construction the extended data is null and its name is an empty string; both
		   * fields are public and can be assigned afterwards.
		   */
		  public Object mExtendedData;
		  public String mExtendedDataName;
		
        public  BiobData(byte[] data, int dataSize, int formatType, int isFinal)
        {
            mData = data;
            mDataSize = dataSize;
            mFormatType = formatType;
            mIsFinal = isFinal;
			mExtendedData= null;
			mExtendedDataName = "";
        }
    }

    /* Object count states */
    public enum BioBObjectCountState
    {
        BIOB_OBJECT_COUNT_OK,
        BIOB_TOO_MANY_OBJECTS,
        BIOB_TOO_FEW_OBJECTS;

        /**
         * Caches values(), which returns a new array copy on each call; fromInt maps i by ordinal,
         * so 0 gives BIOB_OBJECT_COUNT_OK, 2 gives BIOB_TOO_FEW_OBJECTS, and anything outside 0 to
         * 2 throws ArrayIndexOutOfBoundsException.
         */
        private static BioBObjectCountState[] mValues = null;
        public static BioBObjectCountState fromInt(int i)
        {
            if (mValues == null)
                mValues = BioBObjectCountState.values();
            return mValues[i];
        }
    }

    /* Device detection states */
    public enum BioBDeviceDectionAreaState
    {
        BIOB_CLEAR_OBJECT_FROM_DETECTION_AREA,
        BIOB_DETECTION_AREA_CLEAR;

        /**
         * Same ordinal lookup as BioBObjectCountState: 0 is BIOB_CLEAR_OBJECT_FROM_DETECTION_AREA,
         * 1 is BIOB_DETECTION_AREA_CLEAR, other values throw ArrayIndexOutOfBoundsException, and
         * reordering the constants changes the mapping.
         */
        private static BioBDeviceDectionAreaState[] values = null;
        public static BioBDeviceDectionAreaState fromInt(int i)
        {
            if (values == null)
                values = BioBDeviceDectionAreaState.values();
            return values[i];
        }
    }

    /* Initialization types */
    public enum BioBInitializationType
    {
        BIOB_INIT_UNDEFINED,
        BIOB_INIT_HARDWARE_INIT,
        BIOB_INIT_INFIELD_TEST;

        /**
         * Ordinal lookup again: 1 maps to BIOB_INIT_HARDWARE_INIT, and adding a constant anywhere
         * but the end shifts the codes of the constants after it.
         */
        private static BioBInitializationType[] values = null;
        public static BioBInitializationType fromInt(int i)
        {
            if (values == null)
                values = BioBInitializationType.values();
            return values[i];
        }
    }

    /* Event types */
    private enum BiobEvents
    {
        /**
         * Event codes sent with each listener to biobRegisterDeviceCallback; the enum is private,
         * so callers choose an event only through the typed register helpers below.
         */
        BIOB_INIT_PROGRESS(0),
        BIOB_PREVIEW(1),
        BIOB_OBJECT_QUALITY(2),
        BIOB_OBJECT_COUNT(3),
        BIOB_SCANNER_USERINPUT(4),
        BIOB_SCANNER_USEROUTPUT(5),
        BIOB_ACQUISITION_STARTED(6),
        BIOB_ACQUISITION_COMPLETED(7),
        BIOB_DATA_AVAILABLE(8),
        BIOB_SCANNER_DISCONNECTED(9),
        /**
         * Code 10 stays declared without a register helper, which keeps BIOB_OBJECT_DETECTED at 11
         * and BIOB_DEVICE_COUNT_CHANGED at 12.
         */
        BIOB_DEPRECATED_1(10),
        BIOB_OBJECT_DETECTED(11),
        BIOB_DEVICE_COUNT_CHANGED(12);

        private final int mValue;
        BiobEvents(int val)
        {
            mValue = val;
        }
        public int fromEnum()
        {
            return mValue;
        }
    }

    /* Callback definitions per event type */
    public interface OnBiobInitProgressListener
    {
        /**
         * The Java code here never calls these listener methods; it only passes listener objects
         * to biobRegisterDeviceCallback, one interface per event code.
         */
        void OnInitProgress(String deviceID, int type, float status);
    }

    public interface OnBiobPreviewListener
    {
        void OnPreview(String deviceID, BiobData data);
    }

    public interface OnBiobObjectQualityListener
    {
        void OnObjectQuality(String deviceID, int object[]);
    }

    public interface OnBiobObjectCountStateListener
    {
        void OnObjectCountState(String deviceID, int state);
    }

    public interface OnBiobObjectDetectedListener
    {
        void OnObjectDetected(String deviceID, int state);
    }

    public interface OnBiobScannerUserInputListener
    {
        void OnScannerUserInput(String deviceID);
    }

    public interface OnBiobScannerUserOutputListener
    {
        void OnScannerUserOutput(String deviceID);
    }

    public interface OnBiobAcquisitionStartedListener
    {
        void OnAcquisitionStarted(String deviceID);
    }

    public interface OnBiobAcqusitionCompletedListener
    {
        void OnAcqusitionCompleted(String deviceID);
    }

    public interface OnBiobDataAvailableListener
    {
        void OnDataAvailable(String deviceID, BiobData data, int index, int count);
    }

    public interface OnBiobScannerDisconnectedListener
    {
        void OnScannerDisconnected(String deviceID);
    }

    public interface OnBiobDeviceCountChangedListener
    {
        void OnDeviceCountChanged(int deviceCount);
    }

    /* Daemon level functions */
    public static void openBiob() throws BiobException
    {
   	 	// Checks the native interface version before opening: a major version below 4, such as 3,
   	 	// throws BiobException with code -1 and biobOpen is not called, while 4 or higher with any
   	 	// minor number proceeds.
   	 	InterfaceVersion interfaceVer = biobGetInterfaceVersion();
   	 	if (interfaceVer.mMajor < 4)
   	 	{
   	 		throw new BiobException(-1, "Biobase interface version not supported");
   	 	}
   		biobOpen();
    }

    /**
     * Counterpart of openBiob; no version check is done here.
     */
    public static void closeBiob() throws BiobException
    {
        biobClose();
    }

    /**
     * Service-wide queries are static and need no instance; properties and device info come back
     * as strings produced by the native side.
     */
    public static native String biobGetApiProperties() throws BiobException;
    public static native InterfaceVersion biobGetInterfaceVersion() throws BiobException;
    public static native int biobGetDeviceCount() throws BiobException;
    public static native String biobGetDevicesInfo() throws BiobException;

    /* Device level functions */
    public native boolean biobIsDeviceOpened(String deviceID) throws BiobException;
    /**
     * Device-level calls are instance methods that name a device by its string ID, yet the class
     * declares no instance fields, so instances carry no state on the Java side.
     */
    public native boolean biobIsDeviceReady(String deviceID) throws BiobException;
    public native boolean biobIsDeviceAcquiring(String deviceID) throws BiobException;
    public native void biobOpenDevice(String deviceID, int flags) throws BiobException;
    public native void biobCloseDevice(String deviceID, int flags) throws BiobException;
    public native void biobAdjustAcquisitionProcess(String deviceID, String process, String parameters) throws BiobException;
    public native void biobBeginAcquisitionProcess(String deviceID, String process, String parameters) throws BiobException;
    public native void biobRequestAcquisitionOverride(String deviceID) throws BiobException;
    public native void biobSetOutputData(String deviceID, String data) throws BiobException;
    public native void biobCancelAcquisition(String deviceID) throws BiobException;
    public native String biobGetProperties(String deviceID) throws BiobException;
    public native void biobSetProperties(String deviceID, String properties) throws BiobException;
    public native String biobGetProperty(String deviceID, String propertyName) throws BiobException;
    public native void biobSetProperty(String deviceID, String propertyName, String propertyValue) throws BiobException;

    /* Private native provider functions */
    private static native void biobOpen() throws BiobException;
    /**
     * Private, so callers open and close through openBiob and closeBiob, and the version check
     * cannot be skipped.
     */
    private static native void biobClose() throws BiobException;
    /**
     * Takes the listener as Object, so the event code is the only thing tying it to an interface;
     * the typed helpers below keep each code paired with its interface.
     */
    private static native void biobRegisterDeviceCallback(String deviceID, int event, Object callback) throws BiobException;
    private static native void nativeInit();

    /* Public helper functions to register specific callbacks */
    public void registerDeviceCallback_InitProgress(String deviceID, OnBiobInitProgressListener callback) throws BiobException
    { biobRegisterDeviceCallback(deviceID, BiobEvents.BIOB_INIT_PROGRESS.fromEnum(), callback); }

    /**
     * Each helper forwards the device ID, the event code from BiobEvents and the listener; they
     * are instance methods but call the static native, so the instance itself is not used.
     */
    public void registerDeviceCallback_Preview(String deviceID, OnBiobPreviewListener callback) throws BiobException
    { biobRegisterDeviceCallback(deviceID, BiobEvents.BIOB_PREVIEW.fromEnum(), callback); }

    public void registerDeviceCallback_ObjectQuality(String deviceID, OnBiobObjectQualityListener callback) throws BiobException
    { biobRegisterDeviceCallback(deviceID, BiobEvents.BIOB_OBJECT_QUALITY.fromEnum(), callback); }

    public void registerDeviceCallback_objectCountState(String deviceID, OnBiobObjectCountStateListener callback) throws BiobException
    { biobRegisterDeviceCallback(deviceID, BiobEvents.BIOB_OBJECT_COUNT.fromEnum(), callback); }

    public void registerDeviceCallback_ScannerUserInput(String deviceID, OnBiobScannerUserInputListener callback) throws BiobException
    { biobRegisterDeviceCallback(deviceID, BiobEvents.BIOB_SCANNER_USERINPUT.fromEnum(), callback); }

    public void registerDeviceCallback_ScannerUserOutput(String deviceID, OnBiobScannerUserOutputListener callback) throws BiobException
    { biobRegisterDeviceCallback(deviceID, BiobEvents.BIOB_SCANNER_USEROUTPUT.fromEnum(), callback); }

    public void registerDeviceCallback_AcquisitionStarted(String deviceID, OnBiobAcquisitionStartedListener callback) throws BiobException
    { biobRegisterDeviceCallback(deviceID, BiobEvents.BIOB_ACQUISITION_STARTED.fromEnum(), callback); }

    public void registerDeviceCallback_AcquisitionCompleted(String deviceID, OnBiobAcqusitionCompletedListener callback) throws BiobException
    { biobRegisterDeviceCallback(deviceID, BiobEvents.BIOB_ACQUISITION_COMPLETED.fromEnum(), callback); }

    public void registerDeviceCallback_DataAvailable(String deviceID, OnBiobDataAvailableListener callback) throws BiobException
    { biobRegisterDeviceCallback(deviceID, BiobEvents.BIOB_DATA_AVAILABLE.fromEnum(), callback); }

    public void registerDeviceCallback_ScannerDisconnected(String deviceID, OnBiobScannerDisconnectedListener callback) throws BiobException
    { biobRegisterDeviceCallback(deviceID, BiobEvents.BIOB_SCANNER_DISCONNECTED.fromEnum(), callback); }

    public void registerDeviceCallback_ObjectDetected(String deviceID, OnBiobObjectDetectedListener callback) throws BiobException
    { biobRegisterDeviceCallback(deviceID, BiobEvents.BIOB_OBJECT_DETECTED.fromEnum(), callback); }

    /**
     * Static, with an empty string passed as the device ID; the listener is given only a device
     * count and no ID.
     */
    public static void registerDeviceCallback_DeviceCountChanged(OnBiobDeviceCountChangedListener callback) throws BiobException
    { biobRegisterDeviceCallback("", BiobEvents.BIOB_DEVICE_COUNT_CHANGED.fromEnum(), callback); }
}
