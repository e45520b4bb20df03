// Stand-in (stubs/host) for the FPS fingerprint search and sign-in service and the FIO file
// service (servers not rebuilt): serves <url>/fps/fps.asmx/<call> and <url>/fio/fio.asmx/<call>
// on a loopback port from a data folder laid out as the README says.
// Devices, searches, reviews, passwords and enrolled user fingers are kept in memory.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class StandInServer implements AutoCloseable {
    /** A refusal: the HTTP status and the server's error text. */
    private static class Refusal extends Exception {
        final int m_iStatus;

        Refusal(int iStatus, String sMessage) {
            super(sMessage);
            m_iStatus = iStatus;
        }
    }

    private static class Search {
        boolean m_bActive;
        boolean m_bPolled = false;
        final List<List<String>> m_oHits = new ArrayList<>();
        final Map<String, String> m_oReview = new ConcurrentHashMap<>();
    }

    private final File m_oFolder;
    private final HttpServer m_oServer;
    private final Set<String> m_oDevices = ConcurrentHashMap.newKeySet();
    private final Map<String, Search> m_oSearches = new ConcurrentHashMap<>();
    private final Map<String, String[]> m_oUsers = new ConcurrentHashMap<>();
    private final Map<String, String> m_oUserFingers = new ConcurrentHashMap<>();

    public StandInServer(File oFolder) throws IOException {
        m_oFolder = oFolder;
        for (String sLine : lines("users.txt")) {
            String[] sWords = sLine.trim().split("\\s+", 3);
            if (sWords.length >= 2) m_oUsers.put(sWords[0].toLowerCase(), Arrays.copyOf(sWords, 3));
        }
        m_oServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        m_oServer.createContext("/", this::handle);
        m_oServer.start();
    }

    public String fpsUrl() {
        return "http://127.0.0.1:" + m_oServer.getAddress().getPort() + "/fps/fps.asmx";
    }

    /** The review status and comment the app sent for a search. */
    public Map<String, String> review(String sReferenceId) {
        return m_oSearches.get(sReferenceId).m_oReview;
    }

    @Override
    public void close() {
        m_oServer.stop(0);
    }

    private void handle(HttpExchange oExchange) throws IOException {
        Map<String, String> oForm = new HashMap<>();
        for (String sPair : new String(oExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int iEquals = sPair.indexOf('=');
            if (iEquals > 0) oForm.put(sPair.substring(0, iEquals), URLDecoder.decode(sPair.substring(iEquals + 1), "UTF-8"));
        }
        String sPath = oExchange.getRequestURI().getPath();
        String sCall = sPath.substring(sPath.lastIndexOf('/') + 1);
        int iStatus = 200;
        StringBuilder oAnswer = new StringBuilder();
        try {
            if (sPath.startsWith("/fps/fps.asmx/")) {
                fps(sCall, oForm, oAnswer);
            } else if (sPath.startsWith("/fio/fio.asmx/")) {
                fio(sCall, oForm, oAnswer);
            } else {
                throw new Refusal(404, "No service at " + sPath);
            }
        } catch (Refusal ex) {
            iStatus = ex.m_iStatus;
            oAnswer.setLength(0);
            oAnswer.append(ex.getMessage());
        }
        byte[] oBody = oAnswer.toString().getBytes(StandardCharsets.UTF_8);
        oExchange.sendResponseHeaders(iStatus, oBody.length);
        try (OutputStream oOut = oExchange.getResponseBody()) {
            oOut.write(oBody);
        }
    }

    private void fps(String sCall, Map<String, String> oForm, StringBuilder oAnswer) throws Refusal, IOException {
        switch (sCall) {
            case "DeviceRegistration":
                m_oDevices.add(required(oForm, "DeviceId"));
                break;
            case "DeviceRegistrationResults":
            case "DeviceRegistrationResultsEx":
                String sDeviceId = required(oForm, "DeviceId");
                if (!m_oDevices.contains(sDeviceId)) throw new Refusal(404, "Device " + sDeviceId + " is not registered.");
                put(oAnswer, "RegistrationPending", lines("pending-devices.txt").contains(sDeviceId));
                break;
            case "SearchResultTypes":
                List<String> oResultTypes = lines("result-types.txt");
                put(oAnswer, "Success", !oResultTypes.isEmpty());
                put(oAnswer, "ErrorStr", oResultTypes.isEmpty() ? "No result types are set up." : "");
                put(oAnswer, "ResultTypeNum", oResultTypes.size());
                for (String sResultType : oResultTypes) put(oAnswer, "ResultType", sResultType);
                break;
            case "ReviewStatusList":
                List<String> oStatuses = lines("review-statuses.txt");
                put(oAnswer, "Success", !oStatuses.isEmpty());
                put(oAnswer, "ErrorStr", oStatuses.isEmpty() ? "No review statuses are set up." : "");
                for (String sStatus : oStatuses) put(oAnswer, "Vals", sStatus.split("\\s+", 2)[0]);
                for (String sStatus : oStatuses) put(oAnswer, "Descriptions", sStatus.split("\\s+", 2)[1]);
                break;
            case "SearchWSQ":
            case "SearchQueueWSQ":
                put(oAnswer, "ReferenceId", search(oForm, sCall.equals("SearchWSQ")));
                break;
            case "SearchActivate":
                search(required(oForm, "ReferenceId")).m_bActive = true;
                break;
            case "SearchResultsMulti":
                Search oSearch = m_oSearches.get(required(oForm, "ReferenceId"));
                put(oAnswer, "Success", oSearch != null);
                if (oSearch == null) {
                    put(oAnswer, "ErrorStr", "Unknown reference id " + oForm.get("ReferenceId") + ".");
                    break;
                }
                boolean bPending = !oSearch.m_bActive || !oSearch.m_bPolled;
                oSearch.m_bPolled = oSearch.m_bActive;
                List<String> oTypes = lines("result-types.txt");
                for (int i = 0; i < oSearch.m_oHits.size(); i++) {
                    File oError = new File(m_oFolder, "records/" + oTypes.get(i) + "/error.txt");
                    put(oAnswer, "SearchPending", bPending);
                    put(oAnswer, "NumberOfHits", bPending ? 0 : oSearch.m_oHits.get(i).size());
                    put(oAnswer, "ResultTypeSuccess", !oError.isFile());
                    put(oAnswer, "ResultTypeErrorStr", oError.isFile() ? new String(Files.readAllBytes(oError.toPath()), StandardCharsets.UTF_8).trim() : "");
                }
                break;
            case "SearchResultDataReturn":
                Search oHitSearch = search(required(oForm, "ReferenceId"));
                int iHitId = Integer.parseInt(required(oForm, "HitId"));
                String sRecord = null;
                int iFirst = 1;
                for (List<String> oHits : oHitSearch.m_oHits) {
                    if (iHitId >= iFirst && iHitId < iFirst + oHits.size()) sRecord = oHits.get(iHitId - iFirst);
                    iFirst += oHits.size();
                }
                if (sRecord == null) throw new Refusal(404, "No hit " + iHitId + ".");
                List<String> oItems = lines(sRecord + ".txt");
                put(oAnswer, "NumDataItems", oItems.size());
                for (String sItem : oItems) put(oAnswer, "DataPrompts", sItem.split(":", 2)[0].trim());
                for (String sItem : oItems) put(oAnswer, "DataVals", sItem.contains(":") ? sItem.split(":", 2)[1].trim() : "");
                break;
            case "ReviewStatusSet":
                search(required(oForm, "ReferenceId")).m_oReview.put("Val", required(oForm, "Val"));
                break;
            case "ReviewCommentSet":
                search(required(oForm, "ReferenceId")).m_oReview.put("Comment", required(oForm, "Comment"));
                break;
            case "Login":
                String[] sUser = m_oUsers.get(required(oForm, "UserName").toLowerCase());
                if (sUser == null || (!"true".equals(oForm.get("NoPassword")) && !sUser[1].equals(oForm.get("Password")))) {
                    throw new Refusal(403, "Invalid username or password.");
                }
                String sState = sUser[2] == null ? "" : sUser[2];
                put(oAnswer, "PasswordExpired", sState.equals("expired"));
                put(oAnswer, "PasswordExpiredMsg", "Your password has expired. Please change it.");
                put(oAnswer, "PasswordExpireWarning", sState.equals("expiring"));
                put(oAnswer, "PasswordExpireWarningMsg", "Your password expires soon. Change it now?");
                put(oAnswer, "Warning", sState.startsWith("warning "));
                put(oAnswer, "WarningMsg", sState.startsWith("warning ") ? sState.substring(8) : "");
                break;
            case "PasswordChange":
                String[] sChangeUser = m_oUsers.get(required(oForm, "UserName").toLowerCase());
                if (sChangeUser == null || !sChangeUser[1].equals(oForm.get("OldPassword"))) {
                    throw new Refusal(403, "The current password is not correct.");
                }
                if (required(oForm, "NewPassword").isEmpty()) throw new Refusal(400, "The new password cannot be empty.");
                m_oUsers.put(sChangeUser[0].toLowerCase(), new String[] {sChangeUser[0], oForm.get("NewPassword"), null});
                break;
            case "UserFingerVerify":
                String sFingerUser = required(oForm, "UserName").toLowerCase();
                String sFinger = required(oForm, "FingerPosition") + ":" + required(oForm, "Finger");
                String sEnrolled = m_oUserFingers.get(sFingerUser);
                if (sEnrolled == null && !"true".equals(oForm.get("Enroll"))) {
                    throw new Refusal(403, "No finger is enrolled for this user.");
                } else if (sEnrolled == null) {
                    m_oUserFingers.put(sFingerUser, sFinger);
                } else if (!sEnrolled.equals(sFinger)) {
                    throw new Refusal(403, "The finger does not match the enrolled one.");
                }
                break;
            default:
                throw new Refusal(404, "Unknown call " + sCall + ".");
        }
    }

    private void fio(String sCall, Map<String, String> oForm, StringBuilder oAnswer) throws Refusal, IOException {
        File oFile = new File(m_oFolder, new File(required(oForm, "FileName")).getName());
        switch (sCall) {
            case "FileExists":
                put(oAnswer, "Found", oFile.isFile());
                break;
            case "FileRead":
                if (!oFile.isFile()) throw new Refusal(404, "File " + oFile.getName() + " not found.");
                put(oAnswer, "Data", Base64.getEncoder().encodeToString(Files.readAllBytes(oFile.toPath())));
                break;
            default:
                throw new Refusal(404, "Unknown call " + sCall + ".");
        }
    }

    /** Starts a search: per result type, the records whose print equals one of the two. */
    private String search(Map<String, String> oForm, boolean bActive) throws Refusal, IOException {
        Search oSearch = new Search();
        oSearch.m_bActive = bActive;
        byte[] oFinger1 = Base64.getDecoder().decode(required(oForm, "Finger1"));
        byte[] oFinger2 = Base64.getDecoder().decode(required(oForm, "Finger2"));
        for (String sResultType : lines("result-types.txt")) {
            List<String> oHits = new ArrayList<>();
            File[] oRecords = new File(m_oFolder, "records/" + sResultType).listFiles((oDir, sName) -> sName.endsWith(".wsq"));
            if (oRecords != null) {
                Arrays.sort(oRecords);
                for (File oRecord : oRecords) {
                    byte[] oPrint = Files.readAllBytes(oRecord.toPath());
                    if (Arrays.equals(oPrint, oFinger1) || Arrays.equals(oPrint, oFinger2)) {
                        oHits.add("records/" + sResultType + "/" + oRecord.getName().replaceAll("\\.wsq$", ""));
                    }
                }
            }
            oSearch.m_oHits.add(oHits);
        }
        String sReferenceId = UUID.randomUUID().toString();
        m_oSearches.put(sReferenceId, oSearch);
        return sReferenceId;
    }

    private Search search(String sReferenceId) throws Refusal {
        Search oSearch = m_oSearches.get(sReferenceId);
        if (oSearch == null) throw new Refusal(404, "Unknown reference id " + sReferenceId + ".");
        return oSearch;
    }

    private static String required(Map<String, String> oForm, String sField) throws Refusal {
        String sValue = oForm.get(sField);
        if (sValue == null) throw new Refusal(400, sField + " is missing.");
        return sValue;
    }

    private static void put(StringBuilder oAnswer, String sName, Object oValue) throws IOException {
        oAnswer.append(sName).append('=').append(URLEncoder.encode(String.valueOf(oValue), "UTF-8")).append('\n');
    }

    private List<String> lines(String sFileName) throws IOException {
        File oFile = new File(m_oFolder, sFileName);
        List<String> oLines = new ArrayList<>();
        if (oFile.isFile()) {
            for (String sLine : Files.readAllLines(oFile.toPath())) {
                if (!sLine.trim().isEmpty()) oLines.add(sLine.trim());
            }
        }
        return oLines;
    }
}
