/*
 * Fetches one QC record from a remote HTTP JSON service and writes it into the local tables.
 * getQcData builds a request from the configured parameters and the QC number, posts it with
 * client id and secret headers, turns the reply into a string through responseHandler and keeps
 * only the first item as a QcBean. saveQc then either inserts a new master row with its attributes
 * or updates an existing master and upserts each attribute by master, id and name. For every
 * attribute it also records the id and name in the reference table via setPraAttributeReference.
 * PraBulkUpdate's runner calls getQcData and then saveQc.
 */
package com.cytatix.rpc.central.qc;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cytatix.rpc.central.db.PraAttributeRef;
import com.cytatix.rpc.central.db.PraAttributeRefRepository;
import com.cytatix.rpc.central.db.QcAttribute;
import com.cytatix.rpc.central.db.QcAttributeRepository;
import com.cytatix.rpc.central.db.QcMaster;
import com.cytatix.rpc.central.db.QcMasterRepository;

import java.io.IOException;
import java.net.HttpRetryException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class QcOnline {

	private static final Logger logger = LoggerFactory.getLogger(QcOnline.class);

	/**
	 * Credentials and request parameters come from Spring properties; the secret and id go out as
	 * HTTP headers, the rest in the JSON body.
	 */
	@Value("${pra.client_secret}")
	private String client_secret;

	@Value("${pra.client_id}")
	private String client_id;

	@Value("${pra.production_url}")
	private String production_url;

	@Value("${pra.request.param.type}")
	private String request_type;

	@Value("${pra.request.param.application}")
	private String request_application;

	@Value("${pra.request.param.language}")
	private String request_language;

	@Value("${pra.request.param.function}")
	private String request_function;

	private final QcMasterRepository qcMasterRepository;

	private final QcAttributeRepository qcAttributeRepository;
	private final PraAttributeRefRepository praAttributeRefRepository;

	public QcOnline(
		QcMasterRepository qcMasterRepository,
		QcAttributeRepository qcAttributeRepository,
		PraAttributeRefRepository praAttributeRefRepository
	) {
		this.qcMasterRepository = qcMasterRepository;
		this.qcAttributeRepository = qcAttributeRepository;
		this.praAttributeRefRepository = praAttributeRefRepository;
	}

	/**
	 * Returns null when the reply has no items; errors from the handler reach the caller as
	 * IOException or its subclass HttpRetryException.
	 */
	public QcBean getQcData(String qcNumber) throws UnsupportedCharsetException, IOException, HttpRetryException {
		PraRequest reqParam = new PraRequest();
		reqParam.setValue(qcNumber);
		reqParam.setType(request_type);
		reqParam.setApplication(request_application);
		reqParam.setLanguage(request_language);
		reqParam.setFunction(request_function);

		ObjectMapper obj = new ObjectMapper();
		// replHtml and model are never set here, so a default ObjectMapper writes them as null.
		StringEntity stringEntity = new StringEntity(obj.writeValueAsString(reqParam));
		HttpPost httpPost = new HttpPost(production_url);
		httpPost.setHeader("Content-type", "application/json");
		httpPost.setHeader("client_secret", this.client_secret);
		httpPost.setHeader("client_id", this.client_id);
		httpPost.setEntity(stringEntity);

		String responseBody;
		// A new client is created on every call and closed once the call completes.
		try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
			// execute hands the response to responseHandler and returns whatever the handler
			// returns.
			responseBody = httpClient.execute(httpPost, responseHandler);
		}

		PraResponse response = obj.readValue(responseBody, PraResponse.class);

		if (
			response == null ||
			response.getItem() == null ||
			response.getItem().isEmpty()
		) {
			return null;
		} else {
			QcBean qc = new QcBean();
			Date date = new Date(System.currentTimeMillis());

			// Only the first item is used and any further items are ignored; the timestamp records
			// fetch time on this side.
			ResponseItem item = response.getItem().get(0);
			qc.setName(item.getName());
			qc.setQcNumber(qcNumber);
			qc.setAttributes(item.getAttributes());
			qc.setTimestamp(date);
			qc.setDescription(item.getDescription());
			return qc;
		}
	}

	/**
	 * Status 200 to 299 yields the body, or null when there is no entity; 500 throws
	 * HttpRetryException; any other status, such as 404 or 302, throws IOException.
	 */
	ResponseHandler<String> responseHandler = (final HttpResponse response) -> {
		final int status = response.getStatusLine().getStatusCode();
		if (status >= 200 && status < 300) {
			final HttpEntity entity = response.getEntity();
			return entity != null ? EntityUtils.toString(entity) : null;
		} else if (status == 500) {
			throw new HttpRetryException("Internal Server Error", 500);
		} else {
			logger.error(new ClientProtocolException("Unexpected response status: " + status).getStackTrace().toString());
			throw new IOException("Unexpected response status: " + status);
		}
	};

	/**
	 * The caller's date stamps the master and every attribute written, so one refresh shares one
	 * timestamp.
	 */
	public void saveQc(QcMaster localQc, QcBean qc, Date date) {
		if (qc == null) {
			return;
		}

		if (localQc == null) {
			QcMaster qcMaster = new QcMaster();
			qcMaster.setTimestamp(date);
			qcMaster.setName(qc.getName());
			qcMaster.setQcNumber(qc.getQcNumber());
			qcMaster.setDescription(qc.getDescription());
			// The master is saved before its attributes because each attribute row points to it.
			qcMasterRepository.save(qcMaster);

			for (QcAttrBean qcAttr : qc.getAttributes()) {
				QcAttribute attr = new QcAttribute();
				attr.setAttributeId(qcAttr.getId());
				attr.setQcMaster(qcMaster);
				attr.setValue(qcAttr.getValue());
				attr.setName(qcAttr.getName());
				attr.setTimestamp(date);
				qcAttributeRepository.save(attr);
				setPraAttributeReference(qcAttr.getId(), qcAttr.getName(), qcAttr.getValue());
			}
		} else {
			QcMaster qcMaster = localQc;
			qcMaster.setTimestamp(date);
			qcMaster.setName(qc.getName());
			qcMaster.setQcNumber(qc.getQcNumber());
			qcMaster.setDescription(qc.getDescription());
			qcMasterRepository.save(qcMaster);

			for (QcAttrBean qcAttr : qc.getAttributes()) {
				// Matching uses id and name together: if id 7 arrives named Y but is stored as X,
				// a new row is inserted and the X row is kept.
				QcAttribute attr = qcAttributeRepository.findByQcMasterAndAttributeIdAndName(
					localQc,
					qcAttr.getId(),
					qcAttr.getName()
				);

				if (attr == null) {
					attr = new QcAttribute();
					attr.setAttributeId(qcAttr.getId());
					attr.setQcMaster(localQc);
					attr.setValue(qcAttr.getValue());
					attr.setName(qcAttr.getName());
					attr.setTimestamp(date);
					qcAttributeRepository.save(attr);
				} else {
					// For a matched attribute only value and timestamp change.
					attr.setValue(qcAttr.getValue());
					attr.setTimestamp(date);
					qcAttributeRepository.save(attr);
				}

				setPraAttributeReference(qcAttr.getId(), qcAttr.getName(), qcAttr.getValue());
			}
		}
	}

	/**
	 * The reference row is keyed on attribute id alone, so the latest name seen for an id
	 * overwrites the stored one; it is called once per attribute on both the insert and update
	 * paths.
	 */
	private void setPraAttributeReference(Long attrId, String name, String value) {

		PraAttributeRef praAttributeRef = praAttributeRefRepository.findByAttributeId(attrId);

		if (praAttributeRef == null) {
			praAttributeRef = new PraAttributeRef();
			praAttributeRef.setAttributeId(attrId);
			praAttributeRef.setAttributeName(name);
		} else {
			praAttributeRef.setAttributeName(name);
		}
		praAttributeRefRepository.save(praAttributeRef);
	}

/**
 * Shape of the JSON request body; getQcData fills value with the QC number and the other set
 * fields from properties.
 */
private class PraRequest {
    String value;
    String type;
    String language;
    String application;
    String replHtml;
    String function;
    String model;

    public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getApplication() {
		return application;
	}

	public void setApplication(String application) {
		this.application = application;
	}

	public String getReplHtml() {
		return replHtml;
	}

	public void setReplHtml(String replHtml) {
		this.replHtml = replHtml;
	}

	public String getFunction() {
		return function;
	}

	public void setFunction(String function) {
		this.function = function;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}
}

}
