/*
 * Stores uploaded spreadsheets under fixed subfolders of one upload root, returns each subfolder
 * as a zip that then removes the files it packed, and issues study IDs that no stored study
 * already carries. The three upload endpoints differ only in the subfolder they pass to
 * fileUpload. fileUpload requires exactly one attachment, creates missing folders, checks the file
 * name and extension, and writes the file under a timestamp prefix. Each download endpoint lists
 * its folder with a local FileListGen, writes the files into a fixed zip path, deletes the listed
 * sources and answers with the zip bytes. The ID generator checks each candidate with the named
 * query Study.findByAssignedID.
 */
package gov.va.rams.service;

import gov.va.rams.entities.Study;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.ejb.Singleton;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.FilenameUtils;
import org.apache.cxf.jaxrs.ext.multipart.Attachment;
import org.apache.cxf.jaxrs.ext.multipart.Multipart;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST resource under "fascade" for spreadsheet uploads, zip downloads and study ID generation. As
 * an EJB singleton with the default container-managed write lock, calls run one at a time, so the
 * fixed zip paths below are not written by two requests at once. A download answers with the zip's
 * bytes as read within its call, since the response is sent after the lock is released.
 */
@Singleton
@Path("fascade")
public class MockServiceREST extends Authenticated {
    //Logger
    static final Logger logz = LoggerFactory.getLogger(MockServiceREST.class);
    /**
     * Every upload and download path starts from this root. Appending a location such as "/ssis"
     * yields a doubled slash, which java.io.File and Paths collapse when they build the path.
     */
    private static final String STATIC_FILE_LOCATION = "/usr/tomcat/uploads/";
    /**
     * Only studyIDGen uses this, to look up existing studies by assigned ID.
     */
    @PersistenceContext(unitName = "RAMSPU")
    private EntityManager em;
    /**
     * Close a file and log any IOException thrown
     *
     * @param c The file to close
     */
    public static void safeClose(Closeable c) {
        // A null argument closes nothing. An IOException from close is logged and swallowed, so a
        // close in a finally block never replaces the exception already in flight.
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                logz.debug("Unable to close", e);
            }
        }
    }
    /**
     * Scans the array linearly with case-sensitive equals. An empty array returns false, and "XLS"
     * does not match "xls".
     */
    public static boolean stringContainsStringFromList( String inputString, String[] stringList ) {

        for (int i = 0; i < stringList.length; i++ ) {
                if (inputString.equals(stringList[i])) {
                return true;
            }
        }
        return false; 
    }
    public static boolean isGoodFileName(String s) {
        // The name must be one or more allowed characters, exactly one dot, then one or more
        // allowed characters. The dot is not in the class, so "report.xlsx" passes while
        // "report.v2.xlsx", ".xlsx" and "report." fail.
        return s.matches("^[A-Za-z0-9_+ $!@-]+\\.[A-Za-z0-9_+ $!@-]+$");
    }
    private Response fileUpload(List<Attachment> attachments, String location) throws IOException, ServiceException{
        // The pattern puts year, month, day, the 12-hour "hh" hour, minute and second in one
        // dash-joined prefix. That prefix separates repeated uploads of the same name that arrive
        // in different seconds.
        SimpleDateFormat formatter = new SimpleDateFormat("yyy-MM-dd-hh-mm-ss");
        
        // Both an empty list and more than one attachment answer 406 before anything touches the
        // disk.
        if (attachments.isEmpty() || attachments.size() == 0) {
            logz.debug("No attachments to upload");
            return Response.status(Response.Status.NOT_ACCEPTABLE).build();
        }
        if (attachments.size() > 1) {
            logz.debug("Too many attachments to upload - only expected 1");
            return Response.status(Response.Status.NOT_ACCEPTABLE).build();
        }
        // mkdirs creates every missing level, so "/ssis/ot2/citi" needs no earlier upload.
        File rootDir = new File(STATIC_FILE_LOCATION);
        File ssisDir = new File(STATIC_FILE_LOCATION + location);
        boolean rootDirMake = false;
        boolean ssisDirMake = false;
        // mkdir and mkdirs report failure by returning false rather than throwing. A folder that
        // could not be made therefore shows only as a missing debug line, and the later Files.copy
        // fails.
        if (!rootDir.exists()) {
            try {
                rootDirMake = rootDir.mkdir();
                ssisDirMake = ssisDir.mkdirs();
            } catch(SecurityException se) {
                logz.debug("Unable to create " + STATIC_FILE_LOCATION + ", security exception");
            }
            if (rootDirMake) {
                logz.debug("root for " + location + " dir created");
            }
            if (ssisDirMake) {
                logz.debug(location+" dir created");
            }
        } else if (!ssisDir.exists()) {
            ssisDirMake = false;
            try {
                // Handles the case where the root exists but this location does not; mkdirs also
                // creates intermediate levels such as "ot2".
                ssisDirMake = ssisDir.mkdirs();
            }  catch(SecurityException se) {
                logz.debug("Unable to create " + STATIC_FILE_LOCATION + location + ", security exception");
            }
            if (ssisDirMake) {
                logz.debug(location+" dir created");
            }
        }
        for (Attachment attachment : attachments) {
            // FilenameUtils.getName drops any directory part of the client-sent name, with either
            // separator. For example, "../x/grades.xlsx" becomes "grades.xlsx" before it is
            // checked.
            String filename = FilenameUtils.getName(attachment.getContentDisposition().getParameter("filename"));
            String fileExt = FilenameUtils.getExtension(filename);
            // Either rejection throws forbidden. Only one attachment is allowed, so nothing has
            // been written yet when this happens.
            if (!isGoodFileName(filename)) {
                logz.debug("Invalid FileName: "+filename);
                throw ServiceException.forbidden();
            }
            if (!fileExt.equalsIgnoreCase("XLS") && !fileExt.equalsIgnoreCase("XLSX")) {
                logz.debug("Invalid FileExt: "+fileExt);
                throw ServiceException.forbidden();
            }   
            Date today_filename = Calendar.getInstance().getTime();        
            String date_filename = formatter.format(today_filename);
            // For example, "grades.xlsx" sent to "/ssis" lands at the root plus
            // "/ssis/<timestamp>-grades.xlsx".
            java.nio.file.Path path = Paths.get(STATIC_FILE_LOCATION + location + "/" + date_filename + "-" + filename);
            InputStream in = null;
            try {
                in = attachment.getObject(InputStream.class);
                // REPLACE_EXISTING means two uploads of the same name within the same second leave
                // only the later file.
                Files.copy(in, path, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                // The wrapped IOException keeps the original as its cause, and the finally block
                // closes the stream on both paths.
                throw new IOException(e);
            } finally {
                safeClose(in);
            }
        }
        // Success answers 204 with no body.
        return Response.noContent().build();
    }
    
    @POST
    @Path("file/upload/ssis")
    @Consumes({MediaType.MULTIPART_FORM_DATA})
    public Response uploadSSIS(@Multipart("file") List<Attachment> attachments) throws IOException, ServiceException{
        // validateUser runs before anything else, so a call it rejects creates no folders and
        // writes no file.
        validateUser();
        String location = "/ssis";
        return fileUpload( attachments, location);
    }
    @POST
    @Path("file/upload/ssis/ot2/citi")
    @Consumes({MediaType.MULTIPART_FORM_DATA})
    public Response uploadSSISot2citi(@Multipart("file") List<Attachment> attachments) throws IOException{
        // Same flow as uploadSSIS, targeting the CITI subfolder.
        validateUser();
        String location = "/ssis/ot2/citi";
        return fileUpload( attachments, location);
    }
    @POST
    @Path("file/upload/ssis/ot2/tms")
    @Consumes({MediaType.MULTIPART_FORM_DATA})
    public Response uploadSSISot2tms(@Multipart("file") List<Attachment> attachments) throws IOException{
        validateUser();
        String location = "/ssis/ot2/tms";
        return fileUpload( attachments, location);
    }
    @GET
    @Path("file/download/ssis")
    @Produces("application/zip")
    public Response downloadFile() throws IOException{ 
        validateUser();
        // The zip is rebuilt at this fixed path on every call, overwriting the previous one.
        final String OUTPUT_ZIP_FILE = "/usr/tmp/ssis.zip";
        final String SOURCE_FOLDER = STATIC_FILE_LOCATION+"/ssis";
        
        
        class FileListGen {
            List<String> fileListing = new ArrayList<String>();
            public void generateFileList(File node)
            {
                if(node.isFile())
                {
                    // Cuts the folder prefix off the absolute path to get the entry name.
                    // SOURCE_FOLDER has 25 characters because of its doubled slash, which matches
                    // the collapsed "/usr/tomcat/uploads/ssis/" including its trailing separator.
                    // So substring(25) of ".../ssis/a.xlsx" yields exactly "a.xlsx".
                    fileListing.add(node.getAbsoluteFile().toString().substring(SOURCE_FOLDER.length(), node.getAbsoluteFile().toString().length()));
                }
                // Only SOURCE_FOLDER itself is listed, so the ot2 uploads below it stay for their own
                // downloads. A missing SOURCE_FOLDER is neither a file nor a directory, which leaves
                // the listing empty.
                if(node.isDirectory() && node.equals(new File(SOURCE_FOLDER)))
                {
                    String[] subNode = node.list();
                    for(String filename : subNode)
                    {
                        generateFileList(new File(node, filename));
                    }
                }
            } 
        }   
        FileListGen flg = new FileListGen();
        // Listing starts at the folder itself. That node is a directory, so only its direct
        // children are visited.
        flg.generateFileList(new File(SOURCE_FOLDER));
        List<String> fileList = flg.fileListing;
        logz.debug("file listing");
        logz.debug(fileList.toString());
        //now zip fileListing
               
        byte[] buffer = new byte[1024];
        FileOutputStream fos = null;
        ZipOutputStream zos = null; 
        try {
            fos = new FileOutputStream(OUTPUT_ZIP_FILE);
            zos = new ZipOutputStream(fos);
            logz.debug("Output to Zip : " + OUTPUT_ZIP_FILE);
            // Each listed name becomes both the entry name and the path read below. Entries here
            // are bare file names.
            for (String file : fileList) {
                logz.debug("File Added : " + file);
                ZipEntry ze = new ZipEntry(file);
                // putNextEntry closes the previous entry, so the single closeEntry after the loop
                // closes only the last one.
                zos.putNextEntry(ze);
                FileInputStream in = null;
                try {
                    in = new FileInputStream(SOURCE_FOLDER + "/" + file);
                    int len;
                    // read returns -1 at end of file, so the file is copied in chunks of up to
                    // 1024 bytes until then.
                    while ((len = in.read(buffer)) > 0) {
                        zos.write(buffer, 0, len);
                    }
                } catch (IOException ioe) {
                    throw new IOException(ioe);
                } finally {
                    safeClose(in);
                }
            }
            zos.closeEntry();
            logz.debug("Done: SSIS zipped");
        } catch (IOException ex) {
            throw new IOException(ex);
        } finally {
            safeClose(zos);
            safeClose(fos);
        }
        // Sources are deleted only after the zip has been closed without error, so a failed zip
        // leaves the uploads in place. A failed delete throws, leaving the remaining files and
        // sending no response.
        File fileDownload = new File(OUTPUT_ZIP_FILE); 
        for (String file : fileList) {
            java.nio.file.Path path = Paths.get(SOURCE_FOLDER, file);
            Files.delete(path);
        }
        // The whole zip is read into memory here, and that byte array becomes the response body.
        return Response.ok(Files.readAllBytes(fileDownload.toPath())).header("Content-Disposition", "attachment;filename=\"" + "ssis.zip\"").build();
    }
     @GET
    @Path("file/download/ssis/ot2/tms")
    @Produces("application/zip")
    public Response downloadFileot2tms() throws IOException{ 
        validateUser();
        // The TMS zip has its own fixed path, so it never overwrites the SSIS or CITI zip.
        final String OUTPUT_ZIP_FILE = "/usr/tmp/ssisot2tms.zip";
        final String SOURCE_FOLDER = STATIC_FILE_LOCATION+"/ssis/ot2/tms";
        
        
        class FileListGen {
            List<String> fileListing = new ArrayList<String>();
            public void generateFileList(File node)
            {
                if(node.isFile())
                {
                    // The same length arithmetic as the SSIS listing applies. A file in a
                    // subfolder keeps its relative path, such as "sub/a.xlsx".
                    fileListing.add(node.getAbsoluteFile().toString().substring(SOURCE_FOLDER.length(), node.getAbsoluteFile().toString().length()));
                }
                // Unlike the SSIS listing, this descends into every subfolder. Only files are
                // listed, so the later deletes remove files and leave the folders.
                if(node.isDirectory())
                {
                    String[] subNode = node.list();
                    for(String filename : subNode)
                    {
                        generateFileList(new File(node, filename));
                    }
                }
            } 
        }   
        FileListGen flg = new FileListGen();
        flg.generateFileList(new File(SOURCE_FOLDER));
        List<String> fileList = flg.fileListing;
        logz.debug(fileList.toString());
        //now zip fileListing
               
        byte[] buffer = new byte[1024];
        FileOutputStream fos = null;
        ZipOutputStream zos = null; 
        try {
            fos = new FileOutputStream(OUTPUT_ZIP_FILE);
            zos = new ZipOutputStream(fos);
            logz.debug("Output to Zip : " + OUTPUT_ZIP_FILE);
            for (String file : fileList) {
                logz.debug("File Added : " + file);
                ZipEntry ze = new ZipEntry(file);
                zos.putNextEntry(ze);
                FileInputStream in = null;
                try {
                    in = new FileInputStream(SOURCE_FOLDER + "/" + file);
                    int len;
                    while ((len = in.read(buffer)) > 0) {
                        zos.write(buffer, 0, len);
                    }
                } catch (IOException ioe) {
                    throw new IOException(ioe);
                } finally {
                    safeClose(in);
                }
            }
            zos.closeEntry();
            logz.debug("Done: SSIS TMS zipped");
        } catch (IOException ex) {
            throw new IOException(ex);
        } finally {
            safeClose(zos);
            safeClose(fos);
        }
        File fileDownload = new File(OUTPUT_ZIP_FILE); 
        for (String file : fileList) {
            java.nio.file.Path path = Paths.get(SOURCE_FOLDER, file);
            // Paths.get joins the folder and the relative entry name, so files in subfolders are
            // deleted at their own location.
            Files.delete(path);
        }
        return Response.ok(Files.readAllBytes(fileDownload.toPath())).header("Content-Disposition", "attachment;filename=\"" + "ssisot2tms.zip\"").build();
    }
    
   @GET
    @Path("file/download/ssis/ot2/citi")
    @Produces("application/zip")
    public Response downloadFileot2citi() throws IOException{ 
        // This runs the same flow as the TMS download against the CITI folder, but does not log
        // the file listing.
        validateUser();
        final String OUTPUT_ZIP_FILE = "/usr/tmp/ssisot2citi.zip";
        final String SOURCE_FOLDER = STATIC_FILE_LOCATION+"/ssis/ot2/citi";
        
        
        class FileListGen {
            List<String> fileListing = new ArrayList<String>();
            public void generateFileList(File node)
            {
                if(node.isFile())
                {
                    fileListing.add(node.getAbsoluteFile().toString().substring(SOURCE_FOLDER.length(), node.getAbsoluteFile().toString().length()));
                }
                if(node.isDirectory())
                {
                    String[] subNode = node.list();
                    for(String filename : subNode)
                    {
                        generateFileList(new File(node, filename));
                    }
                }
            } 
        }   
        FileListGen flg = new FileListGen();
        flg.generateFileList(new File(SOURCE_FOLDER));
        List<String> fileList = flg.fileListing;
        
        //now zip fileListing
               
        byte[] buffer = new byte[1024];
        FileOutputStream fos = null;
        ZipOutputStream zos = null; 
        try {
            fos = new FileOutputStream(OUTPUT_ZIP_FILE);
            zos = new ZipOutputStream(fos);
            logz.debug("Output to Zip : " + OUTPUT_ZIP_FILE);
            for (String file : fileList) {
                logz.debug("File Added : " + file);
                ZipEntry ze = new ZipEntry(file);
                zos.putNextEntry(ze);
                FileInputStream in = null;
                try {
                    in = new FileInputStream(SOURCE_FOLDER + "/" + file);
                    int len;
                    while ((len = in.read(buffer)) > 0) {
                        zos.write(buffer, 0, len);
                    }
                } catch (IOException ioe) {
                    throw new IOException(ioe);
                } finally {
                    safeClose(in);
                }
            }
            zos.closeEntry();
            logz.debug("Done: SSIS CITI zipped");
        } catch (IOException ex) {
            throw new IOException(ex);
        } finally {
            safeClose(zos);
            safeClose(fos);
        }
        File fileDownload = new File(OUTPUT_ZIP_FILE); 
        for (String file : fileList) {
            java.nio.file.Path path = Paths.get(SOURCE_FOLDER, file);
            Files.delete(path);
        }
        // The CITI zip's bytes are read before returning, as in the other downloads.
        return Response.ok(Files.readAllBytes(fileDownload.toPath())).header("Content-Disposition", "attachment;filename=\"" + "ssisot2citi.zip\"").build();
    }
   
    @GET
    @Path("studyidgenerator/sitecode/{siteCode}/humorani/{HumOrAni}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response studyIDGen(@PathParam("siteCode") String siteCode, @PathParam("HumOrAni") String HumOrAni) throws NoSuchAlgorithmException {
        
        validateUser();
        
        
        // siteCode must be exactly four digits, and HumOrAni must be exactly "H" or "A",
        // case-sensitive. The non-short-circuit | evaluates both checks, and either failure throws
        // forbidden.
        boolean bad = siteCode.matches("^[0-9][0-9][0-9][0-9]$") ? false:true;
        bad = bad | (HumOrAni.equals("H")|HumOrAni.equals("A") ?false:true);
        if (bad) {
            logz.debug("invalid generator input");
            throw ServiceException.forbidden();
        }

        // ID = site code + 6 random digits + year + H/A, regenerated until unused
        StringBuilder id = new StringBuilder("");
        // A candidate is built and then checked against stored studies. The loop repeats until the
        // named query finds no study with that assigned ID.
        do {
            // Clears the previous candidate, so a retry does not append onto it.
            id.setLength(0);
            id.append(siteCode);

            try {
               // A new SHA1PRNG instance is obtained on every attempt. If the algorithm is
               // unavailable, the catch below ends the request.
               SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
               int myInt = sr.nextInt();
               // Dividing any int by 10000 bounds the result to between -214748 and 214748, so its
               // absolute value always fits six digits. For example, 1234567890 gives 123456, and
               // 50000 gives 5, printed as "000005".
               int randInt = myInt / 10000;
               id.append(String.format("%06d", Math.abs(randInt)));
            } catch (NoSuchAlgorithmException e) {
               // Logs every key of every installed provider, then rethrows with the original
               // exception as its cause.
               logz.debug("StudyIDGen: NoSuchAlgorithmException trying to getInstance: {}. Available providers include: ", "SHA1PRNG");
               for (Provider p: Security.getProviders()) {
                  for (Object o : p.keySet()) {
                     logz.debug("StudyIDGen: Provider: {}", o);
                  }
               }
               throw new NoSuchAlgorithmException(e);
            }

         // Appends the current year from the default Calendar. Site "1234" with digits "000005"
         // and "H" then gives "1234000005", the year, then "H".
         id.append(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
         id.append(HumOrAni);
         logz.debug("StudyIDGen: ID GENERATED {}",id);
        } while (em.createNamedQuery("Study.findByAssignedID",Study.class).setParameter("assignedID",id.toString()).getResultList().size() != 0);
        
        
        
        // The response body is a JSON object with the single field studyAssignedID.
        JSONObject json = new JSONObject();
        try {
            json.put("studyAssignedID", id.toString());
        } catch (JSONException e) {
            logz.debug("Unable to JSONify the new study identifier generated",e);
        }
        // If the put had failed, the object would stay empty and the body would be "{}".
        return Response.ok(json.toString()).build(); 
    }
}
