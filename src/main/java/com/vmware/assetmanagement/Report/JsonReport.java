/*
 * Builds one JSON object from a ReportData, with its customer information and eight report tables
 * under fixed keys, writes it to the given file as UTF-8 and then tells the user where it went.
 * The customer map is copied into a new object, so a null map gives an empty object.
 */
package com.vmware.assetmanagement.Report;

import com.vmware.assetmanagement.AssessmentException;
import com.vmware.assetmanagement.utils.EnvUtil;
import com.vmware.assetmanagement.utils.FileUtil;
import com.vmware.assetmanagement.utils.ShellUtil;
import com.vmware.vlat.logging.LoggerUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Writes the tables of ReportData into a JSON file.
 */
public class JsonReport {
	private static final Logger logger = LoggerUtils.getLogger(JsonReport.class);

	private final ReportData reportData;

	public JsonReport(ReportData reportData) {
		this.reportData = reportData;
	}

	public void generateJsonReport(String fileName) throws AssessmentException {
		JSONObject report = new JSONObject();
		JSONObject customer = new JSONObject();
		if (reportData.customerInfo != null) {
			customer.putAll(reportData.customerInfo);
		}
		report.put("customerInfo", customer);
		report.put("targets", toJson(reportData.getTargetsData()));
		report.put("deployment", toJson(reportData.getDeploymentData()));
		report.put("deploymentByTarget", toJson(reportData.getDeploymentByTargetData()));
		report.put("licenseKeys", toJson(reportData.getSerialKeysData()));
		report.put("licenseKeysByTarget", toJson(reportData.getTargetBySerialKeysData()));
		report.put("licenseKeyUsageByTarget", toJson(reportData.getSerialKeysByTargetData()));
		report.put("hosts", toJson(reportData.getHostsData()));
		report.put("endOfSupport", toJson(reportData.getEOLDateByCategory()));
		try {
			// A write failure is logged and turned into IO_WRITE_ERROR, so the success message is
			// shown only after the file was saved.
			FileUtil.saveToFile(fileName, report.toJSONString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Failed to save the JSON report: " + fileName, e);
			throw new AssessmentException(AssessmentException.ExceptionCode.IO_WRITE_ERROR);
		}
		ShellUtil.showMessage(EnvUtil.getI18nPrompt("prompt.jsonReportSuccess") + " : " + fileName);
	}

	private JSONArray toJson(List<List> rows) {
		JSONArray table = new JSONArray();
		for (List row : rows) {
			JSONArray cells = new JSONArray();
			for (Object cell : row) {
				// String.valueOf makes every cell a JSON string, numbers and null included, so a
				// row [3, null] becomes ["3","null"]. Rows and cells keep their order.
				cells.add(String.valueOf(cell));
			}
			table.add(cells);
		}
		return table;
	}
}
