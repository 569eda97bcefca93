/*
 * Builds and runs native SQL queries that list connections for a set of modules. Each row joins
 * the connection to its site, zone, rack and note, to another connection on the same cable, and to
 * a QC record matched by barcode prefix. findDataView turns paging and sort parameters into an
 * ORDER BY clause. createNativeQuery then runs getTotalCount, which stores the module-id IN
 * predicate in the inPredicate field, and reuses that predicate for the page query. Sorting by a
 * QC attribute adds extra columns and a join, both chosen from the attributes passed to
 * findDataView, while getQcCount and getQcNumbers run their own queries over the same kind of
 * predicate.
 */
package com.cytatix.rpc.central.dr;

import com.cytatix.rpc.central.config.AppConfig;
import com.cytatix.rpc.central.db.ConnectionRepository;
import com.cytatix.rpc.central.util.EntityManagerF;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataViewQuery {
    private static final Logger logger = LoggerFactory.getLogger(DataViewQuery.class);
    /**
     * Taken once per instance from the EntityManagerF singleton and used by every query method
     * here.
     */
    private final EntityManager em 						= EntityManagerF.getInstance().getEntityManager();
	private ConnectionRepository connectionRepository;

	protected DataViewQuery(){}

	protected DataViewQuery(ConnectionRepository connectionRepository ){
		this.connectionRepository = connectionRepository;
	}
	/**
	 * Rows come back as Object[] in this column order, sid at index 0 through qcTimestamp at index
	 * 30, so adding or moving a column shifts every later index; the optional QC attribute columns
	 * are appended after index 30.
	 */
	private final String nativeQueryString1  =
				"select site.id as sid, site.name as sname,"
					+ "zone.id as zid, zone.name as zname,"
					+ "rack.id as rid, rack.name as rname,"
					+ "module.id as mid, module.name as mname,"
					+ "conn.id as cid, conn.barcode as cbc,"
					+ "conn.face as cf, conn.port_number as cpn, "
					+ "note.id as nid, note.text as ntext,"
					+ "site2.id as fe_sid, site2.name as fe_sname,"
					+ "zone2.id as fe_zid, zone2.name as fe_zname,"
					+ "rack2.id as fe_rid, rack2.name as fe_rname,"
					+ "module2.id as fe_mid, module2.name as fe_mname,"
					+ "conn2.id as fe_cid, conn2.barcode as fe_cbc, "
					+ "conn2.face as fe_cf, conn2.port_number as fe_cpn, "
					+ "conn.scanTS as scanTS, "
					+ "qc_master.qc_number as qcNumber, qc_master.name as qcName, qc_master.description as qcDescription, qc_master.timestamp as qcTimestamp ";
	/**
	 * Inner joins keep only connections that belong to a module in a zone in a site; rack, note,
	 * the fe_ side and QC data are left joins, so their columns may be null.
	 */
	private final String nativeQueryString2 =
					" from site "
                + "inner join zone on site.id = zone.site_id "
                + "inner join module on zone.id = module.zone_id "
                + "inner join conn on module.id = conn.module_id "
                + "left join rack on module.rack_id = rack.id "
                + "left join note on conn.cable_id = note.cable_id and conn.cable_id != '' "
                + "left join conn as conn2 on conn.cable_id=conn2.cable_id and conn.cable_id != '' and conn.id <> conn2.id and conn2.barcode != ''"
				+ "left join module as module2 on module2.id = conn2.module_id "
                + "left join rack as rack2 on rack2.id = module2.rack_id "
                + "left join zone as zone2 on zone2.id = module2.zone_id "
				+ "left join site as site2 on site2.id = zone2.site_id "
				+ "left join qc_master on substr(conn.barcode,1,8) = qc_master.qc_number ";
	/**
	 * Ends with " and " because the IN predicate from createInPredicate is appended directly after
	 * it.
	 */
	private final String queryTotalConnections =
							"Select count(*) from conn "
						  + "inner join module on conn.module_id = module.id and conn.barcode != ''"
						  + " and ";

	/**
	 * Overwritten on every findDataView call through createNativeQuery, so it reflects the most
	 * recent query only.
	 */
	private long totalConnection = 0;
	/**
	 * Set by findDataView and read by getSortOrder and the two createQcAttribute methods, so it
	 * must be assigned before those run.
	 */
	private PraAttributes attributes;
	/**
	 * Written by getTotalCount, getQcCount and getQcNumbers; createNativeQuery reads the value
	 * left by the getTotalCount call just before it.
	 */
	private InPredicate inPredicate = null;

	public long getTotalConnection() {
		return totalConnection;
	}

	public List<Object[]> findDataView(DataViewParam param, PraAttributes attributes){

		// Get parameters from dataView data param
		Integer limit = param.getLimit();
		Integer offset = param.getOffset();
		String sortDir = param.getSortDir();
		Long sortId = param.getSortId();
		String sortName = param.getSortName();
		List<Long> moduleIds = param.getModuleIds();
		// Stored before getSortOrder runs, because the QC attribute branch there reads this field.
		this.attributes = attributes;

		String order = getSortOrder(sortId, sortName, sortDir);

		return createNativeQuery(moduleIds, order, limit, offset, sortId);
	}

	/*
	 * Execute query to get the count for all connections by moduleIds
	 */
	public Long getTotalCount(List<Long>moduleIds) {

		inPredicate = createInPredicate(moduleIds);
		Map<Integer, List<Long>> idsMap = inPredicate.getIdsMap();


		Query q = em.createNativeQuery(queryTotalConnections + inPredicate.getInString());

		for(int i=0;i<idsMap.size();i++){
			q.setParameter("ids"+i, idsMap.get(i));
		}

		int count = (int)q.getSingleResult();

		return (long)count;

	}

	/*
	 * Build the order by clause based on the user's sort selection.
	 */

	private String getSortOrder(Long sortId, String sortName, String sortDir) {
		// Set sort definition for sorting order
		String sortDirection = "asc";
		// Only the exact strings "asc" and "desc" are used; anything else falls back to ascending,
		// and sortDir must not be null.
		if (sortDir.equals("asc")|| sortDir.equals("desc")) {
			sortDirection = sortDir;
		}
		// Set sort by
		String order = "";
		// A positive sortId selects a QC attribute sort; otherwise the named column sort applies,
		// defaulting to "site" when no name is given.
		if(sortId==null||sortId<=0){
			if (sortName == null) {
				sortName = "site";
			}
			// Each case sorts by the chosen column first and then the remaining location columns
			// as tie-breakers; an unrecognised name matches no case and leaves the query
			// unordered.
			switch (sortName) {
			case "site":
				order = " order by site.name "+ sortDirection + ", zone.name " + sortDirection + ", rack.name " + sortDirection + ", module.name " + sortDirection + ",conn.face " + sortDirection + ",conn.port_number " +sortDirection;
				break;
			case "zone":
				order = " order by zone.name " + sortDirection + ", rack.name " + sortDirection + ", module.name " + sortDirection + ", conn.face " + sortDirection + ", conn.port_number " +sortDirection + ", site.name " +sortDirection;
				break;
			case "rack":
				order = " order by rack.name " + sortDirection + ", module.name " + sortDirection + ", conn.face " + sortDirection + ", conn.port_number " + sortDirection + ", site.name " +sortDirection + ", zone.name " + sortDirection;
				break;
			case "module":
				order = " order by module.name " +sortDirection + ", conn.face " + sortDirection + ", conn.port_number " + sortDirection + ", site.name " + sortDirection + ", zone.name " + sortDirection + ", rack.name " + sortDirection;
				break;
			case "face":
				order = " order by conn.face " + sortDirection + ", conn.port_number " + sortDirection + ", site.name " + sortDirection + ", zone.name " + sortDirection + ", rack.name " + sortDirection  + ", module.name " + sortDirection;
				break;
			case "portNumber":
				order = " order by conn.port_number " + sortDirection + ", site.name " + sortDirection + ", zone.name " + sortDirection + ", rack.name " + sortDirection  + ", module.name " + sortDirection + ", conn.face " + sortDirection;
				break;
			case "barcode":
				order = " order by conn.barcode " + sortDirection;
				break;
			case "noteText":
				order = " order by note.text " + sortDirection;
				break;
			case "feRack":
				order = " order by rack2.name " + sortDirection + ", module2.name " + sortDirection + ", conn2.face " + sortDirection + ", conn2.port_number " + sortDirection+ ", site2.name " + sortDirection + ", zone2.name " + sortDirection;
				break;
			case "feModule":
				order = " order by module2.name " + sortDirection + ", conn.face " + sortDirection + ", conn2.port_number " + sortDirection + ", site2.name " + sortDirection + ", zone2.name " + sortDirection+ ",rack2.name " + sortDirection;
				break;
			case "feZone":
				order = " order by zone2.name " + sortDirection + ",rack2.name " + sortDirection + ", module2.name " + sortDirection + ", conn2.face " + sortDirection + ", conn2.port_number " + sortDirection+ ", site2.name " + sortDirection;
				break;
			case "feSite":
				order = " order by site2.name " + sortDirection + ", zone2.name " + sortDirection + ",rack2.name " + sortDirection + ", module2.name " + sortDirection + ", conn2.face " + sortDirection+ ", conn2.port_number " + sortDirection;
				break;
			case "feFace":
				order = " order by conn2.face " + sortDirection + ", conn2.port_number " + sortDirection + ", site2.name " + sortDirection + ", zone2.name " + sortDirection+ ",rack2.name " + sortDirection+ ", module2.name " + sortDirection;
				break;
			case "fePortNumber":
				order = " order by conn2.port_number " + sortDirection + ", site2.name " + sortDirection + ", zone2.name " + sortDirection+ ",rack2.name " + sortDirection+ ", module2.name " + sortDirection+ ", conn2.face " + sortDirection;
				break;
			case "feBarcode":
				order = " order by conn2.barcode " + sortDirection;
				break;
			case "partNumber":
				order = " order by qc_master.name " + sortDirection;
				break;
			case "scanTS":
				order = " order by conn.scanTS " + sortDirection;
				break;
			}
		} else {
			boolean sortIdFound = false;
			if (attributes != null) {
					for(PraAttribute attr : attributes.getAttributes()){
						if (sortId.longValue() == attr.getId().longValue()){
							sortIdFound = true;
							break;
						}
					}
					// This ORDER BY is valid only because createQcAttributeColumnsJoin adds the
					// qc_attribute join under the same condition, a matching attribute id; an
					// unmatched sortId gives no ordering.
					if(sortIdFound) { order = " order by qc_attribute.value " + sortDirection; }
			}
		}
		return order;
	}

	private List<Object[]> createNativeQuery(List<Long> moduleIds, String order, Integer limit, Integer offset, Long sortId ){


		// Must run before the page query, since it creates the inPredicate used on the next line.
		totalConnection = getTotalCount(moduleIds);
		Map<Integer, List<Long>> idsMap = inPredicate.getIdsMap();
		// Pieces are joined in SQL order: the base columns, optional attribute columns, FROM and
		// joins, the optional attribute join that needs qc_master, then the filter and ORDER BY.
		Query q = em.createNativeQuery(nativeQueryString1 + createQcAttributeColumn(sortId) + nativeQueryString2 + createQcAttributeColumnsJoin(sortId) + " where conn.barcode != '' and " + inPredicate.getInString() + order);

		// Keys run 0 to n-1, matching the :ids0, :ids1 placeholders written by createInPredicate.
		for(int i=0;i<idsMap.size();i++){
			q.setParameter("ids"+i, idsMap.get(i));
		}

		// create pagination params
		if (limit != null && limit != 0) {
			q.setMaxResults(limit);
			q.setFirstResult(offset);
		}
		logger.debug("Starting native query");
		List<Object[]> list = q.getResultList();
		logger.debug("Native query done");

		return list;

	}

	// if the sort is a qc attribute then our nativeQueryString needs to reference that attribute
	public String createQcAttributeColumn(Long sortId) {
		String columns = "";
		if (sortId != null && attributes!=null) {
			for (PraAttribute praAttribute : attributes.getAttributes()) {
				if (praAttribute.getId().equals(sortId)) {
					columns = ", qc_attribute.attribute_id, qc_attribute.name, qc_attribute.value";
					break;
				}
			}
		}
		return columns;
	}

	// if the sort is a qc attribute then our nativeQueryString needs to reference that attribute
	public String createQcAttributeColumnsJoin(Long sortId) {
		String columnJoin = "";

		if (sortId != null && attributes!=null) {
			for (PraAttribute praAttribute : attributes.getAttributes()) {
				if (praAttribute.getId().equals(sortId)) {
					// sortId is a Long that has already matched a known attribute id before it is
					// placed in the SQL text.
					columnJoin = " left join qc_attribute on qc_master.id = qc_attribute.qc_master_id " +
							"and qc_attribute.attribute_id = " + sortId + " ";
					break;
				}
			}
		}
		return columnJoin;
	}
	// build up the 'IN' predicate string and its parameters as we go.
	// The module ids are split into chunks of at most the configured maximum
	// number of 'IN' entries, each bound to its own parameter.
	private InPredicate createInPredicate(List<Long> moduleIds){

		List<Long> mIds;
		// A null or empty list becomes the single id 0, so the predicate still has one non-empty
		// IN list.
		if(moduleIds==null||moduleIds.isEmpty()){
			mIds = new ArrayList<Long>();
			mIds.add((long)0);
		}else{
			mIds = moduleIds;
		}

		StringBuffer qBuffer = new StringBuffer();
		int fromIndex = 0;
		int toIndex = 0;
		int len = mIds.size();
		// The chunk size read from configuration must be positive for toIndex to advance.
		Integer maxInpredicate = AppConfig.getAppConfig().getInPredicateMaxEntries();
		Map<Integer, List<Long>> idsMap = new HashMap<Integer,List<Long>>();
		Integer paramCount = 0;

		while(fromIndex<len){
			// we have more than maxIn modules to query
			if(len>(maxInpredicate+toIndex)){
				toIndex += (int)maxInpredicate;
			}else{
				// we have less than maxIN records
				toIndex = len;
			}
			// subList gives a view of the caller's list rather than a copy, so that list must stay
			// unchanged until the query has run.
			idsMap.put(paramCount, mIds.subList(fromIndex, toIndex));
			fromIndex=toIndex;
			// The first chunk opens the parenthesis and later ones are OR-ed in, giving for
			// example "(module.id in :ids0 or module.id in :ids1) ".
			if(paramCount>0){
				qBuffer.append(" or module.id in :ids").append(paramCount);
			}
			else{
				qBuffer.append("(module.id in :ids").append(paramCount)
				;
			}
			paramCount++;
		}

		qBuffer.append(") "); //end the IN string we just created
		InPredicate inPredicate= new InPredicate();
		inPredicate.setInString(qBuffer.toString());
		inPredicate.setIdsMap(idsMap);
		return inPredicate;
	}

	/**
	 * Pairs the SQL fragment with the id chunks to bind, keyed by the number in each :idsN
	 * placeholder.
	 */
	private class InPredicate{
		private String inString;
		private Map<Integer,List<Long>> idsMap;
		public String getInString() {
			return inString;
		}
		public void setInString(String inString) {
			this.inString = inString;
		}
		public Map<Integer, List<Long>> getIdsMap() {
			return idsMap;
		}
		public void setIdsMap(Map<Integer, List<Long>> idsMap) {
			this.idsMap = idsMap;
		}
	}

	public Long getQcCount(List<Long> moduleIds) {
		inPredicate = createInPredicate(moduleIds);
		Map<Integer, List<Long>> idsMap = inPredicate.getIdsMap();
		// Counts distinct 8-character barcode prefixes; unlike getTotalCount, it does not exclude
		// connections with an empty barcode.
		String qString = "Select count(distinct substr(conn.barcode, 1, 8)) from conn inner join module on conn.module_id = module.id where ";
		Query q = em.createNativeQuery(qString + inPredicate.getInString());
		for(int i=0;i<idsMap.size();i++){
			q.setParameter("ids"+i, idsMap.get(i));
		}
		Integer rowCount = (Integer)q.getSingleResult();
		return rowCount.longValue();
	}

	/**
	 * Returns the distinct 8-character barcode prefixes for the modules, using the same predicate
	 * as getQcCount.
	 */
	public List<String> getQcNumbers(List<Long> moduleIds) {
		inPredicate = createInPredicate(moduleIds);
		Map<Integer, List<Long>> idsMap = inPredicate.getIdsMap();
		String qString = "Select distinct substr(conn.barcode, 1, 8) from conn inner join module on conn.module_id = module.id where ";
		Query q = em.createNativeQuery(qString + inPredicate.getInString());
		for(int i=0;i<idsMap.size();i++){
			q.setParameter("ids"+i, idsMap.get(i));
		}
		return q.getResultList();
	}
}
