package gov.va.rams.service;

import gov.va.rams.entities.Study;
import gov.va.rams.entities.StudyMemberRoles;
import gov.va.rams.entities.StudyStatus;
import gov.va.rams.entities.Study_Members;
import gov.va.rams.entities.User;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.Singleton;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SharePoint web service wrapper.
 *
 * This class does all the work of applying role assignments and emitting common
 * requests for SharePoint in general.
 *
 */
@Singleton
public class SharePoint {

    final static Logger logz = LoggerFactory.getLogger(SharePoint.class);

    private final static String DOMAIN_USER_PREFIX = "i:0#.w|"; // DOMAIN USER AUTHENTICATION TYPE
    /**
     * Same prefix as DOMAIN_USER_PREFIX, percent-encoded for use inside a request URL. The two
     * constants must change together.
     */
    private final static String DOMAIN_USER_PREFIX_ENCODE = "i%3A0%23.w%7C";
    private final static String READ = "Read";
    private final static String CONTRIBUTE = "Contribute";
    /**
     * Shared, mutable sets passed to mean "no members". The code here only reads them; anything
     * added would be granted on every folder that uses the constant.
     */
    private final static Collection<Integer> EMPTYGROUPMEMBERS = new HashSet<>();
    private final static Collection<User> EMPTYUSERMEMBERS = new HashSet<>();

    private String baseSiteFullUrl;
    private String userName;
    private String encodedPassword;
    // only decoded password is stored in password variable
    private char[] password;

    private String applicationListName;
    private String applicationListFacilitiesLookupColumnName;
    private String applicationListIACUCAdministratorColumnName;
    private String applicationListIRBAdministratorColumnName;
    private String applicationListRDCAdministratorColumnName;
    private String applicationListSRSAdministratorColumnName;
    private String applicationListSC1AdministratorColumnName;
    private String applicationListSC2AdministratorColumnName;
    private String applicationListSC3AdministratorColumnName;
    private String applicationListIACUCReviewerColumnNames[];
    private String applicationListIRBReviewerColumnNames[];
    private String applicationListRDCReviewerColumnNames[];
    private String applicationListSRSReviewerColumnNames[];
    private String applicationListSC1ReviewerColumnNames[];
    private String applicationListSC2ReviewerColumnNames[];
    private String applicationListSC3ReviewerColumnNames[];

    private String applicationSiteTypeColumnName;

    private int facilityCentralIRBItemId;

    private String facilityListName;
    private String facilityListLiaisonColumnName;
    private String committeeListName;
    private String committeeListGroupColumnNames[];

    // Site URL with "{year}" Token in place of the year portion of the site url
    private String documentSiteFullUrlPattern;

    private final Hashtable<String, String> documentLibraryRootFolderUrls = new Hashtable<>(); // by site, looked up on first use
    private String documentLibraryName;
    private String reviewFolderName;
    private String studyTeamFolderName; // aka Generated

    /**
     * Convenience string for building the site's API URL (includes trailing /)
     */
    private String siteApiUrl;

    /**
     * Value found at
     * .../api/ContextInfo.GetContextWebInformation.FormDigestValue used in all
     * posts/updates
     */
    private String xRequestDigest;

    private final static String JSON_ODATA = "application/json;odata=verbose";

    /**
     * Initialize SharePoint config parameters, user password, etc.
     */
    @PostConstruct
    private void configure() {

        try {

            // Every value comes from the java:comp/env/rams/sp naming context. A NamingException
            // for any entry outside the administrator-column blocks stops configuration at that
            // entry: later fields stay null and only the error is logged.
            Context env = (Context) InitialContext.doLookup("java:comp/env/rams/sp");
            userName = (String) env.lookup("userName");
            encodedPassword = (String) env.lookup("encodedPassword");
            // The password is decrypted right after the user name is read, because the user name
            // is the decryption key.
            password = decryptPassword(userName, encodedPassword);

            baseSiteFullUrl = (String) env.lookup("baseSiteUrl");
            applicationListName = (String) env.lookup("applicationListName");

            // SharePoint Column Names Used for Reviewers
            applicationListIACUCReviewerColumnNames = ((String) env.lookup("applicationListIACUCReviewerColumnNames")).split(" ");
            // Column lists are separated by single spaces. Example: "ColA ColB" gives
            // ["ColA","ColB"], and two adjacent spaces produce an empty name.
            applicationListIRBReviewerColumnNames = ((String) env.lookup("applicationListIRBReviewerColumnNames")).split(" ");
            applicationListRDCReviewerColumnNames = ((String) env.lookup("applicationListRDCReviewerColumnNames")).split(" ");
            applicationListSRSReviewerColumnNames = ((String) env.lookup("applicationListSRSReviewerColumnNames")).split(" ");
            applicationListSC1ReviewerColumnNames = ((String) env.lookup("applicationListSC1ReviewerColumnNames")).split(" ");
            applicationListSC2ReviewerColumnNames = ((String) env.lookup("applicationListSC2ReviewerColumnNames")).split(" ");
            applicationListSC3ReviewerColumnNames = ((String) env.lookup("applicationListSC3ReviewerColumnNames")).split(" ");

            // SharePoint Column Names Used for Study Administrators
            try {
                // Administrator columns are optional. Each missing entry falls back to
                // Assigned<committee>AdministratorId, e.g. AssignedIRBAdministratorId.
                applicationListIACUCAdministratorColumnName = (String) env.lookup("applicationListIACUCAdministratorColumnName");
            } catch (NamingException ne) {
                logz.warn("Missing configuration for applicationListIACUCAdministratorColumnName setting to default AssignedIACUCAdministratorId", ne);
                applicationListIACUCAdministratorColumnName = "AssignedIACUCAdministratorId";
            }

            try {
                applicationListIRBAdministratorColumnName = (String) env.lookup("applicationListIRBAdministratorColumnName");
            } catch (NamingException ne) {
                logz.warn("Missing configuration for applicationListIRBAdministratorColumnName setting to default AssignedIRBAdministratorId", ne);
                applicationListIRBAdministratorColumnName = "AssignedIRBAdministratorId";
            }

            try {
                applicationListRDCAdministratorColumnName = (String) env.lookup("applicationListRDCAdministratorColumnName");
            } catch (NamingException ne) {
                logz.warn("Missing configuration for applicationListRDCAdministratorColumnName setting to default AssignedRDCAdministratorId", ne);
                applicationListRDCAdministratorColumnName = "AssignedRDCAdministratorId";
            }

            try {
                applicationListSRSAdministratorColumnName = (String) env.lookup("applicationListSRSAdministratorColumnName");
            } catch (NamingException ne) {
                logz.warn("Missing configuration for applicationListSRSAdministratorColumnName setting to default AssignedSRSAdministratorId", ne);
                applicationListSRSAdministratorColumnName = "AssignedSRSAdministratorId";
            }

            try {
                applicationListSC1AdministratorColumnName = (String) env.lookup("applicationListSC1AdministratorColumnName");
            } catch (NamingException ne) {
                logz.warn("Missing configuration for applicationListSC1AdministratorColumnName setting to default AssignedSC1AdministratorId", ne);
                applicationListSC1AdministratorColumnName = "AssignedSC1AdministratorId";
            }

            try {
                applicationListSC2AdministratorColumnName = (String) env.lookup("applicationListSC2AdministratorColumnName");
            } catch (NamingException ne) {
                logz.warn("Missing configuration for applicationListSC2AdministratorColumnName setting to default AssignedSC2AdministratorId", ne);
                applicationListSC2AdministratorColumnName = "AssignedSC2AdministratorId";
            }

            try {
                applicationListSC3AdministratorColumnName = (String) env.lookup("applicationListSC3AdministratorColumnName");
            } catch (NamingException ne) {
                logz.warn("Missing configuration for applicationListSC3AdministratorColumnName setting to default AssignedSC3AdministratorId", ne);
                applicationListSC3AdministratorColumnName = "AssignedSC3AdministratorId";
            }

            applicationSiteTypeColumnName = (String) env.lookup("applicationSiteTypeColumnName");
            applicationListFacilitiesLookupColumnName = (String) env.lookup("applicationListFacilitiesLookupColumnName");
            // This entry must be bound as an Integer. Otherwise the cast throws
            // ClassCastException, which the NamingException handler does not catch.
            facilityCentralIRBItemId = (Integer) env.lookup("facilityCentralIRBItemId");
            facilityListName = (String) env.lookup("facilityListName");
            facilityListLiaisonColumnName = (String) env.lookup("facilityListLiaisonColumnName");
            committeeListName = (String) env.lookup("committeeListName");
            committeeListGroupColumnNames = ((String) env.lookup("committeeListGroupColumnNames")).split(" ");

            documentSiteFullUrlPattern = (String) env.lookup("documentSiteUrlPattern");
            documentLibraryName = (String) env.lookup("documentLibraryName");

            reviewFolderName = (String) env.lookup("reviewFolderName");
            studyTeamFolderName = (String) env.lookup("generatedFolderName");

            logz.info("configure: *********** Config Settings Start: ***********");

            logz.info("configure: baseSiteFullUrl: {}", baseSiteFullUrl);
            logz.info("configure: applicationListName: {}", applicationListName);
            logz.info("configure: applicationListIACUCAdministratorColumnName: {}", applicationListIACUCAdministratorColumnName);
            logz.info("configure: applicationListIRBAdministratorColumnName: {}", applicationListIRBAdministratorColumnName);
            logz.info("configure: applicationListRDCAdministratorColumnName: {}", applicationListRDCAdministratorColumnName);
            logz.info("configure: applicationListSRSAdministratorColumnName: {}", applicationListSRSAdministratorColumnName);
            logz.info("configure: applicationListSC1AdministratorColumnName: {}", applicationListSC1AdministratorColumnName);
            logz.info("configure: applicationListSC2AdministratorColumnName: {}", applicationListSC2AdministratorColumnName);
            logz.info("configure: applicationListSC3AdministratorColumnName: {}", applicationListSC3AdministratorColumnName);
            logz.info("configure: applicationListIACUCReviewerColumnNames: {}", applicationListIACUCReviewerColumnNames);
            logz.info("configure: applicationListIRBReviewerColumnNames: {}", applicationListIRBReviewerColumnNames);
            logz.info("configure: applicationListRDCReviewerColumnNames: {}", applicationListRDCReviewerColumnNames);
            logz.info("configure: applicationListSRSBReviewerColumnNames: {}", applicationListSRSReviewerColumnNames);
            logz.info("configure: applicationListSC1ReviewerColumnNames: {}", applicationListSC1ReviewerColumnNames);
            logz.info("configure: applicationListSC2ReviewerColumnNames: {}", applicationListSC2ReviewerColumnNames);
            logz.info("configure: applicationListSC3ReviewerColumnNames: {}", applicationListSC3ReviewerColumnNames);
            logz.info("configure: applicationSiteTypeColumnName: {}", applicationSiteTypeColumnName);
            logz.info("configure: applicationListFacilitiesLookupColumnName: {}", applicationListFacilitiesLookupColumnName);
            logz.info("configure: facilityListName: {}", facilityListName);
            logz.info("configure: facilityListLiaisonColumnName: {}", facilityListLiaisonColumnName);
            logz.info("configure: facilityCentralIRBItemId: {}", facilityCentralIRBItemId);
            logz.info("configure: committeeListName: {}", committeeListName);
            logz.info("configure: committeeListGroupColumnNames: {}", committeeListGroupColumnNames.toString());
            logz.info("configure: documentSiteFullUrlPattern: {}", documentSiteFullUrlPattern);
            logz.info("configure: documentLibraryName: {}", documentLibraryName);
            logz.info("configure: applicationListFacilitiesLookupColumnName: {}", applicationListFacilitiesLookupColumnName);
            logz.info("configure: reviewFolderName: {}", reviewFolderName);
            logz.info("configure: studyTeamFolderName: {}", studyTeamFolderName);

            logz.info("configure: *********** Config Settings End: ***********");

        } catch (NamingException ne) {
            logz.error("configure: Missing configuration for SharePoint module");
        }

        // Insure that Admins have configured Reviewers to include Administrator
        includeAdministratorsInGroups();

        // This Authenticator is the JVM-wide default, so it sees the authentication challenges of
        // every URL connection in the process; it answers only those of the base and document
        // sites' hosts. It reads the fields on each challenge and so hands out the array that
        // teardown later zeroes.
        Authenticator.setDefault(new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                if (getRequestorType() != RequestorType.SERVER
                        || !(URI.create(baseSiteFullUrl).getHost().equalsIgnoreCase(getRequestingHost())
                        || URI.create(documentSiteFullUrlPattern.replace("{year}", "")).getHost().equalsIgnoreCase(getRequestingHost()))) {
                    return null;
                }
                return new PasswordAuthentication(userName, password);
            }
        });

    }

    /**
     * Erase the cleartext password from memory
     */
    @PreDestroy
    private void teardown() {

        // The char array is overwritten in place. Until the authenticator is removed below, it
        // would hand out the zeroed array.
        for (int p = 0; p < password.length; p++) {
            password[p] = 0;
        }

        // remove the authenticator just for sanity
        Authenticator.setDefault(null);
    }

    /**
     * Restore password as plain text
     *
     * @param userName associated with password
     * @param encodedPassword Password encoded via Password Encrypter Script
     * @return clear text password as a character array
     */
    private char[] decryptPassword(String userName, String encodedPassword) {
        String randomDeterminant = userName;
        StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
        // The user name is the PBE password, so an encodedPassword decrypts only with the same
        // user name and algorithm it was encrypted with. Changing either in configuration means
        // re-encoding the password. A mismatch makes the Jasypt decrypt throw a runtime exception,
        // which configure does not catch.
        encryptor.setPassword(randomDeterminant);
        encryptor.setAlgorithm("PBEWithMD5AndTripleDES");
        char pwd[] = encryptor.decrypt(encodedPassword).toCharArray();
        return pwd;
    }

    /**
     * Insure that the Administrator is also in the Reviewers
     */
    private void includeAdministratorsInGroups() {
        // Runs only after configure has read both the reviewer column arrays and the administrator
        // column names. Each reviewer array gets its administrator column appended when missing.
        // Example: IRB reviewers ["R1","R2"] with administrator "A" become ["R1","R2","A"], while
        // ["R1","A"] is left as is.
        boolean reviewersIncludeAdmin = false;

// IACUC
        /**
         * Make sure the Administrator is also a Reviewer by looping over the
         * IACUC reviewer column names to see if any contain the IACUC
         * administrator column name
         */
        logz.debug("configure: reviewersIncludeAdmin:  Looping over applicationListIACUCReviewerColumnNames: {} to find applicationListIACUCAdministratorColumnName: {}",
                applicationListIACUCReviewerColumnNames, applicationListIACUCAdministratorColumnName);
        for (String reviewer : applicationListIACUCReviewerColumnNames) {
            reviewersIncludeAdmin = reviewer.equals(applicationListIACUCAdministratorColumnName);

            if (reviewersIncludeAdmin) {
                break;
            }
        }

        logz.debug("configure: reviewersIncludeAdmin:  REVIEWER FOUND?: {}", reviewersIncludeAdmin);

        // The comparison is exact and case-sensitive, and the array grows by one element.
        if (!reviewersIncludeAdmin) {
            this.applicationListIACUCReviewerColumnNames = Arrays.copyOf(this.applicationListIACUCReviewerColumnNames, this.applicationListIACUCReviewerColumnNames.length + 1);
            this.applicationListIACUCReviewerColumnNames[this.applicationListIACUCReviewerColumnNames.length - 1] = this.applicationListIACUCAdministratorColumnName;
        }

// IRB
        reviewersIncludeAdmin = false;

        /**
         * Make sure the Administrator is also a Reviewer by looping over the
         * IRB reviewer column names to see if any contain the IRB administrator
         * column name
         */
        logz.debug("configure: reviewersIncludeAdmin:  Looping over applicationListIRBReviewerColumnNames: {} to find applicationListIRBAdministratorColumnName: {}",
                applicationListIRBReviewerColumnNames, applicationListIRBAdministratorColumnName);
        for (String reviewer : applicationListIRBReviewerColumnNames) {
            reviewersIncludeAdmin = reviewer.equals(applicationListIRBAdministratorColumnName);

            if (reviewersIncludeAdmin) {
                break;
            }
        }

        logz.debug("configure: reviewersIncludeAdmin:  REVIEWER FOUND?: {}", reviewersIncludeAdmin);

        if (!reviewersIncludeAdmin) {
            this.applicationListIRBReviewerColumnNames = Arrays.copyOf(this.applicationListIRBReviewerColumnNames, this.applicationListIRBReviewerColumnNames.length + 1);
            this.applicationListIRBReviewerColumnNames[this.applicationListIRBReviewerColumnNames.length - 1] = this.applicationListIRBAdministratorColumnName;
        }

// RDC
        reviewersIncludeAdmin = false;

        /**
         * Make sure the Administrator is also a Reviewer by looping over the
         * RDC reviewer column names to see if any contain the RDC administrator
         * column name
         */
        logz.debug("configure: reviewersIncludeAdmin:  Looping over applicationListRDCReviewerColumnNames: {} to find applicationListRDCAdministratorColumnName: {}",
                applicationListRDCReviewerColumnNames, applicationListRDCAdministratorColumnName);
        for (String reviewer : applicationListRDCReviewerColumnNames) {
            reviewersIncludeAdmin = reviewer.equals(applicationListRDCAdministratorColumnName);

            if (reviewersIncludeAdmin) {
                break;
            }
        }

        logz.debug("configure: reviewersIncludeAdmin:  REVIEWER FOUND?: {}", reviewersIncludeAdmin);

        if (!reviewersIncludeAdmin) {
            this.applicationListRDCReviewerColumnNames = Arrays.copyOf(this.applicationListRDCReviewerColumnNames, this.applicationListRDCReviewerColumnNames.length + 1);
            this.applicationListRDCReviewerColumnNames[this.applicationListRDCReviewerColumnNames.length - 1] = this.applicationListRDCAdministratorColumnName;
        }

// SRS
        reviewersIncludeAdmin = false;

        /**
         * Make sure the Administrator is also a Reviewer by looping over the
         * SRS reviewer column names to see if any contain the SRS administrator
         * column name
         */
        logz.debug("configure: reviewersIncludeAdmin:  Looping over applicationListSRSReviewerColumnNames: {} to find applicationListSRSAdministratorColumnName: {}",
                applicationListSRSReviewerColumnNames, applicationListSRSAdministratorColumnName);
        for (String reviewer : applicationListSRSReviewerColumnNames) {
            reviewersIncludeAdmin = reviewer.equals(applicationListSRSAdministratorColumnName);

            if (reviewersIncludeAdmin) {
                break;
            }
        }

        logz.debug("configure: reviewersIncludeAdmin:  REVIEWER FOUND?: {}", reviewersIncludeAdmin);

        if (!reviewersIncludeAdmin) {
            this.applicationListSRSReviewerColumnNames = Arrays.copyOf(this.applicationListSRSReviewerColumnNames, this.applicationListSRSReviewerColumnNames.length + 1);
            this.applicationListSRSReviewerColumnNames[this.applicationListSRSReviewerColumnNames.length - 1] = this.applicationListSRSAdministratorColumnName;
        }

// SC1
        reviewersIncludeAdmin = false;

        /**
         * Make sure the Administrator is also a Reviewer by looping over the
         * SC1 reviewer column names to see if any contain the SC1 administrator
         * column name
         */
        logz.debug("configure: reviewersIncludeAdmin:  Looping over applicationListSC1ReviewerColumnNames: {} to find applicationListSC1AdministratorColumnName: {}",
                applicationListSC1ReviewerColumnNames, applicationListSC1AdministratorColumnName);
        for (String reviewer : applicationListSC1ReviewerColumnNames) {
            reviewersIncludeAdmin = reviewer.equals(applicationListSC1AdministratorColumnName);

            if (reviewersIncludeAdmin) {
                break;
            }
        }

        logz.debug("configure: reviewersIncludeAdmin:  REVIEWER FOUND?: {}", reviewersIncludeAdmin);

        if (!reviewersIncludeAdmin) {
            this.applicationListSC1ReviewerColumnNames = Arrays.copyOf(this.applicationListSC1ReviewerColumnNames, this.applicationListSC1ReviewerColumnNames.length + 1);
            this.applicationListSC1ReviewerColumnNames[this.applicationListSC1ReviewerColumnNames.length - 1] = this.applicationListSC1AdministratorColumnName;
        }

// SC2
        reviewersIncludeAdmin = false;

        /**
         * Make sure the Administrator is also a Reviewer by looping over the
         * SC2 reviewer column names to see if any contain the SC2 administrator
         * column name
         */
        logz.debug("configure: reviewersIncludeAdmin:  Looping over applicationListSC2ReviewerColumnNames: {} to find applicationListSC2AdministratorColumnName: {}",
                applicationListSC2ReviewerColumnNames, applicationListSC2AdministratorColumnName);
        for (String reviewer : applicationListSC2ReviewerColumnNames) {
            reviewersIncludeAdmin = reviewer.equals(applicationListSC2AdministratorColumnName);

            if (reviewersIncludeAdmin) {
                break;
            }
        }

        logz.debug("configure: reviewersIncludeAdmin:  REVIEWER FOUND?: {}", reviewersIncludeAdmin);

        if (!reviewersIncludeAdmin) {
            this.applicationListSC2ReviewerColumnNames = Arrays.copyOf(this.applicationListSC2ReviewerColumnNames, this.applicationListSC2ReviewerColumnNames.length + 1);
            this.applicationListSC2ReviewerColumnNames[this.applicationListSC2ReviewerColumnNames.length - 1] = this.applicationListSC2AdministratorColumnName;
        }

// SC3
        reviewersIncludeAdmin = false;

        /**
         * Make sure the Administrator is also a Reviewer by looping over the
         * SC3 reviewer column names to see if any contain the SC3 administrator
         * column name
         */
        logz.debug("configure: reviewersIncludeAdmin:  Looping over applicationListSC3ReviewerColumnNames: {} to find applicationListSC3AdministratorColumnName: {}",
                applicationListSC3ReviewerColumnNames, applicationListSC3AdministratorColumnName);
        for (String reviewer : applicationListSC3ReviewerColumnNames) {
            reviewersIncludeAdmin = reviewer.equals(applicationListSC3AdministratorColumnName);

            if (reviewersIncludeAdmin) {
                break;
            }
        }

        logz.debug("configure: reviewersIncludeAdmin:  REVIEWER FOUND?: {}", reviewersIncludeAdmin);

        if (!reviewersIncludeAdmin) {
            this.applicationListSC3ReviewerColumnNames = Arrays.copyOf(this.applicationListSC3ReviewerColumnNames, this.applicationListSC3ReviewerColumnNames.length + 1);
            this.applicationListSC3ReviewerColumnNames[this.applicationListSC3ReviewerColumnNames.length - 1] = this.applicationListSC3AdministratorColumnName;
        }

    }

    /**
     * Start a session with the provided Site URL. The API URL is built from
     * the Site URL and any previous request digest is cleared. The provided
     * Site URL should not include the trailing /
     *
     * @param siteUrl HTTPS URL for a SharePoint Site (without trailing /)
     * @throws IOException if communications should fail
     * @throws JSONException if a server response could not be parsed
     */
    private void openSession(String siteUrl) throws IOException, JSONException {
        // Session state lives in instance fields, so only one session can be open at a time. An
        // EJB @Singleton with container-managed concurrency defaults to write locking, which
        // serialises calls to the public methods, and the open/close pairs rely on that. Clearing
        // the digest here keeps a digest from one site from being sent to another site URL.
        this.siteApiUrl = siteUrl + "/_api/";
        this.xRequestDigest = null;
    }

    /**
     * End the session by clearing the request digest and API URL.
     */
    private void closeSession() {
        // Called from finally blocks, so it also runs after a failed request. The next session
        // fetches a new digest.
        this.xRequestDigest = null;
        this.siteApiUrl = null;
    }

    /**
     * Connect to the SharePoint Server given the provided path. The path should
     * begin with a resource below the "/_api/" resource, for example:
     * Web/Lists. Any spaces in the path will be properly encoded.
     *
     * After this is called the caller should configure the returned
     * URLConnection as needed (HttpMethod / Read or Write mode) and then call
     * post() to finish connecting and issuing a request to SharePoint or
     * getBody() / ignoreBody() to read data.
     *
     * @param path below the API service
     *
     * @return a URLConnection based on the path provided
     *
     * @throws IOException on any I/O error
     */
    private URLConnection connect(String path) throws IOException {
        // Only spaces are encoded. Quotes, ampersands and other reserved characters in list names,
        // folder paths or login names go into the URL unchanged, so callers must pass values that
        // are already legal there. Example: "Web/Lists/GetByTitle('Study Apps')" becomes
        // "Web/Lists/GetByTitle('Study%20Apps')".
        URL url = new URL(this.siteApiUrl + path.replace(" ", "%20"));
        URLConnection conn = url.openConnection();
        // Verbose OData responses wrap their payload in a "d" object, which getBody unwraps.
        // Changing this header changes the response shape that every parser here depends on.
        conn.setRequestProperty("Accept", JSON_ODATA);
        return conn;
    }

    /**
     * Finish the web service connection and output any provided JSON Body or
     * File data to SharePoint.
     *
     * @param conn previous connected web service connection
     * @param jsonBody optional body data for POST requests or null
     * @param fileBody optional file to POST or null
     * @param inContextInfo true if obtaining the ContextInfo securityToken
     * value
     *
     * @throws IOException on any I/O error
     * @throws JSONException if jsonBody or any retrieved JSON body data could
     * not be properly parsed
     */
    private void post(URLConnection conn, JSONObject jsonBody, File fileBody, boolean inContextInfo) throws IOException, JSONException {
        // A request carries at most one of a JSON body or a file, and with both null an empty POST
        // is sent. The assertion is checked only when the JVM runs with assertions enabled.
        assert jsonBody == null || fileBody == null;

        // The request digest is fetched lazily, once per session. The first POST after openSession
        // sends a ContextInfo POST of its own with inContextInfo=true, so that inner call neither
        // recurses here nor sends a digest header. Later POSTs in the same session reuse the
        // stored value until openSession or closeSession clears it.
        if (!inContextInfo && this.xRequestDigest == null) {
            URLConnection ci = connect("ContextInfo");
            post(ci, null, null, true);
            JSONObject ciBody = getBody(ci);
            this.xRequestDigest = ciBody.getJSONObject("GetContextWebInformation").getString("FormDigestValue");
        }

        // The ContextInfo request is the only POST sent without X-RequestDigest, because it is the
        // call that produces the digest.
        if (!inContextInfo) {
            conn.setRequestProperty("X-RequestDigest", this.xRequestDigest);
        }

        // JSON and empty requests are labelled with the OData content type. File uploads send no
        // Content-Type and take Content-Length from the file's current size on disk.
        if (fileBody == null) {
            conn.setRequestProperty("Content-Type", JSON_ODATA);
        } else {
            conn.setRequestProperty("Content-Length", String.valueOf(Files.size(fileBody.toPath())));
        }

        // setDoOutput(true) makes HttpURLConnection send the request as a POST. Every request
        // passing through here is therefore a POST, including those with no body, which send an
        // empty one.
        conn.setDoOutput(true);
        try (OutputStream os = conn.getOutputStream()) {
            if (jsonBody != null) {
                try (OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8")) {
                    jsonBody.write(osw);
                }
            } else if (fileBody != null) {
                Files.copy(fileBody.toPath(), os);
            }
        }
    }

    /**
     * Convenience wrapper for post that captures output data to SharePoint
     *
     * @param conn previous connected web service connection
     * @param jsonBody optional body data for POST requests or null
     *
     * @throws IOException on any I/O error
     * @throws JSONException if jsonBody or any retrieved JSON body data could
     * not be properly parsed
     */
    private void post(URLConnection conn, JSONObject jsonBody) throws IOException, JSONException {
        post(conn, jsonBody, null, false);
    }

    /**
     * Convenience wrapper for post that captures output data to SharePoint
     *
     * @param conn previous connected web service connection
     * @param body Any binary body to write to SharePoint
     *
     * @throws IOException on any I/O error
     * @throws JSONException if jsonBody or any retrieved JSON body data could
     * not be properly parsed
     */
    private void post(URLConnection conn, File body) throws IOException, JSONException {
        post(conn, null, body, false);
    }

    /**
     * Convenience wrapper for post that does not provide any request body data
     *
     * @param conn previous connected web service connection
     *
     * @throws IOException on any I/O error
     * @throws JSONException if jsonBody or any retrieved JSON body data could
     * not be properly parsed
     */
    private void post(URLConnection conn) throws IOException, JSONException {
        post(conn, null, null, false); // invoke the above
    }

    /**
     * Obtain JSON response body data from a web service connection.
     *
     * @param conn previous connected web service request connection
     * @return parsed JSON body "d" container
     * @throws IOException on any I/O error
     * @throws JSONException if response body data could not be parsed
     */
    private static JSONObject getBody(URLConnection conn) throws IOException, JSONException {
        // The whole body is read into memory one character at a time and decoded as UTF-8.
        StringBuilder sb = new StringBuilder();
        try (InputStream in = conn.getInputStream()) {
            try (InputStreamReader isr = new InputStreamReader(in, "UTF-8")) {
                int c;
                while ((c = isr.read()) != -1) {
                    sb.append((char) c);
                }
            }
        }
        // Every response parsed here must have a top-level "d" object; one without it raises
        // JSONException. Example: {"d":{"Id":5}} yields {"Id":5}.
        return new JSONObject(sb.toString()).getJSONObject("d");
    }

    /**
     * Ignore the body for POST calls that do not have any response data. Note
     * that post() should still be called first to obtain a response for
     * sentFile or jsonBody.
     *
     * @param conn the previous web service posting connection
     * @throws IOException on any I/O connection error
     */
    private static void ignoreBody(URLConnection conn) throws IOException {
        // Draining the stream reads the response to the end. For HTTP error statuses
        // getInputStream throws an IOException (FileNotFoundException for 404), and that is how a
        // failed POST reaches the caller.
        try (InputStream in = conn.getInputStream()) {
            while (in.read() != -1) {
            }
        }
    }

    /**
     * Ensure a SharePoint user with the provided loginName exists and is known,
     * using the Web's siteusers collection.
     *
     * @param loginName
     * @return a re-mapped User or null if unable to find the User
     * @throws IOException on any I/O error
     * @throws JSONException if the retrieved JSON body data could not be
     * properly parsed
     */
    private User web_ensureUser(String loginName) throws IOException, JSONException {
        if (loginName.startsWith(DOMAIN_USER_PREFIX)) {
            loginName = loginName.replace(DOMAIN_USER_PREFIX, "");
        }
        logz.debug("web_ensureUser: ensuring user {}", loginName);

        // only users owned by the group Local Site Administrators are returned by this query
        String getSiteUserByLoginNameURL = "Web/siteusers/getbyloginname(@v)?@v='" + DOMAIN_USER_PREFIX_ENCODE + loginName + "'&$filter=substringof('Local Site Administrators',OwnerTitle)&$expand=groups";

        logz.debug("web_ensureUser: getSiteUserByLoginNameURL {}", getSiteUserByLoginNameURL);
        URLConnection conn;
        JSONObject o;

        try {
            conn = connect(getSiteUserByLoginNameURL);
            logz.debug("web_ensureUser: conn: {}", conn.toString());

            o = getBody(conn);
            logz.debug("web_ensureUser: conn.results aka o: {}", o.toString());

            /**
             * THIS CHECKS THE RESULT VALUE OF THE QUERY THAT ONLY RETURNS VALID
             * RECORDS WHEN THE USER BELONGS TO THE LOCAL SITE ADMINISTRATORS
             * GROUP
             */
            JSONArray groups = o.getJSONObject("Groups").getJSONArray("results");

            // Both an empty Groups array and any request or parse failure give null, so callers
            // cannot tell an unknown user from a failed lookup.
            if (groups.length() == 0) {
                logz.debug("web_ensureUser: Groups Length = 0: {}", o.toString());

                return null;
            }

        } catch (IOException | JSONException ex) {
            // I/O and parse errors from the request are swallowed here. The declared exceptions
            // can still come from the field reads below.
            logz.debug("web_ensureUser: loginName {} not found:", loginName, ex);
            return null;
        }

        User u = new User();
        u.setDisplayName(o.getString("Title"));
        u.setLoginName(o.getString("LoginName").substring(DOMAIN_USER_PREFIX.length()).toLowerCase()); // strip off i:0#.w| prefix and lowercase our loginName
        u.setPermanentLoginIdentifier(o.getJSONObject("UserId").getString("NameId"));
        u.setSPUser(o.getInt("Id"));
        // getDate is the response's Date header in milliseconds, or 0 when the header is absent,
        // which gives the epoch.
        u.setSynchronizedTimestamp(new Date(conn.getDate())); // in local time

        logz.debug("web_ensureUser: returning user SPUser: {} displayName: {} loginName: {}", u.getSPUser(), u.getDisplayName(), u.getLoginName());

        return u;
    }

    /**
     * Ensure a SharePoint user with the provided SharePoint ID exists and is
     * known, using the Web's siteusers collection.
     *
     * @param spUserId
     * @return a re-mapped User or null if unable to find the User
     * @throws IOException on any I/O error
     * @throws JSONException if the retrieved JSON body data could not be
     * properly parsed
     */
    private User web_ensureUser(int spUserId) throws IOException, JSONException {
        logz.debug("web_ensureUser: ensuring spUserId {}", spUserId);

        // Unlike the login name version, a failure reading SiteUserInfoList is not caught and
        // propagates. Only the follow-up lookup by name returns null on failure.
        URLConnection conn = connect("Web/SiteUserInfoList/GetItemById(" + spUserId + ")");

        JSONObject o = getBody(conn);

        // The Name field goes through the string lookup, which strips the prefix if present.
        return web_ensureUser(o.getString("Name"));
    }

    /**
     * Get a User found by their provided String loginName. This method is
     * functionally equivalent to the web_ensureUser(String) version except it
     * opens a new session
     *
     * @param loginName
     * @return A User found or null if the user could not be found
     */
    public User getUserByLoginName(String loginName) {
        try {
            // This always uses the base site. An unknown user or a failed lookup returns null
            // rather than throwing, because web_ensureUser(String) catches those errors.
            openSession(this.baseSiteFullUrl);
            return web_ensureUser(loginName);
        } catch (IOException | JSONException ex) {
            logz.error("getUserByLoginName: Unable to openSession with URL: {} or verify user loginName: {}", this.baseSiteFullUrl, loginName, ex);
            throw ServiceException.fatal(ex);
        } finally {
            closeSession();
        }
    }

    /**
     * Get a user found by their provided SharePoint ID. This method is
     * functionally equivalent to the web_ensureUser(int) version except it
     * opens a new session
     *
     * @param spUserId
     * @return A User found or null if the user could not be found
     */
    public User getUserBySPUserId(int spUserId) {
        try {
            openSession(this.baseSiteFullUrl);
            return web_ensureUser(spUserId);
        } catch (IOException | JSONException ex) {
            logz.error("getUserBySPUserId: Unable to openSession with URL: {} or verify user spUserId: {}", this.baseSiteFullUrl, spUserId, ex);
            throw ServiceException.fatal(ex);
        } finally {
            closeSession();
        }
    }

    /**
     * Add the folder with the specified serverRelativeUrl to the Web's Folders
     * collection.
     *
     * @param serverRelativeUrl of the folder to add
     * @throws IOException on any I/O error
     * @throws JSONException if the retrieved JSON body data could not be
     * properly parsed
     */
    private void web_folders_add(String serverRelativeUrl) throws IOException, JSONException {
        URLConnection conn = connect("Web/Folders/Add('" + serverRelativeUrl + "')");
        post(conn);
        ignoreBody(conn);
    }

    /**
     * Add the provided body file into a folder on the current SharePoint site.
     *
     * @param folderServerRelativeUrl relative to the current site
     * @param file to upload to the folder
     * @param asFileName name the file will be given
     * @throws IOException when a web service error has occurred
     * @throws JSONException when responses could not be parsed
     */
    private void web_folders_files_add(String folderServerRelativeUrl, File file, String asFileName) throws IOException, JSONException {
        URLConnection conn = connect("Web/GetFolderByServerRelativeUrl('" + folderServerRelativeUrl + "')/Files/Add(url='" + asFileName + "',overwrite=true)");
        post(conn, file);
        ignoreBody(conn);
    }

    /**
     * Build the permissions URL that identifies the specified folder.
     *
     * @param folderServerRelativeUrl to obtain a permissions URL for
     * @return a string
     */
    private static String getFolderPermissionsUrl(String folderServerRelativeUrl) {
        String permissionsUrl = "Web/GetFolderByServerRelativeUrl('" + folderServerRelativeUrl + "')/ListItemAllFields";
        return permissionsUrl;
    }

    /**
     * Break inheritance on a list or item with a given permissionsUrl (e.g. the
     * base permissions are initially inherited).
     *
     * @param permissionsUrl identifies the resource to adjust inheritance on
     * @throws IOException on any I/O error
     * @throws JSONException if the retrieved JSON body data could not be
     * properly parsed
     */
    private void permissions_breakRoleInheritance(String permissionsUrl) throws IOException, JSONException {
        // With copyroleassignments=false the parent's assignments are not copied, so the folder's
        // access comes from the AddRoleAssignment calls that follow. The folder must already
        // exist.
        URLConnection conn = connect(permissionsUrl + "/BreakRoleInheritance(copyroleassignments=false)");
        post(conn);
        ignoreBody(conn);
    }

    /**
     * Reset inheritance on a list or item with a given permissionsUrl ( e.g.
     * return to inherited base permissions)
     *
     * @param permissionsUrl identifies the resource to adjust inheritance on
     * @throws IOException on any I/O error
     * @throws JSONException if the retrieved JSON body data could not be
     * properly parsed
     */
    private void permissions_resetRoleInheritance(String permissionsUrl) throws IOException, JSONException, FileNotFoundException {
        // FileNotFoundException is declared because HttpURLConnection reports a 404 that way from
        // getInputStream in ignoreBody.
        URLConnection conn = connect(permissionsUrl + "/ResetRoleInheritance");
        post(conn);
        ignoreBody(conn);
    }

    /**
     * Add role assignments to the provided list (or folder) permissions URL for
     * each User found in the provided principals Collection. role is a role
     * defined in the root web. The resource should have broken inheritance with
     * the parent resource.
     *
     * @param permissionsUrl to update
     * @param roledefid role definition id to assign
     * @param principals users to add to the permissions
     * @throws IOException on any I/O error
     * @throws JSONException if the retrieved JSON body data could not be
     * properly parsed
     */
    private void permissions_addRoleAssignments(String permissionsUrl, int roledefid, Collection<User> principals) throws IOException, JSONException {
        // Each principal gets its own POST. If one fails, the assignments already added stay in
        // place, the rest are not attempted, and the exception reaches the public caller as a
        // ServiceException. Each principal's SPUser id is sent as principalid as it stands.
        for (User principal : principals) {
            logz.debug("permissions_addRoleAssignments: connect string: {}/RoleAssignments/AddRoleAssignment(principalid={},roledefid={})", permissionsUrl, principal.getSPUser(), roledefid);
            URLConnection conn = connect(permissionsUrl + "/RoleAssignments/AddRoleAssignment(principalid=" + principal.getSPUser() + ",roledefid=" + roledefid + ")");
            post(conn);
            ignoreBody(conn);
        }
    }

    /**
     * Add role assignments for groups to the provided list (or folder)
     * permissions URL for each group id found in the provided principals
     * Collection. role is a role defined in the root web. The resource should
     * have broken inheritance with the parent resource.
     *
     * @param permissionsUrl to update
     * @param roledefid role definition id to assign
     * @param principals group ids to add to the permissions
     * @throws IOException on any I/O error
     * @throws JSONException if the retrieved JSON body data could not be
     * properly parsed
     */
    private void permissions_addRoleAssignmentsForGroups(String permissionsUrl, int roledefid, Collection<Integer> principals) throws IOException, JSONException {
        // Site group ids go into principalid the same way user ids do.
        for (Integer principal : principals) {
            logz.debug("permissions_addRoleAssignmentsForGroups: connect string: {}/RoleAssignments/AddRoleAssignment(principalid={},roledefid={})", permissionsUrl, principal, roledefid);
            URLConnection conn = connect(permissionsUrl + "/RoleAssignments/AddRoleAssignment(principalid=" + principal + ",roledefid=" + roledefid + ")");
            post(conn);
            ignoreBody(conn);
        }
    }

    /**
     * Retrieve the Id of the role definition having the provided role name. A
     * site's roles are defined in the Root's Web but their Ids match with
     * Subsite Roles (Read, Contribute, etc). This id is useful for argument to
     * permissions_addRoleAssignments.
     *
     * @param name role name to obtain an identifier for
     * @return a role definition id for the provided name
     * @throws IOException on any I/O error
     * @throws JSONException if the retrieved JSON body data could not be
     * properly parsed
     */
    private int web_roleDefinitions_getByName_id(String name) throws JSONException, IOException {
        logz.debug("web_roleDefinitions_getByName_id: using name: {}", name);

        logz.debug("web_roleDefinitions_getByName_id: connect string: Web/RoleDefinitions/GetByName('{}')/Id", name);

        // Role names are looked up on the current session's site, so READ and CONTRIBUTE must
        // match definition names there exactly. The /Id request returns {"d":{"Id":n}}.
        URLConnection conn = connect("Web/RoleDefinitions/GetByName('" + name + "')/Id");
        return getBody(conn).getInt("Id");
    }

    /**
     * Build the URL of the root folder for this Study in the Document Library.
     * The Document Library's root folder URL is looked up once for each document
     * site and then reused.
     *
     * @return the Root Study Folder URL
     * @param study for creating Document Library resources for
     * @throws IOException on any I/O error
     * @throws JSONException if the retrieved JSON body data could not be
     * properly parsed
     */
    private String getStudyFolderRoot(Study study) throws IOException, JSONException {
        // The root folder URL of each document site is looked up on the first call for that site
        // and then kept for the bean's lifetime.
        String documentLibraryRootFolderUrl = documentLibraryRootFolderUrls.get(siteApiUrl);
        if (documentLibraryRootFolderUrl == null) {
            logz.debug("getStudyFolderRoot: using name: {}", documentLibraryName);

            logz.debug("getStudyFolderRoot: connect string: Web/Lists/GetByTitle('{}')/RootFolder/ServerRelativeUrl", documentLibraryName);

            URLConnection conn = connect("Web/Lists/GetByTitle('" + documentLibraryName + "')/RootFolder/ServerRelativeUrl");
            documentLibraryRootFolderUrl = getBody(conn).getString("ServerRelativeUrl");
            documentLibraryRootFolderUrls.put(siteApiUrl, documentLibraryRootFolderUrl);
        }

        logz.debug("getStudyFolderRoot: returning documentLibraryRootFolderUrl/assignedId: {}/{}", documentLibraryRootFolderUrl, study.getAssignedID());

        logz.debug("getStudyFolderRoot: connect string: {}", "Web/Lists/GetByTitle('{}')/RootFolder/ServerRelativeUrl", documentLibraryName);

        // Example: root "/sites/DocsA/Study Docs" with assigned ID "S-12" gives
        // "/sites/DocsA/Study Docs/S-12".
        return documentLibraryRootFolderUrl + "/" + study.getAssignedID();
    }

    /**
     * Determine the URL of the document site containing the provided study by
     * replacing the "{year}" token of the configured pattern with the study's
     * year.
     *
     * @param study for creating Document Library resources for
     * @return the Document Site URL
     */
    public String getDocumentSiteUrl(Study study) {
        // String.replace swaps every "{year}" occurrence. A pattern without the token gives the
        // same site for every study.
        return documentSiteFullUrlPattern.replace("{year}", study.getYear());
    }

    /**
     * Helper routine to addStudy and addStageToStudy. Creates the folder,
     * breaks its role inheritance and applies the reader, writer and reviewer
     * role assignments.
     *
     * @param targetFolder to create and set permissions on
     * @param readerRole role id to use for applying read permissions to
     * targetFolder
     * @param writerRole role id to use for applying write permissions to
     * targetFolder
     * @param reviewerRole role id to use for applying reviewer level
     * permissions to targetFolder
     * @param remappedReaders members to add to targetFolder with reader
     * permissions
     * @param remappedWriters members to add to targetFolder with writer
     * permissions
     * @param remappedReviewers (optional) members to add to targetFolder with
     * reviewer permissions (or empty constant)
     * @param reviewerGroups (optional) members to add to targetFolder with
     * reviewer permissions (or empty constant)
     * @throws IOException on any I/O error
     * @throws JSONException if the retrieved JSON body data could not be
     * properly parsed
     */
    private void addFolderAndPermissions(String targetFolder, int readerRole, int writerRole, int reviewerRole, Collection<User> remappedReaders, Collection<User> remappedWriters, Collection<User> remappedReviewers, Collection<Integer> reviewerGroups) throws IOException, JSONException {
        logz.debug("addFolderAndPermissions: Calling web_folders_add to create the folder: {}", targetFolder);
        // The folder is created before its permissions URL is used. Callers create the study
        // folder before the review and team subfolders that live under it.
        web_folders_add(targetFolder);
        String studyFolderPermissions = getFolderPermissionsUrl(targetFolder); // utility

        logz.debug("addFolderAndPermissions: Calling permissions_addRoleAssignments Breaking Inheritance and clearing permissions on: {}", studyFolderPermissions);
        permissions_breakRoleInheritance(studyFolderPermissions);

        // Add readers w/ reader role
        if (!remappedReaders.isEmpty()) {
            logz.debug("addFolderAndPermissions: Calling permissions_addRoleAssignments to add Readers with:  studyFolderPermissions: {} readerRole: {} remappedReaders: {}", studyFolderPermissions, readerRole, remappedReaders);
            permissions_addRoleAssignments(studyFolderPermissions, readerRole, remappedReaders);
        }

        // Add writers w/ writer role
        if (!remappedWriters.isEmpty()) {
            logz.debug("addFolderAndPermissions: Calling permissions_addRoleAssignments to add Writers with:  studyFolderPermissions: {} writerRole: {} remappedWriters: {}", studyFolderPermissions, writerRole, remappedWriters);
            permissions_addRoleAssignments(studyFolderPermissions, writerRole, remappedWriters);
        }

        // Add reviewers w/ reviewer role
        if (!remappedReviewers.isEmpty()) {
            logz.debug("addFolderAndPermissions: Calling permissions_addRoleAssignments to add Writers with:  studyFolderPermissions: {} writerRole: {} remappedReviewers: {}", studyFolderPermissions, reviewerRole, remappedReviewers);
            permissions_addRoleAssignments(studyFolderPermissions, reviewerRole, remappedReviewers);
        }

        // Add reviewerGroups w/ reviewer role
        if (reviewerGroups != null && !reviewerGroups.isEmpty()) {
            logz.debug("addFolderAndPermissions: Calling permissions_addRoleAssignmentsForGroups to add reviewerGroups with:  studyFolderPermissions: {} writerRole: {} reviewerGroups: {}", studyFolderPermissions, reviewerRole, reviewerGroups);
            permissions_addRoleAssignmentsForGroups(studyFolderPermissions, reviewerRole, reviewerGroups);
        }
    }

    /**
     * Helper routine to updateFolderPermissions. Resets and then breaks the
     * folder's role inheritance and applies the reader, writer and reviewer
     * role assignments again.
     *
     * @param targetFolder to set permissions on
     * @param readerRole role id to use for applying read permissions to
     * targetFolder
     * @param writerRole role id to use for applying write permissions to
     * targetFolder
     * @param reviewerRole role id to use for applying reviewer level
     * permissions to targetFolder
     * @param remappedReaders members to add to targetFolder with reader
     * permissions
     * @param remappedWriters members to add to targetFolder with writer
     * permissions
     * @param remappedReviewers (optional) members to add to targetFolder with
     * reviewer permissions (or empty constant)
     * @param reviewerGroups (optional) members to add to targetFolder with
     * reviewer permissions (or empty constant)
     * @throws IOException either the Open method failed or the jsonBody input
     * could not be sent to the server
     * @throws JSONException if the retrieved JSON body data could not be
     * properly parsed
     */
    private void updateFolderAndPermissions(String targetFolder, int readerRole, int writerRole, int reviewerRole, Collection<User> remappedReaders, Collection<User> remappedWriters, Collection<User> remappedReviewers, Collection<Integer> reviewerGroups) throws IOException, JSONException, FileNotFoundException {
        String studyFolderPermissions = getFolderPermissionsUrl(targetFolder);

        logz.debug("updateFolderAndPermissions: Calling permissions_resetRoleInheritance Breaking Inheritance and clearing permissions on: {}", studyFolderPermissions);
        // Reset comes before break so the folder drops its old unique assignments. Breaking again
        // with copyroleassignments=false then copies nothing, so the assignments added below
        // replace the previous set instead of adding to it.
        permissions_resetRoleInheritance(studyFolderPermissions);

        logz.debug("updateFolderAndPermissions: Calling permissions_breakRoleInheritance Breaking Inheritance and clearing permissions on: {}", studyFolderPermissions);
        permissions_breakRoleInheritance(studyFolderPermissions);

        // Add readers w/ reader role
        if (!remappedReaders.isEmpty()) {
            logz.debug("updateFolderAndPermissions: Calling permissions_addRoleAssignments to add Readers with:  studyFolderPermissions: {} readerRole: {} remappedReaders: {}", studyFolderPermissions, readerRole, remappedReaders);
            permissions_addRoleAssignments(studyFolderPermissions, readerRole, remappedReaders);
        }

        // Add writers w/ writer role
        if (!remappedWriters.isEmpty()) {
            logz.debug("updateFolderAndPermissions: Calling permissions_addRoleAssignments to add Writers with:  studyFolderPermissions: {} writerRole: {} remappedWriters: {}", studyFolderPermissions, writerRole, remappedWriters);
            permissions_addRoleAssignments(studyFolderPermissions, writerRole, remappedWriters);
        }

        // Add reviewers w/ reviewer role
        if (!remappedReviewers.isEmpty()) {
            logz.debug("updateFolderAndPermissions: Calling permissions_addRoleAssignments to add Reviewers with:  studyFolderPermissions: {} writerRole: {} remappedReviewers: {}", studyFolderPermissions, reviewerRole, remappedReviewers);
            permissions_addRoleAssignments(studyFolderPermissions, reviewerRole, remappedReviewers);
        }

        // Add reviewerGroups w/ reviewer role
        if (reviewerGroups != null && !reviewerGroups.isEmpty()) {
            logz.debug("updateFolderAndPermissions: Calling permissions_addRoleAssignmentsForGroups to add reviewerGroups with:  studyFolderPermissions: {} reviewerRole: {} remappedReviewers: {}", studyFolderPermissions, reviewerRole, reviewerGroups);
            permissions_addRoleAssignmentsForGroups(studyFolderPermissions, reviewerRole, reviewerGroups);
        }
    }

    /**
     * Add a new study or template folder(s) to the Document Library,
     * establishing permissions.
     *
     * @param study to add a new root study folder for
     * @return a collection of CWIT study members that have been added to
     * allowed roles within the folders
     */
    public Collection<User> addStudy(Study study) {
        try {
            logz.debug("addStudy: Creating Folders for study {}", study.getAssignedID());

            // Open the DocumentSite based on the Year Study was Created
            openSession(this.getDocumentSiteUrl(study));

            // Apply roleAssignments here using read members and write members
            Collection<User> remappedWriterMembers = getRemappedWriterMembers(study);
            Collection<User> remappedReaderMembers = getRemappedReaderMembers(study);

            // Manage "ALL" Members collection
            Collection<User> allUsers = new HashSet<>();

            // The collections are merged in a HashSet, so a user present in both appears once,
            // according to User's equals and hashCode.
            allUsers.addAll(remappedReaderMembers);
            allUsers.addAll(remappedWriterMembers);

            // Role ids are read from the document site opened above, which is the site the folders
            // belong to.
            int readRole = web_roleDefinitions_getByName_id(READ);
            int writeRole = web_roleDefinitions_getByName_id(CONTRIBUTE);

            String studyFolder = getStudyFolderRoot(study);
            String reviewFolder = studyFolder + "/" + reviewFolderName;
            String teamFolder = studyFolder + "/" + studyTeamFolderName;

            // Worked assignments from the role arguments. On the study folder, readers and writers
            // both get Read. The review folder gets no user assignments. On the team folder,
            // readers get Read and writers get Contribute. Reviewers and groups are not added at
            // this stage.
            addFolderAndPermissions(studyFolder, readRole, readRole, readRole, remappedReaderMembers, remappedWriterMembers, EMPTYUSERMEMBERS, EMPTYGROUPMEMBERS);
            addFolderAndPermissions(reviewFolder, readRole, writeRole, writeRole, EMPTYUSERMEMBERS, EMPTYUSERMEMBERS, EMPTYUSERMEMBERS, EMPTYGROUPMEMBERS);
            addFolderAndPermissions(teamFolder, readRole, writeRole, writeRole, remappedReaderMembers, remappedWriterMembers, EMPTYUSERMEMBERS, EMPTYGROUPMEMBERS);

            return allUsers;

        } catch (IOException | JSONException ex) {
            logz.error("addStudy: Unable to addStudy or set folder permissions for study: {}", study.getAssignedID(), ex);

            throw ServiceException.fatal(ex);
        } finally {
            closeSession();
        }
    }

    /**
     * Add a new study or template folder(s) to the Document Library,
     * establishing permissions.
     *
     * @param stage add a new study stage folder for
     * @return a set of CWIT study members that have been added (for future
     * usage: System Log)
     */
    public Collection<User> addStageToStudy(StudyStatus stage) {

        logz.debug("addStageToStudy: Creating Folders for study {} in stage {}",
                stage.getStudy().getAssignedID(), stage.getStageCounter());

        GetReviewersResults rr;
        Hashtable<Integer, User> baseReviewers;
        HashSet<Integer> baseReviewerGroups;

        try {
            // Reviewers come from the base site, where the application, facility and committee
            // lists live. That session is closed before the document site for the study's year is
            // opened, because only one session can be open at a time.
            openSession(this.baseSiteFullUrl);

            // first thing is to get the latest set of reviewers and compare to cache
            rr = this.getReviewers(stage.getStudy());
            baseReviewers = rr.reviewers;
            baseReviewerGroups = rr.reviewerGroups;

        } catch (IOException | JSONException ex) {
            logz.error("addStageToStudy: Unable to opensession or getReviewers due to exception", ex);
            throw ServiceException.fatal(ex);
        } finally {
            closeSession();
        }

        try {
            Study study = stage.getStudy();

            // NOW open the DocumentSite based on the Year Study was Created
            openSession(this.getDocumentSiteUrl(study));

            // Apply roleAssignments here using read members and write members
            Collection<User> remappedWriterMembers = getRemappedWriterMembers(study);
            Collection<User> remappedReaderMembers = getRemappedReaderMembers(study);
            Collection<User> remappedReviewers = getRemappedUsers(baseReviewers);

            // Manage "ALL" Members collection
            Collection<User> allUsers = new HashSet<>();

            allUsers.addAll(remappedReaderMembers);
            allUsers.addAll(remappedWriterMembers);
            allUsers.addAll(remappedReviewers);

            // check for the changed flag; if not changed we can return
            if (!rr.hasChanged) {
                // When getReviewers reports no change, no folder is created or touched, but the
                // full member set is still returned.
                return allUsers;
            }

            int readRole = web_roleDefinitions_getByName_id(READ);
            int writeRole = web_roleDefinitions_getByName_id(CONTRIBUTE);

            // user may have a different role in a future stage. That role will be different for a folder too.
            String studyFolder = getStudyFolderRoot(study);
            String reviewFolder = studyFolder + "/" + reviewFolderName;
            String teamFolder = studyFolder + "/" + studyTeamFolderName;

            // Worked assignments. The study folder gives everyone Read. The review folder gives
            // readers and writers Read, and gives reviewers and reviewer groups Contribute. The
            // team folder gives writers Contribute, and gives readers, reviewers and reviewer
            // groups Read.
            addFolderAndPermissions(studyFolder, readRole, readRole, readRole, remappedReaderMembers, remappedWriterMembers, remappedReviewers, baseReviewerGroups);
            addFolderAndPermissions(reviewFolder, readRole, readRole, writeRole, remappedReaderMembers, remappedWriterMembers, remappedReviewers, baseReviewerGroups);
            addFolderAndPermissions(teamFolder, readRole, writeRole, readRole, remappedReaderMembers, remappedWriterMembers, remappedReviewers, baseReviewerGroups);

            return allUsers;
        } catch (IOException | JSONException ex) {
            logz.error("addStageToStudy: Unable to addRoleAssignment due to exception", ex);

            throw ServiceException.fatal(ex);
        } finally {
            closeSession();
        }
    }

    /**
     * The folder permissions for this study-template folder are recalculated
     * based on the current state of the system.
     *
     * @param study
     * @return a collection of Users that have been applied (for future usage:
     * System Log)
     */
    public Collection<User> updateFolderPermissions(Study study) {
        String studyAssignedID = study.getAssignedID();
        // The document site is fixed from the study's year before the base-site session is opened.
        String studyDocumentSiteUrl = this.getDocumentSiteUrl(study);

        logz.debug("updateFolderPermissions: Updating folder permissions for study {}. Using baseSiteFullUrl: {}", studyAssignedID, baseSiteFullUrl);

        GetReviewersResults rr;
        Hashtable<Integer, User> baseReviewers;
        Collection<Integer> baseReviewerGroups;
        ReviewerCacheEntry previous = this.studyReviewerCache.get(study);

        // first get the latest set of reviewers so we can compare against the cache
        try {
            openSession(this.baseSiteFullUrl);
            rr = getReviewers(study);
            baseReviewers = rr.reviewers;
            baseReviewerGroups = rr.reviewerGroups;
        } catch (IOException | JSONException ex) {
            logz.error("updateFolderPermissions: Unable to open session or getReviewers due to exception", ex);
            throw ServiceException.fatal(ex);
        } finally {
            closeSession();
        }

        try {

            // open the DocumentSiteUrl FOR THE STUDY PASSED INTO THIS METHOD's session
            openSession(studyDocumentSiteUrl);

            logz.debug("updateFolderPermissions: study {} getDocumentSiteUrl: {}", studyAssignedID, studyDocumentSiteUrl);

            // find all the team members and remap their name to an SP_USER key
            Collection<User> remappedWriterMembers = getRemappedWriterMembers(study);
            Collection<User> remappedReaderMembers = getRemappedReaderMembers(study);
            Collection<User> remappedReviewers = getRemappedUsers(baseReviewers);

            // Manage "ALL" Members collection
            Collection<User> allUsers = new HashSet<>();

            allUsers.addAll(remappedReaderMembers);
            allUsers.addAll(remappedWriterMembers);
            allUsers.addAll(remappedReviewers);

            // if there are no changes in the reviewers then we can safely return
            logz.debug("updateFolderPermissions: rr.hasChanged: {} ", rr.hasChanged);

            // No folder is rewritten when the reviewer sets are unchanged. The returned users then
            // reflect the current members without any SharePoint writes.
            if (!rr.hasChanged) {
                return allUsers;
            }

            // The roleDefs don't change between updates. Get the role IDs for reader and writer
            int readRole = web_roleDefinitions_getByName_id(READ);
            int writeRole = web_roleDefinitions_getByName_id(CONTRIBUTE);

            // studyFolder, reviewerFolder and teamFolder should already exist from the addStudy or addStageToStudy method
            String studyFolder = getStudyFolderRoot(study);
            String reviewFolder = studyFolder + "/" + reviewFolderName;
            String teamFolder = studyFolder + "/" + studyTeamFolderName;

            /**
             * UPDATE ALL FOLDER ROLE ASSIGNMENTS (This method will wipe the old
             * role assignments and rebuild the role assignments from scratch)
             */
            updateFolderAndPermissions(studyFolder, readRole, writeRole, readRole, remappedReaderMembers, remappedWriterMembers, remappedReviewers, baseReviewerGroups);
            // Worked assignments after the rebuild. The study folder gives writers Contribute and
            // gives readers and reviewers Read. The review folder has no study team assignments
            // and gives reviewers and reviewer groups Contribute. The team folder gives writers
            // Contribute and gives readers and reviewers Read. All three folders must already
            // exist.
            updateFolderAndPermissions(reviewFolder, readRole, readRole, writeRole, EMPTYUSERMEMBERS, EMPTYUSERMEMBERS, remappedReviewers, baseReviewerGroups);
            updateFolderAndPermissions(teamFolder, readRole, writeRole, readRole, remappedReaderMembers, remappedWriterMembers, remappedReviewers, baseReviewerGroups);

            return allUsers;
        } catch (IOException | JSONException ex) {
            // The change was not applied: the entry from before is put back, so it is reported again
            this.studyReviewerCache.put(study, previous);
            logz.error("updateFolderPermissions: Unable to addRoleAssignment due to exception", ex);

            throw ServiceException.fatal(ex);
        } finally {
            closeSession();
        }
    }

    /**
     * Upload the specified file into the study team folder with a provided
     * asFileName
     *
     * @param study for obtaining the upload path
     * @param file to upload
     * @param asFileName name the file will have on the server
     * @return a URI that identifies the uploaded file
     */
    public URI uploadStudyTeamFile(Study study, File file, String asFileName) {
        try {
            String siteUrl = getDocumentSiteUrl(study);
            openSession(siteUrl);

            String studyFolder = getStudyFolderRoot(study);
            String formsFolder = studyFolder + "/" + studyTeamFolderName;

            // overwrite=true, so an existing file with the same name in the team folder is
            // replaced.
            web_folders_files_add(formsFolder, file, asFileName);

            logz.debug("uploadStudyTeamFile: with {}/{}/{}/{}/{}", siteUrl.replace(" ", "%20"), documentLibraryName.replace(" ", "%20"), study.getAssignedID().replace(" ", "%20"), studyTeamFolderName.replace(" ", "%20"), asFileName.replace(" ", "%20"));

            // The URI is built from the configured library name, and only spaces in the path part
            // are encoded. Any other character that URI rejects raises URISyntaxException after
            // the upload has already happened. Example: library "Study Docs", ID "S-12", folder
            // "Generated" and file "a b.pdf" give ".../Study%20Docs/S-12/Generated/a%20b.pdf".
            return new URI(siteUrl + "/" + (documentLibraryName + "/" + study.getAssignedID() + "/" + studyTeamFolderName + "/" + asFileName).replace(" ", "%20"));
        } catch (IOException | JSONException | URISyntaxException ex) {
            logz.error("uploadStudyTeamFile: Unable to upload file due to exception", ex);

            throw ServiceException.fatal(ex);
        } finally {
            closeSession();
        }
    }

    /**
     * Simple utility for building the folder name of a stage
     *
     * @param stage for obtaining the folder name
     * @return a string folder name
     */
    private static String getStageFolder(StudyStatus stage) {
        // Example: stage counter 3 gives "3".
        return String.valueOf(stage.getStageCounter());
    }

    /**
     * Simple utility for building the folder name of the previous stage
     *
     * @param stage for obtaining the folder name
     * @return a string folder name
     */
    private static String getPreviousStageFolder(StudyStatus stage) {
        // Example: counter 3 gives "2", and counter 1 gives "0".
        return String.valueOf(stage.getStageCounter() - 1);
    }

    /**
     * Generate a Collection of Users based on the Study Members that are either
     * Administrators or have been configured to have Writer privileges.
     *
     * @param study to obtain writer members from
     * @return set of remapped users
     * @throws IOException I/O connection error to SharePoint server
     * @throws JSONException If a server response could not be parsed
     */
    private Collection<User> getRemappedWriterMembers(Study study) throws IOException, JSONException {
        String userLoginName = null;
        String smRole = null;

        Collection<User> members = new HashSet<>();

        //  The Study Creator is added to the Writeable Users here
        try {
            // The creator of the first status in iteration order is always added as a writer. An
            // empty status collection makes next() throw NoSuchElementException, which the catch
            // below does not list, so it reaches the caller.
            StudyStatus initialStage = study.getStudyStatusCollection().iterator().next();
            User creator = web_ensureUser(initialStage.getCreatedBy().getLoginName());
            if (creator != null) {
                members.add(creator);
            }

            logz.debug("getRemappedWriterMembers: Adding {} to members", initialStage.getCreatedBy().getLoginName());

            // Writers and Administrators are added to the Writeable Users here
            for (Study_Members sm : study.getStudyMembersCollection()) {
                smRole = sm.getMemberRole();

                // Study administrator roles become writers regardless of their active, team and
                // write flags. Other members must be active team members with a User and write
                // permission.
                if ((sm.isActiveMember() && (sm.getUser() != null) && sm.isTeamMember() && sm.isWritePermissions())
                        || smRole.equals(StudyMemberRoles.IACUCSTUDYADMINISTRATOR.toString())
                        || smRole.equals(StudyMemberRoles.IRBSTUDYADMINISTRATOR.toString())
                        || smRole.equals(StudyMemberRoles.RDCSTUDYADMINISTRATOR.toString())
                        || smRole.equals(StudyMemberRoles.SRSSTUDYADMINISTRATOR.toString())
                        || smRole.equals(StudyMemberRoles.SC1STUDYADMINISTRATOR.toString())
                        || smRole.equals(StudyMemberRoles.SC2STUDYADMINISTRATOR.toString())
                        || smRole.equals(StudyMemberRoles.SC3STUDYADMINISTRATOR.toString())) {
                    // Members' own User entities are used unchanged. Role assignment reads their
                    // SPUser id, so that id must already be set.
                    User u = sm.getUser();
                    userLoginName = u.getLoginName();

                    logz.debug("getRemappedWriterMembers: Adding {} to members, hashcode: {}", userLoginName, u.hashCode());

                    if (members.add(u)) {
                        logz.debug("getRemappedWriterMembers: Added {} to members", userLoginName);
                    } else {
                        logz.debug("getRemappedWriterMembers: FAILED to add {} to members", userLoginName);
                    }
                }
            }

        } catch (UnsupportedOperationException | ClassCastException | NullPointerException | IllegalArgumentException | IllegalStateException ex) {
            // One exception ends the scan, and the members collected before it are still returned.
            // A member with a null role that fails the team-writer test raises
            // NullPointerException at the role comparison and lands here.
            logz.debug("getRemappedWriterMembers: EXCEPTION when adding {} to members", userLoginName, ex);
        }

        logz.debug("getRemappedWriterMembers: returning {} members", members.size());

        return members;
    }

    /**
     * Generate a Collection of Users based on the Study Members that are
     * active team members without Writer privileges. These Users are
     * configured to have Reader privileges only.
     *
     * @param study to obtain reader members from
     * @return a set of readable members that were applied
     * @throws IOException I/O connectionerror to SharePoint server
     * @throws JSONException when record responses could not be parsed
     */
    private Collection<User> getRemappedReaderMembers(Study study) throws IOException, JSONException {
        String userLoginName;
        Collection<User> members = new HashSet<>();

        for (Study_Members sm : study.getStudyMembersCollection()) {

            // This selects active team members with a User but without write permission. A study
            // administrator who also meets this test is in both the reader and writer sets and
            // receives both assignments.
            if (sm.isActiveMember() && (sm.getUser() != null) && sm.isTeamMember() && !sm.isWritePermissions()) {
                User u = sm.getUser();
                userLoginName = u.getLoginName();
                try {
                    logz.debug("getRemappedReaderMembers: Adding {} to members, hashcode: {}", userLoginName, u.hashCode());

                    if (members.add(u)) {
                        logz.debug("getRemappedReaderMembers: Added {} to members", userLoginName);
                    } else {
                        logz.debug("getRemappedReaderMembers: FAILED to add {} to members", userLoginName);
                    }
                } catch (UnsupportedOperationException | ClassCastException | NullPointerException | IllegalArgumentException | IllegalStateException ex) {
                    logz.debug("getRemappedReaderMembers: EXCEPTION when adding {} to members", userLoginName, ex);
                }
            }
        }

        logz.debug("getRemappedReaderMembers: returning {} members", members.size());

        return members;
    }

    private Integer web_lists_getByTitle_application_item_id(Study study) throws IOException, JSONException {
        // The assigned ID is matched as a quoted string against the Study_ID column, and only Id
        // is selected.
        URLConnection conn = connect("Web/Lists/GetByTitle('" + applicationListName + "')/Items?"
                + "$filter=Study_ID eq '" + study.getAssignedID() + "'&" // lookup by assignedID
                + "$select=Id");

        // the first match for the assignedID is taken
        JSONArray results = getBody(conn).getJSONArray("results");

        // No match gives null, which getReviewers treats as "no list item yet".
        if (results.length() == 0) {
            return null;
        }

        // With several matches, the first returned item is used.
        return results.getJSONObject(0).getInt("Id");
    }

    /**
     * Obtain site groups with users according to the provided spGroupIds
     * filter. spGroupIds uses the web service filter format like: (Id eq 38) or
     * (Id eq 42)
     *
     * @param spGroupIds String filter identifying multiples of groups
     * @return a JSONArray representing the group information
     * @throws IOException when a server communication error occurs
     * @throws JSONException when responses could not be parsed
     */
    private JSONArray web_siteGroups_id_users(String spGroupIds) throws IOException, JSONException {
        // The filter text is inserted as given. Spaces in it and in the $select list become %20 in
        // connect.
        URLConnection conn = connect("web/siteGroups?$filter=" + spGroupIds + "&$expand=Users&$select=Id, LoginName, Users/ID, Users/LoginName,Users/UserId,Users/Title");
        return getBody(conn).getJSONArray("results");
    }

    /**
     * Obtain the application with a given spListItem record Id.
     *
     * @param spListItem identifies the application list record to read
     * @return the web service "d" element wrapper
     * @throws IOException when a server communication error occurs
     * @throws JSONException when responses could not be parsed
     */
    private JSONObject web_lists_getByTitle_application_item(Integer spListItem) throws IOException, JSONException {
        URLConnection conn = connect("Web/Lists/GetByTitle('" + applicationListName + "')/Items(" + spListItem + ")");
        return getBody(conn);
    }

    /**
     * Obtain the facility with a given spListItem record Id.
     *
     * Will throw IOException and JSONException when a server communication error
     * occurs
     *
     * @param spListItem facility list record Id
     * @return the JSONObject identifying the retrieved facility
     */
    private JSONObject web_lists_getByTitle_facility_item(int spListItem) throws IOException, JSONException {
        URLConnection conn = connect("Web/Lists/GetByTitle('" + facilityListName + "')/Items(" + spListItem + ")");
        return getBody(conn);
    }

    /**
     * Obtain the committees of the facility with a given spListItem record Id.
     *
     * Will throw IOException and JSONException when a server communication error
     * occurs
     * @param spListItem facility list record Id
     * @return the JSONObject holding the retrieved committees
     */
    private JSONObject web_lists_getByTitle_committee_item(int spListItem) throws IOException, JSONException {
        // The facility id is compared as a quoted value against FacilitiesLookup/ID. Columns
        // outside this $select are absent from the results, and getGroupMembers treats absent
        // columns as empty, so every name in committeeListGroupColumnNames must be selected here.
        URLConnection conn = connect("Web/Lists/GetByTitle('" + committeeListName + "')/Items"
                + "?$filter="
                + "FacilitiesLookup/ID eq '" + spListItem + "' "
                + "&$select=Id,Title,CommitteesLookup/ID,CommitteesLookup/CommitteesName,Acronym,"
                + "FacilitiesLookup/ID, FacilitiesLookup/Title,AdministratorsId,"
                + "CommitteeCoordinatorsId,CommitteeMembersId,"
                + "Delegated/ID,Delegated/FacilityName,"
                + "Hidden"
                + "&$expand=FacilitiesLookup,CommitteesLookup,"
                + "Delegated");

        return getBody(conn);
    }

    /**
     * Obtain the authorized reviewers for a provided study. The returned
     * Hashtable associates SharePoint user ids with their Users.
     *
     * @param study identifies a study to obtain who is authorized to review
     * @return the authorized reviewers for the provided study, empty if the
     * study lacks an appropriate SPListItem
     * @throws IOException when a server communication error occurs
     * @throws JSONException when responses could not be parsed
     */
    public Hashtable<Integer, User> getReviewerLoginNames(Study study) throws IOException, JSONException {
        logz.debug("getReviewerLoginNames: will call getReviewers for study {}", study.getAssignedID());

        GetReviewersResults res;
        ReviewerCacheEntry previous = this.studyReviewerCache.get(study);

        try {
            // Errors here are rethrown as ServiceException, so this block never throws the
            // declared IOException or JSONException.
            openSession(this.baseSiteFullUrl);
            res = getReviewers(study);
        } catch (IOException | JSONException ex) {
            logz.error("getReviewerLoginNames: Unable to openSession or getReviewers for study {}", study.getAssignedID(), ex);
            throw ServiceException.fatal(ex);
        } finally {
            closeSession();
        }

        logz.debug("getReviewerLoginNames: res.hasChanged: {}", res.hasChanged);

        // The session above is closed first because updateFolderPermissions opens its own
        // sessions. It also runs getReviewers again, so the entry from before this call is put
        // back for it to see the change.
        if (res.hasChanged) {
            this.studyReviewerCache.put(study, previous);
            logz.debug("getReviewerLoginNames: Calling updateFolderPermissions with the study");
            updateFolderPermissions(study);
        }

        return res.reviewers;
    }

    /**
     * Get the login names of the study administrators of the provided study.
     *
     * @param study identifying the study administrators to lookup
     * @return the login names keyed by SharePoint user id, empty if the study
     * lacks an appropriate SPListItem
     *
     * @throws IOException when a server communication error occurs
     * @throws JSONException when responses could not be parsed
     */
    public Hashtable<Integer, String> getAdministratorLoginName(Study study) throws IOException, JSONException {
        logz.debug("getAdministratorLoginName: will call getReviewers for study {}", study.getAssignedID());

        GetReviewersResults res;
        ReviewerCacheEntry previous = this.studyReviewerCache.get(study);

        try {
            openSession(this.baseSiteFullUrl);
            res = getReviewers(study);
        } catch (IOException | JSONException ex) {
            logz.error("getAdministratorLoginName: Unable to open Session or getReviewers for study {}", study.getAssignedID(), ex);
            throw ServiceException.fatal(ex);
        } finally {
            closeSession();
        }

        logz.debug("getAdministratorLoginName: res.hasChanged: {}", res.hasChanged);

        // As in getReviewerLoginNames, the session is closed before updateFolderPermissions opens
        // its own, and the entry from before this call is put back for it.
        if (res.hasChanged) {
            this.studyReviewerCache.put(study, previous);
            logz.debug("getAdministratorLoginName: Calling updateFolderPermissions with the study");
            updateFolderPermissions(study);
        }

        // Keys are SharePoint user ids and values are login names. The table is empty when the
        // study has no application list item.
        return res.administrators;
    }

    /**
     * Private cache structure for study reviewers
     */
    private static class ReviewerCacheEntry {

        Hashtable<Integer, String> administrators;
        Hashtable<Integer, String> studyTeam;
        Hashtable<Integer, User> reviewers;
        HashSet<Integer> reviewerGroups;
        /**
         * Creation time in milliseconds. It is only logged and never compared.
         */
        long time;

        ReviewerCacheEntry(Hashtable<Integer, String> administrators, Hashtable<Integer, User> reviewers, HashSet<Integer> reviewerGroups, Hashtable<Integer, String> studyTeam, Date now) {
            this.administrators = administrators;
            this.reviewers = reviewers;
            this.reviewerGroups = reviewerGroups;
            this.studyTeam = studyTeam;
            this.time = now.getTime();
        }

        // toString is provided for logging
        @Override
        public String toString() {

            StringBuilder sb = new StringBuilder();
            sb.append("ReviewerCacheEntry:");

            Set<Integer> keys;
            int n = 0;

            keys = administrators.keySet();
            for (Integer key : keys) {
                sb.append(" administrator #").append(n).append(": ").append(key)
                        .append(" ").append(administrators.get(key)).append(" ");
            }

            n = 0;
            keys = reviewers.keySet();
            for (Integer key : keys) {
                sb.append(" reviewer #").append(n).append(": ").append(key).append(" ").append(reviewers.get(key)).append(" ");
            }

            n = 0;
            for (Integer rg : reviewerGroups) {
                sb.append(" reviewerGroup #").append(n).append(": ").append(rg).append(" ").append(this.reviewerGroups).append(" ");
            }

            n = 0;
            keys = studyTeam.keySet();
            for (Integer key : keys) {
                sb.append(" studyTeam #").append(n).append(": ").append(key).append(" ").append(studyTeam.get(key)).append(" ");
            }

            sb.append(" time: ").append(time).append(" ");

            return sb.toString();
        }
    }

    /**
     * Caches the reviewers that are currently on studies. This is used to
     * determine which studies need to have their folder permissions adjusted.
     */
    private final WeakHashMap<Study, ReviewerCacheEntry> studyReviewerCache = new WeakHashMap<>();

    /**
     * An inner class is provided to house the results of getReviewers.
     * The results include SharePoint group ids so that permissions can be
     * properly applied
     */
    private class GetReviewersResults {

        Hashtable<Integer, String> administrators;
        Hashtable<Integer, User> reviewers;
        HashSet<Integer> reviewerGroups;
        Hashtable<Integer, String> studyTeam;
        /**
         * hasChanged is the only signal callers use to decide whether folder permissions are
         * rewritten.
         */
        boolean hasChanged;

        GetReviewersResults(Hashtable<Integer, String> administrators, Hashtable<Integer, User> reviewers, HashSet<Integer> reviewerGroups, Hashtable<Integer, String> studyTeam, boolean hasChanged) {
            this.administrators = administrators;
            this.reviewers = reviewers;
            this.reviewerGroups = reviewerGroups;
            this.studyTeam = studyTeam;
            this.hasChanged = hasChanged;
        }

        // toString is provided for logging
        @Override
        public String toString() {

            StringBuilder sb = new StringBuilder();
            sb.append("ReviewerCacheEntry:");

            Set<Integer> keys;
            int n = 0;

            keys = administrators.keySet();
            for (Integer key : keys) {
                sb.append(" administrator #").append(n).append(": ")
                        .append(key).append(" ").append(administrators.get(key)).append(" ");
            }

            n = 0;
            keys = reviewers.keySet();
            for (Integer key : keys) {
                sb.append(" reviewer #").append(n).append(": ")
                        .append(key).append(" ").append(reviewers.get(key)).append(" ");
            }

            n = 0;
            for (Integer rg : reviewerGroups) {
                sb.append(" reviewerGroup #").append(n).append(": ").append(rg).append(" ").append(this.reviewerGroups).append(" ");
            }

            n = 0;
            keys = studyTeam.keySet();
            for (Integer key : keys) {
                sb.append(" studyTeam #").append(n).append(": ").append(key).append(" ").append(studyTeam.get(key)).append(" ");
            }

            sb.append(" hasChanged: ").append(hasChanged).append(" ");

            return sb.toString();
        }
    }

    /**
     * Obtain a set of reviewers for a given study in the current stage on the
     * main study list.
     *
     * Examine reviewers that should be attached to a particular study. These
     * are determined by examining the study's current study members for their
     * roles. Roles ending in "Reviewer" or the local site investigator role
     * are taken as the study's primary reviewers. Next the study's application
     * list item is used to add the committee group members of its facility.
     * Roles that end in "Study Administrator" are collected as administrators,
     * and PI and MP roles as the study team.
     *
     * The sets are returned as a group to determine if any changes have
     * occurred amongst reviewers. A cache is maintained per study for this
     * purpose.
     *
     * @param study for identifying the reviewer members of
     * @return set of active reviewer members
     *
     * @throws java.io.IOException when a communication error has occurred
     * @throws JSONException when a JSON object could not be retrieved
     */
    private GetReviewersResults getReviewers(Study study) throws IOException, JSONException {
        String studyAssignedID = study.getAssignedID();
        logz.debug("getReviewers: for study {}", studyAssignedID);

        // One timestamp serves both the cache entry and the Study's synchronized time.
        Date now = new Date();
        int latestStageCounter = 0;
        String applicationSiteType = null;
        Hashtable<Integer, String> administrators = new Hashtable<>();
        Hashtable<Integer, User> reviewers = new Hashtable<>();
        Hashtable<Integer, String> studyTeam = new Hashtable<>();
        HashSet<Integer> reviewerGroups = new HashSet<>();

        // locate the latestStage Counter that we'll use to determine if we need
        // to get reviewer lists from application-facility-committee
        for (StudyStatus ss : study.getStudyStatusCollection()) {
            // This keeps the counter of whichever status the collection yields last, so the
            // collection's iteration order decides which stage counts as latest. An empty
            // collection leaves the counter at 0.
            latestStageCounter = ss.getStageCounter();
        }

        // studyReviewerCache is a WeakHashMap keyed by Study. An entry lasts only while that Study
        // object is strongly reachable elsewhere, and lookups use Study's equals and hashCode. A
        // missing entry makes every non-empty set count as a change below. The map is not
        // synchronised and relies on the bean's serialised calls.
        ReviewerCacheEntry cacheEntry = this.studyReviewerCache.get(study);

        // SPListItem is resolved once and stored on the Study. If the application list has no item
        // for the assigned ID yet, empty sets with hasChanged=false are returned and the cache is
        // left untouched, so the next call tries the lookup again.
        if (study.getSPListItem() == null) {
            study.setSPListItem(web_lists_getByTitle_application_item_id(study));

            // still no SPListItem available? so, nothing to do this time around
            if (study.getSPListItem() == null) {
                return new GetReviewersResults(new Hashtable<>(), new Hashtable<>(), new HashSet<>(), new Hashtable<>(), false);
            }

            // The timestamp is set only when the list item id has just been found, not on every
            // refresh.
            study.setSynchronizedTimestamp(now);
        }

        JSONObject application = web_lists_getByTitle_application_item(study.getSPListItem());

        // current study reviewers
        Collection<Study_Members> smc = study.getStudyMembersCollection();

        // Roles are tested in this order. Roles ending in "Study Administrator" become
        // administrators and are never treated as reviewers. Next come roles ending in "Reviewer"
        // or the local site investigator role, then roles mapped to PI or MP (not the creator's
        // implicit "Author" role, which maps to no type). A member matching
        // any branch must have a User with an SPUser id, because that id is the key. Members
        // matching none are ignored.
        for (Study_Members sm : smc) {
            final String smRole = sm.getMemberRole();

            if (smRole.endsWith(StudyMemberRoles.STUDYADMINISTRATOR)) {
                administrators.put(sm.getUser().getSPUser(), sm.getUser().getLoginName());
            } else if (smRole.endsWith("Reviewer") || smRole.endsWith(StudyMemberRoles.LOCALSITEINVESTIGATOR.toString())) {
                reviewers.put(sm.getUser().getSPUser(), sm.getUser());
            } else if (StudyMemberRoles.PIORCOPIROLE.equals(StudyMemberRoles.getRoleTypeMapEntry(smRole))
                    || StudyMemberRoles.MANAGEPERSONNELROLE.equals(StudyMemberRoles.getRoleTypeMapEntry(smRole))) {
                studyTeam.put(sm.getUser().getSPUser(), sm.getUser().getLoginName());
            }
        }

        // If there have been any prescreens then we'll need to find reviewers.
        if (latestStageCounter > 1 && !application.isNull(this.applicationListFacilitiesLookupColumnName)) {
            // Committee group reviewers are added only after the first stage (counter above 1),
            // and only when the application names a facility. Example: a study with statuses 1 and
            // 2 whose application names facility 7 gets facility 7's committee groups; a study
            // still at stage 1 gets only its member reviewers.
            applicationSiteType = application.getString(this.applicationSiteTypeColumnName);
            int applicationFacilityId = application.getInt(this.applicationListFacilitiesLookupColumnName);

            // grab group members here to include with the other reviewers
            getGroupMembers(application, applicationFacilityId, reviewers, reviewerGroups);

            if (applicationSiteType != null && applicationSiteType.equals("Central")) {
                // A "Central" site type also pulls the committee groups of the configured central
                // IRB facility into the same sets. The comparison is case-sensitive.
                getGroupMembers(application, this.facilityCentralIRBItemId, reviewers, reviewerGroups);
            }
        }

        // the reviewers, administrators, or groups sets may be empty, but a new cache entry will be created
        // AND if different a change in permissions will take place
        logz.debug("getReviewers: Creating a new ReviewerCacheEntry to compare with the existing cache: "
                + "\nNEW ADMINISTRATORS: {} REVIEWERS: {} REVIEWERGROUPS: {} STUDYTEAM: {} NOW: {} ",
                administrators, reviewers.toString(), reviewerGroups.toString(), studyTeam.toString(), now.toString());

        if (cacheEntry != null) {
            logz.debug("getReviewers: OLD ReviewerCacheEntry: "
                    + "\nCACHE ADMINISTRATORS: {} REVIEWERS: {} REVIEWERGROUPS: {} STUDYTEAM: {} NOW: {}",
                    cacheEntry.administrators.toString(), cacheEntry.reviewers.toString(), cacheEntry.reviewerGroups.toString(), cacheEntry.studyTeam, cacheEntry.time);
        }

        // The new entry holds the same table objects that are returned to the caller, so a caller
        // that modifies a returned table also modifies the cached entry.
        ReviewerCacheEntry newCacheEntry = new ReviewerCacheEntry(administrators, reviewers, reviewerGroups, studyTeam, now);

        // changed flag set will tell calling method to update folder permissions for this study
        boolean administratorsChanged = false;
        boolean reviewersChanged = false;
        boolean studyTeamChanged = false;
        boolean reviewerGroupsChanged = false;

        // Without a previous entry, a set counts as changed only when it is non-empty. A study
        // whose four sets are all empty reports no change even the first time it is seen.
        if (cacheEntry == null) {
            logz.debug("getReviewers: CacheEntry is NULL");

            administratorsChanged = !administrators.isEmpty();
            reviewersChanged = !reviewers.isEmpty();
            reviewerGroupsChanged = !reviewerGroups.isEmpty();
            studyTeamChanged = !studyTeam.isEmpty();
        } else {
            // For each set, the four-branch test reduces to "changed unless equal": two empty
            // tables are equal, and an empty table never equals a non-empty one. Equality is
            // Hashtable or HashSet equals, so for reviewers the User values are compared with
            // User.equals as well as their ids.
            logz.debug("getReviewers: CacheEntry is NOT NULL");

            // If both Current and new values are empty then no change is needed
            if (cacheEntry.administrators.isEmpty() && administrators.isEmpty()) {
                administratorsChanged = false;
            } // If cached was empty and current is not then CHANGE is TRUE
            else if (cacheEntry.administrators.isEmpty() && !administrators.isEmpty()) {
                administratorsChanged = true;
            } // If cache had values and current is empty then CHANGE is TRUE
            else if (!cacheEntry.administrators.isEmpty() && administrators.isEmpty()) {
                administratorsChanged = true;
            } // If cache has values and current has values then compare between Current and new
            else if (!cacheEntry.administrators.isEmpty() && !administrators.isEmpty()) {
                // There are values in the cache and new administrators has some values. So, are they the same?
                if (!administrators.equals(cacheEntry.administrators)) {
                    administratorsChanged = true;
                }
            }

            // If both Current and new values are empty then no change is needed
            if (cacheEntry.reviewers.isEmpty() && reviewers.isEmpty()) {
                reviewersChanged = false;
            } // If cached was empty and current is not then CHANGE is TRUE
            else if (cacheEntry.reviewers.isEmpty() && !reviewers.isEmpty()) {
                reviewersChanged = true;
            } // If cache had values and current is empty then CHANGE is TRUE
            else if (!cacheEntry.reviewers.isEmpty() && reviewers.isEmpty()) {
                reviewersChanged = true;
            } // If cache has values and current has values then compare between Current and new
            else if (!cacheEntry.reviewers.isEmpty() && !reviewers.isEmpty()) {
                // There are values in the cache and new reviewers has some values. So, are they the same?
                if (!reviewers.equals(cacheEntry.reviewers)) {
                    reviewersChanged = true;
                }
            }

            // If both Current and new values are empty then no change is needed
            if (cacheEntry.reviewerGroups.isEmpty() && reviewerGroups.isEmpty()) {
                reviewerGroupsChanged = false;
            } // If cached was empty and current is not then CHANGE is TRUE
            else if (cacheEntry.reviewerGroups.isEmpty() && !reviewerGroups.isEmpty()) {
                reviewerGroupsChanged = true;
            } // If cache had values and current is empty then CHANGE is TRUE
            else if (!cacheEntry.reviewerGroups.isEmpty() && reviewerGroups.isEmpty()) {
                reviewerGroupsChanged = true;
            } // If cache has values and current has values then compare between Current and new
            else if (!cacheEntry.reviewerGroups.isEmpty() && !reviewerGroups.isEmpty()) {
                // There are values in the cache and new reviewerGroups has some values. So, are they the same?
                if (!reviewerGroups.equals(cacheEntry.reviewerGroups)) {
                    reviewerGroupsChanged = true;
                }
            }

            // If both Current and new values are empty then no change is needed
            if (cacheEntry.studyTeam.isEmpty() && studyTeam.isEmpty()) {
                studyTeamChanged = false;
            } // If cached was empty and current is not then CHANGE is TRUE
            else if (cacheEntry.studyTeam.isEmpty() && !studyTeam.isEmpty()) {
                studyTeamChanged = true;
            } // If cache had values and current is empty then CHANGE is TRUE
            else if (!cacheEntry.studyTeam.isEmpty() && studyTeam.isEmpty()) {
                studyTeamChanged = true;
            } // If cache has values and current has values then compare between Current and new
            else if (!cacheEntry.studyTeam.isEmpty() && !studyTeam.isEmpty()) {
                // There are values in the cache and new studyTeam has some values. So, are they the same?
                if (!studyTeam.equals(cacheEntry.studyTeam)) {
                    studyTeamChanged = true;
                }
            }
        }

        // The cache is replaced on both branches, so a change is reported only once. A later call
        // that sees the same data returns hasChanged=false, which means callers must act on
        // hasChanged from the call that saw the change.
        if (administratorsChanged == false && reviewersChanged == false && reviewerGroupsChanged == false && studyTeamChanged == false) {
            this.studyReviewerCache.put(study, newCacheEntry);

            logz.debug("getReviewers: No changes to administrators: {}, reviewers {}, groups {}, or studyTeam {}.",
                    administratorsChanged, reviewersChanged, reviewerGroupsChanged, studyTeamChanged);

            return new GetReviewersResults(administrators, reviewers, reviewerGroups, studyTeam, false);
        } else {
            this.studyReviewerCache.put(study, newCacheEntry);

            logz.debug("getReviewers: Changes to administrators: {}, reviewers {}, groups {}, or studyTeam {}.",
                    administratorsChanged, reviewersChanged, reviewerGroupsChanged, studyTeamChanged);

            return new GetReviewersResults(administrators, reviewers, reviewerGroups, studyTeam, true);
        }
    }

    /**
     * Obtain group members using the provided Facility from the Application
     * configuration.
     *
     *
     * Will throw IOException and JSONException when a server communication error
     * occurs
     *
     * @param application application item obtained from the application list
     * @param facilityId for which facility to retrieve group members
     * @param reviewers hashtable for adding members to
     * @param reviewerGroups hashset for adding groups to
     * @throws java.io.IOException I/O connection error to SharePoint server
     * @throws JSONException when a JSON object could not be retrieved
     */
    private void getGroupMembers(JSONObject application, int facilityId, Hashtable<Integer, User> reviewers, HashSet<Integer> reviewerGroups) throws IOException, JSONException {
        // OR conditions for retrieving reviews given a particular facility that has
        // specific committees:
        // (Id eq 1) or (Id eq 2) or ....
        StringBuffer groupFilter = new StringBuffer("");

        // ReviewRequired must be present on the application item. A missing key raises
        // JSONException and aborts the whole reviewer lookup.
        String reviewRequired = application.getString("ReviewRequired");

        // Get the facility so its title can be logged
        JSONObject facility = web_lists_getByTitle_facility_item(facilityId);

        // The committee list is queried with the facility id itself. The facility item is fetched
        // only for its title in the log below.
        JSONObject committee = web_lists_getByTitle_committee_item(facilityId);
        JSONArray committeeResults = committee.getJSONArray("results");

        // Loop over multiple committees in the facility
        for (int j = 0, crl = committeeResults.length(); j < crl; j++) {

            // pull the committee name from the committee result set
            JSONObject committeeItem = committeeResults.getJSONObject(j);
            String committeeTitle = committeeItem.getString("Title");

            // This is a substring match: a committee is included when its title appears anywhere
            // in ReviewRequired. Example: ReviewRequired "IRB;RDC" includes committees titled
            // "IRB" and "RDC", and would also include one titled "RD".
            if (reviewRequired.contains(committeeTitle)) {
                // get the facility name from the facility details
                logz.debug("getGroupMembers: facilityId: {} facility: {} Committee: {}", facilityId, facility.getString("Title"), committeeTitle);

                // Search for all possible group columns in the current committee and if any column contains
                // a groupId, then add the Id to the reviewerGroups HashSet and to the filter, preceded by " or "
                // since we are searching for ANY Group member to be a reviewer
                // This groupId will be used to search the Groups list for other group members.
                for (String groupColumn : this.committeeListGroupColumnNames) {
                    // A configured group column may be null on a committee, and only positive ids
                    // are used. Example: columns holding 38 and 42 build "(Id eq 38) or (Id eq
                    // 42)".
                    if (!committeeItem.isNull(groupColumn)) {
                        int groupColumnId = committeeItem.getInt(groupColumn);

                        // Does this group Id have a valid ID?
                        if (groupColumnId > 0) {
                            // Ids are recorded as reviewer groups here before the site group query
                            // returns them. The groups returned below are added again, and the
                            // HashSet ignores the repeats.
                            reviewerGroups.add(groupColumnId);

                            logz.debug("getGroupMembers: {} group added to reviewerGroups", committeeItem.getInt(groupColumn));

                            String filter = "(Id eq " + groupColumnId + ")";

                            if (groupFilter.length() == 0) {
                                groupFilter.append(filter);
                            } else {
                                groupFilter.append(" or " + filter);
                            }
                        }
                    }
                }
            }
        }

        // With no matching committee or no positive group id, the filter is empty and no group is
        // queried.
        JSONArray groupsAndUsers = groupFilter.length() == 0 ? new JSONArray() : web_siteGroups_id_users(groupFilter.toString());

        logz.debug("getGroupMembers: adding users to reviewers from groups: {}", groupFilter);

        // groups loop will retrieve sets of users to add to reviewers
        for (int g = 0; g < groupsAndUsers.length(); g++) {
            logz.debug("getGroupMembers: userRecord: {} ", groupsAndUsers.getJSONObject(g).toString().replace("\\", ""));

            int groupId = groupsAndUsers.getJSONObject(g).getInt("Id");
            String groupName = groupsAndUsers.getJSONObject(g).getString("LoginName");
            reviewerGroups.add(groupId);

            JSONArray users = groupsAndUsers.getJSONObject(g).getJSONObject("Users").getJSONArray("results");

            // A user found in several groups, or already present as a member reviewer, is keyed by
            // the same SharePoint id. The record from the group read last replaces the earlier
            // one.
            for (int u = 0; u < users.length(); u++) {
                User user = new User();
                int spUserId = users.getJSONObject(u).getInt("Id");

                user.setSPUser(spUserId);
                user.setPermanentLoginIdentifier(users.getJSONObject(u).getJSONObject("UserId").getString("NameId"));
                user.setDisplayName(users.getJSONObject(u).getString("Title"));

                String name = users.getJSONObject(u).getString("LoginName");

                // Group user login names have the claims prefix stripped here but are not
                // lowercased, unlike the names set by web_ensureUser.
                if (name.startsWith(DOMAIN_USER_PREFIX)) {
                    name = name.substring(DOMAIN_USER_PREFIX.length());
                }
                user.setLoginName(name);

                // puts should not fail, since the keys are unique from the groups query
                reviewers.put(spUserId, user);

                logz.debug("getGroupMembers: adding user from groupId: {} groupName: {} spUserId: {} name: {} keys: {}", groupId, groupName, spUserId, name, reviewers.keySet().toString());
            }
        }
    }

    /**
     * Collect the Users of the provided table into a collection.
     *
     * @param users
     * @return a collection of the non-null users
     * @throws IOException on any I/O error
     * @throws JSONException if the retrieved JSON body data could not be
     * properly parsed
     */
    private Collection<User> getRemappedUsers(Hashtable<Integer, User> users) throws IOException, JSONException {
        // Order follows the Hashtable's key enumeration, which is unspecified. No SharePoint call
        // is made; the stored Users are returned.
        Collection<User> remapped = new ArrayList<>(users.size()); // approximation

        Enumeration<Integer> enumeration = users.keys();

        while (enumeration.hasMoreElements()) {
            int spUser = enumeration.nextElement();
            User user = users.get(spUser);
            String userLoginName = user.getLoginName();

            logz.debug("getRemappedUsers: Calling EnsureUser with User's spUserId: {} userLoginName: {}", spUser, userLoginName);

            if (user != null) {
                remapped.add(user);
            }

            logz.debug("getRemappedUsers: Users spUserId: {} userLoginName: {} added.", spUser, userLoginName);
        }

        return remapped;
    }

    /**
     * Determine if the provided user is know to be an authorized reviewer of
     * the provided study.
     *
     * @param user to compare to authorized reviewers
     * @param study to get the reviewers for
     * @return true if the user is known to be an authorized reviewer
     */
    public boolean isAuthorizedAsReviewer(User user, Study study) {
        logz.debug("isAuthorizedAsReviewer: will call getReviewers for study {}", study.getAssignedID());
        ReviewerCacheEntry rce = this.studyReviewerCache.get(study);
        if (rce != null) {
            // A cached entry answers without contacting SharePoint, so the result reflects the
            // last getReviewers run for this study. Membership is checked by SharePoint user id
            // only.
            if (rce.reviewers.get(user.getSPUser()) != null) {
                logz.debug("isAuthorizedAsReviewer: user found");
                return true;
            } else {
                logz.debug("isAuthorizedAsReviewer: user NOT found");
                return false;
            }
        } else {
            updateFolderPermissions(study); // updates the cache unless the study has no SPListItem
            rce = this.studyReviewerCache.get(study);
            // The cache can still lack an entry here when the study has no application list item,
            // and that case is answered as not authorised.
            if (rce != null && rce.reviewers.get(user.getSPUser()) != null) {
                logz.debug("isAuthorizedAsReviewer: user found");
                return true;
            } else {
                logz.debug("isAuthorizedAsReviewer: user NOT found");
                return false;
            }
        }
    }

}
