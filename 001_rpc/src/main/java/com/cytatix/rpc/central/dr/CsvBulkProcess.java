/*
 * Runs data-review CSV exports in the background, starting one Runner thread per request and
 * tracking each user's latest request in a static map keyed by user id. exportCsv records a
 * requested detail and starts the thread. The Runner marks it processing, loads connection rows
 * through ProcessDataView and writes them to a CSV file in a folder named after the user id under
 * the export directory, then ends as fulfilled, failed or aborted. Callers poll through
 * getProcessDetail; abortUserCsvExport sets a flag that the Runner checks once, after its query.
 */
package com.cytatix.rpc.central.dr;

import com.cytatix.rpc.central.authentication.User;
import com.cytatix.rpc.central.config.AppConfig;
import com.cytatix.rpc.central.db.PraSelectedRepository;
import com.cytatix.rpc.central.enums.DrCsvExportStatus;
import com.cytatix.rpc.central.rest.DrCsvExportController.CsvParam;
import com.cytatix.rpc.central.rest.DrCsvExportController.CsvTimeStamp;
import com.cytatix.rpc.central.util.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CsvBulkProcess {
    private final static Logger logger =
        LoggerFactory.getLogger(CsvBulkProcess.class);

    private static boolean isProcessing = false;
    /**
     * Set by the constructor; null until Spring builds the bean.
     */
    private static CsvBulkProcess instance = null;
    /**
     * This map is a concurrent map that request threads and Runner threads touch concurrently.
     * Each new export replaces the user's detail from an earlier export.
     */
    private final static Map<Long, CsvRequestDetail> csvRequestDetails =
        new ConcurrentHashMap<>();

    /**
     * Static so that exportCsv can hand the same repository to every Runner. It is only set when
     * Spring calls the constructor.
     */
    private static PraSelectedRepository praSelectedRepository;


    @Autowired
    protected CsvBulkProcess(PraSelectedRepository praSelectedRepository) {
        instance = this;
        CsvBulkProcess.praSelectedRepository = praSelectedRepository;
    }


    private static boolean isIsProcessing() {
        return isProcessing;
    }

    private static void setIsProcessing(boolean isProcessing) {
        CsvBulkProcess.isProcessing = isProcessing;
    }

    public static CsvBulkProcess getInstance() {
        return instance;
    }

    /**
     * A new detail is created on every request with its own timestamp and parameters, and a new
     * Runner is started with the new csvParam and csvTimeStamp.
     */
    public void exportCsv(
        User user,
        CsvParam csvParam,
        CsvTimeStamp csvTimeStamp) throws IOException {

        // Each call makes a fresh detail. The map keeps only the newest one per user, while an
        // older Runner keeps updating the detail it was given, so that older export can no longer
        // be polled or aborted.
        CsvRequestDetail userCsvRequestDetail = new CsvRequestDetail();
        userCsvRequestDetail.setStatus(DrCsvExportStatus.requested);
        userCsvRequestDetail.setUser(user);
        userCsvRequestDetail.setCsvTimeStamp(csvTimeStamp);
        userCsvRequestDetail.setCsvParam(csvParam);
        csvRequestDetails.put(user.getId(), userCsvRequestDetail);

        // processedAt is stamped here at request time and stamped again by the Runner after the
        // file is written.
        csvTimeStamp.setProcessedAt(new Date());

        Runner runner = new Runner(
            userCsvRequestDetail,
            praSelectedRepository, csvParam, csvTimeStamp);
        // start returns at once; the caller learns the outcome only by polling getProcessDetail.
        runner.start();
    }

    /**
     * Null when this user has not exported since startup, because details live only in memory.
     */
    public CsvRequestDetail getProcessDetail(User user) {
        return csvRequestDetails.get(user.getId());
    }

    public void abortUserCsvExport(User user) {
        CsvRequestDetail userCsvRequestDetail =
            csvRequestDetails.get(user.getId());

        // Only a requested or processing export is flagged. Fulfilled, failed and aborted ones are
        // left as they are.
        if (userCsvRequestDetail != null
            && (userCsvRequestDetail.getStatus() == DrCsvExportStatus.requested
                || userCsvRequestDetail.getStatus() == DrCsvExportStatus.processing)) {
            userCsvRequestDetail.setStatus(DrCsvExportStatus.aborting);
        }
    }

    public static class CsvRequestDetail {

        private User user;
        private CsvTimeStamp csvTimeStamp;
        /**
         * status and filename are volatile because request threads read them while the Runner
         * writes them. The other fields are set before Runner.start, which makes them visible to
         * the new thread.
         */
        private volatile DrCsvExportStatus status;
        private CsvParam csvParam;
        private volatile String filename;


        public User getUser() {
            return user;
        }

        public void setUser(User user) {
            this.user = user;
        }

        public CsvTimeStamp getCsvTimeStamp() {
            return csvTimeStamp;
        }

        public void setCsvTimeStamp(CsvTimeStamp csvTimeStamp) {
            this.csvTimeStamp = csvTimeStamp;
        }

        public DrCsvExportStatus getStatus() {
            return status;
        }

        public void setStatus(DrCsvExportStatus status) {
            this.status = status;
        }

        public CsvParam getCsvParam() {
            return csvParam;
        }

        public void setCsvParam(
            CsvParam csvParam) {
            this.csvParam = csvParam;
        }

        public String getFilename() {
            return filename;
        }

        public void setFilename(String filename) {
            this.filename = filename;
        }
    }

    private static class Runner extends Thread {
        private final CsvRequestDetail csvRequestDetail;
        private final PraSelectedRepository praSelectedRepository;
        private final CsvParam csvParam;
        private final CsvTimeStamp csvTimeStamp;

        public Runner(
            CsvRequestDetail csvRequestDetail,
            PraSelectedRepository praSelectedRepository,
            CsvParam csvParam,
            CsvTimeStamp csvTimeStamp) {

            this.csvRequestDetail = csvRequestDetail;
            this.praSelectedRepository = praSelectedRepository;
            this.csvParam = csvParam;
            this.csvTimeStamp = csvTimeStamp;
        }

        @Override
        public void run() {
            logger.info("Starting CSV Bulk Process");

            this.csvRequestDetail.setStatus(DrCsvExportStatus.processing);
            this.csvTimeStamp.setProcessingAt(new Date());

            ProcessDataView processDataView = new ProcessDataView(
                this.csvRequestDetail.getUser(), this.praSelectedRepository);

            DataViewParam dataViewParam = new DataViewParam();
            dataViewParam.setLimit(0);
            dataViewParam.setOffset(0);
            dataViewParam.setModuleIds(this.csvParam.getModuleIds());
            dataViewParam.setSortName(this.csvParam.getSortName());
            dataViewParam.setSortDir(this.csvParam.getSortDir());
            dataViewParam.setSortId(null);

            try {
                List<Object[]> objs = processDataView.getDrViewConnections(
                    dataViewParam);

                // This is the only abort check. An abort flagged after this point is overwritten
                // when the run ends as fulfilled or failed.
                if (this.csvRequestDetail.getStatus() ==
                    DrCsvExportStatus.aborting) {
                    this.csvRequestDetail.setStatus(
                        DrCsvExportStatus.aborted);
                    return;
                }

                // The name comes from AppUtils.getTimeStamp at write time. The full path is the
                // export directory, then the user id, then this name.
                String filename =
                    "dataReview." + AppUtils.getTimeStamp() + ".csv";
                String path = AppConfig.getAppConfig()
                    .getExportDirectory();
                File userDir = FileUtils.getFile(
                    path + "/" + this.csvRequestDetail.getUser().getId());
                File fileDir = FileUtils.getFile(userDir);

                // mkdir creates only the user-id folder, so the export directory must already
                // exist. If the folder is still missing, opening the stream throws and the run
                // ends as failed.
                if (!fileDir.exists()) {
                    fileDir.mkdir();
                }

                File file = FileUtils.getFile(
                    path + "/" + this.csvRequestDetail.getUser().getId() + "/" +
                    filename);

                // The filename is published before the file is written, so a poller should wait
                // for fulfilled before reading the file.
                this.csvRequestDetail.setFilename(filename);

                FileOutputStream fileOutputStream = null;
                fileOutputStream = new FileOutputStream(file);

                processDataView.writeCsvFile(fileOutputStream, objs);

                fileOutputStream.close();
                this.csvTimeStamp.setProcessedAt(new Date());
                this.csvRequestDetail.setStatus(DrCsvExportStatus.fulfilled);
                this.csvTimeStamp.setFulfilledAt(new Date());

            } catch (IOException | RuntimeException e) {
                // Both IOException and RuntimeException end the run as failed, and fulfilledAt is
                // stamped as the end time even on failure.
                this.csvRequestDetail.setStatus(DrCsvExportStatus.failed);
                this.csvTimeStamp.setFulfilledAt(new Date());
                logger.error(e.getMessage(), e);
            }
        }
    }
}
