/*
 * Serves a per-user CSV export of DR data under /api/dr, covering a count preview, starting an
 * export, polling it, aborting it and downloading the result. Each per-user handler finds the
 * caller by lowercasing the authenticated principal's username and looking it up by email. It then
 * asks the shared CsvBulkProcess for that user's request detail, which holds the status,
 * timestamps, parameters and filename, or null. The request, abort and status handlers all build
 * the same nested JSON: CsvResponse, holding RequestDetails, holding the timestamps, a RequestInfo
 * echo of the parameters and, for fulfilled exports, a CsvFile whose href points back at the
 * download endpoint. Downloads are read from a folder per user id under the configured export
 * directory.
 */
package com.cytatix.rpc.central.rest;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.cytatix.rpc.central.Error.ApiError;
import com.cytatix.rpc.central.authentication.User;
import com.cytatix.rpc.central.authentication.UserRepository;
import com.cytatix.rpc.central.config.AppConfig;
import com.cytatix.rpc.central.db.ConnectionRepository;
import com.cytatix.rpc.central.db.PraSelectedRepository;
import com.cytatix.rpc.central.dr.CsvBulkProcess;
import com.cytatix.rpc.central.dr.ProcessDataView;
import com.cytatix.rpc.central.enums.DrCsvExportStatus;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

/**
 * Every endpoint here but the file download answers with HTTP 200, including errors, which come
 * back as an ApiError body with its own code (7000, 7001, 7003, 7004, 7404). Clients have to check
 * the body's errorCode, not the HTTP status.
 */
@Controller
@RequestMapping("/api/dr")
public class DrCsvExportController {

    private static final Logger logger = LoggerFactory.getLogger(DrCsvExportController.class);
    private final ConnectionRepository connectionRepository;
    private final PraSelectedRepository praSelectedRepository;
    private final CsvTimeStamp csvTimeStamp = new CsvTimeStamp();
    private final UserRepository userRepository;
    private CsvBulkProcess csvBulkProcess;

    /**
     * Constructor injection for the three repositories; csvBulkProcess is not among them and
     * arrives later through its setter.
     */
    @Autowired
    protected DrCsvExportController(ConnectionRepository connectionRepository, PraSelectedRepository praSelectedRepository, UserRepository userRepository) {
        this.connectionRepository = connectionRepository;
        this.praSelectedRepository = praSelectedRepository;
        this.userRepository = userRepository;
    }


    /**
     * Counts rows for the given module ids without starting an export or touching CsvBulkProcess,
     * so no user lookup is needed. The answer is {"totalConnections": n}; because CsvPreviewCount
     * is NON_NULL, a null count serialises as {}.
     */
    @PostMapping("/csv/preview")
    public ResponseEntity<?> csvPreview(@RequestBody CsvParam param){
        ProcessDataView processDataView = new ProcessDataView(0L);
        Long count = processDataView.getTotalCount(param.getModuleIds());
        CsvPreviewCount csvPreviewCount = new CsvPreviewCount(count);
        return ResponseEntity.ok().body(csvPreviewCount);
    }


/*
    Get a csv request:
    Request: GET /api/dr/csv
    Preconditions: None
    Response Status: 200 OK
    Response Body:
            If a DR CSV export request has been made by a User, the Information about the User’s latest request will be returned.
            If no request is found for the User, a "Record not found" error is returned.
    Postconditions: None
*/
    @GetMapping("/csv")
    public ResponseEntity<?> getCsv(){
        // Get User
        UserDetails ud = (UserDetails) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        // The username is lowercased before the email lookup, so the caller is matched whatever
        // case they logged in with; the same two-step lookup opens every per-user handler.
        User pUser = userRepository.findByLowerCaseEmail(ud.getUsername().toLowerCase());

        // Fetch Csv requesting Detail from csv bulk process
        CsvBulkProcess.CsvRequestDetail csvRequestDetail = csvBulkProcess.getProcessDetail(pUser);
        // Null means CsvBulkProcess holds no request for this user, and it is answered as error
        // 7404 rather than an empty response.
        if(csvRequestDetail == null){
            ApiError ae = new ApiError();
            ae.setErrorCode(7404);
            ae.setMessage("Record not found");
            ae.setDescription("Record not found");
            return ResponseEntity.ok().body(ae);
        }

        // Parameters and timestamps come from the stored request detail, not from this call, so
        // the response echoes what the export was actually started with.
        CsvResponse csvResponse = new CsvResponse();
        RequestDetails requestDetails = new RequestDetails();
        requestDetails.setTimestamps(csvRequestDetail.getCsvTimeStamp());
        RequestInfo requestInfo = new RequestInfo();
        requestInfo.setUserId(pUser.getId());
        requestInfo.setModuleIds(csvRequestDetail.getCsvParam().getModuleIds());
        requestInfo.setSortName(csvRequestDetail.getCsvParam().getSortName());
        requestInfo.setSortDir(csvRequestDetail.getCsvParam().getSortDir());
        requestDetails.setRequest(requestInfo);

        csvResponse.setDetails(requestDetails);
        csvResponse.setErrorCode(0);
        // The status is the enum constant's name, for example "processing" or "fulfilled".
        csvResponse.setStatus(csvRequestDetail.getStatus().name());
        csvResponse.setUserId(pUser.getId());

        // Only a fulfilled export gets a download link, and only a failed one gets an attached
        // 7003 error; any other status gets neither. In the failed case the top-level errorCode
        // still stays 0, so clients must look at the nested error too.
        if(csvRequestDetail.getStatus() == DrCsvExportStatus.fulfilled){
            CsvFile csvFile = new CsvFile();
            csvFile.setFilename(csvRequestDetail.getFilename());
            // Must come after setFilename, because setHref builds the link from the filename
            // already stored.
            csvFile.setHref();
            requestDetails.setFile(csvFile);
        } else if (csvRequestDetail.getStatus() == DrCsvExportStatus.failed) {
            ApiError ae = new ApiError();
            ae.setErrorCode(7003);
            ae.setMessage("I/O error");
            csvResponse.setError(ae);
        }

        return ResponseEntity.ok().body(csvResponse);
    }

/*
    Request a csv file:
    POST /api/dr/csv
    Preconditions: The User must not presently have a DR CSV Export request in the `requested`, `processing`, or `aborting` status.
            Arrays of module IDs and sort column data can be optionally passed into this endpoint through the Request Body.
    Response Status: 200 OK
    Response Body: Information is returned about the User’s latest request, which will now be a request in the `requested` state.

    If there is another request from this user in the `requested`, `processing`, or `aborting` state, an error is returned.
*/
    @PostMapping("/csv")
    public ResponseEntity<?> csvRequest(@RequestBody CsvParam param){
        // Get User
        UserDetails ud = (UserDetails) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        User pUser = userRepository.findByLowerCaseEmail(ud.getUsername().toLowerCase());

        // Start CSV Procedure
        CsvTimeStamp csvTimeStamp = new CsvTimeStamp();
        csvTimeStamp.setRequestedAt(new Date());


        // check requesting status
        CsvBulkProcess.CsvRequestDetail csvRequestDetail = csvBulkProcess.getProcessDetail(pUser);
        // Only the requested (7000), processing (7001) and aborting (7004) states block a new
        // export. A fulfilled or failed earlier request, or none at all, falls through, and the
        // new export takes its place.
        if(csvRequestDetail != null){
            if(csvRequestDetail.getStatus() == DrCsvExportStatus.requested){
                ApiError ae = new ApiError();
                ae.setErrorCode(7000);;
                ae.setMessage("A csv file already requested by this user");
                ae.setDescription("A csv file already requested by this user");
                return ResponseEntity.ok().body(ae);
            } else if(csvRequestDetail.getStatus() == DrCsvExportStatus.processing){
                ApiError ae = new ApiError();
                ae.setErrorCode(7001);;
                ae.setMessage("A csv file is being processed for this user");
                ae.setDescription("A csv file is being processed for this user");
                return ResponseEntity.ok().body(ae);
            } else if(csvRequestDetail.getStatus() == DrCsvExportStatus.aborting){
                ApiError ae = new ApiError();
                ae.setErrorCode(7004);;
                ae.setMessage("Still aborting a csv request for this user");
                ae.setDescription("Still aborting a csv request for this user");
                return ResponseEntity.ok().body(ae);
            }
        }

        // then we can start the process
        try {
            // An IOException from starting the export is rethrown unchecked, so it leaves the
            // handler as a server error instead of an ApiError body.
            csvBulkProcess.exportCsv(pUser, param, csvTimeStamp);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // Return response
        CsvResponse csvResponse = new CsvResponse();
        RequestDetails requestDetails = new RequestDetails();
        requestDetails.setTimestamps(csvTimeStamp);
        RequestInfo requestInfo = new RequestInfo();
        requestInfo.setUserId(pUser.getId());
        requestInfo.setModuleIds(param.getModuleIds());
        requestInfo.setSortName(param.getSortName());
        requestInfo.setSortDir(param.getSortDir());
        requestDetails.setRequest(requestInfo);

        csvResponse.setDetails(requestDetails);
        csvResponse.setErrorCode(0);
        csvResponse.setStatus(DrCsvExportStatus.requested.name());
        csvResponse.setUserId(pUser.getId());

        return ResponseEntity.ok().body(csvResponse);
    }

/*
    Abort a csv request:
    POST /api/dr/csv/abort
    Response Status: 200 OK
    Response Body: If no request is found for the User after aborting, a "Record not found" error is returned.
                   Otherwise information about the User’s latest request is returned.
*/
    @PostMapping("/csv/abort")
    public ResponseEntity<?> csvRequestAbort(@RequestBody CsvParam param){
        // Get User
        UserDetails ud = (UserDetails) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        // Abort does not check the current status first; whatever abortUserCsvExport does with a
        // user who has no active export decides the outcome.
        User pUser = userRepository.findByLowerCaseEmail(ud.getUsername().toLowerCase());

        // abort
        csvBulkProcess.abortUserCsvExport(pUser);

        // fetch csv latest info
        CsvBulkProcess.CsvRequestDetail csvRequestDetail = csvBulkProcess.getProcessDetail(pUser);

        // check status

        if(csvRequestDetail == null){
            ApiError ae = new ApiError();
            ae.setErrorCode(7404);
            ae.setMessage("Record not found");
            ae.setDescription("Record not found");
            return ResponseEntity.ok().body(ae);
        }

        // Return response
        CsvResponse csvResponse = new CsvResponse();
        RequestDetails requestDetails = new RequestDetails();
        requestDetails.setTimestamps(csvRequestDetail.getCsvTimeStamp());
        RequestInfo requestInfo = new RequestInfo();
        requestInfo.setUserId(pUser.getId());
        requestInfo.setModuleIds(csvRequestDetail.getCsvParam().getModuleIds());
        requestInfo.setSortName(csvRequestDetail.getCsvParam().getSortName());
        requestInfo.setSortDir(csvRequestDetail.getCsvParam().getSortDir());
        requestDetails.setRequest(requestInfo);

        csvResponse.setDetails(requestDetails);
        csvResponse.setErrorCode(0);
        csvResponse.setStatus(csvRequestDetail.getStatus().name());
        csvResponse.setUserId(pUser.getId());

        return ResponseEntity.ok().body(csvResponse);
    }

/*
    Request the status of a User’s csv request.
    GET /api/dr/csv/status
    Response Status: 200 OK
    Response Body: Information is returned about the User’s latest csv request.
                   If there is no such latest request, a "Record not found" error is returned.
*/
    @GetMapping("/csv/status")
    public ResponseEntity<?> csvRequestStatus(){
        // Get User
        UserDetails ud = (UserDetails) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        // Same lookup and response shape as getCsv, including the fulfilled and failed branches.
        User pUser = userRepository.findByLowerCaseEmail(ud.getUsername().toLowerCase());

        // fetch csv latest info
        CsvBulkProcess.CsvRequestDetail csvRequestDetail = csvBulkProcess.getProcessDetail(pUser);

        // check status

        if(csvRequestDetail == null){
            ApiError ae = new ApiError();
            ae.setErrorCode(7404);
            ae.setMessage("Record not found");
            ae.setDescription("Record not found");
            return ResponseEntity.ok().body(ae);
        }

        // Return response
        CsvResponse csvResponse = new CsvResponse();
        RequestDetails requestDetails = new RequestDetails();
        requestDetails.setTimestamps(csvRequestDetail.getCsvTimeStamp());
        RequestInfo requestInfo = new RequestInfo();
        requestInfo.setUserId(pUser.getId());
        requestInfo.setModuleIds(csvRequestDetail.getCsvParam().getModuleIds());
        requestInfo.setSortName(csvRequestDetail.getCsvParam().getSortName());
        requestInfo.setSortDir(csvRequestDetail.getCsvParam().getSortDir());
        requestDetails.setRequest(requestInfo);

        csvResponse.setDetails(requestDetails);
        csvResponse.setErrorCode(0);
        csvResponse.setStatus(csvRequestDetail.getStatus().name());
        csvResponse.setUserId(pUser.getId());

        if(csvRequestDetail.getStatus() == DrCsvExportStatus.fulfilled){
            CsvFile csvFile = new CsvFile();
            csvFile.setFilename(csvRequestDetail.getFilename());
            csvFile.setHref();
            requestDetails.setFile(csvFile);
        } else if (csvRequestDetail.getStatus() == DrCsvExportStatus.failed) {
            ApiError ae = new ApiError();
            ae.setErrorCode(7003);
            ae.setMessage("I/O error");
            csvResponse.setError(ae);
        }

        return ResponseEntity.ok().body(csvResponse);
    }

/*
    Download a csv file of the User, the link of a fulfilled request:
    GET /api/dr/csv/file/{filename}
    Response Status: 200 OK with the file from the User's own export folder, 404 Not Found if there is none.
*/
    @GetMapping("/csv/file/{filename}")
    public ResponseEntity<?> csvFile(@PathVariable String filename){
        UserDetails ud = (UserDetails) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        User pUser = userRepository.findByLowerCaseEmail(ud.getUsername().toLowerCase());
        // The file is looked up as exportDirectory/userId/filename. For example, with export
        // directory /exports, user 42 and filename a.csv, the path is /exports/42/a.csv, so a user
        // can only reach names under their own id folder.
        FileSystemResource file = new FileSystemResource(AppConfig.getAppConfig().getExportDirectory() + "/" + pUser.getId() + "/" + filename);
        // isReadable is false when the file is missing or cannot be read; this 404 is the only
        // non-200 status among these endpoints.
        if (!file.isReadable()) {
            return ResponseEntity.notFound().build();
        }
        // The Content-Disposition header marks the body as an attachment, so browsers save it
        // under the same filename rather than showing it.
        return ResponseEntity.ok().contentType(new MediaType("text", "csv"))
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + filename + "\"")
                .body(file);
    }


    /**
     * Request body for the preview, request and abort calls. Every field may be absent and is then
     * null; NON_NULL only affects how the class is written out, not how it is read.
     */
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    public static class CsvParam{
        private List<Long> moduleIds;
        private String sortName;
        private String sortDir;

        public List<Long> getModuleIds() {
            return moduleIds;
        }

        public void setModuleIds(List<Long> moduleIds) {
            this.moduleIds = moduleIds;
        }

        public String getSortName() {
            return sortName;
        }

        public void setSortName(String sortName) {
            this.sortName = sortName;
        }

        public String getSortDir() {
            return sortDir;
        }

        public void setSortDir(String sortDir) {
            this.sortDir = sortDir;
        }
    }

    /**
     * errorCode is set to 0 by every handler that builds this; error is filled only when the
     * export failed.
     */
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    public static class CsvResponse{
        private Integer errorCode;
        private Long userId;
        private String status;
        private RequestDetails details;
        private ApiError error;

        public Integer getErrorCode() {
            return errorCode;
        }

        public void setErrorCode(Integer errorCode) {
            this.errorCode = errorCode;
        }

        public Long getUserId() {
            return userId;
        }

        public void setUserId(Long userId) {
            this.userId = userId;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public RequestDetails getDetails() {
            return details;
        }

        public void setDetails(RequestDetails details) {
            this.details = details;
        }

        public ApiError getError() {
            return error;
        }

        public void setError(ApiError error) {
            this.error = error;
        }
    }

    /**
     * Groups the timestamps, the echoed request parameters and, for fulfilled exports only, the
     * file link; unset parts are left out of the JSON.
     */
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    public static class RequestDetails{
        private CsvTimeStamp timestamps;
        private RequestInfo request;
        private CsvFile file;

        public CsvTimeStamp getTimestamps() {
            return timestamps;
        }

        public void setTimestamps(CsvTimeStamp timestamps) {
            this.timestamps = timestamps;
        }

        public RequestInfo getRequest() {
            return request;
        }

        public void setRequest(RequestInfo request) {
            this.request = request;
        }

        public CsvFile getFile() {
            return file;
        }

        public void setFile(CsvFile file) {
            this.file = file;
        }
    }

    /**
     * Jackson writes this private class through its public getters. href is derived from the
     * filename, as the link to its download on the server the current request came to.
     */
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private static class CsvFile{

        String filename;
        String href;

        public String getFilename() {
            return filename;
        }

        public void setFilename(String filename) {
            this.filename = filename;
        }

        /**
         * Reads the context path of the request being handled, so it only works while a servlet
         * request is bound to the current thread; the filename fills the {filename} template
         * variable.
         */
        public void setHref() {
            this.href = ServletUriComponentsBuilder.fromCurrentContextPath()
                    .path("/api/dr/csv/file/{filename}").buildAndExpand(this.filename).toUriString();
        }

        public String getHref() {
            return href;
        }

    }

    /**
     * Echo of the export parameters plus the caller's id, as returned in every successful
     * response.
     */
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    public static class RequestInfo{
        private Long userId;
        private List<Long> moduleIds;
        private String sortName;
        private String sortDir;

        public Long getUserId() {
            return userId;
        }

        public void setUserId(Long userId) {
            this.userId = userId;
        }

        public List<Long> getModuleIds() {
            return moduleIds;
        }

        public void setModuleIds(List<Long> moduleIds) {
            this.moduleIds = moduleIds;
        }

        public String getSortName() {
            return sortName;
        }

        public void setSortName(String sortName) {
            this.sortName = sortName;
        }

        public String getSortDir() {
            return sortDir;
        }

        public void setSortDir(String sortDir) {
            this.sortDir = sortDir;
        }
    }


    /**
     * One date per lifecycle stage; the controller itself only sets requestedAt, and any stage not
     * yet reached stays null and is left out of the JSON.
     */
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    public static class CsvTimeStamp{
        private Date requestedAt;
        private Date processingAt;
        private Date processedAt;
        private Date fulfilledAt;
        private Date failedAt;
        private Date abortingAt;
        private Date abortedAt;

        public Date getRequestedAt() {
            return requestedAt;
        }

        public void setRequestedAt(Date requestedAt) {
            this.requestedAt = requestedAt;
        }

        public Date getProcessingAt() {
            return processingAt;
        }

        public void setProcessingAt(Date processingAt) {
            this.processingAt = processingAt;
        }

        public Date getProcessedAt() {
            return processedAt;
        }

        public void setProcessedAt(Date processedAt) {
            this.processedAt = processedAt;
        }

        public Date getFulfilledAt() {
            return fulfilledAt;
        }

        public void setFulfilledAt(Date fulfilledAt) {
            this.fulfilledAt = fulfilledAt;
        }

        public Date getFailedAt() {
            return failedAt;
        }

        public void setFailedAt(Date failedAt) {
            this.failedAt = failedAt;
        }

        public Date getAbortingAt() {
            return abortingAt;
        }

        public void setAbortingAt(Date abortingAt) {
            this.abortingAt = abortingAt;
        }

        public Date getAbortedAt() {
            return abortedAt;
        }

        public void setAbortedAt(Date abortedAt) {
            this.abortedAt = abortedAt;
        }
    }

    /**
     * Body of the preview response, with the count under the key totalConnections.
     */
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private static class CsvPreviewCount{
        Long totalConnections;

        public CsvPreviewCount(Long totalConnections) {
            this.totalConnections = totalConnections;
        }

        public Long getTotalConnections() {
            return totalConnections;
        }

        public void setTotalConnections(Long totalConnections) {
            this.totalConnections = totalConnections;
        }
    }


    /**
     * Setter injection of CsvBulkProcess; until Spring calls this, the field is null.
     */
    @Autowired
    protected void setCsvBulkProcess(CsvBulkProcess csvBulkProcess) {
        this.csvBulkProcess = csvBulkProcess;
    }
}
