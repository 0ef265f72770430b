/*
 * Draws a landscape A4 PDF from a ReportData and saves it. The first page holds the title, the
 * current date and six customer fields. The detail pages hold each report table under a bold
 * title, followed by the findings that belong to it. All drawing goes through boxable BaseTables:
 * addText puts HTML-like text into one borderless cell, and addTable writes the rows as semicolon
 * CSV that ReportDataTable loads into a bordered table. The fields page and yPosition carry the
 * current page and the next free height from each drawn table to the next. The document is made
 * with the instance and closed by generateCustomerReport, so each instance draws one report.
 */
package com.vmware.assetmanagement.Report;

import com.vmware.assetmanagement.AssessmentException;
import com.vmware.assetmanagement.utils.EnvUtil;
import com.vmware.assetmanagement.utils.ReportDataTable;
import com.vmware.assetmanagement.utils.ShellUtil;
import com.vmware.vlat.logging.LoggerUtils;

import be.quodlibet.boxable.BaseTable;
import be.quodlibet.boxable.Cell;
import be.quodlibet.boxable.datatable.DataTable;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

/**
 * Draws the customer report of ReportData into a PDF document.
 */
public class PDFReport {
	private static final Logger logger = LoggerUtils.getLogger(PDFReport.class);

	/**
	 * Margin in points on every side. On the landscape page a table is therefore about 842 - 2 *
	 * 40 = 762 points wide.
	 */
	private static final float MARGIN = 40f;
	/**
	 * The CSV that addTable writes and the parsing in ReportDataTable both use this character, so
	 * the two stay in step.
	 */
	private static final char SEPARATOR = ';';
	/**
	 * Width and height of A4 are swapped, giving a landscape page of about 842 by 595 points.
	 */
	private static final PDRectangle PAGE_SIZE = new PDRectangle(PDRectangle.A4.getHeight(), PDRectangle.A4.getWidth());
	/* customer information keys, as AssessmentShell.inputCustInfo puts them, with their labels */
	private static final String[][] CUSTOMER_FIELDS = {
			{"Customer Name", "report.frontpage.customername"},
			{"Customer Entitlement Account", "report.frontpage.customeraccount"},
			{"Customer Address", "report.frontpage.customeraddress"},
			{"Contact", "report.frontpage.contact"},
			{"Email Address", "report.frontpage.email"},
			{"Phone Number", "report.frontpage.phone"}};

	private final ReportData reportData;
	private final PDDocument document = new PDDocument();
	/**
	 * drawTable rewrites both after every table, because boxable may have moved on to a new page
	 * while drawing. addPage resets them.
	 */
	private PDPage page;
	private float yPosition;

	public PDFReport(ReportData reportData) {
		this.reportData = reportData;
	}

	public void closeReport() {
		try {
			document.close();
		} catch (IOException e) {
			logger.log(Level.WARNING, "Failed to close the PDF document", e);
		}
	}

	/**
	 * The front page, the detail pages and the saving each fail with their own exception code, and
	 * only IOExceptions are caught. Each of the first two steps closes the document itself, since
	 * it leaves by throwing.
	 */
	public void generateCustomerReport(String fileName) throws AssessmentException {
		try {
			addPage();
			addFrontPage();
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Failed to draw the front page of the report", e);
			closeReport();
			throw new AssessmentException(AssessmentException.ExceptionCode.REPORT_FRONTPAGE_ERROR);
		}
		try {
			addPage();
			addDetailPages();
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Failed to draw the detail pages of the report", e);
			closeReport();
			throw new AssessmentException(AssessmentException.ExceptionCode.REPORT_DETAILPAGE_ERROR);
		}
		try {
			document.save(fileName);
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Failed to save the report: " + fileName, e);
			throw new AssessmentException(AssessmentException.ExceptionCode.IO_WRITE_ERROR);
		} finally {
			// Runs after a good save and after a failed one alike, so the success message is shown
			// with the document already closed.
			closeReport();
		}
		ShellUtil.showMessage(EnvUtil.getI18nPrompt("prompt.reportSuccess") + " : " + fileName);
	}

	private void addFrontPage() throws IOException {
		addText("<b>" + EnvUtil.getI18nMessage("report.frontpage.title") + "</b>", 20f);
		addText(EnvUtil.getI18nMessage("report.frontpage.date") + ": "
				+ new SimpleDateFormat("yyyy-MM-dd").format(new Date()), 12f);
		Map<String, String> info = reportData.customerInfo;
		if (info == null) {
			info = Collections.emptyMap();
		}
		StringBuilder details = new StringBuilder();
		// Fields appear in the order of CUSTOMER_FIELDS, all in one cell and split by line breaks.
		// A missing map or key leaves only the label, so with just Contact set to X every other
		// line ends in ": " and one line reads "Contact: X".
		for (String[] field : CUSTOMER_FIELDS) {
			String value = info.get(field[0]);
			details.append(EnvUtil.getI18nMessage(field[1])).append(": ")
					.append(value == null ? "" : value).append("<br>");
		}
		addText(details.toString(), 12f);
	}

	private void addDetailPages() throws IOException {
		addTable("report.detailedpage.targets", reportData.getTargetsData());
		addTable("report.detailedpage.deployment", reportData.getDeploymentData());
		addFinding(reportData.hasEvaluation, "report.finding.evaluation", null);
		addFinding(reportData.hasVersion7Warning, "report.finding.version7", null);
		addTable("report.detailedpage.deploymentbytarget", reportData.getDeploymentByTargetData());
		// the two license key tables reset the findings: read them right after each table
		addTable("report.detailedpage.serialkeys", reportData.getSerialKeysData());
		addLicenseFindings();
		addTable("report.detailedpage.targetbyserialkeys", reportData.getTargetBySerialKeysData());
		addLicenseFindings();
		addTable("report.detailedpage.serialkeysbytarget", reportData.getSerialKeysByTargetData());
		addTable("report.detailedpage.hosts", reportData.getHostsData());
		addFinding(reportData.hasMoreCores, "report.finding.morecores", null);
		addTable("report.detailedpage.eol", reportData.getEOLDateByCategory());
		addText(reportData.getEOLSummary(), 10f);
	}

	/**
	 * Draws up to five findings, each with its list of warnings. It runs after both license key
	 * tables.
	 */
	private void addLicenseFindings() throws IOException {
		addFinding(reportData.hasOverUsed, "report.finding.overused", reportData.licenseWarningsOverUsed);
		addFinding(reportData.hasFullUsed, "report.finding.fullused", reportData.licenseWarningsFullUsed);
		addFinding(reportData.hasLessUsed, "report.finding.lessused", reportData.licenseWarningsLessUsed);
		addFinding(reportData.hasExpired, "report.finding.expired", reportData.licenseWarningsExpired);
		addFinding(reportData.hasExpiredIn90Days, "report.finding.expiredin90days", reportData.licenseWarningsExpiredIn90Days);
	}

	/**
	 * Nothing is drawn when found is false. The item strings are joined with no separator inside
	 * one ul element, so any li markup must already be in them. Null items leave only the message.
	 */
	private void addFinding(boolean found, String messageKey, List<String> items) throws IOException {
		if (!found) {
			return;
		}
		String text = EnvUtil.getI18nMessage(messageKey);
		if (items != null) {
			text += "<ul>" + String.join("", items) + "</ul>";
		}
		addText(text, 10f);
	}

	private void addTable(String titleKey, List<List> rows) throws IOException {
		addText("<b>" + EnvUtil.getI18nMessage(titleKey) + "</b>", 14f);
		StringBuilder csv = new StringBuilder();
		// CSVFormat.EXCEL quotes a cell that holds the separator or a quote, so such a cell stays
		// whole. Closing the printer at the end of the block flushes every record into csv before
		// it is read.
		try (CSVPrinter printer = new CSVPrinter(csv, CSVFormat.EXCEL.withDelimiter(SEPARATOR))) {
			for (List row : rows) {
				printer.printRecord(row);
			}
		}
		BaseTable table = newTable(true);
		// HASHEADER makes the first row the table header, so each table's rows must begin with
		// their header row.
		new ReportDataTable(table, page).addCsvToTable(csv.toString(), DataTable.HASHEADER, SEPARATOR);
		drawTable(table);
	}

	private void addText(String html, float fontSize) throws IOException {
		BaseTable table = newTable(false);
		Cell<PDPage> cell = table.createRow(fontSize).createCell(100f, html);
		cell.setFontSize(fontSize);
		drawTable(table);
	}

	private BaseTable newTable(boolean drawLines) throws IOException {
		float width = page.getMediaBox().getWidth() - 2 * MARGIN;
		float yStartNewPage = page.getMediaBox().getHeight() - MARGIN;
		// The table starts at yPosition. On reaching the bottom margin, boxable goes on from
		// yStartNewPage, the top margin, on a new page. drawLines chooses borders, and the final
		// true draws the content.
		return new BaseTable(yPosition, yStartNewPage, MARGIN, width, MARGIN, document, page, drawLines, true);
	}

	private void drawTable(BaseTable table) throws IOException {
		// draw returns the height where the table ended; 8 points are left as a gap before the
		// next table.
		yPosition = table.draw() - 8f;
		page = table.getCurrentPage();
	}

	private void addPage() {
		page = new PDPage(PAGE_SIZE);
		document.addPage(page);
		// Starts at the top margin: about 595 - 40 = 555 points above the bottom of the landscape
		// page.
		yPosition = page.getMediaBox().getHeight() - MARGIN;
	}
}
