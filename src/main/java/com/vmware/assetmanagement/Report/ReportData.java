/*
 * Turns per-target JSON collections of license assignments, licenses, vCenter and host details
 * into aggregated, sorted tables of text cells for the PDF and JSON reports.
 * parseAllTargetsForLinkedVC groups vCenters that list each other as linked and fills
 * target2GroupID. parseAllTargets then reads target2GroupID while filling the keyed maps, so it
 * gives group-aware keys only when called second. parseAllTargets ends by copying the maps into
 * sorted lists, and every table getter reads those lists, so the getters need it first. Flagged
 * cells carry a "red:" or "yellow:" prefix, and the getters set package-visible flags and warning
 * lists as they go.
 */
package com.vmware.assetmanagement.Report;

import com.vmware.assetmanagement.AssessmentException;
import com.vmware.assetmanagement.constants.AssessmentConst;
import com.vmware.assetmanagement.utils.AssessmentUtil;
import com.vmware.assetmanagement.utils.ByteUtils;
import com.vmware.assetmanagement.utils.EnvUtil;
import com.vmware.vlat.logging.LoggerUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ReportData {

	/**
	 * Both report builders get this instance. closeReport goes through the PDF builder on each
	 * error path before an exception is thrown.
	 */
	private PDFReport report = new PDFReport(this);
	private JsonReport jsonReport = new JsonReport(this);
	
	private static final Logger logger = LoggerUtils.getLogger(ReportData.class);

	/**
	 * Aggregation maps: keyDetailsByVC is keyed "sKey::target", keyDetails by sKey,
	 * productDeploymentByVC by "productName::target::costUnit" and productDeployment by
	 * "productName::costUnit". The target may carry a group prefix such as "G1/name". A repeated
	 * key only adds to "used".
	 */
	private Map<String, Map> keyDetailsByVC = new HashMap<String, Map>();
	private Map<String, Map> keyDetails = new HashMap<String, Map>();
	private Map<String, Map> productDeploymentByVC = new HashMap<String, Map>();
	private Map<String, Map> hostsDeploymentByVC = new HashMap<String, Map>();
	/**
	 * Keyed by target key and host ID joined with no separator. Only standalone-host targets land
	 * here; vCenter-managed hosts go to hostsDeploymentByVC.
	 */
	private Map<String, Map> hostsDeploymentByHost = new HashMap<String, Map>();
	private Map<String, Map> productDeployment = new HashMap<String, Map>();
	/**
	 * Keyed "apiVersion::category", for example "6.7::ESXi Host". Each value counts the targets or
	 * hosts seen with that version.
	 */
	private Map<String, Map> EOLDateByVersion = new HashMap<String, Map>();

	/**
	 * Sorted views, rebuilt at the end of parseAllTargets and null before it. Each list holds
	 * references to the same map objects as the map it was copied from.
	 */
	private List<Map> serialKeyByVC;
	private List<Map> serialKey;
	private List<Map> deploymentByVC;
	private List<Map> deployment;
	private List<Map> EOLDate;
	private List<Map> hostsByVC;
	private List<Map> hostsByHost;
	private List<Map> vcBySerialKey;

	/**
	 * linkedVC maps a vCenter instance UUID to every target key that owns it or lists it as
	 * linked. linkedUUID maps a UUID to the instance UUIDs of the targets that reference it, and
	 * includes the UUID itself when some target reports it as its own.
	 */
	private Map<String, Set<String>> linkedVC = new HashMap<String, Set<String>>();
	private Map<String, Set<String>> linkedUUID = new HashMap<String, Set<String>>();
	/**
	 * linkedVCGroups holds the distinct target sets larger than one. groupID2TargetSet names each
	 * of them "G<n>", and target2GroupID is the reverse lookup that parseTarget and
	 * storeLicenseInfo consult.
	 */
	private Set<Set> linkedVCGroups = new HashSet<Set>();
	private Map<String, String> target2GroupID = new HashMap<String, String>();
	Map<String, Set> groupID2TargetSet = new HashMap<String, Set>();

	/**
	 * Filled only by getEOLDateByCategory and keyed by the "vSphere x.y" display string.
	 * getEOLSummary needs it built first.
	 */
	Map<String, Map> EOLSummary;

	/**
	 * Each parsed target key in parse order, sorted alphabetically by parseAllTargets.
	 */
	List<String> targets = new ArrayList<String>();

	Map<String, String> customerInfo;

	/**
	 * Set as side effects of the table getters. resetBooleanConditions clears the license flags,
	 * but it leaves hasEvaluation, hasMoreCores and hasVersion7Warning as they were.
	 */
	boolean hasEvaluation = false;
	boolean hasMoreCores = false;
	boolean hasOverUsed = false;
	boolean hasLessUsed = false;
	boolean hasFullUsed = false;
	boolean hasExpired = false;
	boolean hasExpiredIn90Days = false;
	boolean hasVersion7Warning = false;
	
	private boolean hasOutOfSupport = false;
	private boolean hasOutOfSupportIn90Days = false;

	/**
	 * HTML "<li>" items naming masked keys, appended by the serial-key getters.
	 * resetBooleanConditions replaces them with new empty lists.
	 */
	List<String> licenseWarningsOverUsed = new ArrayList<String>();
	List<String> licenseWarningsExpired = new ArrayList<String>();
	List<String> licenseWarningsFullUsed = new ArrayList<String>();
	List<String> licenseWarningsExpiredIn90Days = new ArrayList<String>();
	List<String> licenseWarningsLessUsed = new ArrayList<String>();


	public ReportData() {
		
	}
	
	/**
	 * Keeps the caller's map object itself, not a copy.
	 */
	public void setCustomerInfo(Map<String,String> custInfo) {
		customerInfo = custInfo;
	}
	
	/**
	 * Debug dump to standard output. It must run after parseAllTargets, because serialKeyByVC is
	 * null until then.
	 */
	void printAllSortedData(){
		printSortedData(serialKeyByVC, "keyDetailsByVC");
	}
	
	/**
	 * Wrapping each map in a singleton list makes it print inside square brackets, one map per
	 * line.
	 */
	void printSortedData(List<Map> maps, String title){
		System.out.println("------print " + title + "--------");
		for(Map props: maps) {
			System.out.println(Collections.singletonList(props).toString());
		}
	}
	
	void printAllData(){
		printStructure(EOLDateByVersion,"EOLDateByVersion");
	}
	
	void printStructure(Map<String,Map> data, String title) {
		System.out.println("------print " + title + "--------");
		for(Map props: data.values()) {
			System.out.println(Collections.singletonList(props).toString());
		}
	}
	
	/**
	 * Parses every target, then builds the sorted lists. On a null input it closes the report
	 * before throwing, so the exception always comes after the output is closed.
	 */
	public void parseAllTargets(Map<String, JSONObject> dataCollected) throws AssessmentException {
		if (dataCollected == null) {
			closeReport();
			throw new AssessmentException (AssessmentException.ExceptionCode.NULL_BYTES_ERROR);
		}
		
		for (String key: dataCollected.keySet()) {
			parseTarget(key,dataCollected.get(key));
		}
		
		// The comparators cast to String and use String.compareTo, so ordering is lexicographic
		// and case-sensitive. Every map must hold a non-null String under the field it is sorted
		// by.
		Comparator<Map> byProductName = (m1, m2) -> ((String)m1.get("productName")).compareTo((String)m2.get("productName"));
		Comparator<Map> bySerialKey = (m1, m2) -> ((String)m1.get("sKey")).compareTo((String)m2.get("sKey"));
		Comparator<Map> byApiVersion = (m1, m2) -> ((String)m1.get("apiversion")).compareTo((String)m2.get("apiversion"));
		Comparator<Map> byTargetName = (m1, m2) -> ((String)m1.get("targetName")).compareTo((String)m2.get("targetName"));
		Comparator<Map> byTarget = (m1, m2) -> ((String)m1.get("target")).compareTo((String)m2.get("target"));
		
		Collections.sort(targets);
		
		// Same map objects as vcBySerialKey, only in a different order: one list is sorted by key,
		// the other by target. An in-place change to one map shows in both lists.
		serialKeyByVC = new ArrayList<>(keyDetailsByVC.values());
		serialKeyByVC.sort(bySerialKey);
		
		vcBySerialKey = new ArrayList<>(keyDetailsByVC.values());
		vcBySerialKey.sort(byTarget);
		
		serialKey = new ArrayList<>(keyDetails.values());
		serialKey.sort(byProductName);
		
		deploymentByVC = new ArrayList<>(productDeploymentByVC.values());
		//the rows of one product and cost unit must follow each other for their subtotal
		deploymentByVC.sort(byProductName.thenComparing(m -> (String) m.get("costUnit")));
		
		deployment = new ArrayList<>(productDeployment.values());
		deployment.sort(byProductName);
		
		// Sorting by the "vSphere x.y" string keeps the categories of one version adjacent.
		// getEOLDateByCategory depends on this when it folds them under a total row.
		EOLDate = new ArrayList<>(EOLDateByVersion.values()); 
		EOLDate.sort(byApiVersion);
		
		// Sorting by target name keeps each target's hosts adjacent. getHostsData relies on this
		// for its per-target Host-n numbering and for blanking repeated names.
		hostsByVC = new ArrayList<>(hostsDeploymentByVC.values());
		hostsByVC.sort(byTargetName);
		
		hostsByHost = new ArrayList<>(hostsDeploymentByHost.values());
		hostsByHost.sort(byTargetName);
		
	}
	
	private void closeReport() {
		report.closeReport();
	}
	
	/**
	 * Only targets with a "vCenter" object take part. A blank or missing instanceUuid still
	 * registers the target under each linked UUID, but addLinkedUUID2UUID then records no
	 * referencing UUID.
	 */
	void parseTargetForLinkedVC(String targetKey, JSONObject jsonObject) {
		JSONObject vCenter = (JSONObject) jsonObject.get("vCenter");
		if (vCenter != null) {
			String uuid = (String) vCenter.get("instanceUuid");
			if (uuid !=null && ! uuid.trim().isEmpty() ) {
				addLinkedUUID(uuid, targetKey);
				addLinkedUUID2UUID(uuid, uuid);
			}
			JSONArray linkedVCArray = (JSONArray) vCenter.get("linkedVcenters");
			if (linkedVCArray != null) {
				for (Object vcInstance : linkedVCArray.toArray() ) {
					String linkedUUID = (String) vcInstance;
					addLinkedUUID(linkedUUID,targetKey);
					addLinkedUUID2UUID(linkedUUID,uuid);
				}
			}
		}
	}
	
	/**
	 * Example: target A owns U1 and links U2, and target B owns U2 and links U1. That gives
	 * linkedVC U1->{A,B} and U2->{A,B}, and linkedUUID U1->{U1,U2} and U2->{U2,U1}. Both sets
	 * equal {A,B}, so they collapse to one group.
	 */
	public void parseAllTargetsForLinkedVC(Map<String, JSONObject> dataCollected) throws AssessmentException {
		if (dataCollected == null) {
			closeReport();
			throw new AssessmentException (AssessmentException.ExceptionCode.NULL_BYTES_ERROR);
		}
		
		for (String key : dataCollected.keySet()) {
			parseTargetForLinkedVC(key, dataCollected.get(key));
		}
		
		Set<Set> duplicatedVCSet = new HashSet<Set>();
		Set<Set> uniqIncompletedLinkedVCSet = new HashSet<Set>();
		for (String uuid : linkedVC.keySet()) {
			Set linkedVCSet = linkedVC.get(uuid);
			Set linkedUUIDSet = linkedUUID.get(uuid);
			// Example of a duplicate: A and B both report U1 and link nothing. Then
			// linkedVC[U1]={A,B} but linkedUUID[U1]={U1}, and 2 > 1 marks the pair as duplicated.
			if (linkedVCSet.size() > 1 ) {
				linkedVCGroups.add(linkedVCSet);
			}
			// A UUID that is only listed as linked has no target claiming it as its own. For
			// example, C links U3 but no collected target owns U3, which makes the linked set
			// incomplete.
			if (! linkedUUIDSet.contains(uuid)) {
				uniqIncompletedLinkedVCSet.add(linkedVCSet);
			}
			if (linkedVCSet.size() > linkedUUIDSet.size()) {
				duplicatedVCSet.add(linkedVCSet);
			}
		}
		
		// Duplicates are checked before incomplete link sets, so when both occur only the
		// duplicate error is raised. No group IDs are assigned in either case.
		if (duplicatedVCSet.size() > 0) {
			String allDuplicatedVCs = "";
			for (Set dupSet : duplicatedVCSet) {
				allDuplicatedVCs = allDuplicatedVCs + dupSet.toString();
			}
			logger.info("found duplicated VC Instances: "+ allDuplicatedVCs);
			closeReport();
			throw new AssessmentException (AssessmentException.ExceptionCode.DUPLICATED_VCINSTANCE_ERROR, allDuplicatedVCs);
		}
		
		if (uniqIncompletedLinkedVCSet.size() > 0) {
			String allLinkedVCs = "";
			for (Set uniqSet : uniqIncompletedLinkedVCSet) {
				allLinkedVCs = allLinkedVCs + uniqSet.toString();
			}
			logger.info("found linked VC targets: " + allLinkedVCs);
			closeReport();
			throw new AssessmentException (AssessmentException.ExceptionCode.INCOMPLETED_LINKEDVC_FOUND, allLinkedVCs);
		}
		
		// Numbering follows HashSet iteration order, so the code does not fix which set becomes
		// G1. The stored sets are the same objects held in linkedVC.
		int i = 0;
		for (Set linkedG : linkedVCGroups) {
			i++;
			String groupID = "G" + i;
			groupID2TargetSet.put(groupID, linkedG);
		}
		
		// A target that sits in several group sets keeps whichever group ID is visited last.
		for (String groupID : groupID2TargetSet.keySet()) {
			Set<String> targets = groupID2TargetSet.get(groupID);
			if (targets != null) {
				for (String target : targets) {
					target2GroupID.put(target, groupID);
				}
			}
		}
	}
	
	/**
	 * targetType stays -1 for an unrecognised target, is 0 when a "vCenter" object exists, and
	 * becomes 1 when a "host" object exists. uuid stays "" unless a vCenter supplies one.
	 */
	private void parseTarget(String targetKey, JSONObject jsonObject) throws AssessmentException {
		int targetType = -1;
		targets.add(targetKey);
		JSONObject vCenter = (JSONObject) jsonObject.get("vCenter");
		String uuid = "";
		String apiVersion = "";
		String category = "";
		if (vCenter != null) {
			//target is vCenter
			targetType = 0;
			apiVersion = (String) vCenter.get("apiVersion");
			category = "vCenter Server";
			uuid = (String) vCenter.get("instanceUuid");
			// Keeps only the first three characters, for example "6.7.3" becomes "6.7". The
			// version string must therefore be at least three characters long, and that short form
			// is the key looked up in AssessmentConst.EOLInfo.
			apiVersion = apiVersion.trim().substring(0,3);
			storeEOLInfo(apiVersion, category, AssessmentConst.EOLInfo.get(apiVersion));
		}
		// Host entity IDs assigned within this vCenter's scope. Later, only those entries of
		// "hosts" are stored as managed hosts.
		Set<String> hostIdSet = new HashSet<String>();
		// Summed entityCost per license key for assignments scoped to this vCenter, skipping keys
		// that contain "00000", plus assignments whose entity is the vCenter itself. For example,
		// costs 2 and 4 for key K on two hosts give K->6.
		Map<String, Long> keyAssignments = new HashMap<String, Long>();
		JSONArray licenseAssignmentArray = (JSONArray) jsonObject.get("licenseAssignments");
		if (licenseAssignmentArray != null) {
			for (Object object : licenseAssignmentArray.toArray() ) {
				JSONObject licenseAssignment = (JSONObject)object;
				String sKey = (String) licenseAssignment.get("licenseKey");
				String scopeID = (String) licenseAssignment.get("scope"); // vCenter uuid or hostID
				String entityId = (String) licenseAssignment.get("entityId");// hostID or vCenter uuid
				// Unboxing the Long means every assignment must carry entityCost. It must also
				// carry licenseKey, scope and entityId, since those are dereferenced below.
				long entityCost = (Long) licenseAssignment.get("entityCost");
				if (scopeID.equals(uuid)) {
					hostIdSet.add(entityId);
				}
				if (scopeID.equals(uuid) && ! sKey.contains("00000")) {
					if (keyAssignments.containsKey(sKey)){
						entityCost += keyAssignments.get(sKey);
					}
					keyAssignments.put(sKey, entityCost);
				}
				if (entityId.equals(uuid)) {
					if (keyAssignments.containsKey(sKey)) {
						entityCost += keyAssignments.get(sKey);
					}
					keyAssignments.put(sKey, entityCost);
				}
				String productName = "Evaluation Mode - VMware vCenter Server";
				String evalCostUnit = "server";
				// Keys containing "00000" are replaced by one of two fixed placeholder keys. A
				// cost unit starting with "cpu" selects the vSphere host placeholder; any other
				// unit selects the vCenter server one. The vCenter entity itself counts 1 server,
				// and a scoped assignment counts its entityCost. Total 0 is later shown as
				// "unlimited".
				if (sKey.contains("00000")) {
					String costUnit = (String) licenseAssignment.get("CostUnit");
					sKey = "00000-11111-00000-00000-00000";
					if (costUnit.trim().startsWith("cpu")) {
						productName = "Evaluation Mode - VMware vSphere";
						sKey = "00000-00000-00000-00000-00000";
						evalCostUnit = "host";
					}
					if (entityId.equals(uuid)) {
						storeLicenseInfo(targetKey,sKey,productName, 0L, 1L, evalCostUnit, "");
					}
					if (scopeID.equals(uuid)) {
						storeLicenseInfo(targetKey,sKey,productName, 0L, entityCost, evalCostUnit, "");
					}
				}
				
			}
		}
		// Unlike the other arrays, "licenses" is not null-checked, so every target must supply it.
		JSONArray licenseArray = (JSONArray) jsonObject.get("licenses");
		Set<String> licenseKeySet = new HashSet<String>();
		for (Object object : licenseArray.toArray() ) {
			JSONObject licenseInfo = (JSONObject)object;
			String sKey = (String) licenseInfo.get("licenseKey");
			if (sKey == null || sKey.trim().isEmpty()) {
				continue;
			}
			// Records trimmed keys for the final check that every assigned key has license
			// details.
			licenseKeySet.add(sKey.trim());
			// Compared with 0L by unboxing, so every license with a non-blank key must carry
			// "used".
			Long groupUsage = (Long) licenseInfo.get("used");
			
			// On a vCenter target, a key with no assignment here but nonzero overall usage is
			// skipped, so its usage is not charged to this target. Keys with zero usage are still
			// listed.
			if (! keyAssignments.containsKey(sKey) && groupUsage != 0L && targetType == 0 ) {
				continue;
			}
			
			String productName = (String) licenseInfo.get("name");
			Long total = (Long)licenseInfo.get("total");
			Long used = keyAssignments.get(sKey);
			if (used == null) {
				used = groupUsage;
			}
			String costUnit = (String) licenseInfo.get("costUnit");
			String expirationDate = (String) licenseInfo.get("expirationDate");
			if (expirationDate == null) {
				expirationDate = "";
			}
			
			// "Product Evaluation" entries are dropped. "Evaluation Mode" is renamed and given
			// total 0, which the tables show as unlimited capacity.
			if (productName.trim().equals("Product Evaluation") ) {
				continue;
			}
			
			if (productName.trim().equals("Evaluation Mode") ) {
				productName = "Evaluation Mode - VMware vSphere";
				total = 0L;
			}
			
			// For a grouped target with zero usage, the row is filed under the bare group ID. For
			// example, A in G1 with key K unused is stored as target "G1". A used key stays "A"
			// here, and storeLicenseInfo turns it into "G1/A".
			String modifiedTargetKey = targetKey;
			if (target2GroupID.containsKey(targetKey)) {
				if (used == null  || used == 0L) {
					used = 0L;
					modifiedTargetKey = target2GroupID.get(targetKey);
				}
			}
			
			storeLicenseInfo(modifiedTargetKey,sKey,productName, total, used, costUnit, expirationDate);
		}
		// A standalone host sets targetType to 1 and is stored whatever its license scope is.
		JSONObject host = (JSONObject)jsonObject.get("host");
		if ( host != null) {
			apiVersion = (String) host.get("product.apiVersion");
			targetType = 1;
			category = "ESXi Host";
			apiVersion = apiVersion.trim().substring(0,3);
			String hostId = (String) host.get("hostid");
			String tag = getTagStringFromJson(host.get("hardware.ServiceTag"));
			long numCores = (Long) host.get("hardware.numCpuCores");
			long numSockets = (Long) host.get("hardware.numCpuPkgs");
			storeEOLInfo(apiVersion,category,AssessmentConst.EOLInfo.get(apiVersion));
			storeHostInfo(targetKey,targetType,hostId,tag,numSockets,numCores);
		}
		
		
		// Every listed host adds to the version counts, but only hosts in hostIdSet are stored.
		// When neither a vCenter nor a host object is present, targetType is -1, and storeHostInfo
		// ignores the call.
		JSONArray hostArray = (JSONArray) jsonObject.get("hosts");
		if ( hostArray != null) {
			for (Object object : hostArray.toArray() ) {
				JSONObject hostobj = (JSONObject)object;
				apiVersion = (String) hostobj.get("product.apiVersion");
				category = "ESXi Host";
				apiVersion = apiVersion.trim().substring(0,3);
				storeEOLInfo(apiVersion, category,AssessmentConst.EOLInfo.get(apiVersion));
				String hostId = (String) hostobj.get("hostid");
				String tag = getTagStringFromJson(hostobj.get("hardware.ServiceTag"));
				long numCores = (Long) hostobj.get("hardware.numCpuCores");
				long numSockets = (Long) hostobj.get("hardware.numCpuPkgs");
				if (hostIdSet.contains(hostId)) {
					storeHostInfo(targetKey,targetType,hostId,tag,numSockets,numCores);
				}
			}
		}
		
		// Runs after this target's rows are already stored. A key assigned here but missing from
		// "licenses" aborts the whole parse with the target's key.
		for (String key : keyAssignments.keySet()) {
			if (! licenseKeySet.contains(key)) {
				throw new AssessmentException (AssessmentException.ExceptionCode.ABSENCE_LICENSES_INFO_ERROR, targetKey);
			}
		}
	}
	
	/**
	 * Normalises hardware.ServiceTag to one string. Null or an unrecognised type gives "unknown",
	 * a String is used as is, and a non-empty array yields its first item as text. An empty array
	 * leaves "", which storeHostInfo later turns into "unknown".
	 */
	private String getTagStringFromJson(Object obj) {
		String tag = "";
		if (obj == null) {
			tag = "unknown";
		} else if (obj instanceof JSONArray) {
			JSONArray tagArray = (JSONArray) obj;
			if (! tagArray.isEmpty()) {
				Object firstItem = tagArray.toArray()[0];
				if (firstItem instanceof String) {
					tag = (String)firstItem;
					logger.info("harware.ServiceTag is a String Array, striped to the first one.");
				} else if (firstItem instanceof JSONObject) {
					tag = ((JSONObject)firstItem).toJSONString();
					logger.info("harware.ServiceTag is a JSON Array, striped to the first one.");
				} else {
					tag = "unknown";
					logger.info("harware.ServiceTag is a JSON Array, but the format is unknown.");
				}
			}
		} else if (obj instanceof String){
			tag = (String)obj;
		} else {
			tag = "unknown";
		}
		return tag;
	}
	
	/**
	 * Creates the target set on the first sighting of a UUID and adds to it afterwards. Duplicate
	 * target names collapse because it is a set.
	 */
	private void addLinkedUUID(String linkedUUID, String targetName) {
		if (linkedVC.containsKey(linkedUUID)) {
			Set<String> linkedVCSets = linkedVC.get(linkedUUID);
			linkedVCSets.add(targetName);
		} else {
			Set<String> linkedVCSets = new HashSet<String>();
			linkedVCSets.add(targetName);
			linkedVC.put(linkedUUID, linkedVCSets);
		}
	}
	
	/**
	 * Ignores the call when either UUID is null or blank, so linkedUUID never gets blank keys or
	 * members.
	 */
	private void addLinkedUUID2UUID(String UUID, String linkedUUID) {
		if (UUID == null || linkedUUID == null || UUID.trim().isEmpty() || linkedUUID.trim().isEmpty()) {
			return;
		}
		if (this.linkedUUID.containsKey(UUID)) {
			Set<String> linkedUUIDSet = this.linkedUUID.get(UUID);
			linkedUUIDSet.add(linkedUUID);
		} else {
			Set<String> linkedUUIDSet = new HashSet<String>();
			linkedUUIDSet.add(linkedUUID);
			this.linkedUUID.put(UUID, linkedUUIDSet);
		}
	}
	
	
	/**
	 * Skips rows with a null target or host ID, an unknown target type, or zero sockets. The
	 * zero-socket check also guards the division below.
	 */
	private void storeHostInfo(String targetKey, int targetType, String hostId,
			String tag, long socks, long cores) {
		if (targetKey == null) {
			return;
		}
		if (targetType == -1) {
			return;
		}
		if(hostId == null) {
			return;
		}
		// Tags shorter than four characters cannot supply the four-character suffix, so they count
		// as unknown.
		if (tag == null || tag.length() < 4) {
			tag = "unknown";
		}
		if (socks == 0) {
			return;
		}
		
		String targetTypeStr = "vCenter Server";
		String hostIdStr = "";
		if (! tag.equals("unknown")) {
			// Shows only the last four tag characters. For example, hostId "h1" with tag "ABC1234"
			// becomes "h1 (***1234)". getHostsData later cuts the string at the "(".
			hostIdStr = hostId + " (***" +tag.substring(tag.length() - 4) + ")";
		} else {
			hostIdStr = hostId + " (unknown)";
		}
		// Integer division: 20 cores on 2 sockets gives 10, and 10 cores on 3 sockets gives 3.
		long coresPerSockets = cores/socks;
		
		Map props = new HashMap<String,String>();
		props.put("targetName", targetKey);
		props.put("hostId", hostIdStr);
		props.put("sockets",String.valueOf(socks));
		props.put("corePerSockets",String.valueOf(coresPerSockets));
		props.put("targetType", targetTypeStr);
		
		// The default vCenter type text is overwritten for standalone hosts, and the row goes to
		// the map of its kind.
		if (targetType == 1) {
			targetTypeStr = "Standalone ESXi Host";
			props.put("targetType", targetTypeStr);
			hostsDeploymentByHost.put(targetKey+hostId, props);
		} else {
			hostsDeploymentByVC.put(targetKey+hostId, props);
		}
	}

	/**
	 * A missing or blank end-of-support date becomes AssessmentConst.farFutureDate, which the
	 * tables render as a blank cell. On repeats only "sum" grows, and the first date seen is kept.
	 */
	private void storeEOLInfo(String apiVersion, String category, String eolDate) {
		if (eolDate == null || eolDate.trim().isEmpty()) {
			eolDate = AssessmentConst.farFutureDate;
		}
		String combinedKey = apiVersion + "::" + category;
		if (EOLDateByVersion.containsKey(combinedKey)) {
			Map oldProps = EOLDateByVersion.get(combinedKey);
			Long sum_old = (Long) oldProps.get("sum");
			Long sum_new = sum_old + 1L;
			oldProps.put("sum", sum_new);
			EOLDateByVersion.put(combinedKey, oldProps);
		} else {
			Map newProps = new HashMap();
			newProps.put("apiversion","vSphere " + apiVersion);
			newProps.put("category", category);
			newProps.put("sum",1L);
			newProps.put("eoldate",eolDate);
			EOLDateByVersion.put(combinedKey, newProps);
		}
	}
	
	/**
	 * Updates four views of the same license row. On a repeat key only "used" is added, and total,
	 * product name and expiry keep the first call's values. For example, K stored for A with used
	 * 4 and then for B with used 3 gives keyDetails[K].used=7, with separate K::A and K::B rows.
	 * used must be non-null for the sums.
	 */
	private void storeLicenseInfo(String targetKey, String sKey,
			String productName, Long total, Long used, String costUnit, String expirationDate) {
		if (sKey == null || sKey.trim().isEmpty()) {
			return;
		}
		// A member of a linked group becomes "G1/A". A bare group ID such as "G1" is not itself a
		// target key, so it passes through unchanged.
		if (target2GroupID.containsKey(targetKey)) {
			targetKey = target2GroupID.get(targetKey) + "/" + targetKey;
		}
		String combinedKey = sKey + "::" + targetKey;
		if (keyDetailsByVC.containsKey(combinedKey)) {
			Map oldProps = keyDetailsByVC.get(combinedKey);
			Long used_old = (Long) oldProps.get("used");
			Long used_new = used_old + used;
			oldProps.put("used", used_new);
			keyDetailsByVC.put(combinedKey, oldProps);
		} else {
			Map newProps = new HashMap();
			newProps.put("target", targetKey);
			newProps.put("sKey",sKey);
			newProps.put("productName",productName);
			newProps.put("total",total);
			newProps.put("used",used);
			newProps.put("costUnit", costUnit);
			newProps.put("expirationDate", expirationDate);
			keyDetailsByVC.put(combinedKey, newProps);
		}
		
		if (keyDetails.containsKey(sKey)) {
			Map oldProps = keyDetails.get(sKey);
			Long used_old = (Long) oldProps.get("used");
			Long used_new = used_old + used;
			oldProps.put("used", used_new);
			keyDetails.put(sKey, oldProps);
		} else {
			Map newProps = new HashMap();
			newProps.put("productName", productName );
			newProps.put("sKey", sKey);
			newProps.put("total", total);
			newProps.put("used", used);
			newProps.put("costUnit", costUnit);
			newProps.put("expirationDate", expirationDate);
			keyDetails.put(sKey, newProps);
		}
		
		combinedKey = productName + "::" + targetKey + "::" + costUnit;
		if (productDeploymentByVC.containsKey(combinedKey)) {
			Map oldProps = productDeploymentByVC.get(combinedKey);
			Long used_old = (Long) oldProps.get("used");
			Long used_new = used_old + used;
			oldProps.put("used", used_new);
			productDeploymentByVC.put(combinedKey, oldProps);
		} else {
			Map newProps = new HashMap();
			newProps.put("target", targetKey);
			newProps.put("productName", productName);
			newProps.put("used", used);
			newProps.put("costUnit", costUnit);
			productDeploymentByVC.put(combinedKey, newProps);
		}
		
		combinedKey = productName + "::" + costUnit;
		if (productDeployment.containsKey(combinedKey)) {
			Map oldProps = productDeployment.get(combinedKey);
			Long used_old = (Long) oldProps.get("used");
			Long used_new = used_old + used;
			oldProps.put("used", used_new);
			productDeployment.put(combinedKey, oldProps);
		} else {
			Map newProps = new HashMap();
			newProps.put("productName", productName);
			newProps.put("used", used);
			newProps.put("costUnit", costUnit);
			productDeployment.put(combinedKey, newProps);
		}
	}
	
	/**
	 * EOLSummary must already be built by getEOLDateByCategory. Versions that
	 * AssessmentUtil.isExpired accepts count as out of support; the others count as near when
	 * isExpiredInFuture accepts them. The result is HTML text with a "none" line when neither
	 * count is above zero.
	 */
	String getEOLSummary() {
		String result = EnvUtil.getI18nMessage("report.detailedpage.summary") + "<br><br>";
		long outNum = 0L;
		long nearNum = 0L;
		for (String key: EOLSummary.keySet()) {
			Map props = EOLSummary.get(key);
			String dateStr = (String) props.get("eoldate");
			if (AssessmentUtil.isExpired(dateStr)) {
				outNum += (Long)props.get("total");
			} else {
				if (AssessmentUtil.isExpiredInFuture(dateStr)) {
					nearNum += (Long)props.get("total");
				}
			}
		}
		if (outNum>0) {
			//has products out of support
			result += "<li>" + EnvUtil.getI18nMessage("report.detailedpage.outofsupport")+"</li>";
		}
		if (nearNum>0) {
			result += "<li>" + EnvUtil.getI18nMessage("report.detailedpage.nearofsupport")+"</li>";
		}
		if (outNum + nearNum < 1) {
			result += "<li>" + EnvUtil.getI18nMessage("report.items.none")+ "</li>";
		}
		return result;
	}
	
	/**
	 * The first row is the header. Each target gets a 1-based index and only the part of its key
	 * before the first ":".
	 */
	List<List> getTargetsData(){
		List<List> result = new ArrayList<List>();
		
		ArrayList header = new ArrayList<String>();
		header.add("Index");
		header.add("   Target Description   ");
		result.add(header);
		
		for( int targetIndex =0; targetIndex < targets.size(); targetIndex++) {
			ArrayList list = new ArrayList<String>();
			list.add(String.valueOf(targetIndex+1));
			list.add(targets.get(targetIndex).split(":")[0]);
			result.add(list);
		}
		return result;
	}
	
	/**
	 * A negative usage is shown as its absolute value. Evaluation products, and vSphere 7 editions
	 * counted per cpuPackage, get a yellow name cell and set their flags.
	 */
	List<List> getDeploymentData(){
		List<List> result = new ArrayList<List>();
		ArrayList header = new ArrayList<String>();
		header.add("           Product Edition          ");
		header.add("License Usage");
		header.add("Cost Unit");
		result.add(header);
		
		for (Map props: deployment) {
			ArrayList list = new ArrayList<String>();
			String productName = (String) props.get("productName");
			Long usedLong = (Long) props.get("used");
			if (usedLong < 0L) {
				usedLong = -1L * usedLong;
			}
			String usedString = usedLong.toString();
			String costUnit = (String) props.get("costUnit");
			list.add(productName);
			if (productName.indexOf("Evaluation") > -1) {
				hasEvaluation = true;
				list.set(0, addYellowAlert(productName));
			}
			if (productName.indexOf("vSphere 7") > -1 && costUnit.trim().equals("cpuPackage")) {
				hasVersion7Warning = true;
				list.set(0, addYellowAlert(productName));
			}
			list.add(usedString);
			list.add(costUnit);
			result.add(list);
		}
		return result;
	}
	
	/**
	 * One row per version and category. The sentinel far-future date is shown blank.
	 */
	List<List> getEOLDateByCategory(){
		List<List> result = new ArrayList<List>();
		ArrayList header = new ArrayList<String>();
		header.add("       Product Release Version       ");
		header.add("     Category     ");
		header.add("  Sum  ");
		header.add("End of General Support");
		result.add(header);
		
		for (Map props: EOLDate) {
			ArrayList list = new ArrayList<String>();
			list.add(props.get("apiversion"));
			list.add(props.get("category"));
			Long sum = (Long) props.get("sum");
			String sumString = sum.toString();
			list.add(sumString);
			String eolDateString = (String)props.get("eoldate");
			if (eolDateString.equals(AssessmentConst.farFutureDate)){
				eolDateString = " ";
			}
			list.add(eolDateString);
			result.add(list);
		}
		
		// Groups rows by version string, counting categories and summing their "sum" values. The
		// date kept is the one from the last row visited for that version.
		EOLSummary =new HashMap<String, Map>();
		for (Map props: EOLDate) {
			Map folderProps = new HashMap();
			String apiVersion= (String) props.get("apiversion");
			if(EOLSummary.containsKey(apiVersion)){
				Map myCount = EOLSummary.get(apiVersion);
				folderProps.put("count", (Long)myCount.get("count")+1);
				folderProps.put("total", (Long)myCount.get("total")+(Long) props.get("sum"));
				folderProps.put("eoldate", props.get("eoldate"));
				EOLSummary.put(apiVersion, folderProps);
			}else {
				folderProps.put("count", 1L);
				folderProps.put("total", props.get("sum"));
				folderProps.put("eoldate", props.get("eoldate"));
				EOLSummary.put(apiVersion, folderProps);
			}
		}
		// For a version with more than one category, its rows lose their version and date cells,
		// and a "Total" row is inserted above the first of them. This relies on the rows being
		// adjacent after sorting. For example, 6.7 vCenter Server 1 and 6.7 ESXi Host 3 gain
		// "vSphere 6.7 | Total | 4".
		for (String productV:EOLSummary.keySet()) {
			Long versionCount = (Long) EOLSummary.get(productV).get("count");
			if (versionCount >1) {
				int position = 0;
				int j = 0;
				while(j < result.size()) {
					if (! result.get(j).get(0).equals(productV)) {
						j++;
					} else {
						position = j;
						//reset the following rows
						for (int k = j; k <j+versionCount; k++) {
							result.get(k).set(0, " ");
							result.get(k).set(3, " ");
						}
						break;
					}
				}
				
				ArrayList list = new ArrayList<String>();
				list.add(productV);
				list.add("Total");
				list.add(EOLSummary.get(productV).get("total").toString());
				String eolDateString = (String)EOLSummary.get(productV).get("eoldate");
				if (eolDateString.equals(AssessmentConst.farFutureDate)){
					eolDateString = " ";
				}
				list.add(eolDateString);
				result.add(position, list);
			}
		}
		
		// Colours only rows with a non-blank date, which means totals and single-category rows.
		// Row 0 is the header and is skipped. isExpired runs second, and addRedAlert replaces a
		// yellow prefix, so red wins when both tests pass.
		for (int j = 1; j <result.size(); j++) {
			String productVersion = (String) result.get(j).get(0);
			String eolDate = (String) result.get(j).get(3);
			if (!eolDate.trim().isEmpty()) {
				if (AssessmentUtil.isExpiredInFuture(eolDate)) {
					result.get(j).set(0, addYellowAlert(productVersion));
				}
				if (AssessmentUtil.isExpired(eolDate)) {
					result.get(j).set(0, addRedAlert(productVersion));
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Rows per product and target come from deploymentByVC. A target may be a bare group ID such
	 * as "G1", holding unused keys, or a member such as "G1/A".
	 */
	List<List> getDeploymentByTargetData(){
		List<List> result = new ArrayList<List>();
		ArrayList header = new ArrayList<String>();
		header.add("          Product Edition          ");
		header.add("     Target Name     ");
		header.add("License Usage");
		header.add("Cost Unit");
		header.add("Assessment");
		header.add("Comments");
		result.add(header);
		
		Set<String> groupIDs = groupID2TargetSet.keySet();
		Map<String, Set> productName2GroupIDs = new HashMap<String, Set>();
		Map<String, Set> productName2GroupMembers = new HashMap<String, Set>();
		// First pass: per product, collect the group IDs that have their own row and the group IDs
		// that have member rows.
		for (Map props: deploymentByVC) {
			String productName = (String) props.get("productName");
			String targetName = ((String) props.get("target")).split(":")[0];
			if (groupIDs.contains(targetName)) {
				Set<String> groupIDSet = productName2GroupIDs.get(productName);
				if (groupIDSet == null) {
					groupIDSet = new HashSet<String>();
				}
				groupIDSet.add(targetName);
				productName2GroupIDs.put(productName, groupIDSet);
			}
			if (targetName.indexOf("/")>0) {
				String gID = targetName.substring(0, targetName.indexOf("/") );
				Set<String> groupIDSet = productName2GroupMembers.get(productName);
				if (groupIDSet == null) {
					groupIDSet = new HashSet<String>();
				}
				groupIDSet.add(gID);
				productName2GroupMembers.put(productName, groupIDSet);
			}
		}
		
		for (Map props: deploymentByVC) {
			String productName = (String) props.get("productName");
			String targetName = ((String) props.get("target")).split(":")[0];
			// Example: product P has rows for "G1" (used 0) and "G1/A" (used 5). The "G1" row is
			// dropped, and only the member row remains.
			if (productName2GroupIDs.containsKey(productName) 
					&& productName2GroupIDs.get(productName).contains(targetName)
					&& productName2GroupMembers.containsKey(productName)
					&& productName2GroupMembers.get(productName).contains(targetName)) {
				//skip the group id row when its members are listed for the same product
				continue;
			}
			ArrayList list = new ArrayList<String>();
			list.add(productName);
			list.add(targetName);
			Long usedLong =(Long)props.get("used");
			if (usedLong < 0L) {
				usedLong = -1L * usedLong;
			}
			String usedString = usedLong.toString();
			list.add(usedString);
			list.add(props.get("costUnit"));
			list.add("    ");
			list.add("    ");
			result.add(list);
		}
		
		// Counts data rows and sums usage per "product::costUnit". The header is recognised by its
		// "Cost Unit" cell, and usage is parsed back from the text already placed in column 2.
		Map<String,Map> folder = new HashMap<String,Map>();
		for (List props : result) {
			if (props.get(3).equals("Cost Unit") ) {
				continue;
			}
			Map folderProps = new HashMap();
			String productName = (String)props.get(0);
			String costUnit = (String)props.get(3);
			if(folder.containsKey(productName+"::"+costUnit)){
				Map myCount = folder.get(productName+"::"+costUnit);
				folderProps.put("count", (Long)myCount.get("count")+1);
				folderProps.put("totalUsage", (Long)myCount.get("totalUsage")+Long.parseLong((String)props.get(2)));
				folderProps.put("costUnit", costUnit);
				folder.put(productName+"::"+costUnit, folderProps);
			}else {
				folderProps.put("count", 1L);
				folderProps.put("totalUsage", Long.parseLong((String)props.get(2)));
				folderProps.put("costUnit", costUnit);
				folder.put(productName+"::"+costUnit, folderProps);
			}
		}
		
		// For each pair with more than one row, the product and cost unit cells of those adjacent
		// rows are blanked and a "total" row is inserted above them. This depends on the
		// product-then-cost-unit sort of deploymentByVC.
		for (String productNameAndCostU: folder.keySet()) {
			Long nameCount = (Long) folder.get(productNameAndCostU).get("count");
			if (nameCount>1) {
				int position = 0;
				int j = 0;
				while(j < result.size()) {
					if (! (result.get(j).get(0)+"::"+result.get(j).get(3)).equals(productNameAndCostU)) {
						j++;
					} else {
						position =j;
						//reset the following rows
						for (int k = j; k <j+nameCount; k++) {
							result.get(k).set(0, " ");
							result.get(k).set(3, " ");
						}
						break;
					}
				}
				// "P::cpuPackage".split(":") gives ["P", "", "cpuPackage"], so index 0 is the
				// product name.
				String productNameExtracted = productNameAndCostU.split(":")[0];
				ArrayList list = new ArrayList<String>();
				list.add(productNameExtracted);
				list.add("total");
				list.add(folder.get(productNameAndCostU).get("totalUsage").toString());
				list.add(folder.get(productNameAndCostU).get("costUnit"));
				list.add("    ");
				list.add("    ");
				result.add(position, list);
			}
		}
		
		return result;
	}
	
	/**
	 * Resets the license flags and warning lists first, so they describe this table only until the
	 * next reset. One row per key, with usage summed over all targets and the key masked.
	 */
	List<List> getSerialKeysData(){
		List<List> result = new ArrayList<List>();
		ArrayList header = new ArrayList<String>();
		header.add("             License Key                 ");
		header.add("License Usage");
		header.add("Capacity");
		header.add("Cost Unit");
		header.add(" Expiration Date ");
		header.add("      Product Name      ");
		result.add(header);
		
		resetBooleanConditions();
		
		for (Map props: serialKey) {
			ArrayList list = new ArrayList<String>();
			String productN = (String) props.get("productName");
			String licenseKey = ByteUtils.mask((String) props.get("sKey"));
			list.add(licenseKey);
			Long usedLong = (Long) props.get("used");
			if (usedLong < 0L) {
				usedLong = -1L * usedLong;
			}
			String usedString = usedLong.toString();
			list.add(usedString);
			Long totalLong =((Long)props.get("total"));
			String totalString = totalLong.toString();
			
			// Example with total 10: used 12 is over-used (red), used 9 exceeds 8.0 while staying
			// below 10 (yellow), and used 1 is below 2.0 (less used, yellow). Total 0 skips all
			// three checks.
			if (totalLong > 0L && totalLong - usedLong < 0L) {
				hasOverUsed = true;
				// Each check rewrites cell 0 from the plain masked key rather than from the
				// current cell. When several checks match, the last one decides the colour.
				list.set(0,addRedAlert(licenseKey));
				licenseWarningsOverUsed.add("<li>"+licenseKey+"</li>");
			}
			
			if (totalLong > 0L && usedLong > totalLong*0.8 && totalLong > usedLong) {
				hasFullUsed = true;
				list.set(0, addYellowAlert(licenseKey));
				licenseWarningsFullUsed.add("<li>"+licenseKey+"</li>");
			}
			
			if (totalLong > 0L && usedLong < totalLong*0.2) {
				hasLessUsed = true;
				list.set(0, addYellowAlert(licenseKey));
				licenseWarningsLessUsed.add("<li>"+licenseKey+"</li>");
			}

			if (totalLong == 0L) {
				totalString = "unlimited";
			} 
			list.add(totalString);
			list.add(props.get("costUnit"));
			String expirationStr = (String) props.get("expirationDate");
			list.add(expirationStr);
			if (! expirationStr.trim().isEmpty()) {
				// The date check uses the first ten characters of the expiration string, so a
				// non-blank value must be at least that long. A blank expiry is shown as "Never".
				String dateStr = expirationStr.substring(0, 10);
				if (AssessmentUtil.isExpired(dateStr)) {
					hasExpired = true;
					list.set(0, addRedAlert(licenseKey));
					licenseWarningsExpired.add("<li>"+licenseKey+"</li>");
				} 
				if (AssessmentUtil.isExpiredInFuture(dateStr)) {
					hasExpiredIn90Days = true;
					list.set(0, addYellowAlert(licenseKey));
					licenseWarningsExpiredIn90Days.add("<li>"+licenseKey+"</li>");
				}
			} else {
				list.set(4, "Never");
			}
			list.add(productN);
			result.add(list);
		}
		return result;
	}
	
	/**
	 * Hosts under vCenters come first, then standalone hosts. Each host ID is replaced by "Host-n"
	 * plus its "(...)" tag part, numbered from 1 within each target because rows of one target are
	 * adjacent.
	 */
	List<List> getHostsData(){
		List<List> result = new ArrayList<List>();
		ArrayList header = new ArrayList<String>();
		header.add("         Target Name              ");
		header.add("         Target Type              ");
		header.add("         Host (Service Tag)         ");
		header.add("Number of CPU Sockets");
		header.add("Number of CPU Cores/Socket");
		result.add(header);
		
		ArrayList list = null;
		
		String currentTarget = "  ";
		int currentIndex = 1;
		List<Map> allHosts = new ArrayList<>(hostsByVC);
		allHosts.addAll(hostsByHost);
		for (Map props: allHosts) {
			list = new ArrayList<String>();
			String targetName = (String) props.get("targetName");
			String corePerSock = (String) props.get("corePerSockets");
			String hostIdString = (String) props.get("hostId");
			int tagIndex = hostIdString.indexOf("(");
			String tag = hostIdString.substring(tagIndex);
			if (targetName.equals(currentTarget)) {
				currentIndex ++;
			}else {
				currentIndex =1;
				currentTarget = targetName;
			}
			hostIdString = "Host-" + currentIndex + " " + tag;
			// More than 32 cores per socket flags the host and core cells yellow and sets
			// hasMoreCores.
			if (Long.parseLong(corePerSock) > 32L) {
				corePerSock = addYellowAlert(corePerSock);
				hostIdString = addYellowAlert(hostIdString);
				hasMoreCores = true;
			}
			
			list.add(targetName);
			list.add(props.get("targetType"));
			list.add(hostIdString);
			list.add(props.get("sockets"));
			list.add(corePerSock);
			
			result.add(list);
		}
		// Blanks the name and type on every row that repeats the previous target. For example,
		// three hosts of A show A only on the Host-1 row.
		String previousTargetName = " ";
		for (List row: result) {
			if (((String)row.get(0)).equals(previousTargetName)) {
				row.set(0, "  ");
				row.set(1, "  ");
			} else {
				previousTargetName = (String)row.get(0);
			}
		}
		
		return result;
	}
	
	/**
	 * Resets the same flags and warning lists as getSerialKeysData, so only the warnings from
	 * whichever of the two ran last remain. Rows come from vcBySerialKey and are therefore grouped
	 * by target.
	 */
	List<List> getTargetBySerialKeysData(){
		List<List> result = new ArrayList<List>();
		ArrayList header = new ArrayList<String>();
		header.add("Target Name");
		header.add("      License Installed    ");
		header.add("   Product Name   ");
		header.add("Usage");
		header.add("Capacity");
		header.add(" Cost Unit ");
		header.add("  Expiration ");
		result.add(header);
		
		resetBooleanConditions();
		
		for(Map props: vcBySerialKey) {
			ArrayList list = new ArrayList<String>();
			String target = ((String) props.get("target")).split(":")[0];
			list.add(target);
			String sKey = ByteUtils.mask((String) props.get("sKey"));
			list.add(sKey);
			String productN = (String) props.get("productName");
			list.add(productN);
			Long usedLong = (Long) props.get("used");
			if (usedLong < 0L) {
				usedLong = -1L * usedLong;
			}
			String usedString = usedLong.toString();
			list.add(usedString);
			Long totalLong = (Long)props.get("total");
			String totalString = totalLong.toString();
			if(totalLong == 0L) {
				totalString = "unlimited";
			}
			list.add(totalString);
			list.add(props.get("costUnit"));
			String expirationStr = (String) props.get("expirationDate");
			list.add(expirationStr);
			// Same ten-character date rule as in getSerialKeysData. Warnings here pair the target
			// with the masked key.
			if (! expirationStr.trim().isEmpty()) { 
				String dateStr = expirationStr.substring(0, 10);
				if (AssessmentUtil.isExpired(dateStr)){
					hasExpired = true;
					list.set(1, addRedAlert(sKey));
					licenseWarningsExpired.add("<li>"+target+" : "+sKey+"</li>");
				}
				if (AssessmentUtil.isExpiredInFuture(dateStr)){
					hasExpiredIn90Days = true;
					list.set(1, addYellowAlert(sKey));
					licenseWarningsExpiredIn90Days.add("<li>"+target+" : " +sKey+"</li>");
				}
			} else {
				list.set(6, "Never");
			}
			result.add(list);
		}
		
		// Counts rows per target name. For any name with more than one row, the name is kept on
		// the first row and blanked on the rows that follow it.
		Map<String,Integer> folder = new HashMap<String,Integer>();
		for (Map props: vcBySerialKey) {
			String target = ((String) props.get("target")).split(":")[0];
			if(folder.containsKey(target)){
				int count = folder.get(target);
				folder.put(target, count+1);
			}else {
				folder.put(target, 1);
			}
		}
		for (String targetKey: folder.keySet()) {
			int targetCount = folder.get(targetKey);
			if (targetCount > 1) {
				for (int j = 0; j <result.size(); j++) {
					if (result.get(j).get(0).equals(targetKey)) {
						//reset the following rows
						for (int k = j + 1; k <j+targetCount; k++ ) {
							result.get(k).set(0, " ");
						}
						break;
					}
				}
			}
		}		
		return result;
	}
	
	/**
	 * resolveLinkedVCConsistent replaces the serialKeyByVC field with a filtered list, so the rows
	 * dropped here stay dropped for later readers of that field.
	 */
	List<List> getSerialKeysByTargetData(){
		List<List> result = new ArrayList<List>();
		ArrayList header = new ArrayList<String>();
		header.add("                  License Key                                ");
		header.add("Target       Name      ");
		header.add("License Usage");
		header.add("Capacity");
		header.add("Cost Unit");
		header.add("Product      Name       ");
		header.add("  Assessment      ");
		header.add("  Comments      ");
		result.add(header);
		
		resolveLinkedVCConsistent(serialKeyByVC);
		
		for (Map props: serialKeyByVC) {
			ArrayList list = new ArrayList<String>();
			String productN = (String) props.get("productName");
			list.add(props.get("sKey"));
			list.add(((String) props.get("target")).split(":")[0]);
			Long usedLong = (Long) props.get("used");
			if (usedLong < 0L) {
				usedLong = -1L * usedLong;
			}
			String usedString = usedLong.toString();
			list.add(usedString);
			Long totalLong = (Long)props.get("total");
			String totalString = totalLong.toString();
			list.add(totalString);
			list.add(props.get("costUnit"));
			list.add(productN);
			list.add("    ");
			list.add("    ");

			result.add(list);
		}
		
		// Per raw key: row count and summed "used". The other fields come from the last row
		// visited.
		Map<String,Map> folder = new HashMap<String,Map>();
		for (Map props: serialKeyByVC) {
			Map folderProps = new HashMap();
			String sKey = (String) props.get("sKey");
			if(folder.containsKey(sKey)){
				Map myCount = folder.get(sKey);
				folderProps.put("count", (Long)myCount.get("count")+1);
				folderProps.put("totalUsage", (Long)myCount.get("totalUsage")+(Long) props.get("used"));
				folderProps.put("target", ((String) props.get("target")).split(":")[0]);
				folderProps.put("costUnit", props.get("costUnit"));
				folderProps.put("productName", props.get("productName"));
				folderProps.put("total", props.get("total"));
				folder.put(sKey, folderProps);
			}else {
				folderProps.put("count", 1L);
				folderProps.put("totalUsage", props.get("used"));
				folderProps.put("target", ((String) props.get("target")).split(":")[0]);
				folderProps.put("costUnit", props.get("costUnit"));
				folderProps.put("productName", props.get("productName"));
				folderProps.put("total", props.get("total"));
				folder.put(sKey, folderProps);
			}
		}
		// A key on several targets has its key, capacity, cost unit and product cells blanked on
		// those adjacent rows, which sit together because of the sKey sort. A "total" row is then
		// inserted above them. For example, K with used 4 on A and 3 on B gives "K | total | 7 |
		// 10 | ...".
		for (String sKey: folder.keySet()) {
			Long nameCount = (Long) folder.get(sKey).get("count");
			if (nameCount>1) {
				int position = 0;
				int j = 0;
				while(j < result.size()) {
					if (! result.get(j).get(0).equals(sKey)) {
						j++;
					} else {
						position =j;
						//reset the following rows
						for (int k = j; k <j+nameCount; k++) {
							result.get(k).set(0, " ");
							result.get(k).set(3, " ");
							result.get(k).set(4, " ");
							result.get(k).set(5, " ");
						}
						break;
					}
				}
				if (position>0) {
					ArrayList list = new ArrayList<String>();
					list.add(sKey);
					list.add("total");
					list.add(folder.get(sKey).get("totalUsage").toString());
					list.add(folder.get(sKey).get("total").toString());
					list.add(folder.get(sKey).get("costUnit"));
					list.add(folder.get(sKey).get("productName"));
					list.add("    ");
					list.add("    ");
					result.add(position, list);
				}
			}
		}
		
		
		
		// Masking is deliberately last, because the grouping above matches cells against raw keys.
		// Blanked key cells are left as they are, and a capacity of "0" becomes "unlimited".
		for(int k = 1; k <result.size(); k++) {
			List list = result.get(k);
			String key = (String) list.get(0);
			key = key.trim();
			if (! key.isEmpty()) {
				list.set(0, ByteUtils.mask(key));
			}
			Object capacity = list.get(3);
			if (capacity instanceof Long) {
				Long cap = (Long)capacity;
				if (cap== 0L) {
					list.set(3, "unlimited");
				}
			}
			if (capacity instanceof String) {
				String cap = (String)capacity;
				if (cap.equals("0")) {
					list.set(3, "unlimited");
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Keeps a row when its usage is positive or its key-and-target pair is unique. For example, K
	 * with unused rows "G1" and "G1/A" drops "G1", since both targets start with "G1", and keeps
	 * "G1/A".
	 */
	private void resolveLinkedVCConsistent(List<Map> keysByVC) {
		List<Map> modifiedKeyByVC = new ArrayList<Map>();
		for(Map props : keysByVC) {
			Long used = (Long) props.get("used");
			String skey = (String) props.get("sKey");
			String target = (String) props.get("target");
			if ( used > 0L || isUnique(skey,target,keysByVC) ) {
				modifiedKeyByVC.add(props);
			} 
		}
		
		serialKeyByVC = modifiedKeyByVC;
	}

	/**
	 * Counts rows with the same key whose target starts with the given target string. It returns
	 * false as soon as two are found, and a row always matches itself.
	 */
	private  boolean  isUnique(String key, String targetName, List<Map> keysByVC) {
		int count = 0;
		for(Map props : keysByVC) {
			String skey = (String) props.get("sKey");
			String target = (String) props.get("target");
			if (skey.equals(key) && target.startsWith(targetName)) {
				count ++;
			}
			if (count >1) {
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Red replaces yellow by stripping the seven-character "yellow:" prefix. For example,
	 * "yellow:K" becomes "red:K", and a value already red is returned unchanged.
	 */
	private String addRedAlert(String message) {
		if (message.startsWith("red:")){
			return message;
		}
		if (message.startsWith("yellow:")){
			message = message.substring(7);
		}
		return "red:" + message;
	}
	
	/**
	 * Never downgrades: a red or yellow value comes back unchanged.
	 */
	private String addYellowAlert(String message) {
		if (message.startsWith("red:")){
			return message;
		}
		if (message.startsWith("yellow:")){
			return message;
		}
		return "yellow:" + message;
	}
	
	/**
	 * Clears the license flags and gives each warning list a fresh empty list, so earlier rows are
	 * gone even for anyone holding the old list.
	 */
	private void resetBooleanConditions() {
		hasFullUsed = false;
		hasExpired = false;
		hasLessUsed = false;
		hasExpired = false;
		hasExpiredIn90Days = false;
		hasOverUsed = false;
		licenseWarningsOverUsed = new ArrayList<String>();
		licenseWarningsExpired = new ArrayList<String>();
		licenseWarningsFullUsed = new ArrayList<String>();
		licenseWarningsExpiredIn90Days = new ArrayList<String>();
		licenseWarningsLessUsed = new ArrayList<String>();
	}

	/**
	 * Delegates to the PDF builder that was given this instance at construction.
	 */
	public void generateCustomerReport(String reportFileName) throws AssessmentException  {
		report.generateCustomerReport(reportFileName);
	}
	
	/**
	 * Delegates to the JSON builder that was given this instance at construction.
	 */
	public void generateJsonReport(String jsonFileName) throws AssessmentException {
		jsonReport.generateJsonReport(jsonFileName);
	}
}
