// Replacement (stubs/libs) shared by the FPS and FIO client replacements, which stand in for the
// maker's client libraries of those web services: it posts a call object's fields to
// <url>/<Method> as form fields (bytes in Base64) and fills the object from the server's
// "Name=value" answer lines (repeated lines make an array).
package standin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WebServiceCall {
    private final String m_sURL;
    private int m_iTimeout = 30000;
    private int m_iRetryOnTimeoutCount = 0;
    private String m_sLastError = "";

    public WebServiceCall(String sURL) {
        m_sURL = sURL;
    }

    public void setTimeout(int iMilliseconds) {
        m_iTimeout = iMilliseconds;
    }

    public void setRetryOnTimeoutCount(int iCount) {
        m_iRetryOnTimeoutCount = iCount;
    }

    public String lastError() {
        return m_sLastError;
    }

    /** Returns 0 when the server took the call, otherwise 1 with lastError() saying why. */
    public int call(String sMethod, Object oCall) {
        m_sLastError = "";
        for (int iTry = 0; ; iTry++) {
            try {
                return post(sMethod, oCall);
            } catch (SocketTimeoutException ex) {
                if (iTry >= m_iRetryOnTimeoutCount) {
                    m_sLastError = sMethod + ": timed out";
                    return 1;
                }
            } catch (Exception ex) {
                m_sLastError = sMethod + ": " + ex;
                return 1;
            }
        }
    }

    private int post(String sMethod, Object oCall) throws Exception {
        StringBuilder oForm = new StringBuilder();
        for (Field oField : fields(oCall)) {
            Object oValue = oField.get(oCall);
            if (oValue == null || (oValue.getClass().isArray() && !(oValue instanceof byte[]))) continue;
            if (oValue instanceof byte[]) oValue = Base64.getEncoder().encodeToString((byte[]) oValue);
            if (oForm.length() > 0) oForm.append('&');
            oForm.append(wireName(oField)).append('=').append(URLEncoder.encode(oValue.toString(), "UTF-8"));
        }

        HttpURLConnection oConnection = (HttpURLConnection) new URL(m_sURL + "/" + sMethod).openConnection();
        try {
            oConnection.setConnectTimeout(m_iTimeout);
            oConnection.setReadTimeout(m_iTimeout);
            oConnection.setDoOutput(true);
            oConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream oOut = oConnection.getOutputStream()) {
                oOut.write(oForm.toString().getBytes(StandardCharsets.UTF_8));
            }
            int iStatus = oConnection.getResponseCode();
            InputStream oIn = iStatus == 200 ? oConnection.getInputStream() : oConnection.getErrorStream();
            String sBody = oIn == null ? "" : read(oIn);
            if (iStatus != 200) {
                m_sLastError = sMethod + ": HTTP " + iStatus + " " + sBody.trim();
                return 1;
            }
            fill(oCall, sBody);
            return 0;
        } finally {
            oConnection.disconnect();
        }
    }

    private static void fill(Object oCall, String sBody) throws Exception {
        Map<String, List<String>> oAnswer = new LinkedHashMap<>();
        for (String sLine : sBody.split("\n")) {
            int iEquals = sLine.indexOf('=');
            if (iEquals > 0) {
                oAnswer.computeIfAbsent(sLine.substring(0, iEquals), k -> new ArrayList<>())
                        .add(URLDecoder.decode(sLine.substring(iEquals + 1), "UTF-8"));
            }
        }
        for (Field oField : fields(oCall)) {
            List<String> oValues = oAnswer.get(wireName(oField));
            Class<?> oType = oField.getType();
            if (oValues == null && !oType.isArray()) continue;
            if (oValues == null) oValues = new ArrayList<>();
            if (oType == byte[].class) {
                oField.set(oCall, oValues.isEmpty() ? new byte[0] : Base64.getDecoder().decode(oValues.get(0)));
            } else if (oType == String[].class) {
                oField.set(oCall, oValues.toArray(new String[0]));
            } else if (oType == int[].class) {
                oField.set(oCall, oValues.stream().mapToInt(Integer::parseInt).toArray());
            } else if (oType == boolean[].class) {
                boolean[] bValues = new boolean[oValues.size()];
                for (int i = 0; i < bValues.length; i++) bValues[i] = Boolean.parseBoolean(oValues.get(i));
                oField.set(oCall, bValues);
            } else if (oType == int.class) {
                oField.setInt(oCall, Integer.parseInt(oValues.get(0)));
            } else if (oType == boolean.class) {
                oField.setBoolean(oCall, Boolean.parseBoolean(oValues.get(0)));
            } else {
                oField.set(oCall, oValues.get(0));
            }
        }
    }

    private static List<Field> fields(Object oCall) {
        List<Field> oFields = new ArrayList<>();
        for (Field oField : oCall.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(oField.getModifiers())) continue;
            oField.setAccessible(true);
            oFields.add(oField);
        }
        return oFields;
    }

    private static String wireName(Field oField) {
        return Character.toUpperCase(oField.getName().charAt(0)) + oField.getName().substring(1);
    }

    private static String read(InputStream oIn) throws Exception {
        try (InputStream oStream = oIn) {
            ByteArrayOutputStream oOut = new ByteArrayOutputStream();
            byte[] oBuffer = new byte[8192];
            for (int n; (n = oStream.read(oBuffer)) > 0; ) oOut.write(oBuffer, 0, n);
            return oOut.toString("UTF-8");
        }
    }
}
