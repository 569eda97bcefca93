/*
 * Serves quality-control records by number over GET, either from the local repositories or, when
 * source is "online", from the QcOnline service. The local path reads the QcMaster row and then
 * its QcAttribute rows. It copies both into a QcBean that holds one QcAttrBean per attribute. The
 * online path fetches a QcBean remotely, passes it to QcOnline.saveQc with the local master (which
 * may be null) and the current time, and then returns it.
 */
package com.cytatix.rpc.central.rest;

import com.cytatix.rpc.central.db.QcAttribute;
import com.cytatix.rpc.central.db.QcAttributeRepository;
import com.cytatix.rpc.central.db.QcMaster;
import com.cytatix.rpc.central.db.QcMasterRepository;
import com.cytatix.rpc.central.qc.QcAttrBean;
import com.cytatix.rpc.central.qc.QcBean;
import com.cytatix.rpc.central.qc.QcOnline;

import java.io.IOException;
import java.net.HttpRetryException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping(path="/api")
public class QcController {
    private static final Logger logger = LoggerFactory.getLogger(QcController.class);

    /**
     * Combined with the class-level /api prefix, the served route is /api/pra/{qcNumber}.
     */
    private final String endPoint="/pra";
    private final QcMasterRepository qcMasterRepository;
    private final QcAttributeRepository qcAttributeRepository;
    private final QcOnline qcOnline;

    @Autowired
    public QcController(QcMasterRepository qcMasterRepository, QcAttributeRepository qcAttributeRepository, QcOnline qcOnline) {
        this.qcMasterRepository = qcMasterRepository;
        this.qcAttributeRepository = qcAttributeRepository;
        this.qcOnline = qcOnline;
    }

    @GetMapping(endPoint+"/{qcNumber}")
    public ResponseEntity<?> getPRA(@PathVariable("qcNumber") String qcNumber,
                                    @RequestParam(required = false, name = "source") String source){

        List<QcAttrBean> qcAttrs = new ArrayList<>();

        // A missing or empty source selects the local database. "online" selects the remote
        // service, and any other value gets 400 with an empty JSON object as the body.
        if(source == null || source.equals("")){

            QcMaster qcMaster = qcMasterRepository.findByQcNumber(qcNumber);

            // An unknown number yields 200 with the literal text "{}" rather than a 404.
            if(qcMaster==null) {
                return ResponseEntity.ok("{}");
            }

            List<QcAttribute> qcAttributes = qcAttributeRepository.findAllByQcMaster(qcMaster);
            QcBean qc = new QcBean();
            qc.setQcNumber(qcNumber);
            qc.setName(qcMaster.getName());
            qc.setTimestamp(qcMaster.getTimestamp());
            qc.setDescription(qcMaster.getDescription());
            for (QcAttribute qcAttribute : qcAttributes) {
                QcAttrBean qca = new QcAttrBean();
                qca.setId(qcAttribute.getAttributeId());
                qca.setName(qcAttribute.getName());
                qca.setValue(qcAttribute.getValue());
                qcAttrs.add(qca);
            }
            qc.setAttributes(qcAttrs);

            return ResponseEntity.ok(qc);
        }else {
            if(source!=null && source.equals("online")) {
                try {
                    QcBean qc = qcOnline.getQcData(qcNumber);

                    Date date = new Date(System.currentTimeMillis());

                    // The master is looked up before saving so that saveQc receives the existing
                    // row; it is null when the number is not yet stored locally.
                    QcMaster qcMaster = qcMasterRepository.findByQcNumber(qcNumber);

                    if(qc!=null) {
                        qcOnline.saveQc(qcMaster, qc, date);
                        return ResponseEntity.ok(qc);
                    }else{
                        return ResponseEntity.ok("{}");
                    }
                } catch (HttpRetryException e) {
                    return new ResponseEntity<>("{}", HttpStatus.INTERNAL_SERVER_ERROR);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }else{
                return new ResponseEntity<>("{}", HttpStatus.BAD_REQUEST);
            }
        }
    }
}
