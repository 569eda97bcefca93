/*
 * Turns connection rows from DataViewQuery, each an Object array with fixed column positions, into
 * nested site, zone, rack, module, far-end and QC beans for a paged view, or writes them as a CSV
 * export file. Each query entry point first loads the user's selected QC attributes into
 * praAttributes. The row builders, the CSV header and the CSV writer then read that field, so it
 * must be loaded before they run. buildConnectionView and writeCsvFile read the same column
 * indices, so a change to the query's column order must be made in both. The count and QC-number
 * methods pass straight through to a new DataViewQuery.
 */
package com.cytatix.rpc.central.dr;

import com.cytatix.rpc.central.authentication.User;
import com.cytatix.rpc.central.config.AppConfig;
import com.cytatix.rpc.central.db.PraSelected;
import com.cytatix.rpc.central.db.PraSelectedRepository;
import com.cytatix.rpc.central.db.QcAttribute;
import com.cytatix.rpc.central.db.QcAttributeRepository;
import com.cytatix.rpc.central.db.QcMaster;
import com.cytatix.rpc.central.db.QcMasterRepository;
import com.cytatix.rpc.central.db.RepositoryManager;
import com.cytatix.rpc.central.util.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessDataView {
	private static final Logger logger = LoggerFactory.getLogger(ProcessDataView.class);
	
	private QcMasterRepository qcMasterRepository;
	private QcAttributeRepository qcAttributeRepository;
	private PraSelectedRepository praSelectedRepository;
	private User user;
	/**
	 * Selected QC attributes for the current user, or null when the user has none. Each public
	 * query method reloads it, and the header, row and QC-attribute builders read it.
	 */
	private PraAttributes praAttributes = null;
	private Long pId = 0L;
	
	/**
	 * Used for the view, export and row-listing methods, since these call
	 * getPraSelectedAttributes, which needs both the user and the selection repository.
	 */
	public ProcessDataView(User user,PraSelectedRepository selectedRepository) {
		this.qcMasterRepository = RepositoryManager.getRepositoryManager().getQcMasterRepository();
		this.qcAttributeRepository = RepositoryManager.getRepositoryManager().getQcAttributeRepository();
		this.praSelectedRepository = selectedRepository;
		this.user = user;
		
	}
	
	/**
	 * Sets only the two QC repositories and pId; the user and the selection repository stay unset.
	 */
	public ProcessDataView(Long pId) {
		this.qcMasterRepository = RepositoryManager.getRepositoryManager().getQcMasterRepository();
		this.qcAttributeRepository = RepositoryManager.getRepositoryManager().getQcAttributeRepository();
		this.pId = pId;
	}
	
	private DataView buildDataView(List<Object[]> objs,DrMetadata metadata,Long sortId) {
		
		DataView dataView = new DataView();
		// Reloads the attribute selection so that buildPraDataView, called once per row below,
		// sees the current list.
		this.praAttributes = getPraSelectedAttributes();
		
		List<ConnectionView> connectionViews = new ArrayList<ConnectionView>();
		for(Object[] objects : objs) {
			ConnectionView connectionView = buildConnectionView(objects,sortId);
			connectionViews.add(connectionView);
		}
		dataView.setConnections(connectionViews);
		dataView.set_metadata(metadata);
		return dataView;
	}
	
	/**
	 * Queries one page of rows with the caller's limit and offset, then copies the paging and sort
	 * settings and the query's total connection count into the metadata returned with the rows.
	 */
	public DataView fetchDataView(DataViewParam param , String resource) {
		
		this.praAttributes = getPraSelectedAttributes();
		DataViewQuery dataViewQuery = new DataViewQuery();
		List<Object[]> objs = dataViewQuery.findDataView(param,this.praAttributes);
		
		DrMetadata metadata = new DrMetadata();
		metadata.setLimit(param.getLimit());
		metadata.setOffset(param.getOffset());
		metadata.setTotalCount(dataViewQuery.getTotalConnection());
		metadata.setResource(resource);
		metadata.setModuleIds(param.getModuleIds());
		metadata.setSortDir(param.getSortDir());
		metadata.setSortName(param.getSortName());
		metadata.setSortId(param.getSortId());
		// The attribute list is exposed to the client only when the user has a selection;
		// otherwise praConfig is left unset.
		if(this.praAttributes != null) {
			metadata.setPraConfig(this.praAttributes.getAttributes());
		}
		
		return buildDataView(objs, metadata, param.getSortId());
	}
	
	/**
	 * Maps one query row by index: 0–1 site, 2–3 zone, 4–5 rack, 6–7 module, 9 barcode, 10 face,
	 * 11 port, 12–13 note, 14–25 far end, 26 scan time, 27–30 QC fields. Numeric columns go
	 * through toString so any numeric type the query returns parses.
	 */
	private ConnectionView buildConnectionView(Object[] objs,Long sortId) {
		
		SiteBean site = new SiteBean();
		site.setId(Long.valueOf(objs[0].toString()));
		site.setName((String)objs[1]);
		
		ZoneBean zone = new ZoneBean();
		zone.setId(Long.valueOf(objs[2].toString()));
		zone.setName((String)objs[3]);
		zone.setSiteId(site.getId());
		
		// The rack is optional; when index 4 is null the connection has no rack, and the module
		// keeps only its zone id.
		RackBean rack = null;
		if(objs[4] != null) {
			rack = new RackBean();
			rack.setId(Long.valueOf(objs[4].toString()));
			rack.setName((String)objs[5]);
			rack.setZoneId(zone.getId());
		}
		
		ModuleBean module = new ModuleBean();
		module.setId(Long.valueOf(objs[6].toString()));
		module.setName((String)objs[7]);
		module.setZoneId(zone.getId());
		if(rack != null) {
			module.setRackId(rack.getId());
		}
		
		ConnectionView connectionView = new ConnectionView();
		connectionView.setSite(site);
		connectionView.setZone(zone);
		connectionView.setModule(module);
		connectionView.setRack(rack);
		connectionView.setBarcode((String)objs[9]);
		// A missing face is stored as 0.
		if(objs[10] != null) {
			connectionView.setFace(Integer.valueOf(objs[10].toString()));
		}else {
			connectionView.setFace(0);
		}
		
		connectionView.setPortNumber(Long.valueOf(objs[11].toString()));
		
		// A note is attached only when both its id and its text are present.
		if(objs[12] != null && objs[13] != null) {
			NoteBean noteBean = new NoteBean();
			noteBean.setId(Long.valueOf(objs[12].toString()));
			noteBean.setText((String)objs[13]);
			connectionView.setNote(noteBean);
		}
		
		if(objs[14] != null) {
			SiteBean feSite = new SiteBean();
			feSite.setId(Long.valueOf(objs[14].toString()));
			feSite.setName((String)objs[15]);
			connectionView.setFeSite(feSite);
		}
		// The far-end zone takes its site id from the far-end site, so a row with index 16 set
		// must also have index 14 set. Likewise rack and module read the far-end zone, so they
		// need index 16.
		if(objs[16] != null) {
			ZoneBean feZone = new ZoneBean();
			feZone.setId(Long.valueOf(objs[16].toString()));
			feZone.setName((String)objs[17]);
			feZone.setSiteId(connectionView.getFeSite().getId());
			connectionView.setFeZone(feZone);
		}
		if(objs[18] != null) {
			RackBean feRack = new RackBean();
			feRack.setId(Long.valueOf(objs[18].toString()));
			feRack.setName((String)objs[19]);
			feRack.setZoneId(connectionView.getFeZone().getId());
			connectionView.setFeRack(feRack);
		}
		if(objs[20] != null) {
			ModuleBean feModule = new ModuleBean();
			feModule.setId(Long.valueOf(objs[20].toString()));
			feModule.setName((String)objs[21]);
			feModule.setZoneId(connectionView.getFeZone().getId());
			connectionView.setFeModule(feModule);
		}
		if(objs[23] != null) {
			connectionView.setFeBarcode((String)objs[23]);
		}
		if(objs[24] != null) {
			connectionView.setFeFace(Integer.valueOf(objs[24].toString()));
		}
		if(objs[25] != null) {
			connectionView.setFePortNumber(Long.valueOf(objs[25].toString()));
		}
		
		if(objs[26] != null) {
			// The stored value is read as UTC: a value of the form yyyy-MM-dd HH:mm:ss becomes
			// yyyy-MM-ddTHH:mm:ssZ, which ZonedDateTime.parse accepts as an ISO instant with zone
			// Z.
			String date = objs[26].toString().replace(' ', 'T') + 'Z';
			ZonedDateTime dateTime = ZonedDateTime.parse(date);
			connectionView.setScanTS(dateTime);
		}
		
		// A PRA view is built only when the row carries a QC number.
		if(objs[27] != null) {
			
			PraDataView praDataView = buildPraDataView(objs,sortId);
			praDataView.setQcNumber((String)objs[27]);
			praDataView.setName((String)objs[28]);
			praDataView.setDescription((String)objs[29]);
			praDataView.setTimestamp((Date)objs[30]);
			connectionView.setPra(praDataView);
		}
		
		return connectionView;
	}
	
	/**
	 * Collects the values of the user's selected attributes for the row's QC record. The attribute
	 * the page is sorted by is read from row indices 31–33; every other attribute is looked up
	 * through the repository. A null sortId becomes 0, so no attribute is read from the row.
	 */
	private PraDataView buildPraDataView(Object[] objs,Long sortId) {
		
		long sortAttrId = 0;
		
		if(sortId != null) {
			sortAttrId = sortId;
		}
		
		QcMaster qcMaster;
		List<QcAttrBean> qcAttrBeans = new ArrayList<QcAttrBean>();
		PraDataView praDataView = new PraDataView();
		
		String qcNumber = (String)objs[27];
		// An empty QC number or no attribute selection gives a PraDataView with no attributes and
		// no repository calls.
		if(qcNumber == null || qcNumber.isEmpty()) {
			return praDataView;
		}
		
		if(this.praAttributes == null || this.praAttributes.getAttributes().isEmpty()) {
			return praDataView;
		}
		
		qcMaster = this.qcMasterRepository.findByQcNumber(qcNumber);
		Long attrId;
		
		// With no QcMaster for the number, the attribute list is never set.
		if(qcMaster != null) {
			
			for(PraAttribute attribute : this.praAttributes.getAttributes()) {
				
				// the sorted attribute is already part of the query row
				if((sortAttrId != 0) && (attribute.getId() == sortAttrId)) {
					
					QcAttrBean qcAttrBean = new QcAttrBean();
					
					if(objs[31] != null) {
						attrId = (Long)objs[31];
						qcAttrBean.setId(attrId);
						qcAttrBean.setName((String)objs[32]);
						qcAttrBean.setValue((String)objs[33]);
						qcAttrBeans.add(qcAttrBean);
					}
				}else {
					QcAttribute qcAttribute = this.qcAttributeRepository.findByQcMasterAndAttributeId(qcMaster,attribute.getId());
					
					// Attributes with no stored value for this QC record are left out, so the list
					// can be shorter than the selection.
					if(qcAttribute != null) {
						QcAttrBean qcAttrBean = new QcAttrBean();
						qcAttrBean.setId(qcAttribute.getAttributeId());
						qcAttrBean.setName(qcAttribute.getName());
						qcAttrBean.setValue(qcAttribute.getValue());
						qcAttrBeans.add(qcAttrBean);
					}
				}
				praDataView.setAttributes(qcAttrBeans);
			}
		}
		 
		return praDataView;
	}
	
	/**
	 * Builds id and name pairs from the user's PraSelected rows, in the order the repository
	 * returns them. It returns null, not an empty object, when there are none, which is why
	 * callers test for null.
	 */
	public PraAttributes getPraSelectedAttributes() {
		
		PraAttributes attributes = null;
		
		List<PraSelected> list = this.praSelectedRepository.findByUser(user);
		
		if(list != null && !list.isEmpty()) {
			
			List<PraAttribute> attributesList = new ArrayList<PraAttribute>();
			
			for(PraSelected praSelected : list) {
				PraAttribute praAttribute = new PraAttribute();
				praAttribute.setId(praSelected.getPraAttribute().getAttributeId());
				praAttribute.setName(praSelected.getPraAttribute().getAttributeName());
				attributesList.add(praAttribute);
			}
			attributes = new PraAttributes();
			attributes.setAttributes(attributesList);
		}
		
		return attributes;
	}
	
	
	/**
	 * Exports every matching row to a new CSV in the configured export directory. It returns only
	 * the file name, built from a timestamp, or null when writing fails.
	 */
	public String ExportDrViewToCsvFile(DataViewParam dataViewParam) throws IOException {
		
		this.praAttributes = getPraSelectedAttributes();
		// Overrides the caller's limit with 0 before querying, and this also changes the caller's
		// parameter object.
		dataViewParam.setLimit(0);
		DataViewQuery dataViewQuery = new DataViewQuery();
		List<Object[]> objs = dataViewQuery.findDataView(dataViewParam, this.praAttributes);
		
		String filename = "dataReview."+AppUtils.getTimeStamp() +".csv"; //$NON-NLS-1$
		String path = AppConfig.getAppConfig().getExportDirectory();
		AppUtils.preparePath(path);
		File file = FileUtils.getFile(new String[] {path+"/"+filename});
		FileOutputStream fileOutputStream = null;
		
		try {
			fileOutputStream = new FileOutputStream(file);
			writeCsvFile(fileOutputStream,objs);
			
			fileOutputStream.close();
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
			return null;
		}
		
		return filename;
	}
	
	/**
	 * Runs the same query as the export with the limit set to 0, and returns the raw rows without
	 * mapping them.
	 */
	public List<Object[]> getDrViewConnections(DataViewParam dataViewParam) throws IOException {	
		this.praAttributes = getPraSelectedAttributes();
		dataViewParam.setLimit(0);
		DataViewQuery dataViewQuery = new DataViewQuery();
		return dataViewQuery.findDataView(dataViewParam, this.praAttributes);
	}
	
	
	/**
	 * Writes the header, then all rows as one string. Column order matches createCsvHeader, and
	 * there is one extra cell per selected attribute. Bytes use the platform default charset.
	 */
	public void writeCsvFile(FileOutputStream fileOutputStream,List<Object[]> objList) throws IOException {
		
		String header = createCsvHeader();
		fileOutputStream.write(header.getBytes());
		StringBuilder strBuilder = new StringBuilder();
		
		
		for(Object[] objs : objList) {
			strBuilder.append(escapeString((String)objs[1]));
			strBuilder.append(","+escapeString((String)objs[3]));
			strBuilder.append(","+escapeString((String)objs[5]));
			strBuilder.append(","+escapeString((String)objs[7]));
			// Unlike the view, face here is written as a letter from getFace; a missing face is
			// written as 0.
			if(objs[10] != null) {
				strBuilder.append(",").append(getFace((Integer)objs[10]));
			}else {
				strBuilder.append(",").append("0");
			}
			
			strBuilder.append(","+objs[11]);
			strBuilder.append(","+escapeString((String)objs[9]));
			
			if(objs[26] != null) {
				String date = objs[26].toString().replace(' ', 'T') + 'Z';
				ZonedDateTime dateTime = ZonedDateTime.parse(date);
				DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
				strBuilder.append(","+format.format(dateTime.withZoneSameInstant(ZoneId.systemDefault())));
			}else {
				strBuilder.append(",").append("0");
			}
			
			strBuilder.append(","+escapeString((String)objs[15]));
			strBuilder.append(","+escapeString((String)objs[17]));
			strBuilder.append(","+escapeString((String)objs[19]));
			strBuilder.append(","+escapeString((String)objs[21]));
			
			// Far-end face: a letter when present, 0 when only the far-end port exists, and empty
			// when the row has no far-end port.
			if(objs[24] != null) {
				strBuilder.append(",").append(getFace((Integer)objs[24]));
			}else if(objs[25] != null){
				strBuilder.append(",").append("0");
			}else {
				strBuilder.append(",");
			}
			if(objs[25] != null) {
				strBuilder.append(",").append(objs[25]);
			}else {
				strBuilder.append(",");
			}
			
			strBuilder.append(","+escapeString((String)objs[23]));
			strBuilder.append(","+escapeString((String)objs[13]));
			strBuilder.append(","+escapeString((String)objs[27]));
			
			if(this.praAttributes == null || this.praAttributes.getAttributes().isEmpty()){
				//do not do anything
			}else {
				String qcNumber = (String)objs[27];
				QcMaster qcMaster = null;
				if(qcNumber != null && !qcNumber.isEmpty()) {
					qcMaster = this.qcMasterRepository.findByQcNumber(qcNumber);
				}
				
				QcAttribute qcAttribute;
				
				// One cell is appended per selected attribute even when no QC record or value
				// exists, so attribute columns stay aligned with the header names.
				for(PraAttribute attribute : this.praAttributes.getAttributes()) {
					
					if(qcMaster == null) {
						strBuilder.append(",");
						continue;
					}
					
					qcAttribute = this.qcAttributeRepository.findByQcMasterAndAttributeId(qcMaster, attribute.getId());
					
					if(qcAttribute == null) {
						strBuilder.append(",");
						continue;
					}
					
					strBuilder.append(","+escapeString(qcAttribute.getValue()));
				}
								
			}
			
			strBuilder.append('\n');
			
		}
		
		fileOutputStream.write(strBuilder.toString().getBytes());
	}
	
	/**
	 * Face 1 maps to B; null and every other value map to F.
	 */
	private char getFace(Integer face) {
		if(face == null)
			return 'F';
		
		if(face == 1)
			return 'B';
		else
			return 'F';
	}


	/**
	 * Fixed columns come first, followed by one column per selected attribute name in selection
	 * order. The names are written without quoting, while the cell values are escaped.
	 */
	private String createCsvHeader() {
		
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("Site");
		strBuilder.append(",Zone");
		strBuilder.append(",Rack");
		strBuilder.append(",Module");
		strBuilder.append(",Face");
		strBuilder.append(",PortNumber");
		strBuilder.append(",Barcode");
		strBuilder.append(",Timestamp");
		strBuilder.append(",Far End Site");
		strBuilder.append(",Far End Zone");
		strBuilder.append(",Far End Rack");
		strBuilder.append(",Far End Module");
		strBuilder.append(",Far End Face");
		strBuilder.append(",Far End Port Number");
		strBuilder.append(",Far End Barcode");
		strBuilder.append(",Note");
		strBuilder.append(",Part Number");
		
		if(this.praAttributes == null || this.praAttributes.getAttributes() == null || this.praAttributes.getAttributes().isEmpty()) {
			//do not do anything
		}else {
			for(PraAttribute attribute : this.praAttributes.getAttributes()) {
				strBuilder.append(","+attribute.getName());
			}
		}
		
		strBuilder.append('\n');
		
		return strBuilder.toString();
	}

	
	/**
	 * Always wraps the value in double quotes and doubles each embedded quote, so a"b becomes
	 * "a""b". A null value becomes an empty quoted cell, "".
	 */
	private String escapeString(String string) {
		
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append('\"');
		if(string != null) {
			for(char c:string.toCharArray()) {
				if (c == '\"') {
					strBuilder.append('\"');
				}
				strBuilder.append(c);
			}
		}
		strBuilder.append('\"');
		return strBuilder.toString();
	}
	
	
	/**
	 * Fills in only the total connection count for the module ids; the other parameter fields are
	 * not used.
	 */
	public CsvPreviewResponse getCsvPreview(DataViewParam param) {
		
		CsvPreviewResponse response = new CsvPreviewResponse();
		DataViewQuery dataViewQuery = new DataViewQuery();
		Long totalCount = dataViewQuery.getTotalCount(param.getModuleIds());
		response.setTotalConnections(totalCount);
		return response;
	}
	
	public Long fetchQcCount(List<Long> moduleIds) {
		DataViewQuery dataViewQuery = new DataViewQuery();
		return dataViewQuery.getQcCount(moduleIds);
	}
	
	public List<String> fetchQcNumbers(List<Long> moduleIds) {
		DataViewQuery dataViewQuery = new DataViewQuery();
		return dataViewQuery.getQcNumbers(moduleIds);
	}
	
	public Long getTotalCount(List<Long> moduleIds) {
		DataViewQuery dataViewQuery = new DataViewQuery();
		return dataViewQuery.getTotalCount(moduleIds);
	}
}
